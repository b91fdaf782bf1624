package app.dalnevia.sports;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

/**
 * Plays a scene with EGL and GLES2 on the Surface the app hands over, on a GL thread of its own:
 * frames at vsync while the scene wants them, 101 to the app after the first frame shows, 103
 * when it can't draw. Frame gaps are kept in a ring for the app's launch telemetry (binder 7).
 */
public final class Stage implements Choreographer.FrameCallback {
    /** What a stage draws. draw answers 0 settled (no more frames until woken), 1 more, 2 over. */
    public interface Scene {
        void attach(Gl gl);
        int draw(Gl gl, long now);
    }

    /** data is the StageService, value the play id. */
    public final StageBuffer sink;
    /** Set under the service's lock when it lets go of this stage; nothing is posted after. */
    public volatile boolean released;
    public final HandlerThread thread;
    public final Handler h;
    public Scene scene;
    public boolean attached;

    // Frame gaps: when each frame came (uptime ms) and how long after the one before, in ms.
    public final long[] gapAt = new long[240];
    public final float[] gapMs = new float[240];
    public int gapN;

    // null while not made; EGL is touched only on the GL thread, inside the failure catch.
    public EGLDisplay display;
    public EGLContext context;
    public EGLConfig config;
    public EGLSurface window;
    public Surface surface;
    public Gl gl;
    public boolean shown, failed, over, waiting;
    public long lastFrameNanos;

    public Stage(StageBuffer sink) {
        this.sink = sink;
        thread = new HandlerThread("dalnevia-stage", Process.THREAD_PRIORITY_DISPLAY);
        thread.start();
        h = new Handler(thread.getLooper());
    }

    public final StageService service() {
        return (StageService) sink.data;
    }

    /** On the GL thread: a scene was set, a surface attached or the stage woken; asks for a frame. */
    public final void ready() {
        if (released || failed || over || scene == null || window == null) return;
        if (!waiting) {
            waiting = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /** On the GL thread: takes the surface, making the EGL context the first time. */
    public final void attach(int bufW, int bufH, int screenW, int screenH, Surface s) {
        if (released || failed) return;
        try {
            if (context == null) {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                if (display == null || display == EGL14.EGL_NO_DISPLAY
                        || !EGL14.eglInitialize(display, version, 0, version, 1))
                    throw new IllegalStateException("no EGL display");
                int[] attrs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] n = new int[1];
                if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, n, 0) || n[0] == 0)
                    throw new IllegalStateException("no EGL config");
                config = configs[0];
                EGLContext made = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                if (made == null || made == EGL14.EGL_NO_CONTEXT)
                    throw new IllegalStateException("no EGL context");
                context = made;
            }
            closeSurface();
            EGLSurface made = EGL14.eglCreateWindowSurface(display, config, s, new int[]{EGL14.EGL_NONE}, 0);
            if (made == null || made == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("no window surface");
            window = made;
            surface = s;
            if (!EGL14.eglMakeCurrent(display, window, window, context))
                throw new IllegalStateException("eglMakeCurrent " + EGL14.eglGetError());
            if (gl == null) gl = new Gl(screenW, screenH);
            gl.screenW = screenW;
            gl.screenH = screenH;
            GLES20.glViewport(0, 0, bufW, bufH);
        } catch (Throwable e) {
            fail(e);
            return;
        }
        ready();
    }

    /** On the GL thread: lets go of the window surface (the app's is going away); the context stays. */
    public final void closeSurface() {
        if (window != null) {
            try {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, window);
            } catch (Throwable ignored) {
            }
            window = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        waiting = false;
        if (released || failed || over || scene == null || window == null) return;
        long now = frameTimeNanos / 1_000_000L;
        int more;
        try {
            if (!attached) {
                scene.attach(gl);
                attached = true;
            }
            gl.clear();
            more = scene.draw(gl, now);
            if (more != 2 && !EGL14.eglSwapBuffers(display, window))
                throw new IllegalStateException("eglSwapBuffers " + EGL14.eglGetError());
        } catch (Throwable e) {
            fail(e);
            return;
        }
        if (lastFrameNanos != 0) {
            synchronized (this) {
                int q = gapN % gapAt.length;
                gapAt[q] = now;
                gapMs[q] = (frameTimeNanos - lastFrameNanos) / 1_000_000f;
                gapN++;
            }
        }
        lastFrameNanos = frameTimeNanos;
        if (!shown && more != 2) {
            shown = true;
            service().tell(101, sink.value);
        }
        if (more == 2) over = true;
        else if (more == 1) ready();
        // 0: settled until woken (the lift wakes it).
        else lastFrameNanos = 0;
    }

    /** The stage can't draw: the app falls back to its own cover (103), and everything is let go. */
    public final void fail(Throwable e) {
        if (failed) return;
        failed = true;
        Log.w("DalneviaStage", "the launch animation can't be drawn", e);
        service().tell(103, sink.value);
        release();
    }

    /** On the GL thread: frees the EGL objects and ends the thread. */
    public final void release() {
        released = true;
        Choreographer.getInstance().removeFrameCallback(this);
        try {
            closeSurface();
            if (context != null) EGL14.eglDestroyContext(display, context);
            if (display != null) EGL14.eglTerminate(display);
        } catch (Throwable ignored) {
        }
        context = null;
        display = null;
        thread.quitSafely();
    }
}
