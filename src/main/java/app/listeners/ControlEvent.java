package app.listeners;

/**
 * A command for MainActivity to carry out on PlayerService: StartServicePlay, StopService, VolumeUp or VolumeDown.
 */
public class ControlEvent {
    public final String command;

    public ControlEvent(String command) {
        this.command = command;
    }
}
