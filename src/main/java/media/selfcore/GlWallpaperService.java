/*
 * Plays a video stream on a live wallpaper surface through OpenGL ES 2.0. A GLSurfaceView is
 * redirected onto the wallpaper engine's surface holder. Its renderer owns an external OES texture
 * wrapped in a SurfaceTexture, which a producer such as a media player fills with frames. Each new
 * frame triggers onFrameAvailable, which requests one render, and onDrawFrame then latches that
 * frame and draws it on a four-vertex quad whose size setGeometry sets. The SurfaceTexture exists
 * only after onSurfaceCreated, which then reports through the ReadyCallback so the producer can be
 * attached.
 */
package media.selfcore;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Leaves onCreateEngine to subclasses, whose engines extend GlEngine so they can build the nested
 * GL view.
 */
public abstract class GlWallpaperService extends WallpaperService {


    /**
     * Adds no behavior of its own; it serves as the outer instance whose surface holder
     * VideoGlView hands to GLSurfaceView.
     */
    class GlEngine extends Engine {

        class VideoGlView extends GLSurfaceView {

            VideoRenderer renderer;
            ReadyCallback readyCallback;

            VideoGlView(Context context, ReadyCallback readyCallback) {
                super(context);

                // The client version must be set before setRenderer, and setRenderMode only works
                // after it, because GLSurfaceView starts its GL thread inside setRenderer.
                setEGLContextClientVersion(2);
                this.readyCallback = readyCallback;
                renderer = new VideoRenderer(context);
                setRenderer(renderer);
                // With this mode a frame is drawn only after requestRender, which onFrameAvailable
                // calls, so drawing follows the arrival of decoded frames instead of running
                // continuously.
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }

            /**
             * GLSurfaceView registers its surface callbacks and creates its EGL window surface
             * through getHolder, so returning the engine's holder makes it render onto the
             * wallpaper surface.
             */
            @Override
            public SurfaceHolder getHolder() {
                return GlEngine.this.getSurfaceHolder();
            }

            /**
             * Runs onSurfaceCreated, onSurfaceChanged and onDrawFrame on the GL thread, and is
             * also the SurfaceTexture's frame listener.
             */
            class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

                /**
                 * These handles stay 0 until onSurfaceCreated fills them, and program stays 0 if
                 * compiling or linking fails.
                 */
                private int program = 0;
                private int textureId = 0;

                private int positionLocation = 0;
                private int texCoordsLocation = 0;
                private int stMatrixLocation = 0;
                private int mvpMatrixLocation = 0;

                /**
                 * Holds four vertices of three floats each, and is replaced whole by each
                 * setGeometry call.
                 */
                private FloatBuffer vertexBuffer;

                /**
                 * One (s, t, 0, 1) vector per quad corner, in the same corner order as
                 * setGeometry's vertices: top-left, bottom-left, bottom-right, top-right. The
                 * trailing 1 lets the 4x4 stMatrix apply its translation.
                 */
                private final float[] texCoordData = {
                        0.f, 1.0f, 0.f, 1.f,
                        0.f, 0.f, 0.f, 1.f,
                        1.f, 0.f, 0.f, 1.f,
                        1.f, 1.f, 0.f, 1.f
                };
                private FloatBuffer texCoordBuffer;
                /**
                 * Degrees around the z axis that setGeometry applies to mvpMatrix; nothing here
                 * changes it from 0.
                 */
                private int rotation = 0;

                private float[] stMatrix = new float[16];
                private float[] mvpMatrix = new float[16];

                /**
                 * Null until createExternalTexture runs; the engine reads it to build the Surface
                 * that the player decodes into.
                 */
                SurfaceTexture surfaceTexture;
                Context context;
                private boolean geometryInitialized;

