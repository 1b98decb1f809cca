/*
 * Draws the widget tree of a WorldViewOpenGL on the GL thread. drawFrame advances animation and,
 * when the main widget's transform is stale, recomputes transforms and the depth order; it then
 * draws each visible widget as a textured quad, faded by its alpha. A widget's texture is uploaded
 * from its cached bitmap whenever no current one exists. Each quad's modelview is rebuilt from the
 * locator chain through a GLTransformable that wraps the frame's GL object, and sizeChanged sets a
 * frustum that matches the design-unit viewport. freeTexture only marks a texture and queues its
 * name under a lock; deleteTextures releases the queued names on the GL thread.
 */
package com.motorola.cxd.ui3D;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the renderable widgets of a WorldViewOpenGL with OpenGL ES 1.0: each widget's cached
 * bitmap is a textured quad, farthest first. The projection matches android.graphics.Camera, which
 * builds Widget.transform and so the touch hit-testing: the eye sits FOCAL_LENGTH design units in
 * front of the z=0 plane, where one unit is one design pixel, and the world camera point
 * (cameraX, cameraY) is the screen point straight ahead.
 */
class WorldViewOpenGLRenderer implements WorldViewOpenGL.Renderer {
    private static final String TAG = "WorldViewOpenGLRenderer";
    /** android.graphics.Camera's eye distance: 8 inches of 72 points. */
    private static final float FOCAL_LENGTH = 576.0f;
    /**
     * Near and far clip planes sit at a tenth and at ten times the eye distance, 57.6 and 5760
     * units, so a widget outside that depth range is clipped.
     */
    private static final float NEAR = FOCAL_LENGTH / 10;
    private static final float FAR = FOCAL_LENGTH * 10;
    /** Texture corners in the order of Widget.coords: bottom left, bottom right, top left, top right. */
    private static final FloatBuffer TEX_COORDS = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    static {
        // position(0) rewinds the buffer after the put, so glTexCoordPointer reads from the first
        // float.
        TEX_COORDS.put(new float[] {0, 1, 1, 1, 0, 0, 1, 0}).position(0);
    }

    private final WorldViewOpenGL view;
    private final boolean usePOT;
    /**
     * Scratch camera for updateTransform; drawFrame saves and restores it around each use, so one
     * frame's changes do not carry into the next.
     */
    private final CameraTransformable camera = new CameraTransformable();
    /**
     * Lets locators apply their transforms to the GL modelview; its gl field is set at the start
     * of every frame.
     */
    private final GLTransformable glTransformable = new GLTransformable(null);
    /** Names of freed textures, deleted on the GL thread by deleteTextures. */
    private final ArrayList<Integer> deadTextures = new ArrayList<Integer>();
    /**
     * These counters and statStart are reported and reset by printStat.
     */
    private int frameCount = 0;
    private int uploadCount = 0;
    private long statStart = System.currentTimeMillis();

    /**
     * @param usePOT upload power-of-two textures, scaling the cached bitmaps up to fit
     */
    WorldViewOpenGLRenderer(WorldViewOpenGL view, boolean usePOT) {
        this.view = view;
        this.usePOT = usePOT;
    }

