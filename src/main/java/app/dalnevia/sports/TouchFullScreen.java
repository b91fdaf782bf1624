package app.dalnevia.sports;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.TextView;

/**
 * Two merged roles. On a touch screen it is the player's "Full screen" button: a click
 * (MiniPlayerClick kind 7) turns the screen to landscape or back to portrait, and tilt (a
 * TouchFullScreen$1) frees the orientation again once the device is held that way. For the
 * stage's TS reader factory (StageBuffer) it is the elementary stream info: host the language,
 * tilt the descriptor bytes, button the DVB subtitle infos.
 */
public final class TouchFullScreen {
    public Object host;
    public Object tilt;
    public Object button;
    /** 1 after a click forced landscape, 2 after one forced portrait, 0 when free. */
    public int forced;

    public TouchFullScreen(Activity activity, TextView button) {
        this.host = activity;
        this.button = button;
        button.setOnClickListener(new MiniPlayerClick(7, this));
        update();
    }

    /** Labels the button for what a click does now; run on every configuration change. */
    public final void update() {
        boolean landscape = ((Activity) host).getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        ((TextView) button).setText(landscape ? "Exit full screen" : "Full screen");
    }

    /** Elementary stream role flags; this info carries no audio type, so none. */
    public final int getRoleFlags() {
        return 0;
    }
}