                public VideoRenderer(Context context) {
                    this.context = context;

                    // 初始化 mvpMatrix 为单位矩阵
                    Matrix.setIdentityM(mvpMatrix, 0);

                    // 初始化纹理坐标 buffer
                    texCoordBuffer = ByteBuffer.allocateDirect(texCoordData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    // 16 floats at 4 bytes each give a 64-byte direct buffer in native order; put
                    // leaves the position at 16, so it is reset to 0 for glVertexAttribPointer to
                    // read from the start.
                    texCoordBuffer.put(texCoordData).position(0);

                    // 初始化纹理变换矩阵为单位矩阵
                    Matrix.setIdentityM(stMatrix, 0);

                    // 初始化 geometry
                    if (!geometryInitialized) {
                        // The flag is false on a new instance, so this sets a default quad of x
                        // from -0.5 to 0.5 and y from -1 to 1 (the middle half of the width at
                        // full height) until a surface or video size replaces it.
                        geometryInitialized = true;
                        setGeometry(0.5f, 1.0f);
                    }
                }

                /**
                 * Returns the shader handle, or 0 when glCreateShader gives none or the compile
                 * status is 0, in which case the failed shader is deleted first.
                 */
                private int compileShader(final int shaderType, final String source) {
                    int shader = GLES20.glCreateShader(shaderType);
                    if (shader != 0) {
                        GLES20.glShaderSource(shader, source);
                        GLES20.glCompileShader(shader);

                        final int[] compileStatus = new int[1];
                        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

                        // If the compilation failed, delete the shader.
                        if (compileStatus[0] == 0) {

                            GLES20.glDeleteShader(shader);
                            shader = 0;
                        }
                    }

                    return shader;
                }

                /**
                 * Returns 0 when either shader failed or linking does not report GL_TRUE; errors
                 * raised while attaching throw through checkGlError.
                 */
                private int createProgram(final String vertexSource, final String fragmentSource) {

                    final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
                    final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

                    if (vertexShader == 0 || fragmentShader == 0) {
                        return 0;
                    }

                    int programId = GLES20.glCreateProgram();

                    if (programId != 0) {
                        GLES20.glAttachShader(programId, vertexShader);
                        checkGlError("glAttachShader");
                        GLES20.glAttachShader(programId, fragmentShader);
                        checkGlError("glAttachShader");
                        GLES20.glLinkProgram(programId);

                        final int[] linkStatus = new int[1];
                        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

                        if (linkStatus[0] != GLES20.GL_TRUE) {
                            GLES20.glDeleteProgram(programId);
                            programId = 0;
                        }
                    }

                    return programId;
                }

                /**
                 * The external OES target is what lets the SurfaceTexture feed decoder output into
                 * this texture. Minification uses nearest and magnification uses linear filtering.
                 * Frames queued into the SurfaceTexture are announced to this renderer through
                 * onFrameAvailable.
                 */
                private int createExternalTexture(final GL10 gl, final EGLConfig config) {

                    final int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);

                    final int id = textures[0];
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id);
                    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

                    surfaceTexture = new SurfaceTexture(id);
                    surfaceTexture.setOnFrameAvailableListener(this);

                    return id;
                }