    public int[] getConfigSpec() {
        // Asks for no depth buffer, because draw order from the depth sort decides which widget
        // covers which.
        return new int[] {EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
    }

    public void surfaceCreated(GL10 gl) {
        gl.glDisable(GL10.GL_DITHER);
        // Depth testing stays off; widgets are painted back to front instead.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Bitmaps are uploaded with premultiplied alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // MODULATE multiplies each texel by the colour that drawWidget sets, and that is how a
        // widget's alpha is applied.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        // Rows of uploaded pixels are tightly packed; for example, an RGB_565 row 3 pixels wide is
        // 6 bytes, which is not a multiple of 4.
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glClearColor(0, 0, 0, 1);
        // A new context holds none of the old texture names.
        synchronized (deadTextures) {
            deadTextures.clear();
        }
        // Clearing every widget's texture makes drawWidget upload each one again into the new
        // context.
        synchronized (view.getLock()) {
            for (int i = 0; i < view.renderableListCount; i++) {
                view.renderableList[i].texture = null;
            }
        }
    }

    public void sizeChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // The viewport spans the view in design units, as the touch path scales it.
        float designWidth = width * view.viewPortScaleFactor;
        float designHeight = height * view.viewPortScaleFactor;
        float k = NEAR / FOCAL_LENGTH;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The z=0 plane lies FOCAL_LENGTH from the eye, so the screen edges, measured from the
        // camera point, are scaled by k to the near plane. For example, width 480 at scale 1 with
        // cameraX 240 gives left -24 and right 24 at NEAR 57.6. Screen y grows downwards, so the
        // top is cameraY and the bottom is cameraY - designHeight.
        gl.glFrustumf(-view.cameraX * k, (designWidth - view.cameraX) * k,
                (view.cameraY - designHeight) * k, view.cameraY * k, NEAR, FAR);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /**
     * Deletes all queued names in one call and empties the queue; it needs the GL thread and the
     * context that created the names.
     */
    public void deleteTextures(GL10 gl) {
        synchronized (deadTextures) {
            int n = deadTextures.size();
            if (n > 0) {
                int[] names = new int[n];
                for (int i = 0; i < n; i++) {
                    names[i] = deadTextures.get(i);
                }
                gl.glDeleteTextures(n, names, 0);
                deadTextures.clear();
            }
        }
    }

    public void drawFrame(GL10 gl) {
        // Each new window surface comes with its own GL object.
        glTransformable.gl = gl;
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        synchronized (view.getLock()) {
            Widget mainWidget = view.getMainWidget();
            if (mainWidget == null) {
                return;
            }
            // Locators compare with an absolute start time.
            mainWidget.animate(System.currentTimeMillis());
            // Transforms and the depth order are recomputed only when the tree changed.
            if (mainWidget.transformStale) {
                camera.save();
                mainWidget.updateTransform(camera);
                camera.restore();
                view.sortByDepth();
            }
            // Passes full opacity, 255, to the main widget, so alphas are refreshed before
            // drawing.
            mainWidget.updateAlpha(255);
            for (int i = 0; i < view.renderableListCount; i++) {
                Widget w = view.renderableList[i];
                // Null, hidden and fully transparent widgets are skipped; the list is already in
                // depth order.
                if (w != null && w.visible && w.alpha > 0) {
                    drawWidget(gl, w);
                }
            }
        }
        // A frame without a main widget returns early and is not counted.
        frameCount++;
    }

    private void drawWidget(GL10 gl, Widget w) {
        Texture texture = w.texture;
        // A new upload is needed when there is no texture, when it was freed, when the cache
        // changed or when no cache exists yet. When upload returns null, the widget is skipped for
        // this frame.
        if (texture == null || texture.garbage || w.cacheIsStale || w.cache == null) {
            texture = upload(gl, w);
            if (texture == null) {
                return;
            }
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.name);
        float a = w.alpha / 255.0f;
        // With premultiplied alpha and MODULATE, scaling all four components by a fades the quad;
        // for example, alpha 128 gives about 0.502.
        gl.glColor4f(a, a, a, a);

        gl.glLoadIdentity();
        // Camera's axes: y up, z away from the eye, which sits at z = -FOCAL_LENGTH.
        gl.glScalef(1, 1, -1);
        // Moves the origin onto the z=0 plane, FOCAL_LENGTH in front of the eye at the GL origin.
        gl.glTranslatef(0, 0, FOCAL_LENGTH);
        // Parents' locators are applied first, so a child's transform composes inside its
        // parents'.
        applyLocators(w);
        // The alignment point goes to the origin; coords run downwards from the top left corner.
        gl.glTranslatef(-w.alignmentPointX, w.alignmentPointY, 0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, w.coords);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEX_COORDS);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Applies the locators from the main widget down to w, as updateTransform does. */
    private void applyLocators(Widget w) {
        if (w.parent != null) {
            applyLocators(w.parent);
        }
        if (w.locator != null) {
            w.locator.applyTransforms(glTransformable);
        }
    }

    /**
     * Gets the widget's cache, creates a texture name with linear filtering and edge clamping when
     * needed, then replaces the whole level-0 image.
     */
    private Texture upload(GL10 gl, Widget w) {
        Bitmap bitmap = w.getCache(usePOT);
        if (bitmap == null) {
            return null;
        }
        Texture texture = w.texture;
        // A garbage texture's name is queued for deletion, so a fresh name is generated rather
        // than reusing it.
        if (texture == null || texture.garbage) {
            texture = new Texture();
            int[] names = new int[1];
            gl.glGenTextures(1, names, 0);
            texture.name = names[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.name);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            w.texture = texture;
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.name);
        }
        Bitmap image = bitmap;
        // With usePOT the bitmap is rescaled to the sizes toPOT gives; a bitmap already at those
        // sizes is uploaded as it is.
        if (usePOT) {
            int potWidth = w.toPOT(bitmap.getWidth());
            int potHeight = w.toPOT(bitmap.getHeight());
            if (potWidth != bitmap.getWidth() || potHeight != bitmap.getHeight()) {
                image = Bitmap.createScaledBitmap(bitmap, potWidth, potHeight, true);
            }
        }
        // The buffer is sized to the image's byte count and receives its raw pixels in the
        // bitmap's own config.
        ByteBuffer pixels = ByteBuffer.allocateDirect(image.getByteCount()).order(ByteOrder.nativeOrder());
        image.copyPixelsToBuffer(pixels);
        pixels.position(0);
        // Widget caches are RGB_565, or ARGB_8888 (bytes R, G, B, A) when alpha is enabled.
        boolean rgb565 = image.getConfig() == Bitmap.Config.RGB_565;
        // In OpenGL ES 1.0 the internal and external formats must be the same.
        int format = rgb565 ? GL10.GL_RGB : GL10.GL_RGBA;
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, image.getWidth(), image.getHeight(), 0, format,
                rgb565 ? GL10.GL_UNSIGNED_SHORT_5_6_5 : GL10.GL_UNSIGNED_BYTE, pixels);
        texture.width = image.getWidth();
        texture.height = image.getHeight();
        // scaled records that the texture's size differs from the cache's.
        texture.scaled = image != bitmap;
        // Only the temporary scaled copy is recycled; the widget keeps its own cache.
        if (image != bitmap) {
            image.recycle();
        }
        uploadCount++;
        return texture;
    }

    /** Queues the widget's texture name; the GL thread deletes it before the next frame. */
    public void freeTexture(Widget widget) {
        Texture texture = widget.texture;
        // The garbage flag makes a second call do nothing, so a name is never queued twice. It
        // also makes drawWidget upload a new texture if the widget is drawn again.
        if (texture != null && !texture.garbage) {
            texture.garbage = true;
            synchronized (deadTextures) {
                deadTextures.add(texture.name);
            }
        }
    }

    /**
     * Logs the frames and uploads since the last call, then starts a new interval.
     */
    public void printStat() {
        long now = System.currentTimeMillis();
        Log.v(TAG, frameCount + " frames, " + uploadCount + " texture uploads in "
                + (now - statStart) + " ms");
        frameCount = 0;
        uploadCount = 0;
        statStart = now;
    }
}
