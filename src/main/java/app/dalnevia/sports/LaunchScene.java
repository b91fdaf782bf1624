package app.dalnevia.sports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import java.util.IdentityHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/*
  Draws the launch animation over a solid backdrop.

  Launching is a scale and a fade. When it has finished, the animation's textures are freed
  and the service is told.
*/

public final class LaunchScene implements Stage.Scene {

    // Easing for the launch's scale and fade.
    public static final DecelerateInterpolator EASE = new DecelerateInterpolator(1.6f);

    // Told once the launch has finished.
    public final StageService.OnLaunch listener;

    public final Handler main = new Handler(Looper.getMainLooper());

    // Screen size in pixels, filled with the backdrop.
    public final int width, height;
    public Brew brew;        // null once the launch is over
    public long brewAt;      // set on the first frame
    public long liftAt;      // 0 until the launch starts
    public boolean lifted;   // the launch is over

    // scratch for composing the mark
    public final Matrix mark = new Matrix();
    public final Context c;

    public LaunchScene(StageService host, StageService.OnLaunch listener) {
        this.c = host.getApplicationContext();
        this.listener = listener;
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    // Takes the prepared Brew (preparing it now if nobody has) and uploads its parts as textures
    @Override
    public void attach(Gl gl) {
        FutureTask<Brew> coming;
        // Taking the pending future and clearing Brew.coming under the class lock hands it to this
        // scene only. A later attach prepares afresh.
        synchronized (Brew.class) {
            if (Brew.coming == null) {
                Brew.prepare(c);
            }
            coming = Brew.coming;
            Brew.coming = null;
        }
        Brew taken;
        try {
            // This waits at most 8 s. Timeout, interruption or a failed preparation all end in the
            // throw below rather than a scene without parts.
            taken = coming.get(8000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w("DalneviaBrew", "the launch animation's parts couldn't be drawn", e);
            taken = null;
        }
        brew = taken;
        if (brew == null) throw new IllegalStateException("the launch animation's parts couldn't be drawn");

        // each sheet becomes one texture; its parts map to regions of it
        for (Gl.Sheet sheet : brew.sheets) {
            Bitmap bmp = sheet.bmp;
            if (bmp != null && !bmp.isRecycled()) {
                Gl.Tex texture = gl.texture(sheet.bmp);
                IdentityHashMap<Bitmap, Gl.Tex> made = gl.made;
                // Only the pieces stay looked up by bitmap. The sheet's texture id is kept in
                // sheetsMade so it can be deleted once at the end.
                made.remove(sheet.bmp);
                gl.sheetsMade.add(Integer.valueOf(texture.id));
                float sheetWidth = sheet.bmp.getWidth();
                float sheetHeight = sheet.bmp.getHeight();
                for (int i = 0; i < sheet.parts.size(); i++) {
                    Bitmap piece = sheet.parts.get(i);
                    int x = sheet.at.get(i)[0];
                    int y = sheet.at.get(i)[1];
                    int pieceWidth = piece.getWidth();
                    int pieceHeight = piece.getHeight();
                    // For a 64x32 piece at (128, 0) on a 256x256 sheet, u runs 0.5 to 0.75 and v
                    // runs 0 to 0.125.
                    made.put(piece, new Gl.Tex(texture.id, pieceWidth, pieceHeight,
                            x / sheetWidth, y / sheetHeight,
                            (x + pieceWidth) / sheetWidth, (y + pieceHeight) / sheetHeight));
                }
                // The pixels now live in the texture. A nulled sheet is skipped if attach runs
                // again.
                sheet.bmp.recycle();
                sheet.bmp = null;
            }
        }
        Bitmap[] parts = brew.parts;
        brew.tex = new Gl.Tex[parts.length];
        for (int i = 0; i < parts.length; i++) {
            brew.tex[i] = gl.texture(parts[i]);
        }
        brew.dotTex = gl.texture(brew.dot);
    }

    @Override
    public int draw(Gl gl, long now) {
        // Returns 2 once the launch is over, 1 while frames still change, and 0 after the 2150 ms
        // intro has settled.
        if (lifted) return 2;
        if (brewAt == 0) brewAt = now;
        float time = now - brewAt;
        boolean more = time < 2150f;
        float scale = 1f, fade = 1f;

        // the launch
        if (liftAt != 0) {
            long since = now - liftAt;
            DecelerateInterpolator ease = EASE;
            // With factor 1.6 the ease is 1 - (1 - t)^3.2. At since = 275, t = 0.5 eases to about
            // 0.89, so fade is about 0.11. Scale reaches 1.06 at 600 ms.
            fade  = 1f - ease.getInterpolation(Brew.clamp(since / 550f));
            scale = 1f + ease.getInterpolation(Brew.clamp(since / 600f)) * 0.06f;
            // The launch ends when the longer of the two, the 600 ms scale, is done.
            if (since >= Math.max(550L, 600L)) {
                lifted = true;
                // free the animation's textures
                Brew finished = brew;
                if (gl != null) {
                    for (Gl.Sheet sheet : finished.sheets) {
                        for (Bitmap piece : sheet.parts) {
                            Gl.Tex texture = gl.made.remove(piece);
                            // Many pieces share one sheet id, but remove is true only the first
                            // time, so each sheet texture is deleted once.
                            if (texture != null && gl.sheetsMade.remove(Integer.valueOf(texture.id))) {
                                GLES20.glDeleteTextures(1, new int[]{texture.id}, 0);
                            }
                        }
                    }
                }
                for (Bitmap part : finished.parts) part.recycle();
                finished.dot.recycle();
                brew = null;
                // The listener runs on the main thread after the Brew is dropped, and never more
                // than once, since lifted returns early.
                main.post(() -> listener.onLaunch());
                return 2;
            }
            // While launching, frames keep coming even past the intro.
            more = true;
        }

        // the whole mark the launch scales, composed into the base matrix
        Matrix mark = this.mark;
        mark.reset();
        // The scale is about (120, 90), the mark's center in its own units.
        if (scale != 1f) mark.postScale(scale, scale, 120f, 90f);

        // backdrop
        gl.rect(width, height, 0xFF05070D, fade);

        // Draw the mark of the launch
        mark(gl, brew, mark, time, fade);
        return more ? 1 : 0;
    }

    // Draws the flask, its liquid and bubbles, the play mark and the wordmark
    private static void mark(Gl gl, Brew brew, Matrix mark, float time, float fade) {
        if (fade <= 0f) return;
        Matrix to = brew.base;
        to.set(mark);
        to.postScale(brew.unit, brew.unit);
        to.postTranslate(brew.left, brew.top);

        // the flask: scaled about the mark's center and lifted
        Matrix flask = brew.flask;
        float s = Brew.at(Chip.FLASK_SCALE, Brew.LIFT, time);
        float y = Brew.at(Chip.FLASK_Y, Brew.LIFT, time);
        flask.setTranslate(-120f, -90f);
        flask.postScale(s, s);
        flask.postTranslate(120f, y + 90f);
        flask.postConcat(to);
        // The flask's own origin sits at (70, 40) within the mark.
        flask.preTranslate(70f, 40f);

        float gs = Brew.at(Chip.GLOW_SCALE, Brew.GLOW, time);
        // glow, foam and the wordmark share brew.m. Each sets it before use, so this order of
        // drawing must hold.
        Matrix glow = brew.m;
        glow.set(flask);
        glow.preScale(gs, gs, 50f, 65f);
        brew.part(gl, 0, glow, Brew.keys(Chip.GLOW_ALPHA, time) * fade);
        brew.part(gl, 1, flask, fade);

        // the flask's inside is a circle: its center and radius mapped into screen space,
        // so the liquid, depth and bubbles are clipped to it
        float[] pt = brew.pt;
        pt[0] = 50f; pt[1] = 62f;
        flask.mapPoints(pt);
        float radius = Math.abs(flask.mapRadius(25.6f));

        Matrix foam = brew.m;
        foam.set(flask);
        foam.preTranslate(Brew.at(Chip.SLOSH_X, Brew.SLOSH, time),
                          Brew.at(Chip.LIQUID_Y, Brew.LIQUID, time));
        float cx = pt[0];
        float cy = pt[1];
        Matrix placed = brew.pm;
        // Layers fainter than 0.002 are skipped.
        if (!(fade <= 0.002f)) {
            brew.place(2, foam);
            gl.drawInside(brew.tex[2], placed,
                    fade, fade, fade, fade, cx, cy, radius);
        }

        // the depth layer
        float depth = Brew.at(Chip.DEPTH_ALPHA, Brew.DEPTH, time) * fade;
        if (!(depth <= 0.002f)) {
            brew.place(3, flask);
            gl.drawInside(brew.tex[3], placed,
                    depth, depth, depth, depth, pt[0], pt[1], radius);
        }

        // the little rising bubbles
        for (int b = 0; b < 4; b++) {
            float[] drop = Chip.BUBBLES[b];
            // Each bubble starts drop[3] ms into the intro. Before that, drift is negative.
            float drift = time - drop[3];
            float alpha = Brew.keys(Chip.BUBBLE_ALPHA, drift) * fade;
            if (alpha <= 0f) continue;
            float fall = Brew.at(Chip.BUBBLE_Y, Brew.BUBBLE, drift);
            // If drop[2] is 15, sizing is 0.5.
            float sizing = (drop[2] * 2f) / 60f;
            foam.set(flask);
            foam.preTranslate(drop[0], drop[1] + fall);
            foam.preScale(sizing, sizing);
            // The dot's point (32, 32) lands on the bubble's position.
            foam.preTranslate(-32, -32);
            float a = alpha * 0.6f;
            gl.drawInside(brew.dotTex, foam, a, a, a, a,
                    pt[0], pt[1], radius);
        }

        // play mark
        float ps = Brew.at(Chip.PLAY_SCALE, Brew.PLAY, time);
        glow.set(flask);
        glow.preScale(ps, ps, 52f, 63f);
        brew.part(gl, 4, glow,
                Brew.at(Chip.PLAY_ALPHA, Brew.PLAY_FADE, time) * fade);
        brew.part(gl, 5, flask, fade);

        // wordmark
        Matrix mast = brew.m;
        mast.set(to);
        mast.preTranslate(0, Brew.at(Chip.WORD_Y, Brew.WORD, time));
        brew.part(gl, 6, mast, Brew.at(Chip.WORD_ALPHA, Brew.WORD_FADE, time) * fade);
    }

}
