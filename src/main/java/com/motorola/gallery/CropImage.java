/*
 * Loads the image named by the intent's data URI, asking for a bound derived from the screen and
 * the output size, and shows it in a CropView. onCreate reads the extras and derives the crop
 * aspect, and it finishes with RESULT_CANCELED if no bitmap loads. onSaveClicked takes the crop
 * rectangle from the view in bitmap pixels, draws it scaled into a new bitmap, then writes and
 * returns that bitmap. The loaded bitmap belongs to the activity and is recycled in onDestroy.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops the picture of the data URI. The crop rectangle keeps the aspect the caller asks for
 * (aspectX/aspectY, else outputX/outputY) and is moved by dragging it. Save scales the crop to
 * outputX x outputY when given, writes it to the "output" URI when given and returns it as the
 * "data" extra when "return-data" is set; "circleCrop" keeps only the circle inside the
 * rectangle. Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private CropView mCropView;
    private Bitmap mBitmap;
    private int mOutputX;
    private int mOutputY;
    private boolean mCircleCrop;
    private boolean mReturnData;
    private Uri mSaveUri;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_image);

        Intent intent = getIntent();
        int aspectX = 0;
        int aspectY = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mCircleCrop = "true".equals(extras.getString("circleCrop"));
            aspectX = extras.getInt("aspectX");
            aspectY = extras.getInt("aspectY");
            mOutputX = extras.getInt("outputX");
            mOutputY = extras.getInt("outputY");
            mReturnData = extras.getBoolean("return-data");
            mSaveUri = (Uri) extras.getParcelable("output");
        }
        // Without a valid aspect, the output size sets it; if that is missing too, both stay 0 and
        // setup leaves the crop unconstrained.
        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = mOutputX;
            aspectY = mOutputY;
        }
        // A circle needs a square crop, which overrides any aspect that was asked for.
        if (mCircleCrop) {
            aspectX = 1;
            aspectY = 1;
        }

        Uri target = intent.getData();
        ImageManager.IImage image = null;
        if (target != null) {
            ImageManager.IImageList list = ImageManager.makeImageList(target, this, 1);
            image = list == null ? null : list.getImageForUri(target);
        }
        if (image != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            try {
                // For example, a 480x800 screen with output 1000x600 gives side 1000 and a second
                // bound of 1000000.
                int side = Math.max(Math.max(dm.widthPixels, dm.heightPixels),
                        Math.max(mOutputX, mOutputY));
                mBitmap = image.fullSizeBitmap(side, side * side);
            } catch (ImageManager.ImageSizeTooBigException e) {
                GLog.e("CropImage", "too big: " + target);
            }
        }
        // This branch is also reached when there is no data URI or no matching image.
        if (mBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.crop_load_failed), 5000).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mCropView = (CropView) findViewById(R.id.crop_view);
        mCropView.setup(mBitmap, aspectX, aspectY, mCircleCrop);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    void onSaveClicked() {
        Rect r = new Rect();
        // The crop is kept in bitmap pixels, so rounding it gives the source rectangle directly.
        mCropView.mCrop.round(r);
        // Without an output size, the crop keeps its own pixel size.
        int width = mOutputX > 0 ? mOutputX : r.width();
        int height = mOutputY > 0 ? mOutputY : r.height();

        // ARGB_8888 lets a circle crop leave its corners transparent.
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        if (mCircleCrop) {
            Path circle = new Path();
            // The oval fills the output rectangle, so a square output gives a circle.
            circle.addOval(new RectF(0, 0, width, height), Path.Direction.CW);
            canvas.clipPath(circle);
        }
        // Scales the source rectangle to fill the output, with filtering.
        canvas.drawBitmap(mBitmap, r, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        Intent result = new Intent();
        // If the write fails, the activity ends cancelled and returns no data.
        if (mSaveUri != null) {
            OutputStream out = null;
            try {
                out = getContentResolver().openOutputStream(mSaveUri);
                // Only PNG keeps the transparent corners of a circle crop.
                cropped.compress(mCircleCrop ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, 75, out);
            } catch (IOException e) {
                GLog.e("CropImage", "cannot write " + mSaveUri, e);
                Toast.makeText(this, getResources().getString(R.string.crop_save_failed), 5000)
                        .show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        if (mReturnData) {
            result.putExtra("data", cropped);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the source bitmap is recycled; the cropped bitmap may still be in the result.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Draws the picture fitted to the view and the crop rectangle over it; the part outside the
     * crop is dimmed. A drag moves the rectangle, kept inside the picture.
     */
    public static class CropView extends View {
        /**
         * Crop rectangle in bitmap pixel coordinates; the activity reads it when saving.
         */
        RectF mCrop = new RectF();
        private Bitmap mBitmap;
        private boolean mCircle;
        private final Matrix mMatrix = new Matrix();
        /**
         * View pixels per bitmap pixel. onDraw sets it and onTouchEvent divides drags by it; it
         * stays 1 until the first draw.
         */
        private float mScale = 1f;
        private float mLastX;
        private float mLastY;
        private final Paint mDimPaint = new Paint();
        private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Translucent black, laid over the area outside the crop.
            mDimPaint.setColor(0x99000000);
            mEdgePaint.setColor(Color.WHITE);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setStrokeWidth(3f);
        }

        /**
         * The crop starts centred, four fifths of the picture in its longer fitting side.
         */
        void setup(Bitmap bitmap, int aspectX, int aspectY, boolean circle) {
            mBitmap = bitmap;
            mCircle = circle;
            float w = bitmap.getWidth() * 4f / 5f;
            float h = bitmap.getHeight() * 4f / 5f;
            if (aspectX > 0 && aspectY > 0) {
                float aspect = (float) aspectX / aspectY;
                // Shrinks whichever side is too long for the aspect; for example, a 1000x500
                // picture with aspect 1 starts at 800x400 and becomes 400x400 at (300, 50).
                if (w / h > aspect) {
                    w = h * aspect;
                } else {
                    h = w / aspect;
                }
            }
            float left = (bitmap.getWidth() - w) / 2f;
            float top = (bitmap.getHeight() - h) / 2f;
            mCrop.set(left, top, left + w, top + h);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null) {
                return;
            }
            // Fits the whole picture inside the view and centres it; for example, a 1000x500
            // picture in a 480x800 view gets scale 0.48 and a vertical offset of 280.
            mScale = Math.min((float) getWidth() / mBitmap.getWidth(),
                    (float) getHeight() / mBitmap.getHeight());
            mMatrix.setScale(mScale, mScale);
            mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * mScale) / 2f,
                    (getHeight() - mBitmap.getHeight() * mScale) / 2f);
            canvas.drawBitmap(mBitmap, mMatrix, null);

            RectF crop = new RectF();
            // Maps the crop into view coordinates, so it lines up with the drawn picture.
            mMatrix.mapRect(crop, mCrop);
            Path outside = new Path();
            // With EVEN_ODD the area inside both the view rectangle and the crop shape stays
            // unfilled, so only the outside is dimmed.
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (mCircle) {
                outside.addOval(crop, Path.Direction.CW);
                canvas.drawPath(outside, mDimPaint);
                canvas.drawOval(crop, mEdgePaint);
            } else {
                outside.addRect(crop, Path.Direction.CW);
                canvas.drawPath(outside, mDimPaint);
                canvas.drawRect(crop, mEdgePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Divides view-pixel deltas by the fit scale to turn them into bitmap pixels.
                    moveBy((event.getX() - mLastX) / mScale, (event.getY() - mLastY) / mScale);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        void moveBy(float dx, float dy) {
            // Clamps so the crop never leaves the picture; for example, with left at 10, a drag of
            // -30 becomes -10.
            dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
            dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
            mCrop.offset(dx, dy);
            invalidate();
        }
    }
}
