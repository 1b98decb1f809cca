/*
 * Exercises RotateImage on JPEGs whose left half is red and right half blue. D-pad keys and an
 * anchor drag turn the on-screen preview, which is read back through the image view's matrix. Save
 * rewrites the file turned and finishes, while cancel or back leave the file as it was. A file
 * emptied before save, an oversize row and an unreadable file each end with their own toast and a
 * finish, and a pause undone at once must leave a live preview bitmap.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotateImageTest extends MediaTestBase {

    /** As the rotate menu entry starts it. */
    private RotateImage start(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(mApp, RotateImage.class);
        // setup runs create, start and resume, so the preview is loaded and laid out before any
        // key is pressed.
        return Robolectric.buildActivity(RotateImage.class, intent).setup().get();
    }

    /** Where the preview's bitmap lies in its view. */
    private static RectF shown(ImageView v) {
        Drawable d = v.getDrawable();
        // Mapping the drawable's own bounds through the image matrix gives the bitmap's on-screen
        // rectangle, so comparing width against height tells landscape from portrait after a turn.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        v.getImageMatrix().mapRect(r);
        return r;
    }

    private static void press(RotateImage a, int keyCode) {
        // Only the down event is sent, so these tests expect RotateImage to act on key down.
        a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void keysTurnThePreviewAndSaveTurnsThePicture() throws Exception {
        File f = picture("DCIM/wide.jpg", 40, 20);
        RotateImage a = start(add(f));
        ImageView image = (ImageView) a.findViewById(R.id.image);
        RectF r = shown(image);
        // Unturned, the 40 by 20 picture shows wider than tall and centred horizontally to within
        // one pixel.
        assertTrue(r.width() > r.height());
        assertEquals(image.getWidth() / 2F, r.centerX(), 1);

        // One right press is a quarter turn: the rectangle becomes taller than wide and stays
        // centred on both axes, and the left press undoes it.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        r = shown(image);
        assertTrue(r.height() > r.width());
        assertEquals(image.getWidth() / 2F, r.centerX(), 1);
        assertEquals(image.getHeight() / 2F, r.centerY(), 1);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(shown(image).width() > shown(image).height());
        // The net turn before saving is one quarter to the right.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);

        a.findViewById(R.id.btn_save).performClick();
        assertTrue(a.isFinishing());
        // Turned clockwise: the red left half is now on top.
        android.graphics.Bitmap b = BitmapFactory.decodeFile(f.getPath());
        // A quarter turn makes 40 by 20 into 20 wide and 40 high. Points (10, 5) and (10, 35) lie
        // well inside the top and bottom halves, away from the blurred seam at y 20.
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        assertEquals(Color.RED, nearest(b.getPixel(10, 5)));
        assertEquals(Color.BLUE, nearest(b.getPixel(10, 35)));
    }

    @Test
    public void aPauseUndoneAtOnceKeepsThePreview() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, add(picture("DCIM/wide.jpg", 40, 20)))
                .setClass(mApp, RotateImage.class);
        ActivityController<RotateImage> c = Robolectric.buildActivity(RotateImage.class, intent);
        // Pause and resume come straight after setup. The 200 ms idle lets delayed posted work run
        // before the preview bitmap is checked as present and not recycled.
        ImageView image = (ImageView) c.setup().pause().resume().get().findViewById(R.id.image);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        android.graphics.Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(shown != null && !shown.isRecycled());
    }

    private static int nearest(int c) {
        // JPEG loss moves the exact colours, so each pixel is classed by whichever of its red or
        // blue channels is larger.
        return Color.red(c) > Color.blue(c) ? Color.RED : Color.BLUE;
    }

    @Test
    public void draggingTheAnchorTurnsThePreviewAndCancelOrBackKeepsThePicture() throws Exception {
        File f = picture("DCIM/wide.jpg", 40, 20);
        long length = f.length();
        Uri uri = add(f);
        RotateImage a = start(uri);
        View anchor = a.findViewById(R.id.anchor);
        int cx = a.getWindowManager().getDefaultDisplay().getWidth() / 2;
        int cy = a.getWindowManager().getDefaultDisplay().getHeight() / 2;
        // The anchor starts straight above the centre; drag it round to the right.
        touch(anchor, MotionEvent.ACTION_DOWN, cx - 30, cy - 210);
        touch(anchor, MotionEvent.ACTION_MOVE, cx + 150, cy - 20);
        touch(anchor, MotionEvent.ACTION_UP, cx + 150, cy - 20);
        RectF r = shown((ImageView) a.findViewById(R.id.image));
        assertTrue(r.height() > r.width());

        a.findViewById(R.id.btn_cancel).performClick();
        assertTrue(a.isFinishing());
        RotateImage again = start(uri);
        press(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(again, KeyEvent.KEYCODE_BACK);
        assertTrue(again.isFinishing());
        // The same length and the 40-pixel width show that neither cancel nor back wrote the file,
        // even after a right turn.
        assertEquals(length, f.length());
        assertEquals(40, BitmapFactory.decodeFile(f.getPath()).getWidth());
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aFailedSaveShowsItsErrorAndCloses() throws Exception {
        File f = picture("DCIM/wide.jpg", 40, 20);
        RotateImage a = start(add(f));
        // The preview was already loaded before the file was emptied, so only the save meets the
        // empty file and shows rotateImg_err.
        new FileOutputStream(f).close();
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        a.findViewById(R.id.btn_save).performClick();
        // The save result is posted, so the looper is drained before checking the finish and the
        // toast.
        idle();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.rotateImg_err), ShadowToast.getTextOfLatestToast());

        ContentValues huge = new ContentValues();
        // The row claims 4000 by 3000 while the file is only 40 by 30, so the big-size error
        // follows the stored width and height, not the file.
        huge.put("width", 4000);
        huge.put("height", 3000);
        a = start(add(picture("DCIM/huge.jpg", 40, 30), huge));
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.rotateImg_err_bigSize), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadablePictureShowsTheErrorAndCloses() throws Exception {
        File f = picture("DCIM/broken.jpg", 8, 8);
        // The valid JPEG is overwritten with text, so the file keeps its image name but cannot be
        // decoded. The error comes on opening, with no key press or save.
        FileOutputStream out = new FileOutputStream(f);
        out.write("not a picture".getBytes());
        out.close();
        RotateImage a = start(add(f));
        idle();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.rotateImg_err_fileProblem),
                ShadowToast.getTextOfLatestToast());
    }
}
