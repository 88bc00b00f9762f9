/*
 * Copies stream titles from player metadata into PlayerService.metadata and asks the service to
 * broadcast each one. ICY titles and ID3 text frames are both handled, and all other entry types
 * are skipped.
 */
package app.listeners;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import com.melsaro.emadanilive.PlayerService;

public class MetadataListener implements Player.Listener {
    public final PlayerService playerService;

    public MetadataListener(PlayerService playerService) {
        this.playerService = playerService;
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Entries are handled in order, with a broadcast after each match. When one Metadata holds
        // several matching entries, the last one's text is what stays in the field.
        for (int i = 0, length = metadata.length(); i < length; i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyInfo) {
                IcyInfo icyInfo = (IcyInfo) entry;
                // A null or empty title becomes the empty string, so the field is never null after
                // an ICY entry.
                if (icyInfo.title == null || icyInfo.title.isEmpty()) {
                    playerService.metadata = "";
                } else {
                    playerService.metadata = icyInfo.title;
                }
                // The broadcast goes out after every matching entry, even when the text has not
                // changed.
                playerService.broadcastMetadata();
            } else if (entry instanceof TextInformationFrame) {
                TextInformationFrame textInfoFrame = (TextInformationFrame) entry;
                // A null or empty frame value is stored as the empty string, just as with ICY
                // titles.
                if (textInfoFrame.value == null || textInfoFrame.value.isEmpty()) {
                    playerService.metadata = "";
                } else {
                    playerService.metadata = textInfoFrame.value;
                }
                playerService.broadcastMetadata();
            }
        }
    }
}
