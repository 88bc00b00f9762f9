package app.listeners;

/**
 * The player state that PlaybackStateListener and the services post for the player screen, e.g. PlaybackPlaying, PlaybackIdle, PlayBackError404 or StreamChanged.
 */
public class PlaybackEvent {
    public final String state;

    public PlaybackEvent(String state) {
        this.state = state;
    }
}
