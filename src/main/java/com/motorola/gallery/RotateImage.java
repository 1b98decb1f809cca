/*
 * Full-screen activity that loads one image's thumbnail from the Uri in its Intent and lets the
 * user turn it in 90-degree steps, either with the D-pad or by dragging an anchor around the
 * screen center; Save asks the image object to rotate itself by the chosen angle. The angle is
 * kept in two places. mCurrentDegrees on the image view is updated by the D-pad and by a finished
 * drag, and rotateTo draws from it. saveDegree is the last committed angle: Save uses it, and
 * init_anchor restores it after a configuration change. rotate_anchor places the anchor on a
 * 180-pixel circle around the display center, and the nested view's touch handler turns finger
 * positions into angles on that same circle. Pausing schedules the bitmap to be freed, and
 * resuming either cancels that or reloads the bitmap through setRotateImage.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;

public class RotateImage extends Activity {

    /**
     * The main image view; setRotateImage fills its mBitmap and mImage, and Save reads mImage.
     */
    private RotateImageView mImageView;
    /**
     * List built from the intent Uri, used only to look up mImage.
     */
    private ImageManager.IImageList mAllImages;

    ContentResolver mContentResolver;
    /**
     * Runs the posted toasts and the delayed bitmap recycle on the thread that created the
     * activity.
     */
    Handler mHandler = new Handler();
    /**
     * Recycle task from the latest onPause, kept so onResume can cancel it.
     */
    private Runnable mRecycleBitmaps;

    /**
     * Second RotateImageView that draws the drag handle.
     */
    private RotateImageView anchor;
    /**
     * Last committed angle in degrees, kept inside (-360, 360) by the % 360 in keyRotate and at
     * drag end; Save passes it to rotateImageBy.
     */
    private int saveDegree = 0;
    /**
     * Display center in pixels, set by init_anchor; both the anchor circle and the drag angles are
     * measured from it.
     */
    private int centerX = 0;
    private int centerY = 0;
    /**
     * Anchor position written by rotate_anchor, also used by the touch handler to hit-test
     * presses.
     */
    private int anchorX = 0;
    private int anchorY = 0;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContentResolver = getContentResolver();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.photo_rotate_image);

        mImageView = (RotateImageView) findViewById(R.id.image);
        if (mImageView == null) {
            finish();
        } else {
            // Clears any leftover supplementary transform so the view starts unrotated before the
            // bitmap is set.
            mImageView.mSuppMatrix.reset();
            mImageView.setImageMatrix(mImageView.getImageViewMatrix());

            saveDegree = 0;

            // Init bitmap
            setRotateImage();

            findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        finish();
                    }
                });

            findViewById(R.id.btn_save).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        try {
                            // Negative angles pass through unchanged, e.g. a single D-pad left
                            // press hands -90 to rotateImageBy.
                            mImageView.mImage.rotateImageBy(saveDegree % 360);
                        } catch (ImageManager.SDFullException e) {
                            // Each failure only posts a toast; the activity closes either way.
                            mHandler.post(new Runnable() {

                                public void run() {
                                Toast.makeText(RotateImage.this,
                                        RotateImage.this.getResources().getString(R.string.rotateImg_sdfull),
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (ImageManager.ImageSizeTooBigException e) {
                            mHandler.post(new Runnable() {

                                public void run() {
                                Toast.makeText(RotateImage.this,
                                        RotateImage.this.getResources().getString(R.string.rotateImg_err_bigSize),
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (IOException e) {
                            mHandler.post(new Runnable() {

                                public void run() {
                                Toast.makeText(RotateImage.this,
                                        RotateImage.this.getResources().getString(R.string.rotateImg_err),
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Reached after success or any caught failure, so pressing Save always
                        // closes the screen.
                        finish();
                    }
                });

            // Without an anchor view in the layout, init_anchor is skipped here.
            anchor = (RotateImageView) findViewById(R.id.anchor);
            if (anchor != null) {
                init_anchor();
            }
        }

    }

    /**
     * Loads the thumbnail only when the view holds none, so onResume can call this again after the
     * pause recycler has cleared mBitmap.
     */
    private void setRotateImage() {
        Intent intent = getIntent();
        if (mImageView.mBitmap == null) {
            Uri target = intent.getData();
            if (target == null) {
                finish();
                return;
            }
            // Builds a list for the intent Uri and picks the matching image from it.
            mAllImages = ImageManager.makeImageList(target, this,
                    1);
            mImageView.mImage = mAllImages.getImageForUri(target);
            if (mImageView.mImage == null) {
                finish();
                return;
            }
            // Any of these exceptions leaves mBitmap null, so the check below also posts a
            // file-problem toast and finishes.
            try {
                mImageView.mBitmap = mImageView.mImage.thumbBitmap();
            } catch (ImageManager.SDFullException e) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(
                        RotateImage.this,
                        RotateImage.this.getResources().getString(R.string.rotateImg_sdfull_f),
                        Toast.LENGTH_LONG).show();
                    }
                });
            } catch (ImageManager.ImageSizeTooBigException e) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(
                        RotateImage.this,
                        RotateImage.this.getResources().getString(R.string.rotateImg_err_bigSize),
                        Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(
                        RotateImage.this,
                        RotateImage.this.getResources().getString(R.string.rotateImg_err_fileProblem),
                        Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        if (mImageView.mBitmap == null) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(RotateImage.this,
                            RotateImage.this.getResources().getString(R.string.rotateImg_err_fileProblem),
                            Toast.LENGTH_LONG).show();
                }
            });
            finish();
        } else {
            // Hands the bitmap and its image to the base view and centers it; this also runs after
            // a reload on resume.
            ImageViewTouchBase.ImageData d = new ImageViewTouchBase.ImageData();
            d.bitmap = mImageView.mBitmap;
            d.image = mImageView.mImage;
            mImageView.setImageBitmapResetBase(d, true, true);
            mImageView.center(true, true, false);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK finishes but leaves handled false, so the default back handling runs as well.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        // D-pad right adds 90 degrees, which moves the anchor from the top toward the right; left
        // subtracts 90.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyRotate(90);
            handled = true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            keyRotate(-90);
            handled = true;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Steps the view's angle and commits it at once. Java's % keeps the sign, so from 0 a left
     * press gives -90, while four right presses give 90, 180, 270, then 0.
     */
    private void keyRotate(float degrees) {
        this.mImageView.mCurrentDegrees += degrees;
        this.mImageView.mCurrentDegrees %= 360;
        saveDegree = (int) this.mImageView.mCurrentDegrees;

        // rotateTo takes an absolute angle, not an increment.
        this.mImageView.rotateTo(this.mImageView.mCurrentDegrees);
        rotate_anchor(this.mImageView.mCurrentDegrees);
    }

    /**
     * Places the anchor on a 180 px circle around the display center, with angle 0 at the top and
     * angles growing clockwise. With center (240, 400), angle 0 gives (210, 190) and angle 90
     * gives (390, 370); the -30 shifts both coordinates.
     */
    private void rotate_anchor(float angle) {
        double radian = angle / 180 * Math.PI;

        anchorX = centerX + (int) (Math.sin(radian) * 180) - 30;
        anchorY = centerY - (int) (Math.cos(radian) * 180) - 30;

        // A negative scroll moves the anchor view's content to (anchorX, anchorY) inside that
        // view.
        anchor.scrollTo(-anchorX, -anchorY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display size may have changed, so the center and the anchor are recomputed from the
        // committed angle.
        init_anchor();
        mImageView.requestLayout();
    }

    /**
     * Until this runs, centerX and centerY stay 0. It also resets the view's angle to saveDegree,
     * which drops any uncommitted drag angle.
     */
    private void init_anchor() {
        Display screen = getWindowManager().getDefaultDisplay();

        centerX = screen.getWidth() / 2;
        centerY = screen.getHeight() / 2;

        mImageView.mCurrentDegrees = saveDegree;
        rotate_anchor(mImageView.mCurrentDegrees);
    }

    @Override
    public void onStop() {
        super.onStop();

        BitmapUtil.status();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Frees the bitmap 100 ms after pausing; onResume cancels that, and reloads the bitmap
        // when it is null or recycled.
        mHandler.postDelayed(mRecycleBitmaps = new Runnable() {
            public void run() {
                mImageView.recycleBitmaps();
                mImageView.mBitmap = null;
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels the pending recycle when the pause was shorter than 100 ms, so the bitmap
        // survives.
        mHandler.removeCallbacks(mRecycleBitmaps);
        if (mImageView.mBitmap == null || mImageView.mBitmap.isRecycled()) {
            setRotateImage();
        }
        // Reapplies the current angle, because a reload resets the base view.
        mImageView.rotateTo(mImageView.mCurrentDegrees);
        rotate_anchor(mImageView.mCurrentDegrees);
    }

    /**
     * One class serves both the main image and the anchor; a touch on either one drives the main
     * image through mRotateImage.mImageView.
     */
    public static class RotateImageView extends ImageViewTouchBase {

        public RotateImageView(Context context) {
            super(context);
            // The cast limits this view to a RotateImage activity; any other context throws
            // ClassCastException.
            mRotateImage = (RotateImage) context;
        }

        public RotateImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mRotateImage = (RotateImage) context;
        }

        /**
         * Drag angle in radians; while moving it stays in (-pi, pi].
         */
        private double mRotateRadians = 0;
        /**
         * Committed angle in degrees; on the main view, the D-pad, onResume and init_anchor read
         * it.
         */
        private float mCurrentDegrees = 0;
        float mLastX = 0;
        float mLastY = 0;

        /**
         * Set by a press near the anchor; move and up events do nothing without it.
         */
        private boolean anchorPressed = false;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    anchorPressed = false;
                    // A press counts when it is within 75 px of the anchor on both axes. The drag
                    // starts from the main view's angle, so a tap without movement snaps back to
                    // that same angle.
                    if ((Math.abs(eventX - mRotateImage.anchorX) < 75)
                            && (Math.abs(eventY - mRotateImage.anchorY) < 75)) {
                        mRotateRadians = mRotateImage.mImageView.mCurrentDegrees * Math.PI / 180;
                        anchorPressed = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (anchorPressed) {
                        float dx = eventX - mRotateImage.centerX;
                        float dy = eventY - mRotateImage.centerY;

                        // Turns the finger's offset from the display center into an angle measured
                        // clockwise from straight up; above the center, dx=100 and dy=-100 gives
                        // 45 degrees.
                        if (dy < 0) {
                            mRotateRadians = Math.atan(dx / dy);
                            mRotateRadians = -mRotateRadians;
                        } else {
                            // Below or level with the center on the right: dx=100 and dy=100 give
                            // pi/4 + pi/2, which is 135 degrees.
                            if (dx >= 0) {
                                mRotateRadians = Math.atan(dy / dx);
                                mRotateRadians = mRotateRadians + Math.PI / 2;
                            } else {
                                // On the left: dx=-100 and dy=100 give -pi/4 - pi/2, which is -135
                                // degrees.
                                mRotateRadians = Math.atan(dy / dx);
                                mRotateRadians = mRotateRadians - Math.PI / 2;
                            }
                        }

                        // During the drag only the drawing follows the finger; mCurrentDegrees and
                        // saveDegree change only on release.
                        mRotateImage.rotate_anchor((float) (mRotateRadians * 180 / Math.PI));
                        mRotateImage.mImageView.rotateTo((float) (mRotateRadians * 180 / Math.PI));

                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (anchorPressed) {
                        // Snap to the nearest multiple of 90 degrees
                        double remainder = mRotateRadians % (Math.PI / 2);
                        if (remainder > Math.PI / 4) {
                            mRotateRadians = mRotateRadians + Math.PI / 2 - remainder;
                        } else if (remainder < -Math.PI / 4) {
                            mRotateRadians = mRotateRadians - Math.PI / 2 - remainder;
                        } else {
                            mRotateRadians = mRotateRadians - remainder;
                        }

                        // Commits the snapped angle to the main view, to saveDegree for Save, and
                        // to the anchor.
                        mCurrentDegrees = (float) ((mRotateRadians * 180) / Math.PI);
                        mCurrentDegrees %= 360;
                        mRotateImage.mImageView.mCurrentDegrees = mCurrentDegrees;
                        mRotateImage.mImageView.rotateTo(mCurrentDegrees);
                        mRotateImage.saveDegree = (int) mCurrentDegrees;
                        mRotateImage.rotate_anchor(mCurrentDegrees);
                    }
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        }

        /**
         * Draws an absolute angle: sets the rotation, reapplies the view matrix, recenters, and
         * relayouts.
         */
        private void rotateTo(float degree) {
            setRotate(degree);
            setImageMatrix(getImageViewMatrix());
            center(true, true, false);
            requestLayout();
        }

        /**
         * Owning activity, cast from the constructor's context.
         */
        private RotateImage mRotateImage;
        /**
         * Shown thumbnail; setRotateImage sets it and the pause recycler nulls it.
         */
        private Bitmap mBitmap;
        /**
         * Image whose rotateImageBy Save calls.
         */
        private ImageManager.IImage mImage;

    }

}
