package app.listeners;

import com.melsaro.emadanilive.PlayerService;

/**
 * Only keeps the service reference and declares no methods of its own.
 */
public class PlayerServiceMediaCallback implements c.c.a.b.k2.k.b_2 {
    public final PlayerService playerService;

    public PlayerServiceMediaCallback(PlayerService playerService) {
        this.playerService = playerService;
    }
}
