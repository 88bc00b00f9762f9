package app.listeners;

/**
 * The stream title that PlayerService posts when the ICY or ID3 metadata changes.
 */
public class MetadataEvent {
    public final String metadata;

    public MetadataEvent(String metadata) {
        this.metadata = metadata;
    }
}
