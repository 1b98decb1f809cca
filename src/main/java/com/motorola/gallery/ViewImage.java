/*
 * Full-screen viewer activity. onCreate reads the extras, rebuilds the list through
 * ImageGalleryModel, chooses the starting index from "POS" or the data URI, and calls showImage.
 * The prev and next buttons and the D-pad keys go through moveBy, and a slideshow goes through
 * mNextSlide on mHandler; every path ends in showImage, which sets mCurrentPosition and owns
 * mBitmap. onResume and onPause start and stop the slideshow timer, finish reports the current
 * index, and onDestroy stops playback and frees the bitmap.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Shows one item of a list full screen: a picture, or a video played in a VideoView. Previous and
 * next move through the same list that ImageGallery or AlbumsNavigator showed, rebuilt from the
 * extras. With "slideshow" the pictures advance by themselves. On leaving, the result code is the
 * index the viewer ended on.
 */
public class ViewImage extends Activity {

    // Time each picture stays on screen in a slideshow
    static final int SLIDESHOW_DELAY = 3000;

    /**
     * Null or empty only when onCreate has finished early; all navigation reads from it.
     */
    ImageManager.IImageList mAllImages;
    /**
     * The index of the item on screen; finish also returns it as the result code.
     */
    int mCurrentPosition = 0;
    boolean mSlideShow = false;
    /**
     * A one-time flag; the first showImage call clears it, so later items are shown according to
     * their own type.
     */
    boolean mPlayVideo = false;

    ImageView mImageView;
    VideoView mVideoView;
    /**
     * Owned by this activity; recycled when it is replaced and in onDestroy.
     */
    Bitmap mBitmap;
    Handler mHandler = new Handler();

    /**
     * Each step reposts itself, so the slideshow keeps going until onPause removes it or
     * nextPicture finds no other picture.
     */
    private Runnable mNextSlide = new Runnable() {
        public void run() {
            int next = nextPicture(mCurrentPosition);
            if (next != -1) {
                showImage(next);
                mHandler.postDelayed(mNextSlide, SLIDESHOW_DELAY);
            }
        }
    };

    public static String formatVideoLength(long seconds) {
        // Formats a count of seconds as elapsed time, for example 75 as "01:15".
        return DateUtils.formatElapsedTime(seconds);
    }

