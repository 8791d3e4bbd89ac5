package go.meethour.io.MeetHourSDK.android;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.annotation.Nullable;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;

import java.nio.FloatBuffer;

/**
 * The drawer that {@link MHBlurVideoView} renders through: it draws each frame box-blurred, every output pixel
 * the average of the 3x3 source texels around it. The view renders into a target a sixteenth of its size and
 * TextureView stretches that back, so this small blur comes out as a soft, strong one.
 * <p>
 * WebRTC's own generic drawer is package-private, so this one builds its three programs (OES, RGB, YUV
 * textures) itself, with the same vertex stage and a {@code sample(vec2)} function per texture type that the
 * shared blur body calls.
 */
public class MHBlurDrawer implements RendererCommon.GlDrawer {

    /**
     * tex_mat is the texture matrix passed with each frame. It carries the frame's own transform
     * onto the quad's 0..1 coordinates.
     */
    private static final String VERTEX_SHADER =
        "uniform mat4 tex_mat;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  tc = (tex_mat * in_tc).xy;\n"
            + "}\n";

    // The texel step is one source texel, set from the frame size before each draw.
    private static final String BLUR_BODY =
        "uniform vec2 texel;\n"
            + "void main() {\n"
            + "  vec4 sum = vec4(0.0);\n"
            + "  for (int dx = -1; dx <= 1; dx++) {\n"
            + "    for (int dy = -1; dy <= 1; dy++) {\n"
            + "      sum += sample(tc + vec2(float(dx), float(dy)) * texel);\n"
            + "    }\n"
            + "  }\n"
            + "  gl_FragColor = sum / 9.0;\n"
            + "}\n";

    /**
     * Each header declares tc and sample(vec2) before the body is appended, because GLSL needs
     * them declared before the body uses them. External OES textures need the extension line and a
     * samplerExternalOES.
     */
    private static final String OES_HEADER =
        "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform samplerExternalOES tex;\n"
            + "vec4 sample(vec2 p) { return texture2D(tex, p); }\n";

    private static final String RGB_HEADER =
        "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform sampler2D tex;\n"
            + "vec4 sample(vec2 p) { return texture2D(tex, p); }\n";

    // BT.601 limited-range YUV to RGB, as WebRTC's frames carry it.
    private static final String YUV_HEADER =
        "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform sampler2D y_tex;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform sampler2D v_tex;\n"
            + "vec4 sample(vec2 p) {\n"
            + "  float y = texture2D(y_tex, p).r * 1.16438;\n"
            + "  float u = texture2D(u_tex, p).r;\n"
            + "  float v = texture2D(v_tex, p).r;\n"
            + "  return vec4(y + 1.59603 * v - 0.874202,\n"
            + "              y - 0.391762 * u - 0.812968 * v + 0.531668,\n"
            + "              y + 2.01723 * u - 1.08563, 1.0);\n"
            + "}\n";

    // A full-screen quad as a triangle strip, and its texture coordinates.
    private static final FloatBuffer FULL_RECTANGLE = GlUtil.createFloatBuffer(new float[]{
        -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    /**
     * Texture coordinates follow the vertex order one to one: (-1,-1) gets (0,0) and (1,1) gets
     * (1,1).
     */
    private static final FloatBuffer FULL_RECTANGLE_TEXTURE = GlUtil.createFloatBuffer(new float[]{
        0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    /**
     * Each program is built on the first draw of its texture type, on the thread that holds the GL
     * context, and stays null until then.
     */
    @Nullable private GlShader oesShader;
    @Nullable private GlShader rgbShader;
    @Nullable private GlShader yuvShader;

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        // Built here rather than in a constructor because GL calls need a current context, which
        // is certain only while drawing.
        if (oesShader == null) oesShader = createShader(OES_HEADER, "tex");
        prepare(oesShader, texMatrix, frameWidth, frameHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        // Unbinding after the draw leaves unit 0 empty for whatever else draws on this context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (rgbShader == null) rgbShader = createShader(RGB_HEADER, "tex");
        prepare(rgbShader, texMatrix, frameWidth, frameHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (yuvShader == null) yuvShader = createShader(YUV_HEADER, "y_tex", "u_tex", "v_tex");
        prepare(yuvShader, texMatrix, frameWidth, frameHeight);
        // Y, U and V take units 0, 1 and 2, the same order in which their samplers were given to
        // createShader.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    public void release() {
        // A program never built is null and skipped. Nulling all three afterwards lets a later
        // draw build them anew.
        for (GlShader shader : new GlShader[]{oesShader, rgbShader, yuvShader}) {
            if (shader != null) shader.release();
        }
        oesShader = null;
        rgbShader = null;
        yuvShader = null;
    }

    /** Compiles one program; its samplers take texture units 0, 1, 2 in the order given. */
    private static GlShader createShader(String header, String... samplers) {
        // The header goes first because the blur body calls sample() and reads tc, both declared
        // there.
        GlShader shader = new GlShader(VERTEX_SHADER, header + BLUR_BODY);
        shader.useProgram();
        for (int i = 0; i < samplers.length; i++) {
            // The program must be in use for glUniform1i to reach it. Sampler units are set once,
            // since a program keeps its uniform values.
            GLES20.glUniform1i(shader.getUniformLocation(samplers[i]), i);
        }
        return shader;
    }

    private static void prepare(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight) {
        shader.useProgram();
        // Set on every draw, because the frame's matrix and size can change from one frame to the
        // next.
        shader.setVertexAttribArray("in_pos", 2, FULL_RECTANGLE);
        shader.setVertexAttribArray("in_tc", 2, FULL_RECTANGLE_TEXTURE);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        // One source texel in texture space. A 640x480 frame gives a step of 1/640 by 1/480.
        GLES20.glUniform2f(shader.getUniformLocation("texel"),
            1.0f / frameWidth, 1.0f / frameHeight);
    }

    /**
     * The quad always fills the whole viewport given, and a 4-vertex strip makes its two
     * triangles.
     */
    private static void draw(int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
