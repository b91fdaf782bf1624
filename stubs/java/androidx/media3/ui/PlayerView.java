/*
 * Stand-in for androidx.media3 (media3-ui): not served by Maven Central here. A frame layout holding
 * the video surface (a SurfaceView in an AspectRatioFrameLayout) and a shutter; it keeps the player
 * it is given. Inflatable from XML.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final View shutterView;
    private Player player;
    private boolean useController = true;
    private boolean keepContentOnPlayerReset;
    private Bitmap image;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        shutterView = new View(context);
        shutterView.setBackgroundColor(0xFF000000);
        contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        this.player = player;
        if (player == null && !keepContentOnPlayerReset) shutterView.setVisibility(VISIBLE);
        else if (player != null) shutterView.setVisibility(GONE);
    }

    public Player getPlayer() {
        return player;
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    public int getResizeMode() {
        return contentFrame.getResizeMode();
    }

    public void setShutterBackgroundColor(int color) {
        shutterView.setBackgroundColor(color);
    }

    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
        this.keepContentOnPlayerReset = keepContentOnPlayerReset;
    }

    /** Shrinker-named helper: shows an image (artwork) over the content. */
    public static void $r8$lambda$LV2d0rIanLI_hEb4XhvJMfhVggk(PlayerView view, Bitmap bitmap) {
        view.image = bitmap;
        view.shutterView.setBackground(bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap));
    }
}
