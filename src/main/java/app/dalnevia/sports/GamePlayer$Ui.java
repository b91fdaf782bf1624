package app.dalnevia.sports;

public interface GamePlayer$Ui {
    void changed();

    void cover(boolean z);

    void info();

    void note(String str);

    void say(String str);

    /**
     * Defaults: no other games playing, no telemetry session, slot 0.
     */
    default int othersPlaying() {
        return 0;
    }

    default String telemetrySession() {
        return null;
    }

    default int telemetrySlot() {
        return 0;
    }
}
