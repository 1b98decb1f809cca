/*
 * Tests the GL renderer of the world view without a device. A GL10 dynamic proxy replays the
 * fixed-function matrix calls and projects every drawn quad to viewport pixels, and the test
 * compares those corners with where android.graphics.Camera would place each frame. Texture
 * uploads and deletions are counted across several frames. Other tests check that a frame scaled
 * to zero takes no touch, and that detaching the view leaves the EGL semaphore's permits
 * unchanged.
 */
package com.motorola.cxd.ui3D;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldViewOpenGLRendererTest {

    /** A GL10 that keeps the matrices and records where each drawn quad lands on the view. */
    static class Recorder implements InvocationHandler {
        /**
         * Column-major 4x4 matrices in the layout android.opengl.Matrix uses, and glMatrixMode
         * points current at one of them.
         */
        final float[] projection = new float[16];
        final float[] modelview = new float[16];
        float[] current = modelview;
        int width, height;
        float alpha;
        /**
         * bound is the last texture name bound, names are handed out from 1 because 0 is GL's
         * default texture, and uploads counts glTexImage2D calls.
         */
        int bound, nextName = 1, uploads;
        FloatBuffer vertices;
        /** Per drawn widget (its coords buffer): corners on the view in pixels, alpha, texture. */
        final IdentityHashMap<FloatBuffer, float[]> quads = new IdentityHashMap<FloatBuffer, float[]>();
        final IdentityHashMap<FloatBuffer, Float> alphas = new IdentityHashMap<FloatBuffer, Float>();
        final IdentityHashMap<FloatBuffer, Integer> textures = new IdentityHashMap<FloatBuffer, Integer>();
        /**
         * Names passed to glDeleteTextures, in call order.
         */
        final ArrayList<Integer> deleted = new ArrayList<Integer>();

        /**
         * Column-major product of a times b: element (i, j) sums row i of a against column j of b,
         * so projection times modelview maps a vertex the way GL does.
         */
        static float[] times(float[] a, float[] b) {
            float[] r = new float[16];
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < 4; j++)
                    for (int k = 0; k < 4; k++)
                        r[j * 4 + i] += a[k * 4 + i] * b[j * 4 + k];
            return r;
        }

        void post(float[] m) {
            // Multiplies on the right, as glFrustumf and glRotatef do, and builds the product in a
            // new array first because times reads current while it runs.
            System.arraycopy(times(current, m), 0, current, 0, 16);
        }

        public Object invoke(Object proxy, Method method, Object[] a) {
            String name = method.getName();
            float[] m = new float[16];
            if (name.equals("glMatrixMode")) {
                current = (Integer) a[0] == GL10.GL_PROJECTION ? projection : modelview;
            } else if (name.equals("glLoadIdentity")) {
                Matrix.setIdentityM(current, 0);
            } else if (name.equals("glFrustumf")) {
                Matrix.frustumM(m, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3], (Float) a[4], (Float) a[5]);
                post(m);
            } else if (name.equals("glTranslatef")) {
                // translateM and scaleM already multiply current on the right in place, so they
                // need no post.
                Matrix.translateM(current, 0, (Float) a[0], (Float) a[1], (Float) a[2]);
            } else if (name.equals("glScalef")) {
                Matrix.scaleM(current, 0, (Float) a[0], (Float) a[1], (Float) a[2]);
            } else if (name.equals("glRotatef")) {
                Matrix.setRotateM(m, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3]);
                post(m);
            } else if (name.equals("glViewport")) {
                // Only the size is kept, and the projection below takes the viewport's x and y as
                // zero.
                width = (Integer) a[2];
                height = (Integer) a[3];
            } else if (name.equals("glColor4f")) {
                alpha = (Float) a[3];
            } else if (name.equals("glGenTextures")) {
                ((int[]) a[1])[(Integer) a[2]] = nextName++;
            } else if (name.equals("glBindTexture")) {
                bound = (Integer) a[1];
            } else if (name.equals("glTexImage2D")) {
                uploads++;
            } else if (name.equals("glDeleteTextures")) {
                for (int i = 0; i < (Integer) a[0]; i++) deleted.add(((int[]) a[1])[(Integer) a[2] + i]);
            } else if (name.equals("glVertexPointer")) {
                // The fourth argument is the buffer, and glDrawArrays reads whichever buffer was
                // set last.
                vertices = (FloatBuffer) a[3];
            } else if (name.equals("glDrawArrays")) {
                // The full transform a vertex goes through: projection times modelview.
                float[] mvp = times(projection, modelview);
                float[] corners = new float[8];
                // Each vertex is x, y, z with a stride of 3 and w set to 1, and only the first
                // four vertices, one quad, are projected.
                for (int v = 0; v < 4; v++) {
                    float[] p = {vertices.get(v * 3), vertices.get(v * 3 + 1), vertices.get(v * 3 + 2), 1};
                    float[] c = new float[4];
                    for (int i = 0; i < 4; i++)
                        for (int k = 0; k < 4; k++) c[i] += mvp[k * 4 + i] * p[k];
                    // Divides by w, maps clip x from -1..1 to 0..width, and maps clip y from 1..-1
                    // to 0..height so y grows downward; clip (0, 0) in an 800 by 480 viewport
                    // lands on (400, 240).
                    corners[v * 2] = (c[0] / c[3] + 1) / 2 * width;
                    corners[v * 2 + 1] = (1 - c[1] / c[3]) / 2 * height;
                }
                // Keyed by buffer identity, so each widget keeps the corners, texture and alpha of
                // its latest draw.
                quads.put(vertices, corners);
                textures.put(vertices, bound);
                alphas.put(vertices, alpha);
            }
            // Non-void calls such as glGetError return 0 or false, and everything else returns
            // null.
            return method.getReturnType() == int.class ? (Object) 0
                    : method.getReturnType() == boolean.class ? (Object) false : null;
        }
    }

    /**
     * Fills itself opaque grey so each frame has content to upload as a texture.
     */
    static class Frame extends Widget {
        public void onDraw(Canvas canvas) {
            canvas.drawColor(0xff808080);
        }
    }

    /** A GL world view shown as the activity's content. */
    private static WorldViewOpenGL worldView(Activity activity) {
        // The true argument gives a view this cast accepts, and idling the main looper lets
        // pending work run before the view is used.
        WorldViewOpenGL view = (WorldViewOpenGL) WorldView.createWorldView(activity, true);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * Adds a 276-pixel square frame aligned on its centre, placed at x and depth z, and turned
     * angleY degrees about the vertical axis.
     */
    static Frame frame(WidgetGroup group, int x, int z, int angleY) {
        Frame w = new Frame();
        w.setLocator(new Locator());
        w.setDimensions(276, 276);
        w.setAlignmentPoint(138, 138);
        w.getLocator().setX(x);
        w.getLocator().setZ(z);
        w.getLocator().setAngleY(angleY);
        group.addWidget(w);
        return w;
    }

    /**
     * Where android.graphics.Camera (eye 576 in front of z=0, y up, z away, rotateY about -y) puts
     * the local point (u, v) of a frame in the group raised by 35; Robolectric's Camera is a no-op.
     */
    static float[] camera(WorldView view, int x, int z, int angleY, float u, float v) {
        // px is u measured from the alignment point, and the depth is z plus px times sin a. For
        // the centre frame a and z are 0, so s = 1, and the corner (0, 0) lands at cameraX - 138,
        // cameraY - 173.
        double a = Math.toRadians(angleY);
        double px = u - 138;
        double s = 576 / (576 + z + px * Math.sin(a));
        return new float[] {(float) (view.cameraX + (x + px * Math.cos(a)) * s),
                (float) (view.cameraY - (35 - (v - 138)) * s)};
    }

    @Test
    public void drawsEachFrameInPerspectiveWithItsAlphaAndManagesTextures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorldViewOpenGL view = worldView(activity);
        WidgetGroup group = new WidgetGroup();
        group.setLocator(new Locator());
        // The group is raised 35, the offset that camera() builds in.
        group.getLocator().setY(35);
        Frame centre = frame(group, 0, 0, 0);
        // The right and left frames stand 281 to each side and 138 deep, turned 42 and -42
        // degrees.
        Frame right = frame(group, 281, 138, 42);
        Frame left = frame(group, -281, 138, -42);
        left.getLocator().setAlpha(128);
        view.setMainWidget(group);

        Recorder recorder = new Recorder();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, recorder);
        WorldViewOpenGLRenderer renderer = new WorldViewOpenGLRenderer(view, false);
        renderer.surfaceCreated(gl);
        renderer.sizeChanged(gl, view.getWidth(), view.getHeight());
        // Nothing has been freed yet, so deleted stays empty until right's texture is freed.
        renderer.deleteTextures(gl);
        renderer.drawFrame(gl);

        assertEquals(3, recorder.quads.size());
        int[][] placed = {{0, 0, 0}, {281, 138, 42}, {-281, 138, -42}};
        Frame[] frames = {centre, right, left};
        for (int i = 0; i < 3; i++) {
            float[] drawn = recorder.quads.get(frames[i].coords);
            // Widget.coords: bottom left, bottom right, top left, top right.
            float[] corners = {0, 276, 276, 276, 0, 0, 276, 0};
            for (int k = 0; k < 8; k += 2) {
                float[] expected = camera(view, placed[i][0], placed[i][1], placed[i][2], corners[k], corners[k + 1]);
                // The recorded corner times viewPortScaleFactor must fall within half a pixel of
                // the Camera position.
                assertEquals(expected[0], drawn[k] * view.viewPortScaleFactor, 0.5f);
                assertEquals(expected[1], drawn[k + 1] * view.viewPortScaleFactor, 0.5f);
            }
        }
        assertEquals(1f, recorder.alphas.get(centre.coords), 0.01f);
        assertEquals(128 / 255f, recorder.alphas.get(left.coords), 0.01f);
        assertEquals(3, recorder.uploads);

        renderer.drawFrame(gl);
        assertEquals(3, recorder.uploads);
        centre.invalidate();
        renderer.drawFrame(gl);
        assertEquals(4, recorder.uploads);

        // Taken before freeing so it can be matched with the deleted name, and the next draw
        // uploads right's texture again.
        int name = recorder.textures.get(right.coords);
        renderer.freeTexture(right);
        renderer.deleteTextures(gl);
        assertEquals(name, (int) recorder.deleted.get(0));
        renderer.drawFrame(gl);
        assertEquals(5, recorder.uploads);
    }

    @Test
    public void aFrameScaledToNothingTakesNoTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorldViewOpenGL view = worldView(activity);
        WidgetGroup group = new WidgetGroup();
        group.setLocator(new Locator());
        Frame centre = frame(group, 0, 0, 0);
        final int[] touches = {0};
        centre.setTouchListener(new TouchListener() {
            public boolean onTouch(Widget source, MotionEvent event) {
                touches[0]++;
                return true;
            }
        });
        centre.getLocator().setScaling(0);
        view.setMainWidget(group);
        // A content change marks the world, so the touch lays it out first.
        centre.invalidate();
        // Dividing by viewPortScaleFactor turns the camera centre, where the frame stands, into
        // view coordinates.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                view.cameraX / view.viewPortScaleFactor, view.cameraY / view.viewPortScaleFactor, 0));
        // Zero scaling leaves the frame no area to hit, so the listener never runs.
        assertEquals(0, touches[0]);
    }

    @Test
    public void aViewDetachedWhilePausedLeavesTheEglPermitsAsTheyWere() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The semaphore is static and private, so it is read by reflection, and its count before
        // the view exists is the baseline.
        Field field = WorldViewOpenGL.class.getDeclaredField("sEglSemaphore");
        field.setAccessible(true);
        Semaphore egl = (Semaphore) field.get(null);
        int permits = egl.availablePermits();
        WorldView view = worldView(activity);
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(permits, egl.availablePermits());
    }
}
