/*
 * Stand-in for androidx.media3 (media3-ui): not served by Maven Central here. A frame layout holding
 * the video surface (a SurfaceView in an AspectRatioFrameLayout) over a shutter; it keeps the player
 * it is given. Inflatable from XML.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    /** The stand-in draws no controls. */
    public void setUseController(boolean useController) {
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /** The shutter is the view's own background. */
    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /** Nothing is drawn into the surface, so there is no content to keep. */
    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
    }

    /** Shrinker-named artwork helper, reached only from the app's merged library code. */
    public static void $r8$lambda$LV2d0rIanLI_hEb4XhvJMfhVggk(PlayerView view, Bitmap bitmap) {
    }
}
