package app.dalnevia.sports;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Looper;
import android.util.SparseArray;

import androidx.media3.common.audio.AudioBecomingNoisyManager$AudioBecomingNoisyReceiver;
import androidx.media3.common.util.SystemClock;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.TimedValueQueue;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser$Factory;
import androidx.media3.extractor.text.SubtitleTranscodingTrackOutput;

import java.io.File;
import java.util.Set;

/**
 * A ready fix set: its id, whether it is proven, its directory and its
 * file paths. The same class also serves as an extractor output that
 * transcodes subtitle tracks, and as the holder of a noisy-audio
 * receiver with its handler.
 */
public final class WebFix$Fixes implements ExtractorOutput {

    /**
     * The fields are typed Object because each constructor stores something different. Which cast
     * is valid depends on which constructor built the instance.
     */
    public final Object id;
    public boolean proven;

    public final Object dir;
    public final Object paths;

    public WebFix$Fixes() {
        id = new float[16];
        dir = new float[16];
        paths = new TimedValueQueue();
    }

    /**
     * Posts only while proven is set and then clears it, so repeated calls post once. paths is a
     * handler only for instances built from loopers.
     */
    public void setEnabled() {
        if (!proven) return;
        ((SystemHandlerWrapper) paths).post(new Checks$$ExternalSyntheticLambda7(1, this));
        proven = false;
    }

    @Override
    public void endTracks() {
        ((ExtractorOutput) id).endTracks();
        // Only once a track outside types 3 and 5 has been seen does every cached subtitle output
        // suppress parsing errors.
        if (!proven) return;
        for (var index = 0; index < ((SparseArray) paths).size(); index++) {
            ((SubtitleTranscodingTrackOutput) ((SparseArray) paths).valueAt(index))
                .shouldSuppressParsingErrors = true;
        }
    }

    public WebFix$Fixes(String id, boolean proven, File dir, Set paths) {
        this.id = id;
        this.proven = proven;
        this.dir = dir;
        this.paths = paths;
    }

    public WebFix$Fixes(ExtractorOutput id, SubtitleParser$Factory dir) {
        this.id = id;
        this.dir = dir;
        paths = new SparseArray<>();
    }

    public WebFix$Fixes(Context context, Looper main, Looper web, ExoPlayerImpl$ComponentListener listener, SystemClock clock) {
        id = context.getApplicationContext();
        paths = clock.createHandler(main, null);
        dir = new AudioBecomingNoisyManager$AudioBecomingNoisyReceiver(this, clock.createHandler(web, null), listener);
    }

    @Override
    public void seekMap(SeekMap map) {
        ((ExtractorOutput) id).seekMap(map);
    }

    @Override
    public TrackOutput track(int index, int output) {
        // Track types 3 and 5 don't count as a non-text track.
        if (output != 3 && output != 5) proven = true;
        ExtractorOutput container = (ExtractorOutput) id;
        // Only type 3 is wrapped for subtitle transcoding. The wrapper is cached per index, so
        // repeated calls for one index return the same output.
        if (output != 3) return container.track(index, output);
        TrackOutput text = (SubtitleTranscodingTrackOutput) ((SparseArray) paths).get(index);
        if (text != null) return text;
        text = new SubtitleTranscodingTrackOutput(container.track(index, output), (SubtitleParser$Factory) dir);
        ((SparseArray) paths).put(index, text);
        return text;
    }

    /**
     * Rotates within the 0/2/8/10 block from components 8 and 10 of frontAxis, normalized. With
     * [8]=0 and [10]=1 the result is the identity. With [8]=1 and [10]=0 it gives m0=0, m2=1,
     * m8=-1, m10=0.
     */
    public static void computeRecenterMatrix(float[] recenterMatrix, float[] frontAxis) {
        Matrix.setIdentityM(recenterMatrix, 0);
        // Zero when both components are 0, and the divisions below then yield NaN.
        float magnitude = (float) Math.sqrt(frontAxis[8] * frontAxis[8] + frontAxis[10] * frontAxis[10]);
        recenterMatrix[0] = frontAxis[10] / magnitude;
        recenterMatrix[2] = frontAxis[8] / magnitude;
        recenterMatrix[8] = -frontAxis[8] / magnitude;
        recenterMatrix[10] = frontAxis[10] / magnitude;
    }
}