                /**
                 * Throws a RuntimeException naming the operation and the first error code that
                 * glGetError reports, and returns normally when none is pending.
                 */
                private void checkGlError(String op) {
                    int error;
                    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                        throw new RuntimeException(op + ": glError " + error);
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {

                    // Gray with alpha 0 shows wherever the quad does not cover the viewport; with
                    // the default quad of x from -0.5 to 0.5, that is the left and right quarters.
                    gl.glClearColor(0.34f, 0.34f, 0.34f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    // updateTexImage has to run on the thread whose GL context owns the texture,
                    // and it latches the newest frame. getTransformMatrix, called right after it,
                    // returns the matrix for that same frame.
                    surfaceTexture.updateTexImage();

                    // 获取 SurfaceTexture 的纹理变换矩阵
                    surfaceTexture.getTransformMatrix(stMatrix);

                    // Attribute pointers are set from the client-side buffers on every draw, so a
                    // buffer newly built by setGeometry is used on the next frame with no other
                    // step.
                    GLES20.glUseProgram(program);

                    GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
                    GLES20.glEnableVertexAttribArray(positionLocation);

                    GLES20.glVertexAttribPointer(texCoordsLocation, 4, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
                    GLES20.glEnableVertexAttribArray(texCoordsLocation);

                    GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
                    GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
                    // A fan over four vertices draws triangles (0,1,2) and (0,2,3), which together
                    // cover the quad. The sampler uniform is never set, so it keeps its default
                    // unit 0, the unit the texture was bound on.
                    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
                }

                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // This can arrive on a thread other than the GL thread; requestRender may be
                    // called from any thread and schedules a single onDrawFrame.
                    requestRender();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // The quad is given in normalized device coordinates, so with the viewport
                    // covering the whole surface, a quad from -1 to 1 fills the surface exactly.
                    GLES20.glViewport(0, 0, width, height);
                }

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {

                    // Texture coordinates pass through uSTMatrix so the SurfaceTexture's per-frame
                    // transform is applied, and positions pass through uMVPMatrix.
                    final String vertexShaderCode =
                                    "uniform mat4 uSTMatrix;\n"
                                    + "uniform mat4 uMVPMatrix;\n"
                                    + "attribute vec4 position;\n"
                                    + "attribute vec4 texCoords;\n"
                                    + "varying vec2 outTexCoords;\n"
                                    + "void main(void) {\n"
                                    + "    outTexCoords = (uSTMatrix * texCoords).xy;\n"
                                    + "    gl_Position = uMVPMatrix * position;\n"
                                    + "}\n";

                    // The extension directive is required to declare a samplerExternalOES, the
                    // only sampler type that can read the external texture.
                    final String fragmentShaderCode =
                                    "#extension GL_OES_EGL_image_external : require\n"
                                    + "precision mediump float;\n"
                                    + "varying vec2 outTexCoords;\n"
                                    + "uniform samplerExternalOES texture;\n"
                                    + "void main(void) {\n"
                                    + "    gl_FragColor = texture2D(texture, outTexCoords);\n"
                                    + "}\n";

                    program = createProgram(vertexShaderCode, fragmentShaderCode);

                    // When the program is 0, the locations stay 0 and no texture or SurfaceTexture
                    // is created.
                    if (program != 0) {
                        positionLocation = GLES20.glGetAttribLocation(program, "position");
                        checkGlError("glGetAttribLocation");
                        if (positionLocation == -1) {
                            throw new RuntimeException("Could not get attrib location for position");
                        }

                        texCoordsLocation = GLES20.glGetAttribLocation(program, "texCoords");
                        stMatrixLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
                        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");

                        textureId = createExternalTexture(gl, config);
                    }

                    // Runs on the GL thread after the SurfaceTexture has been created, provided
                    // linking succeeded; the receiver can now build a Surface around it.
                    readyCallback.onReady();
                }

                /**
                 * Corners are (-sx, sy), (-sx, -sy), (sx, -sy), (sx, sy). Values above 1 push the
                 * quad past the viewport edges, which crops the video. For example, 1.25 and 1.0
                 * give a quad 2.5 units wide, so 0.25 of it overhangs each side and 10% of the
                 * video width is cut off on each side.
                 */
                public void setGeometry(float scaleX, float scaleY) {

                    float[] vertexData = new float[] {-scaleX, scaleY, 0, -scaleX, -scaleY, 0, scaleX, -scaleY, 0, scaleX, scaleY, 0};

                    vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    vertexBuffer.put(vertexData).position(0);
                    // Each call multiplies the current mvpMatrix by a rotation of rotation degrees
                    // about z; at 0 this leaves the identity set in the constructor.
                    Matrix.rotateM(mvpMatrix, 0, rotation, 0, 0, 1);
                }
            }
        }
    }
}