    public static String formatFileSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A window feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        setRequestedOrientation(intent.getIntExtra("android.intent.extra.screenOrientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        setContentView(R.layout.view_image);
        mImageView = (ImageView) findViewById(R.id.image);
        mVideoView = (VideoView) findViewById(R.id.video);
        mVideoView.setMediaController(new MediaController(this));

        findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moveBy(-1);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moveBy(1);
            }
        });

        mSlideShow = intent.getBooleanExtra("slideshow", false);
        mPlayVideo = intent.getBooleanExtra("playvideo", false);

        mAllImages = buildImageList(intent);
        // finish here returns result 0, because no item has been shown.
        if (mAllImages == null || mAllImages.isEmpty()) {
            GLog.e("ViewImage", "no image list for " + intent.getData());
            finish();
            return;
        }

        // The "POS" extra takes priority over the URI; findPosition runs anyway, because the
        // argument is evaluated before getIntExtra is called.
        int pos = intent.getIntExtra("POS", findPosition(intent.getData()));
        // An index outside the list falls back to the first item.
        if (pos < 0 || pos >= mAllImages.getCount()) {
            pos = 0;
        }
        // A slideshow shows pictures only; it starts at the first one from the given position.
        if (mSlideShow && ImageManager.isVideo(mAllImages.getImageAt(pos))) {
            int next = nextPicture(pos);
            // Example: for the list [video, picture, picture] starting at 0, the show starts at 1;
            // if the list has no picture, it stays on the video.
            pos = next == -1 ? pos : next;
        }
        showImage(pos);
    }

    /**
     * The gallery's starts carry its category in the extras (TYPE 0 all pictures, 1 captures,
     * 2 tag, 3 videos, 4 folder); the list is the one ImageGalleryModel builds for it.
     */
    private ImageManager.IImageList buildImageList(Intent intent) {
        ImageProperty property = new ImageProperty();
        property.mInclusion = 5;
        property.mType = intent.getIntExtra("TYPE", 0);
        property.mTagId = intent.getIntExtra("TAG_ID", -1);
        property.mTagName = intent.getStringExtra("TAG_NAME");
        property.mBucketId = intent.getStringExtra("BUCKET_ID");
        return ImageGalleryModel.instance().allImages(getBaseContext(),
                ImageManager.hasStorage(), property);
    }

    /**
     * Index of the item the data URI names, query left aside; 0 when it is not in the list.
     */
    private int findPosition(Uri uri) {
        if (uri != null) {
            // The query is dropped so that a URI carrying one still matches its list entry, which
            // is compared without it.
            Uri target = uri.buildUpon().clearQuery().build();
            for (int i = 0; i < mAllImages.getCount(); i++) {
                if (target.equals(mAllImages.getImageAt(i).fullSizeImageUri())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Index of the first picture after pos, going round to the start; -1 if there is none.
     */
    private int nextPicture(int pos) {
        int count = mAllImages.getCount();
        // Counting i from 1 to count checks pos itself last; example: count 4, pos 2 checks 3, 0,
        // 1, 2. With count 0 the loop does not run and -1 is returned.
        for (int i = 1; i <= count; i++) {
            int index = (pos + i) % count;
            if (!ImageManager.isVideo(mAllImages.getImageAt(index))) {
                // If the only picture is the current one, -1 is returned, so the slideshow stops
                // instead of showing the same picture again.
                return index == pos ? -1 : index;
            }
        }
        return -1;
    }

    private void moveBy(int step) {
        int pos = mCurrentPosition + step;
        // There is no wrap-around: at either end of the list, the key press or button press is
        // ignored.
        if (pos >= 0 && pos < mAllImages.getCount()) {
            showImage(pos);
        }
    }

    /**
     * A picture is decoded at the screen's size; a video plays in the VideoView.
     */
    void showImage(int pos) {
        mCurrentPosition = pos;
        ImageManager.IImage image = mAllImages.getImageAt(pos);
        GLog.d("ViewImage", "show " + pos + " " + image.fullSizeImageUri());

        // Playback is stopped first so that a playing video does not keep running behind the next
        // picture.
        mVideoView.stopPlayback();
        // The old bitmap is recycled only at the end, after the view has dropped it, so a recycled
        // bitmap is never drawn.
        Bitmap old = mBitmap;
        mBitmap = null;
        mImageView.setImageBitmap(null);

        // "playvideo" asks for the first item shown to be played.
        if (ImageManager.isVideo(image) || mPlayVideo) {
            mPlayVideo = false;
            mImageView.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(image.fullSizeImageUri());
            mVideoView.start();
        } else {
            mVideoView.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            try {
                // The limits come from the screen: for 480x800 they are 800 on the longer side and
                // 384000 pixels in total.
                mBitmap = image.fullSizeBitmap(Math.max(dm.widthPixels, dm.heightPixels),
                        dm.widthPixels * dm.heightPixels);
            } catch (ImageManager.ImageSizeTooBigException e) {
                Toast.makeText(this, getResources().getString(R.string.size_big), 5000).show();
            }
            mImageView.setImageBitmap(mBitmap);
        }
        if (old != null) {
            old.recycle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveBy(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveBy(1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSlideShow) {
            // Each resume posts a single step, and onPause removes it, so steps are never queued
            // twice.
            mHandler.postDelayed(mNextSlide, SLIDESHOW_DELAY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mNextSlide);
    }

    @Override
    public void finish() {
        // ImageGallery reads the result code as the index to continue from.
        setResult(mCurrentPosition);
        // setResult has to come before super.finish for the code to reach the caller.
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also frees the player when the viewer closes on a video.
        mVideoView.stopPlayback();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
