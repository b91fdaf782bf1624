package app.dalnevia.sports;

import java.util.concurrent.ThreadFactory;

public final /* synthetic */ class App$$ExternalSyntheticLambda2 implements ThreadFactory {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ App$$ExternalSyntheticLambda2(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // The id picks only the thread name: 0 gives DalneviaWebStart, and any other id gives the
        // audio-track release name.
        switch (this.$r8$classId) {
            case 0:
                App app = App.context;
                return new Thread(runnable, "DalneviaWebStart");
            default:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
