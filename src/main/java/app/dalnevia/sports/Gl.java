package app.dalnevia.sports;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The launch stage's GLES2 drawing on the current context: textured quads placed by a Matrix in
 * screen pixels, optionally clipped to a circle, and filled rectangles. Colours are premultiplied
 * (bitmaps upload premultiplied), blended with ONE, ONE_MINUS_SRC_ALPHA.
 */
public final class Gl {
    /** Bitmaps already uploaded (or regions of an uploaded sheet) and their textures. */
    public final IdentityHashMap<Bitmap, Gl.Tex> made = new IdentityHashMap<>();
    /** Ids of the sheet textures, each deleted once when the scene is done with it. */
    public final HashSet<Integer> sheetsMade = new HashSet<>();
    /** The screen size the coordinates are in; the viewport is the buffer. */
    public int screenW, screenH;

    public final int program, aPos, aUv, uScreen, uColor, uTextured, uCircle, uTex;
    public final float[] corners = new float[8];
    public final FloatBuffer pos = floats(8), uv = floats(8);

    static final String VERTEX =
            "uniform vec2 screen;\n"
            + "attribute vec2 pos;\n"
            + "attribute vec2 uv;\n"
            + "varying vec2 at;\n"
            + "varying vec2 st;\n"
            + "void main() {\n"
            + "  at = pos;\n"
            + "  st = uv;\n"
            + "  gl_Position = vec4(pos.x / screen.x * 2.0 - 1.0, 1.0 - pos.y / screen.y * 2.0, 0.0, 1.0);\n"
            + "}\n";
    // circle: centre x, y and radius in screen pixels; radius <= 0 draws unclipped
    static final String FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D tex;\n"
            + "uniform vec4 color;\n"
            + "uniform float textured;\n"
            + "uniform vec3 circle;\n"
            + "varying vec2 at;\n"
            + "varying vec2 st;\n"
            + "void main() {\n"
            + "  vec4 c = textured > 0.5 ? texture2D(tex, st) * color : color;\n"
            + "  if (circle.z > 0.0) c *= clamp(circle.z - distance(at, circle.xy) + 0.5, 0.0, 1.0);\n"
            + "  gl_FragColor = c;\n"
            + "}\n";

    public Gl(int screenW, int screenH) {
        this.screenW = screenW;
        this.screenH = screenH;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("link: " + GLES20.glGetProgramInfoLog(program));
        aPos = GLES20.glGetAttribLocation(program, "pos");
        aUv = GLES20.glGetAttribLocation(program, "uv");
        uScreen = GLES20.glGetUniformLocation(program, "screen");
        uColor = GLES20.glGetUniformLocation(program, "color");
        uTextured = GLES20.glGetUniformLocation(program, "textured");
        uCircle = GLES20.glGetUniformLocation(program, "circle");
        uTex = GLES20.glGetUniformLocation(program, "tex");
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(uTex, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    public static FloatBuffer floats(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(s));
        return s;
    }

    /** Starts a frame: the buffer is cleared to transparent. */
    public void clear() {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** The bitmap's texture: the one made before (or its sheet region), else a new upload. */
    public Gl.Tex texture(Bitmap bmp) {
        Gl.Tex known = made.get(bmp);
        if (known != null) return known;
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        Gl.Tex t = new Gl.Tex(id[0], bmp.getWidth(), bmp.getHeight(), 0f, 0f, 1f, 1f);
        made.put(bmp, t);
        return t;
    }

    /** Fills (0, 0)-(w, h) of the screen with the colour at the given opacity. */
    public void rect(int w, int h, int argb, float alpha) {
        float a = ((argb >>> 24) / 255f) * alpha;
        corners[0] = 0; corners[1] = 0; corners[2] = w; corners[3] = 0;
        corners[4] = 0; corners[5] = h; corners[6] = w; corners[7] = h;
        quad(0, 0f, 0f, 1f, 1f,
                ((argb >> 16) & 0xFF) / 255f * a, ((argb >> 8) & 0xFF) / 255f * a, (argb & 0xFF) / 255f * a, a,
                0f, 0f, 0f);
    }

    /**
     * Draws the texture as a tex.w × tex.h quad placed by m, tinted by the premultiplied colour,
     * and shown only inside the circle (cx, cy, radius) in screen pixels; radius <= 0 clips nothing.
     */
    public void drawInside(Gl.Tex tex, Matrix m, float r, float g, float b, float a,
            float cx, float cy, float radius) {
        if (tex == null) return;
        corners[0] = 0; corners[1] = 0; corners[2] = tex.w; corners[3] = 0;
        corners[4] = 0; corners[5] = tex.h; corners[6] = tex.w; corners[7] = tex.h;
        m.mapPoints(corners);
        quad(tex.id, tex.u0, tex.v0, tex.u1, tex.v1, r, g, b, a, cx, cy, radius);
    }

    /** One triangle strip over the corners already in screen pixels. */
    public void quad(int texture, float u0, float v0, float u1, float v1,
            float r, float g, float b, float a, float cx, float cy, float radius) {
        GLES20.glUseProgram(program);
        GLES20.glUniform2f(uScreen, screenW, screenH);
        GLES20.glUniform4f(uColor, r, g, b, a);
        GLES20.glUniform1f(uTextured, texture != 0 ? 1f : 0f);
        GLES20.glUniform3f(uCircle, cx, cy, radius);
        if (texture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        pos.clear();
        pos.put(corners).position(0);
        uv.clear();
        uv.put(u0).put(v0).put(u1).put(v0).put(u0).put(v1).put(u1).put(v1).position(0);
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, pos);
        GLES20.glEnableVertexAttribArray(aUv);
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** A texture, or a region of one: size in pixels and texture coordinates. */
    public static final class Tex {
        public final int id, w, h;
        public final float u0, v0, u1, v1;

        public Tex(int id, int w, int h, float u0, float v0, float u1, float v1) {
            this.id = id;
            this.w = w;
            this.h = h;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
        }
    }

    /** Several parts drawn onto one bitmap, uploaded as one texture; at holds each part's x, y. */
    public static final class Sheet {
        public Bitmap bmp;
        public final List<Bitmap> parts = new ArrayList<>();
        public final List<int[]> at = new ArrayList<>();
    }
}
