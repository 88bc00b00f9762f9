package app.listeners;

import com.melsaro.emadanilive.PlayerService;

/**
 * Copies stream title text from matching metadata entries into playerService.metadata and
 * broadcasts it.
 */
public class MetadataListener implements c.c.a.b.g2.f_2 {
    public final PlayerService playerService;

    public MetadataListener(PlayerService playerService) {
        this.playerService = playerService;
    }

    @Override
    public void o(c.c.a.b.g2.a_2 metadata) {
        // Each matching entry overwrites the previous value and broadcasts again, so when several
        // match, the last one wins.
        for (int i = 0, length = metadata.m.length; i < length; i++) {
            c.c.a.b.g2.a_2.b_2 entry = metadata.m[i];
            if (entry instanceof c.c.a.b.g2.l.c_2) {
                c.c.a.b.g2.l.c_2 icyInfo = (c.c.a.b.g2.l.c_2) entry;
                // Null and empty text both become "". A broadcast still follows, which replaces
                // any earlier title.
                if (icyInfo.n == null || icyInfo.n.isEmpty()) {
                    playerService.metadata = "";
                } else {
                    playerService.metadata = icyInfo.n;
                }
                playerService.broadcastMetadata();
            } else if (entry instanceof c.c.a.b.g2.l.b_2) {
                c.c.a.b.g2.l.b_2 textInfoFrame = (c.c.a.b.g2.l.b_2) entry;
                if (textInfoFrame.o == null || textInfoFrame.o.isEmpty()) {
                    playerService.metadata = "";
                } else {
                    playerService.metadata = textInfoFrame.o;
                }
                playerService.broadcastMetadata();
            }
        }
    }
}
