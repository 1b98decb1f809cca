/*
 * Shows the device's photos and videos as a thumbnail grid in portrait or as a strip of flowing
 * frames in landscape. The same screen acts as a browser, as a single-item picker that returns a
 * result to its caller, or as a multi-select screen for sharing, tagging and deleting. The launch
 * intent's type and extras fix the inclusion, category and mode, which pick the title bar and feed
 * the query in allImages. onStart rebakes the list and registers media and tag receivers. A rebake
 * that gets a list rebuilds the check list, refeeds whichever view is live and restarts a
 * background thumbnail check. Check state lives in checkStatus, indexed like the image list, while
 * mCheckedCount holds the number of set entries.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An activity showing a grid of images.
 */

public class ImageGallery extends Activity implements
        GridViewSpecial.Listener {

    /**
     * Set by onLayoutComplete. Until it is true, the thumbnail-check callback keeps checking
     * without invalidating the grid or posting progress text.
     */
    boolean mLayoutComplete;
    // Threads running in this activity.
    CameraThread mThumbnailCheckThread;
    /**
     * Done-runnable that the last check thread posted to clear mThumbnailCheckThread. It is kept
     * so stopCheckingThumbnails can pull it from the handler queue after joining that thread.
     */
    private Runnable mThumbnailCheckDone;
    /**
     * Taken in onCreate. onLayoutComplete logs the time elapsed since then as the launch time in
     * mode 2.
     */
    private long mStartTime;
    // Media inclusion flags: 1 images, 4 videos, 5 all media
    int mInclusion = 5;
    /**
     * Volatile because the progress dialog's cancel listener writes it on the UI thread, while
     * onRemoveImageBegin reads it on the delete thread. deleteImageImpl resets it to false each
     * time a confirmation dialog is built.
     */
    volatile boolean mCancelDelete = false;
    // Spinner postion

    int mSpinnerPos = 0;
    int mIndex = -1;
    /**
     * First visible grid block last reported. Starting at -1 makes the first report always count
     * as a change.
     */
    int mFirstPos = -1;
    // Related to bucket
    String mBucketName = null;
    /**
     * Item count shown in brackets after the bucket name; refreshed by updateAlbumTitle.
     */
    int mAlbumSize = 0;
    /**
     * Folder id read from the BUCKET_ID extra. allImages passes it to the query, and tag-style
     * view intents forward it for type 4.
     */
    String mBucketId = null;
    // Type: 0 all media, 1 captures, 2 tags, 3 videos, 4 folder
    int mType = 0;
    /**
     * Tag id from the TAG_ID extra for type 2, passed to the query and to the viewer; -1 when no
     * tag is chosen.
     */
    int mTagId = -1;
    String mTagName;
    // Mode: 0 single picker, 1 multi picker, 2 main navigation, 3/4 album browsing
    int mMode = 2;
    /**
     * Mode in force before the most recent setMode call. The back key and the share-chooser result
     * restore it, so multi-pick entered from navigation returns to navigation.
     */
    int mLastMode = -1;

    // Id of the current title bar layout. It is set during initialization.
    int mBarId = -1;

    boolean mSortAscending = false;

    /**
     * Media receiver built fresh in each onStart and unregistered and nulled in onStop, so one is
     * registered at most while the activity is started.
     */
    BroadcastReceiver mReceiver = null;
    BroadcastReceiver mTagReceiver = null;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The delete and
     * thumbnail threads use it to hand view updates back to that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Raised in onPause and lowered in onResume. Once layout is complete, the thumbnail callback
     * ends the check when it sees this set.
     */
    boolean mPausing = false;

    /**
     * Raised only for the span of stopCheckingThumbnails. The check callback returns false on
     * seeing it, which lets the join there return.
     */
    boolean mStopThumbnailChecking = false;
    /**
     * Built once by setContextMenu and then reattached to whichever of the grid or flow view is
     * live after each orientation switch.
     */
    View.OnCreateContextMenuListener mContMenuListener = null;
    /**
     * Taken from the fileNameAsked extra. When set, a pick returns the file URI and display name
     * as extras, not a bitmap.
     */
    private boolean mFileNameAsked = false;
    /**
     * Forwarded to saveScreenPrefs and, as LaunchMode, to the album navigator. It is true when the
     * launch came from the camera or isCamInternal accepts the intent.
     */
    private boolean mCamSavePos = true;

    /**
     * One of three placeholder views picked in onCreate from the storage state and the mode.
     * setViewStatus shows it whenever the list is empty or missing.
     */
    View mNoImagesView;
    /**
     * Title text that shows the date section of the current image, or thumbnail-check progress.
     * changeMode rebinds it whenever the title bar layout changes.
     */
    TextView mIndicator;
    /**
     * Detail bar, visible only in landscape. refreshTagText fills it only while it is visible.
     */
    View mBottomDetail;

    /**
     * Current query result. Each rebake deactivates the old list before dropping it, and the field
     * is null if the model returns no list.
     */
    ImageManager.IImageList mAllImages;

    /**
     * The grid, non-null only in portrait. Each use is guarded by an orientation check or a null
     * test for that reason.
     */
    GridViewSpecial mGvs;
    /**
     * Grid removed from the content group on a switch to landscape. setPortraitLayout adds the
     * same instance back at index 0 and clears this field.
     */
    GridViewSpecial mGvsBackup;

    Spinner mSpinner;
    /**
     * Set in onCreate and by the two layout switchers. Which of mGvs and mFlowView is live follows
     * its value.
     */
    int mOrientation;
    /**
     * Checked-count text of the multi-pick bar. It is found only after multi_title is installed,
     * so refreshRightTitle tests it for null.
     */
    TextView mSelector;

    // Deletes the checked images, or the current one if none is checked.
    private Runnable mDeletePhotoRunnable = new Runnable() {
        // Runs on the thread that deleteImageImpl starts. List and check-state changes happen
        // here, and all view work waits for the runnable posted to mHandler at the end.
        public void run() {

            // The grid's cache is cleared before the list shrinks; the grid is handed the
            // shortened list in the posted step below.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mGvs.clearCache();
            }

            // firstCheckedIndex returns the first checked item's index, or -1. One checked item is
            // removed by index; several go through the bulk path. With none checked, the current
            // image is removed.
            int selImage = firstCheckedIndex();
            // With no checked item (the context-menu path in navigation), the else branch removes
            // the image that getCurrentImage resolves from the grid selection or the flow view's
            // front frame.
            if (selImage != -1) {
                GLog.e("ImageGallery", "mCount=" + String.valueOf(mCheckedCount));
                if (mCheckedCount == 1) {
                    delSingleImage(selImage);
                } else {
                    delMultiImage();
                }
            } else {
                ImageManager.IImage curImage = mSelectedImageGetter.getCurrentImage();
                if (curImage != null) {
                    mAllImages.removeImage(curImage);
                }
            }

            // Keeps the current index inside the shrunk list. For example, 5 images with index 4,
            // minus one, gives count 4 and index 3; deleting everything gives count 0 and index 0.
            int count = mAllImages.getCount();

            if (mCurrentImageInd >= count) {
                mCurrentImageInd = (count > 0) ? (count - 1) : 0;
            }

            // Views may only be touched on the main thread, so the dialog close and the screen
            // refresh are posted there.
            mHandler.post(new Runnable() {
                public void run() {
                    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        mGvs.setImageList(mAllImages);
                    }

                    // The cancel listener is detached first, so this close does not run the
                    // handler meant for a user cancel.
                    if (mDeletingDialog != null) {
                        mDeletingDialog.setOnCancelListener(null);
                        mDeletingDialog.cancel();
                        mDeletingDialog = null;
                    }

                    // updateScreen relays out the grid or rebuilds the flow adapter and refreshes
                    // the album title. backKeyHandler then leaves multi-pick if it is active and
                    // refreshes the empty-state views.
                    updateScreen();
                    backKeyHandler();
                }
            });
        }
    };

    /**
     * Resolves the current image from whichever view is live. The context menu, the D-pad centre
     * key and the no-selection delete path use it.
     */
    private SelectedImageGetter mSelectedImageGetter =
            new SelectedImageGetter() {
                public Uri getCurrentImageUri() {
                    ImageManager.IImage image = getCurrentImage();
                    return image != null ? image.fullSizeImageUri() : null;
                }

                public ImageManager.IImage getCurrentImage() {
                    int pos = -1;
                    // In portrait, the grid's highlighted cell is the current item.
                    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        pos = mGvs.mCurrentSelection;
                    }
                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape, the clicked frame counts after a click or in picker and
                        // album modes. Without one, or when that index is -1, the front frame is
                        // used.
                        if (mFlowView.isOnClicked() || !isModeNav()) {
                            pos = mFlowView.getClickedImageIndex();
                        }

                        if (pos == -1) {
                            pos = mFlowView.getTopImageIndex();
                        }
                    }

                    // Any index outside the list, including -1 for no selection, yields null,
                    // which callers treat as having no current image.
                    if (pos < 0 || pos >= mAllImages.getCount()) {
                        return null;
                    }

                    return mAllImages.getImageAt(pos);
                }
            };

    // Progress dialog shown while deleting
    ProgressDialog mDeletingDialog;

    /**
     * Parses the launch, installs the title bar and picks the live view for the current
     * orientation. The image list itself is first loaded by onStart's rebake.
     */
    @Override
    public void onCreate(Bundle icicle) {
        GLog.d("ImageGallery", "onCreate");

        super.onCreate(icicle);

        mStartTime = System.currentTimeMillis();

        // use a custom title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // The custom title feature is requested above before content is set, as Android requires.
        // changeMode then installs the bar layout through setFeatureInt.
        setContentView(R.layout.canclon_layout);

        // Inclusion is read first because getDataFromExtra uses it for video-only defaults.
        // changeMode runs after both, so the bar matches the final mode.
        setInclusionByIntent();
        getDataFromExtra();

        changeMode();

        // Picker modes hide the category spinner, even though drawSinglePicker has just set it up.
        if (mMode == 0 || mMode == 1) {
            if (mSpinner == null) {
                mSpinner = (Spinner) findViewById(R.id.spin_bar);
            }
            if (mSpinner != null) {
                mSpinner.setVisibility(View.GONE);
            }
        }

        String envstate = Environment.getExternalStorageState();

        // Without mounted external storage, a no-media view replaces the empty-list placeholder.
        // With storage, navigation mode and the other modes each have their own placeholder.
        if (envstate.equals(Environment.MEDIA_MOUNTED)) {
            mNoImagesView = (mMode == 2) ?
                    findViewById(R.id.no_images_view) : findViewById(R.id.no_images_view_1);
        } else {
            GLog.d("ImageGallery", "Environment : " + envstate);
            mNoImagesView = findViewById(R.id.no_media_exist);
        }

        mIndicator = (TextView) findViewById(R.id.text_title);
        mBottomDetail = findViewById(R.id.detail_bar);

        // Check screen orientation
        mOrientation = getResources().getConfiguration().orientation;

        // Landscape hides the grid and nulls mGvs, and starts the flow view at frame 0. Portrait
        // hides the flow view, nulls mFlowView and hides the detail bar.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            GLog.d("ImageGallery", "ORIENTATION LANDSCAPE !!!");
            findViewById(R.id.grid_content).setVisibility(View.GONE);
            mGvs = null;

            mFlowView = (ImageFlowView) findViewById(R.id.imageflow);
            mFlowView.setMode(mMode);
            mFlowView.setClickedImageIndex(0);
            setFlowViewListener();
        } else {
            GLog.d("ImageGallery", "SCREEN ORIENTATION PORTRAIT!!!!");

            mFlowView = (ImageFlowView) findViewById(R.id.imageflow);
            mFlowView.setVisibility(View.GONE);
            mFlowView = null;

            mGvs = (GridViewSpecial) findViewById(R.id.grid_content);
            mBottomDetail.setVisibility(View.GONE);
        }

        // Attaches the context-menu listener to the view chosen above.
        setContextMenu();
        GLog.d("ImageGallery", "leave onCreate");
    }

    /**
     * Without extras, only a video-only launch changes the category (to videos). A launch carrying
     * windowTitle and mediaTypes with video-only inclusion does the same. Every other launch with
     * extras goes through the full parse below.
     */
    private void getDataFromExtra() {

        // Pick and get-content actions start as single pickers; a Mode extra read below can still
        // override this.
        if (isPickIntent()) {
            setMode(0);
        }

        Bundle b = getIntent().getExtras();
        if (b == null) {
            if (mInclusion == 4) {
                mType = 3;
                mSpinnerPos = GlobalConfig.getPosByType(mInclusion, mType);
            }
        } else if (b != null && b.containsKey("windowTitle") && b.containsKey("mediaTypes")
                && mInclusion == 4) {
            mType = 3;
            mSpinnerPos = GlobalConfig.getPosByType(mInclusion, mType);
        } else {
            if (b.containsKey("fileNameAsked")) {
                mFileNameAsked = b.getBoolean("fileNameAsked");
            } else {
                mFileNameAsked = false;
            }

            // A tag or folder search carries "TAG_ID" or "BUCKET_ID" together with "TITLE"
            if (isPickIntent()) {
                // Pickers take the category from the "TYPE" extra, a video-only request defaulting
                // to videos. Other launches start from the last saved category, and tag or folder
                // searches override it.
                mType = b.getInt("TYPE", (mInclusion == 4) ? 3 : 0);
            } else {
                // Non-picker launches start from the category saved under TYPE, and a tag or
                // folder search extra replaces it.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                mType = sp.getInt("TYPE", 0);

                GLog.d("ImageGallery", "extra data is ->" + b);

                if (b.containsKey("TAG_ID") && b.containsKey("TITLE")) {
                    mType = 2;
                    GLog.d("ImageGallery", "I found IMAGE_SEARCH_FOR_TAG ->" + mType);
                } else if (b.containsKey("BUCKET_ID") && b.containsKey("TITLE")) {
                    mType = 4;
                    GLog.d("ImageGallery", "I found IMAGE_SEARCH_FOR_FOLDER ->" + mType);
                }
            }

            // An explicit Mode extra wins; without one the current mode is kept.
            mMode = b.getInt("Mode", mMode);

            boolean isCamera = GlobalConfig.isCameraLaunch(getIntent());

            // A camera launch in navigation mode always opens on Captures. Otherwise the spinner
            // position is derived from the inclusion and category.
            if (isCamera && (mMode == 2)) {
                mSpinnerPos = GlobalConfig.ITEM_Captures;
                mType = 1;
            } else {
                mSpinnerPos = GlobalConfig.getPosByType(mInclusion, mType);
            }
            // setType reads the category-specific extras and may change the mode and the
            // inclusion.
            setType(b);

            boolean isSavePos = GlobalConfig.isCamInternal(getIntent());
            // Positions are saved for internal camera launches as well as camera launches.
            mCamSavePos = isSavePos || isCamera;
        }

    }

    /**
     * For a tag (type 2) or folder (type 4), reads title, ids and inclusion and resets the mode,
     * defaulting to navigation. Videos (type 3) default to the current mode. A null bundle changes
     * nothing.
     */
    private void setType(Bundle b) {
        if (b != null) {
            GLog.d("ImageGallery", "type=" + mType);
            switch (mType) {
                case 0:
                    break;
                case 2:
                    mBucketName = b.getString("TITLE");
                    mTagId = b.getInt("TAG_ID");
                    mTagName = b.getString("TAG_NAME");
                    mBucketName = b.getString("TITLE");
                    mInclusion = b.getInt("inclusion");
                    setMode(b.getInt("Mode", 2));
                    break;
                case 1:
                    break;
                case 3:
                    mBucketName = b.getString("TITLE");
                    mBucketId = b.getString("BUCKET_ID");
                    setMode(b.getInt("Mode", mMode));
                    break;
                case 4:
                    mInclusion = b.getInt("inclusion");
                    mBucketName = b.getString("TITLE");
                    mBucketId = b.getString("BUCKET_ID");
                    setMode(b.getInt("Mode", 2));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An image MIME type gives 1 and a video type gives 4. A non-zero inclusion extra then wins
     * outright. Otherwise mediaTypes is masked with 5, for example 6 & 5 = 4 (videos). With no
     * mediaTypes, the current value is kept.
     */
    private void setInclusionByIntent() {
        // Check if this is the mode to pick photos or videos and act
        // accordingly
        Intent intent = getIntent();
        mInclusion = 5;
        if (intent != null) {
            String type = intent.getType();
            if (type != null) {
                if (type.equals("vnd.android.cursor.dir/image")
                        || type.equals("image/*")) {
                    // Ignores caller-specified MIME type for now,
                    // set to image only.

                    mInclusion = 1;
                }

                if (type.equals("vnd.android.cursor.dir/video")
                        || type.equals("video/*")) {
                    mInclusion = 4;
                }

                GLog.v("ImageGallery", "type=" + type);
                GLog.v("ImageGallery", "mInclusion=" + String.valueOf(mInclusion));
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Bundle.getInt returns 0 for a missing key, so 0 means no inclusion was supplied.
                int inclusion = extras.getInt("inclusion");
                if (inclusion != 0) {
                    mInclusion = inclusion;
                    return;
                }
                mInclusion = extras.getInt("mediaTypes", mInclusion)
                        & 5;
            }
        }
        GLog.d("ImageGallery", "setInclusionByIntent: mInclusion=" + String.valueOf(mInclusion));
    }

    /**
     * GlobalConfig.setSpinner fills the spinner and selects mSpinnerPos. If that position is out
     * of range, the spinner is reset to its first entry, the category comes from that reset, and
     * the launch extras are re-read for category details.
     */
    private void setSpinner(final Context c, Activity parent) {
        mSpinner = (Spinner) parent.findViewById(R.id.spin_bar);
        if (mSpinner != null) {
            try {
                int posSelected = GlobalConfig.setSpinner(mSpinner, mSpinnerPos, mInclusion, this);
                GLog.d("ImageGallery", "spinner selection is: " + posSelected);
            } catch (IndexOutOfBoundsException e) {
                mSpinnerPos = 0;
                mType = GlobalConfig.resetDefaultSpinner(mSpinner, this);
                if (getIntent() != null) {
                    setType(getIntent().getExtras());
                }
            }
            // Each selection records the position. All media, Captures and Videos reload this
            // screen in place. Tag and Folder hand off to the album navigator.
            mSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(
                                AdapterView<?> parent,
                                final View spinnerView, int position,
                                long id) {

                            GLog.d("ImageGallery", "spinner item selected!! !!!!at " + position);
                            mSpinnerPos = position;
                            // Keep the requested inclusion while in the single picker
                            if (mMode != 0) {
                                mInclusion = 5;
                            }

                            // goToNextScreen rebakes with the new mType and saves it with the
                            // mode.
                            if (position == GlobalConfig.ITEM_ALL_PIC) {
                                GLog.d("ImageGallery", "IMAGES_ALLMEDIA_TYPE");
                                mType = 0;
                                goToNextScreen();
                            } else if (position == GlobalConfig.ITEM_Captures) {
                                GLog.d("ImageGallery", "IMAGES_CAPTURES_TYPE");
                                mType = 1;
                                goToNextScreen();
                            } else if (position == GlobalConfig.ITEM_VIDEO) {
                                GLog.d("ImageGallery", "IMAGES_VIDEO_TYPE");
                                mType = 3;
                                mBucketName = "All received videos";
                                goToNextScreen();
                            } else if (position == GlobalConfig.ITEM_TAG
                                    || position == GlobalConfig.ITEM_FOLDER) {
                                GLog.d("ImageGallery", "Spinner set others");
                                GlobalConfig.saveScreenPrefs(getBaseContext(), mCamSavePos,
                                        position == GlobalConfig.ITEM_TAG ? 2 : 4, mMode);
                                Intent albumIntent = new Intent();
                                Bundle b = getIntent().getExtras();
                                // A single picker forwards its own extras and inclusion and waits
                                // for a result under request 0. onActivityResult passes that
                                // result straight back to this screen's caller and finishes.
                                if (mMode == 0) {
                                    if (b != null) {
                                        albumIntent.putExtras(b);
                                    }
                                    albumIntent.putExtra("inclusion", mInclusion);
                                }
                                int type = -1;
                                if (position == GlobalConfig.ITEM_TAG) {
                                    type = 2;
                                    albumIntent.putExtra("TYPE", type);
                                } else if (position == GlobalConfig.ITEM_FOLDER) {
                                    type = 4;
                                    albumIntent.putExtra("TYPE", type);
                                }
                                albumIntent.putExtra("LaunchMode", mCamSavePos);

                                albumIntent.setClass(c, AlbumsNavigator.class);

                                // Other modes open the navigator in album mode 3 and finish this
                                // screen, so back from the navigator does not return here.
                                if (mMode == 0) {
                                    albumIntent.putExtra("Mode", 4);
                                    startActivityForResult(albumIntent, 0);
                                } else {
                                    Bundle bundle = albumIntent.getExtras();
                                    if (bundle != null) {
                                        // prepare to exit new intent.
                                        albumIntent.putExtra("Mode", 3);
                                        startActivity(albumIntent);
                                        ImageGallery.this
                                                .finish();
                                    }
                                }
                            }
                        }

                        public void onNothingSelected(
                                AdapterView<?> parent) {
                        }
                    });

        }
    }

    /**
     * Resets to the first image, reloads the list for the newly chosen category, shows or hides
     * the placeholder, and saves screen prefs with the new type and mode.
     */
    void goToNextScreen() {
        mCurrentImageInd = 0;
        //rebake the gallery for a new screen
        rebake(false, ImageManager.isMediaScannerScanning(this));
        setViewStatus();
        GlobalConfig.saveScreenPrefs(this, mCamSavePos, mType, mMode);
    }

    /**
     * One flag per image, in the same order as mAllImages. createCheckList rebuilds it all-false,
     * delSingleImage removes the deleted slot, and every change is handed to the flow view through
     * setCheckStatus.
     */
    ArrayList<Boolean> checkStatus;

    /**
     * Zeroes the count and posts a title refresh, then sizes the flag list to the current list. An
     * empty or missing list gives an empty flag list.
     */
    private void createCheckList() {
        mCheckedCount = 0;
        mHandler.post(refreshRightTitle());

        checkStatus = new ArrayList<Boolean>();
        int count = 0;
        if (mAllImages != null) {
            count = mAllImages.getCount();
        }

        for (int i = 0; i < count; i++) {
            checkStatus.add(i, false);
        }
        if (mFlowView != null) {
            mFlowView.setCheckStatus(checkStatus);
        }
    }

    /**
     * Three outcomes. A crop extra opens the cropper. With fileNameAsked, the URI and name are
     * returned. Otherwise the URI is returned, with a 100×100-bounded bitmap under "data" when
     * return-data is set.
     */
    private void launchCropperOrFinish(int position) {
        ImageManager.IImage img = mAllImages.getImageAt(position);
        if (img == null) {
            return;
        }

        Bundle myExtras = getIntent().getExtras();
        String cropAction = null;

        if (myExtras != null) {
            cropAction = myExtras.getString("crop");
        }

        if (cropAction != null) {
            Bundle newExtras = new Bundle();
            // "circle" adds circleCrop. The caller's extras are added after it, so a key the
            // caller also supplies takes the caller's value.
            if (cropAction.equals("circle")) {
                newExtras.putString("circleCrop", "true");
            }
            Intent cropIntent = new Intent();
            cropIntent.setData(img.fullSizeImageUri());
            cropIntent.setClass(this, CropImage.class);
            cropIntent.putExtras(newExtras);
            // Pass through any extras that were passed in.
            cropIntent.putExtras(myExtras);
            GLog.e("ImageGallery", "startSubActivity " + cropIntent);
            // Request 0 makes onActivityResult return the crop result to the caller and finish.
            startActivityForResult(cropIntent, 0);
        } else if (mFileNameAsked) {
            Intent result = new Intent(null, img.fullSizeImageUri());
            result.putExtra("fileUri", img.fullSizeImageUri());
            result.putExtra("fileName", img.getDisplayName());
            setResult(RESULT_OK, result);
            finish();
        } else {
            GLog.d("ImageGallery", "mFileNameAsked is null");
            Intent result = new Intent(null, img.fullSizeImageUri());
            if (myExtras != null && myExtras.getBoolean("return-data")) {
                Bitmap bitmap = null;
                try {
                    // An image too big to decode shows a toast, and the result then goes back with
                    // only the URI.
                    bitmap = img.fullSizeBitmap(100, 100);
                } catch (ImageManager.ImageSizeTooBigException e) {
                    Toast.makeText(this, getResources().getString(R.string.size_big), 5000).show();
                }
                if (bitmap != null)
                    result.putExtra("data", bitmap);
            }
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Clamps into the list. For example, -3 becomes 0, and 12 with 10 images becomes 9. With an
     * empty list, any non-negative index becomes -1.
     */
    private void setCurrentIndex(int index) {
        int count;
        if (index < 0) {
            index = 0;
        } else {
            if (mAllImages != null && index >= (count = mAllImages.getCount())) {
                index = count - 1;
            }
        }
        mCurrentImageInd = index;
    }

    // Dispatch the key events.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // D-pad centre goes straight to this activity's onKeyDown and onKeyUp and is consumed, so
        // the view hierarchy never receives it. That keeps the long-press and click logic below in
        // one place.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onKeyDown(event.getKeyCode(), event);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    onKeyUp(event.getKeyCode(), event);
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    // Option menu and its items
    Menu mOptionMenu;
    /**
     * Non-null after the first inflation, which makes later calls add nothing more to the menu.
     * mOptionMenu keeps that menu so changeMode can refresh its groups by calling
     * onCreateOptionsMenu again.
     */
    MenuInflater mInflater;
    MenuItem mSelItem;
    MenuItem mUnSelItem;

    // Context-Menu
    ContextMenu mContextMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // changeMode can call this before the system has built a menu, with mOptionMenu still
        // null.
        if (null == menu) {
            return false;
        }

        // The single picker shows no options menu.
        if (GlobalConfig.isModeSinPicker(mMode)) {
            return false;
        }

        if (mInflater == null) {
            mOptionMenu = menu;
            mInflater = getMenuInflater();
            mInflater.inflate(R.menu.option_menu, menu);

            mSelItem = menu.findItem(R.id.menu_item_sel);
            mUnSelItem = menu.findItem(R.id.menu_item_unsel);

        }

        // Navigation modes show the navigation group, and every other mode shows the multi-select
        // group.
        boolean visibility = isModeNav();
        menu.setGroupVisible(R.id.options_group, !visibility);

        menu.setGroupVisible(R.id.nav_options_group, visibility);

        initMenuItem();
        setMenuItemStatus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_item_slide:
                loadSlideShow();
                handled = true;
                break;
            case R.id.menu_item_mul:
                // setMode stores the current mode in mLastMode, so back or a finished share
                // returns to it.
                setMode(1);
                changeMode();
                handled = true;
                break;
            case R.id.menu_item_settings:
                Intent intent = new Intent();
                intent.setClass(ImageGallery.this,
                        GallerySettings.class);
                startActivity(intent);
                break;
            case R.id.menu_item_sel:
                selectAll();
                break;
            case R.id.menu_item_unsel:
                unSelectAll();
                break;
            case R.id.menu_item_share:
                // Sharing starts from the first checked image. shareImage switches to a
                // multi-share once more than one item is checked.
                if (firstCheckedIndex() != -1) {
                    ImageManager.IImage checkedImage = mAllImages.getImageAt(firstCheckedIndex());
                    shareImage(checkedImage.fullSizeImageUri(), checkedImage);
                }
                break;
            case R.id.menu_item_tag:
                tagImages();
                break;
            case R.id.menu_item_delete:
                removeImage();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Modes 2 (main navigation) and 3 (album browsing).
     */
    private boolean isModeNav() {
        return (mMode == 2
                || mMode == 3);
    }

    private void setMenuItemEnable(int menuItemId, boolean enable) {
        if (mOptionMenu != null) {
            MenuItem menuItem = mOptionMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setEnabled(enable);
            }

        }
    }

    @Override
    public boolean onLongClick(View v) {
        // True only outside navigation modes, that is in picker modes and album mode 4.
        return !isModeNav();
    }

    /** Updates the current index and the indicator when the first visible block changes. */
    @Override
    public void onFirstVisibleBlockChanged(int visibleItem) {
        // Repeated reports of the same block are ignored. A new one moves the current index and
        // the date shown in the title.
        if (visibleItem != mFirstPos) {
            mFirstPos = visibleItem;
            setCurrentIndex(mFirstPos);
            refreshIndicator(mFirstPos);
        }
    }

    /**
     * Indices the grid reports as undecodable, each mapped to true; it is only ever written here.
     */
    HashMap mBadImages;

    @Override
    public void onFindBadImage(int index) {
        if (mBadImages == null) {
            mBadImages = new HashMap();
        }
        mBadImages.put(index, true);

    }

    @Override
    public void onImageClicked(int clickedIndex) {
        // Out-of-range clicks are ignored. A single picker returns the item, multi-pick toggles
        // its check, and other modes open the viewer.
        if (clickedIndex < 0 || clickedIndex >= mAllImages.getCount()) {
            return;
        }

        if (GlobalConfig.isModeSinPicker(mMode)) {
            GLog.e("ImageGallery", "launchCropperOrFinish");
            launchCropperOrFinish(clickedIndex);
        } else if (mMode == 1) {
            onImageChecked(clickedIndex);
        } else {
            loadImageView(clickedIndex);
        }
    }

    // Toggles the check state of an item
    public void onImageChecked(int clickedIndex) {
        // The count moves with each toggle, so it stays equal to the number of true flags.
        if (getCheckStatus(clickedIndex)) {
            setUnChecked(clickedIndex);
            mCheckedCount--;
        } else {
            setChecked(clickedIndex);
            mCheckedCount++;
        }

        // The grid redraws the check mark and moves its highlight to the toggled cell.
        if (mGvs != null) {
            mGvs.onCheck(clickedIndex);
            mGvs.select(clickedIndex);
        }

        mHandler.post(refreshRightTitle());
        refreshMulSelMenu();
    }

    /**
     * When every item is checked, Unselect all replaces Select all. Otherwise Select all comes
     * back if Unselect all was showing. For example, 3 of 3 checked shows Unselect all, and
     * unchecking one (2 ≠ 3) swaps back.
     */
    void refreshMulSelMenu() {
        if (mAllImages == null || mUnSelItem == null
                || mSelItem == null) {
            return;
        }

        if (mCheckedCount == mAllImages.getCount()) {
            mUnSelItem.setVisible(true);
            mSelItem.setVisible(false);
        } else if (mUnSelItem.isVisible()) {
            mUnSelItem.setVisible(false);
            mSelItem.setVisible(true);
        }

    }

    @Override
    public void onLayoutComplete(boolean changed) {

        // Launch-time and folder-open timing logs, measured up to the grid's first completed
        // layout.
        if (mMode == 2) {
            GLog.d("ImageGallery",
                    "KPI Launch_Pictures time ="
                            + (System.currentTimeMillis() - mStartTime));
        } else if (mMode == 3) {
            GLog.d("ImageGallery",
                    "KPI open folder time ="
                            + (System.currentTimeMillis() - GlobalConfig.mFOpenStartTime));

        }

        // Lets the thumbnail check start invalidating the grid and posting progress.
        mLayoutComplete = true;
    }

    @Override
    public boolean canHandleTouchEvent() {
        return true;
    }

    /**
     * Builds the context-menu listener once and attaches it to the live view. Orientation switches
     * call this again to reattach it.
     */
    private void setContextMenu() {

        if (mContMenuListener == null) {
            mContMenuListener = new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    GLog.e("ImageGallery", "onCreateContextMenu");
                    mContextMenu = menu;
                    // Without a current image, the menu is left empty.
                    if (mSelectedImageGetter.getCurrentImage() == null) {
                        return;
                    }

                    ImageManager.IImage image = mSelectedImageGetter.getCurrentImage();
                    boolean isImage = ImageManager.isImage(image);
                    if (isImage) {
                        // Group 2 holds View, which drawMulPicker hides in multi-pick. Portrait
                        // routes it through onImageClicked, and landscape through the flow view's
                        // item click.
                        menu.add(2, 0, 0, R.string.view_image).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                    onImageClicked(getClickedImageIndex());
                                }
                                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    mFlowView.performItemClick(getClickedImageIndex());
                                }
                                return true;
                            }
                        });
                    } else {
                        menu.add(3, 23, 0, R.string.play_video).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                loadVideoView(getClickedImageIndex());
                                return true;
                            }
                        });
                    }

                    menu.setHeaderTitle(isImage ? R.string.context_header_image : R.string.context_header_video);

                    // Any inclusion containing images or videos gets the shared image menu items;
                    // inclusion 0 skips them.
                    if ((mInclusion & 5) != 0) {
                        MenuHelper.MenuItemsResult r =
                                MenuHelper.addImageMenuItems(menu, -1, isImage,
                                        ImageGallery.this, mHandler,
                                        mDeletePhotoRunnable,
                                        new MenuHelper.MenuInvoker() {
                                            // After a menu action, the grid restarts with the list
                                            // so it reflects any change, and the placeholder
                                            // follows the new count.
                                            public void run(MenuHelper.MenuCallback cb) {
                                                cb.run(mSelectedImageGetter.getCurrentImageUri(), mSelectedImageGetter.getCurrentImage());
                                                if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                                    mGvs.onStop();
                                                    mGvs.setImageList(mAllImages);
                                                    mGvs.start();
                                                }
                                                mNoImagesView.setVisibility(mAllImages.getCount() > 0 ? View.GONE : View.VISIBLE);
                                            }
                                        });
                        // delete item
                        MenuItem deleteItem = menu.findItem(MenuHelper.MENU_IMAGE_DELETE);

                        // The delete item is rewired to confirm and then run mDeletePhotoRunnable.
                        // With nothing checked, that runnable removes the current image.
                        if (deleteItem != null) {
                            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    ImageManager.IImage image = mAllImages.getImageAt(getClickedImageIndex());
                                    if (image != null) {
                                        MenuHelper.deleteImageImpl(ImageGallery.this, mDeletePhotoRunnable, ImageManager.isImage(image));
                                    }
                                    return true;
                                }
                            });
                        }

                        if (r != null) {
                            r.gettingReadyToOpen(menu, mSelectedImageGetter.getCurrentImage());
                        }

                        // Edit and set-as are hidden for GIFs, oversized images and videos, and
                        // shown otherwise.
                        disableEditSetMenu(menu, isImage);

                        GlobalConfig.disableAdvanceMenu(menu, image);
                    }
                }

                // Hide the edit and set-as items for GIFs, oversized images and videos.
                private void disableEditSetMenu(ContextMenu menu, boolean isImage) {
                    // Both items must exist for either to be changed.
                    MenuItem menuItemEdit = menu.findItem(MenuHelper.MENU_IMAGE_EDIT);
                    MenuItem menuItemSet = menu.findItem(MenuHelper.MENU_IMAGE_SET);
                    if (menuItemEdit == null || menuItemSet == null) {
                        return;
                    }

                    ImageManager.IImage image = mSelectedImageGetter.getCurrentImage();
                    boolean isSafeToEdit = true;
                    String type = image.getMimeType();
                    if (type.contains("gif")) {
                        isSafeToEdit = false;
                    }

                    if (ImageManager.isImageTooBig(ImageGallery.this, image)) {
                        isSafeToEdit = false;
                    }

                    if (!isSafeToEdit || !isImage) {
                        menuItemEdit.setVisible(false);
                        menuItemSet.setVisible(false);
                    } else {
                        menuItemEdit.setVisible(true);
                        menuItemSet.setVisible(true);
                    }
                }
            };
        }

        // Only the live view receives the listener.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mGvs != null) {
            mGvs.setOnCreateContextMenuListener(mContMenuListener);
        }
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mFlowView != null) {
            mFlowView.setOnCreateContextMenuListener(mContMenuListener);
        }
    }

    /**
     * Shows title, date and tags of the image in the detail bar.
     *
     * @param image
     */
    private void showDetails(final ImageManager.IImage image) {
        // Fills the landscape detail bar: name, then video length for videos only, then date, then
        // tags.
        if (null == image) {
            return;
        }

        // Show, in this order: title, date, tag
        TextView titleView = (TextView) findViewById(R.id.line1);
        TextView dateView = (TextView) findViewById(R.id.line2);
        TextView durationView = (TextView) findViewById(R.id.duration_view);

        // the title
        titleView.setText(image.getDisplayName());

        if (ImageManager.isVideo(image)) {
            // the video duration

            durationView.setVisibility(View.VISIBLE);
            long duration = image.getDuration();
            // Duration is divided by 1000 before formatting; for example, 125000 becomes 125.
            String text = ViewImage.formatVideoLength(duration / 1000);
            durationView.setText(text);
        } else {
            durationView.setVisibility(View.INVISIBLE);
        }

        // the date; a video without a date taken shows its name instead
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Date taken is already in milliseconds, while date modified is in seconds and is scaled
        // by 1000L. A video with no date taken shows its name in the date line.
        if (image.getDateTaken() != 0) {
            dateView.setText(dateFormat.format(new Date(image.getDateTaken())));
        } else if (ImageManager.isVideo(image)) {
            dateView.setText(image.getDisplayName());
        } else {
            dateView.setText(dateFormat.format(new Date(image.getDateModified() * 1000L)));
        }

        // the picture's tag
        TextView tagView = (TextView) findViewById(R.id.text_tag);
        // Tag names are joined with two trailing spaces each, so tags a and b show as "a  b  ". No
        // tags clears the line.
        List<ITag> tags = TagManager.instance().queryTagListForURI(
                getContentResolver(), image.fullSizeImageUri());
        int tagSize = tags.size();
        if (tagSize > 0) {
            StringBuffer sb = new StringBuffer();
            for (ITag tag : tags) {
                sb.append(tag.getName()).append("  ");
            }
            tagView.setText(sb);

        } else {
            tagView.setText(null);
        }
    }

    /**
     * Records the previous mode and pushes the new one to whichever views exist.
     */
    private void setMode(int m) {
        mLastMode = mMode;
        mMode = m;

        if (mFlowView != null) {
            mFlowView.setMode(mMode);
        }
        if (mGvs != null) {
            mGvs.setMode(mMode);
        }
    }

    /**
     * Installs the title bar for the current mode; modes 3 and 4 share the album bar, and any
     * other value leaves the bar as it is.
     */
    private void changeMode() {
        switch (mMode) {
            case 0:
                drawSinglePicker();
                break;
            case 1:
                drawMulPicker();
                break;
            case 2:
                drawNavigator();
                break;
            case 3:
            case 4:
                drawAlbumBrowser();
                break;

        }
    }

    /**
     * Installs the picker title, wires the spinner and records the top bar as the current bar.
     */
    private void drawSinglePicker() {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cust_title);

        // set the spinner
        setSpinner(getWindow().getContext(), this);

        mBarId = R.id.top_bar;
    }

    /**
     * Draw the correct nav bar, it is not the multi-pick/single_pick bar
     */
    private void drawNavigator() {
        // The first time, nav_bar is not in the window yet, so the gallery bar layout is installed
        // and its spinner wired. On later calls the existing bar is shown, the previous bar is
        // hidden and the menu groups are refreshed.
        if (setVisibilityByID(R.id.nav_bar, View.VISIBLE)) {
            findViewById(mBarId).setVisibility(View.GONE);
            onCreateOptionsMenu(mOptionMenu);
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.gallery_bar);
            setSpinner(getWindow().getContext(), this);
        }

        // Each bar has its own title text, so the indicator is looked up again after a bar change.
        mIndicator = (TextView) findViewById(R.id.text_title);
        refreshIndicator(mCurrentImageInd);
        mBarId = R.id.nav_bar;
    }

    /**
     * Like drawNavigator, but with the bucket bar. The title text is always made visible here.
     */
    private void drawAlbumBrowser() {
        if (setVisibilityByID(R.id.bucket_bar, View.VISIBLE)) {
            setVisibilityByID(mBarId, View.GONE);
            onCreateOptionsMenu(mOptionMenu);
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.bucket_bar);
        }
        setVisibilityByID(R.id.text_title, View.VISIBLE);
        mIndicator = (TextView) findViewById(R.id.text_title);
        mBarId = R.id.bucket_bar;
    }

    /**
     * Recounts the list and, while the bucket title is visible, shows it as name and count, such
     * as "Camera (12)". A missing list counts as 0.
     */
    private void updateAlbumTitle() {
        View view = findViewById(R.id.bucket_title);
        if (mAllImages == null) {
            mAlbumSize = 0;
        } else {
            mAlbumSize = mAllImages.getCount();
        }
        if (view != null && view.getVisibility() == View.VISIBLE) {
            TextView bcText = ((TextView) view);
            bcText.setText(mBucketName + " (" + mAlbumSize + ")");
        }
    }

    /**
     * Hides the current bar and the context menu's View group. The first time, installs the
     * multi-pick bar with a zero count, then points the indicator at its left text.
     */
    private void drawMulPicker() {
        setVisibilityByID(mBarId, View.GONE);

        if (mContextMenu != null) {
            mContextMenu.setGroupVisible(2, false);
        }
        if (!setVisibilityByID(R.id.multi_title_bar, View.VISIBLE)) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.multi_title);
            mSelector = (TextView) findViewById(R.id.title_text);
            mSelector.setText(String.valueOf(0) + " "
                    + getResources().getString(R.string.pick_another));

        }
        mIndicator = (TextView) findViewById(R.id.title_left_text);

        onCreateOptionsMenu(mOptionMenu);
        refreshIndicator(mCurrentImageInd);
        mBarId = R.id.multi_title_bar;
    }

    /**
     * Returns whether the view exists; callers use a false result to tell that a bar layout has
     * not been installed yet.
     */
    private boolean setVisibilityByID(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the checked URIs to the tag editor under request 2. On return, onActivityResult leaves
     * multi-pick and clears the checks.
     */
    private void tagImages() {
        if (firstCheckedIndex() != -1) {
            Intent intent = new Intent();
            intent.setClass(this, TagEdit.class);

            // pass the uris
            String uris = getSelectedURI();
            intent.putExtra("Uris", uris);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Kept equal to the number of true flags by the toggles, selectAll, unSelectAll and
     * createCheckList. Delete prompts, delete progress and the share branch read it.
     */
    int mCheckedCount;

    /**
     * Linear scan; -1 when nothing is checked or the list is empty.
     */
    private int firstCheckedIndex() {
        int rst = -1;
        for (int i = 0; i < checkStatus.size(); i++) {
            if (checkStatus.get(i)) {
                rst = i;
                break;
            }
        }
        return rst;
    }

    // This is used for mulit tag feature
    private String getSelectedURI() {

        // URIs joined with a trailing comma, for example "uriA,uriB,".
        StringBuffer uriString = new StringBuffer();
        for (int i = 0; i < checkStatus.size(); i++) {
            if (checkStatus.get(i)) {
                uriString.append(mAllImages.getImageAt(i).fullSizeImageUri());
                uriString.append(",");
            }
        }
        return uriString.toString();
    }

    private void selectAll() {

        // In portrait, each unchecked item goes through onImageClicked, so the grid draws its
        // mark. All flags are then forced true and the count set to the total. Landscape updates
        // the flow view once at the end.
        GLog.e("ImageGallery", "selectAll "
                + String.valueOf(mAllImages.getCount()));
        int count = mAllImages.getCount();
        for (int i = 0; i < count; i++) {
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!checkStatus.get(i)) {
                    onImageClicked(i);
                }
            }
            checkStatus.set(i, true);
        }

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mFlowView.setSelectedAll(true);
            mFlowView.setCheckStatus(checkStatus);
        }
        mUnSelItem.setVisible(true);
        mSelItem.setVisible(false);

        mCheckedCount = count;
        mHandler.post(refreshRightTitle());
    }

    private void removeImage() {
        // Asks for confirmation only when at least one item is checked.
        if (firstCheckedIndex() != -1) {
            deleteImageImpl(this, mDeletePhotoRunnable);
        }
    }

    /**
     * Relays out the grid or rebuilds the flow adapter, then refreshes the bucket title count.
     */
    private void updateScreen() {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mGvs.requestLayout();
        }
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            resetFlowViewAdapter();
        }

        updateAlbumTitle();
    }

    /**
     * Removes the image and its flag slot together, so checkStatus stays aligned with the
     * shortened mAllImages.
     */
    private void delSingleImage(int selImage) {
        ImageManager.IImage curImage = mAllImages.getImageAt(selImage);
        if (curImage == null) {
            GLog.e("ImageGallery", "delSingleImage image(" + selImage
                    + ") is NULL");
            return;
        }

        mAllImages.removeImage(curImage);

        checkStatus.remove(selImage);
        if (mFlowView != null) {
            mFlowView.setCheckStatus(checkStatus);
        }
    }

    /**
     * Removes all checked images through the image list.
     */
    void delMultiImage() {
        // Checked images are gathered first and removed in one call, so the removals do not shift
        // the indices still being read.
        List<ImageManager.IImage> images = new ArrayList<ImageManager.IImage>();
        synchronized (checkStatus) {
            for (int i = 0; i < checkStatus.size(); i++) {
                if (checkStatus.get(i) == true) {
                    ImageManager.IImage img = mAllImages.getImageAt(i);
                    if (img == null) {
                        GLog.e("ImageGallery",
                                "delMultiImage mAllImages.getImageAt(" + i
                                        + ") is NULL");
                        continue;
                    }

                    images.add(img);
                }
            }
        }

        GLog.d("ImageGallery",
                "remove count=" + String.valueOf(images.size()));
        GLog.d("ImageGallery",
                "before:" + String.valueOf(mAllImages.getCount()));

        // Called before each removal. It returns mCancelDelete to stop early, and while the dialog
        // exists it posts progress. For example, no 0 with 3 checked formats 1 and 3.
        mAllImages.removeImages(images, new ImageManager.IRemoveImageCallback() {
            public boolean onRemoveImageBegin(ImageManager.IImage image, final int no) {
                boolean stop = false;
                if (mDeletingDialog == null) {
                    stop = mCancelDelete;
                } else {
                    String fmt = getResources().getString(R.string.format_delete);
                    final String msg = String.format(fmt, (no + 1), mCheckedCount);

                    mHandler.post(new Runnable() {
                        public void run() {
                            mDeletingDialog.setMessage(msg);
                        }

                    });

                    stop = mCancelDelete;
                }
                return stop;
            }

            public void onRemoveImageFinish(boolean result) {
            }
        });

        // Rebuilds an all-false flag list sized to the remaining images and zeroes the count.
        createCheckList();

        GLog.d("ImageGallery",
                "after:" + String.valueOf(mAllImages.getCount()));
    }

    /**
     * Create the delete image dialog.
     */
    private void deleteImageImpl(Activity parent, final Runnable onDelete) {
        // The delete thread is created now but started only on OK, after the progress dialog is
        // shown. Cancel just leaves multi-pick through backKeyHandler.
        final Thread dthread = new Thread(onDelete);
        mCancelDelete = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.confirm_delete);
        builder.setMessage(getDelMessage());
        builder.setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (onDelete != null) {
                            // Indeterminate and cancelable; a user cancel requests a stop only
                            // while the delete thread is still running.
                            mDeletingDialog = ProgressDialog.show(ImageGallery.this,
                                    null, getResources().getString(R.string.dialog_title), true, true);
                            mDeletingDialog
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            Log.d("ImageGallery",
                                                    "deleting dialog cancelled!!!");
                                            if (dthread.isAlive()) {
                                                mCancelDelete = true;
                                            }
                                        }
                                    });
                            dthread.start();
                        }
                    }

                });
        builder.setNegativeButton(android.R.string.cancel,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // reflash the change.
                        backKeyHandler();
                    }
                });
        builder.create().show();
    }

    private String getDelMessage() {
        String msg;

        // With a single item the message names photo or video of the checked image. Without one,
        // the first image of the list decides.
        if (mCheckedCount == 1) {
            ImageManager.IImage curImg = mAllImages.getImageAt(firstCheckedIndex());
            if (curImg == null) {
                curImg = mAllImages.getImageAt(0);
            }

            String mimeType = curImg.getMimeType();
            if (ImageManager.isImageMimeType(mimeType)) {
                msg = getResources().getString(R.string.delete_photo);
            } else {
                msg = getResources().getString(R.string.delete_video);
            }
        } else {
            // Several items use the count format; for example, 4 checked formats delete_items with
            // 4.
            String fmt = getResources().getString(R.string.delete_items);
            msg = String.format(fmt, mCheckedCount);
        }

        return msg;
    }

    private void unSelectAll() {
        // Does nothing before a list and flag list exist. Otherwise clears every flag, redraws
        // each grid cell or refreshes the flow view, restores Select all and zeroes the count.
        if (mAllImages == null || checkStatus == null) {
            return;
        }
        for (int i = 0; i < checkStatus.size(); i++) {
            checkStatus.set(i, false);
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mGvs.onCheck(i);
            }

        }
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mFlowView.setSelectedAll(false);
            mFlowView.setCheckStatus(checkStatus);

        }

        initMenuItem();

        mCheckedCount = 0;
        mHandler.post(refreshRightTitle());
    }

    /**
     * In picker and album modes, shows Select all and hides Unselect all. Before the menu is
     * inflated it does nothing.
     */
    private void initMenuItem() {
        if (mSelItem == null || isModeNav()) {
            return;
        }
        mUnSelItem.setVisible(false);
        mSelItem.setVisible(true);
    }

    /**
     * A new runnable each call. It reads mCheckedCount when it runs, so the count shown is the one
     * current on the main thread at that moment.
     */
    private Runnable refreshRightTitle() {
        return new Runnable() {
            public void run() {
                if (mSelector != null) {
                    mSelector.setText(String.valueOf(mCheckedCount) + " "
                            + getResources().getString(R.string.pick_another));
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.d("ImageGallery", "onActivityResult !!!!!!!!!!!!!!!");

        // Request 0 returns a pick or crop result to the caller. Request 1 (share chooser)
        // restores the prior mode and clears checks. The viewer request brings back a position.
        // Request 2 (tag editor) leaves multi-pick.
        switch (requestCode) {
            case 0:
                setResult(resultCode, data);
                finish();
                break;
            case 1:
                setMode(mLastMode);
                changeMode();
                unSelectAll();
                break;
            case R.string.view_image:

                GLog.d("ImageGallery", "resultCode=" + resultCode);

                // The viewer's result code is read as an image index, clamped, and used to
                // reposition both views.
                if (resultCode != mCurrentImageInd) {
                    setCurrentIndex(resultCode);
                }

                if (mFlowView != null) {
                    mFlowView.setStartPosition(mCurrentImageInd);
                }

                if (mGvs != null) {
                    mGvs.setStartPosition(mCurrentImageInd);
                }

                break;
            case 2:
                // exit the multi-pick mode
                backKeyHandler();
                unSelectAll();
            default:
                break;
        }
    }

    private void shareImage(Uri uri, ImageManager.IImage curImage) {
        // More than one checked item sends them all; otherwise only the given item is sent.
        if (mCheckedCount > 1) {
            shareMulImage();
        } else {
            shareSingleImage(uri, curImage);
        }
    }

    private void shareMulImage() {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        String mimeType = "";
        int mimeFlag = 0; // 1: Image, 4: Video

        for (int i = 0; i < checkStatus.size(); i++) {
            if (checkStatus.get(i)) {
                ImageManager.IImage img = mAllImages.getImageAt(i);
                if (img != null) {
                    Uri uri = img.fullSizeImageUri();
                    if (uri != null) {
                        imageUris.add(uri);
                        if (ImageManager.isImage(img)) {
                            mimeFlag = mimeFlag | 1;
                        } else {
                            mimeFlag = mimeFlag | 4;
                        }
                    }
                }
            }
        }

        String title = null;
        if (((mimeFlag & 1) != 0) && ((mimeFlag & 4) != 0)) {
            title = (String) getText(R.string.chooser_share_media);
        } else {
            if ((mimeFlag & 1) != 0) {
                title = (String) getText(R.string.chooser_share_image);
            } else if ((mimeFlag & 4) != 0) {
                title = (String) getText(R.string.chooser_share_video);
            }
        }

        mimeType = getIntentMimeType(mimeFlag);
        share.setType(mimeType);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        try {
            startActivityForResult(
                    Intent.createChooser(share, title), 1);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private String getIntentMimeType(int mimeFlag) {
        String mimeType = "";

        if (mimeFlag == 1) {
            mimeType = "image/*";
        }
        if (mimeFlag == 5) {
            mimeType = "*/*";
        }
        if (mimeFlag == 4) {
            mimeType = "video/*";
        }
        GLog.e("ImageGallery", "mime_type=" + String.valueOf(mimeFlag));
        GLog.e("ImageGallery", "mimeType=" + mimeType);
        return mimeType;
    }

    /**
     * Uses the item's own MIME type. The chooser result under request 1 restores the prior mode.
     */
    private void shareSingleImage(Uri uri, ImageManager.IImage curImage) {
        // share a single image item.
        if (curImage != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            String mimeType = curImage.getMimeType();
            share.setType(mimeType);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            int prompt = ImageManager.isImageMimeType(mimeType)
                    ? R.string.chooser_share_image : R.string.chooser_share_video;
            startActivityForResult(
                    Intent.createChooser(share, getText(prompt)), 1);
        }
    }

    /**
     * Takes the position from the flow view's clicked frame and tears the flow view down. It then
     * reuses the detached grid, re-adding it at index 0, refeeds it and restores its highlight.
     */
    private void setPortraitLayout() {
        mOrientation = Configuration.ORIENTATION_PORTRAIT;
        int pos = mCurrentImageInd;

        if (mFlowView != null) {
            mFlowView.onPause();
            pos = mFlowView.getClickedImageIndex();
            mFlowView.setVisibility(View.GONE);
            mFlowView.setOnFrameClickListener(null);
            mFlowView.setOnFrameOnTopListener(null);
            mFlowView.setOnCreateContextMenuListener(null);
            mFlowView = null;
            mBottomDetail.setVisibility(View.GONE);
        }

        mGvs = mGvsBackup == null ?
                (GridViewSpecial) findViewById(R.id.grid_content) : mGvsBackup;

        if (mGvsBackup != null) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.content);
            vg.addView(mGvs, 0);
            mGvsBackup = null;
        }

        if (mGvs != null) {
            mGvs.setVisibility(View.VISIBLE);
            mGvs.setListener(this);
            mGvs.setImageList(mAllImages);
            mGvs.setMode(mMode);
            mGvs.setStartPosition(mCurrentImageInd);
            mGvs.mCurrentSelection = pos;
        }

        setContextMenu();

        setViewStatus();
    }

    ImageFlowAdapter mFlowAdapter;

    ImageFlowView mFlowView;

    /**
     * Detaches and keeps the grid, taking its highlight as the position. The flow adapter is
     * rebuilt if a portrait rebake invalidated it, or if the flow view cannot start at the current
     * index.
     */
    private void setLandscapeLayout() {
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;
        int pos = mCurrentImageInd;

        if (mGvs != null) {
            pos = mGvs.mCurrentSelection;
            mGvs.onPause();
            mGvs.onStop();
            mGvs.setVisibility(View.GONE);
            mGvs.setOnCreateContextMenuListener(null);
            ViewGroup vg = (ViewGroup) findViewById(R.id.content);
            vg.removeView(mGvs);
            mGvsBackup = mGvs;
            mGvs = null;
        }

        mBottomDetail.setVisibility(View.VISIBLE);

        mFlowView = (ImageFlowView) findViewById(R.id.imageflow);
        mFlowView.setMode(mMode);
        setFlowViewListener();

        // mDataInvalid is set by a rebake that reloaded the grid while in portrait.
        if (mFlowAdapter != null && mFlowAdapter.mDataInvalid) {
            resetFlowViewAdapter();
        } else {
            if (!mFlowView.setStartPosition(mCurrentImageInd)) {
                resetFlowViewAdapter();
            }
        }

        mFlowView.setCheckStatus(checkStatus);
        mFlowView.onStart();
        mFlowView.onResume();

        GLog.i("ImageGallery", "setLandscapeLayout index =" + mCurrentImageInd);
        // A real grid selection counts as a click, so getCurrentImage uses it rather than the
        // front frame.
        if (pos != -1) {
            mFlowView.setOnClicked(true);
        }
        mFlowView.setClickedImageIndex(pos);

        setContextMenu();

        setViewStatus();

    }

    /**
     * Square or undefined orientations give 0.
     */
    int getClickedImageIndex() {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return mGvs.mCurrentSelection;
        } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mFlowView.isOnClicked() ? mFlowView.getClickedImageIndex()
                    : mFlowView.getTopImageIndex();
        } else {
            return 0;
        }
    }

    /**
     * Each listener is installed only if the flow view has none, so repeated switches do not
     * replace it.
     */
    private void setFlowViewListener() {
        if (mFlowView == null) {
            return;
        }

        if (mFlowView.getOnFrameClickListener() == null) {
            mFlowView
                    .setOnFrameClickListener(new ImageFlowView.OnFrameClickListener() {
                        public void onFrameClick(int index) {
                            // In multi-pick, a tap toggles the frame's flag with the count clamped
                            // to 0..list size, so unchecking at 0 stays 0.
                            if (mMode == 1) {
                                boolean checked = checkStatus.get(index);
                                mCheckedCount = checked ? Math.max(0, mCheckedCount - 1) : Math.min(
                                        mAllImages.getCount(), mCheckedCount + 1);
                                checkStatus.set(index, !checked);
                                mFlowView.setCheckStatus(checkStatus);
                                mHandler.post(refreshRightTitle());
                                refreshMulSelMenu();
                            } else if (GlobalConfig.isModeSinPicker(mMode)) {
                                launchCropperOrFinish(index);
                            } else {
                                mCurrentImageInd = index;
                                loadImageView(index);
                            }
                        }
                    });
        }

        if (mFlowView.getOnFrameOnTopListener() == null) {
            mFlowView
                    .setOnFrameOnTopListener(new ImageFlowView.OnFrameOnTopListener() {
                        // The front frame becomes the current index; the date title and the
                        // visible detail bar follow it.
                        public void onFrameOnTop(int index) {
                            mCurrentImageInd = index;
                            refreshIndicator(index);
                            if (mBottomDetail.getVisibility() == View.VISIBLE) {
                                refreshTagText(index);
                            }
                        }
                    });
        }
    }

    void resetFlowViewAdapter() {
        // An empty or missing list gives a null adapter. Either way, the flow view is positioned
        // at the current index.
        if (mAllImages == null || mAllImages.isEmpty()) {
            GLog.e("ImageGallery", "mAllImages.isEmpty()");
            mFlowAdapter = null;
        } else {
            mFlowAdapter = new ImageFlowAdapter(mAllImages, mHandler, this);
        }

        mFlowView.setAdapter(mFlowAdapter, mCurrentImageInd);
    }

    @Override
    public boolean getCheckStatus(int index) {
        // Indices past the end read as unchecked.
        if (index >= checkStatus.size()) {
            return false;
        }
        return checkStatus.get(index);
    }

    void setChecked(int index) {
        // A negative index is treated as 0; for example, a long press with no grid selection (-1)
        // marks the first item.
        index = index < 0 ? 0 : index;
        checkStatus.set(index, true);
        if (mFlowView != null) {
            mFlowView.setCheckStatus(checkStatus);
        }
    }

    void setUnChecked(int index) {
        checkStatus.set(index, false);
        if (mFlowView != null) {
            mFlowView.setCheckStatus(checkStatus);
        }
    }

    /**
     * Uses the viewer request code, whose result onActivityResult reads back as a position.
     */
    private void loadImageView(int index) {
        if (index >= 0 && !checkShowErrDialog(index)) {
            Intent intent = composeImageIntent(index);
            if (intent != null) {
                startActivityForResult(intent, R.string.view_image);
            }
        }
    }

    private void loadVideoView(int index) {
        if (index >= 0 && !checkShowErrDialog(index)) {
            Intent intent = composeImageIntent(index);
            if (intent != null) {
                // The playvideo extra asks the viewer to start playback.
                intent.putExtra("playvideo", true);
                startActivityForResult(intent, R.string.view_image);
            }
        }
    }

    /**
     * Check if the file needs to show err dialog
     */
    private boolean checkShowErrDialog(int pos) {
        return false;
    }

    private void loadSlideShow() {
        // The slideshow starts at the front frame in landscape and at the first image in portrait.
        final Intent intent = composeImageIntent(
                mOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                        mFlowView.getTopImageIndex() : 0);

        if (intent != null) {
            intent.putExtra("slideshow", true);
            startActivityForResult(intent, R.string.view_image);
        }
    }

    private Intent composeImageIntent(int pos) {
        // Builds a view intent for the image, then adds the position and category and targets the
        // viewer class directly.
        Intent intent = setViewImageIntent(mAllImages.getImageAt(pos));
        if (intent != null) {
            intent.putExtra("GalleryMode", true);
            intent.putExtra("POS", pos);
            GLog.e("ImageGallery", "mType=" + String.valueOf(mType));
            intent.putExtra("TYPE", mType);
            intent.setClass(this, ViewImage.class);
        }
        return intent;
    }

    public Intent setViewImageIntent(ImageManager.IImage image) {
        Intent intent = null;
        // Navigation modes outside All media pass album context by tag. Other cases pass the plain
        // image URI.
        if (isModeNav() && mType != 0) {
            intent = setViewImageIntentByTag(image);
        } else {
            intent = setViewImageIntentByID(image);
        }

        // Videos are played in landscape.
        if (intent != null) {
            // Videos ask the viewer for landscape orientation.
            if (image != null && image instanceof ImageManager.VideoObject) {
                intent.putExtra(
                        "android.intent.extra.screenOrientation",
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        return intent;
    }

    private Intent setViewImageIntentByID(ImageManager.IImage image) {
        if (image == null) {
            return null;
        }
        Uri myUri = image.fullSizeImageUri();
        // If the intent specifies a uri, then don't filter by album
        // contents.
        Intent myIntent = getIntent();
        // When the launch data carries a bucketId query parameter, it is copied onto the image
        // URI, so ?bucketId=X on the launch gives the image URI ?bucketId=X.
        Uri intentUri = myIntent.getData();
        if (intentUri != null) {
            String path = intentUri.getQueryParameter("bucketId");
            if (path != null) {
                Uri.Builder b = myUri.buildUpon();
                b.appendQueryParameter("bucketId", path);
                myUri = b.build();
            }
        }
        return new Intent(Intent.ACTION_VIEW, myUri);
    }

    private Intent setViewImageIntentByTag(ImageManager.IImage image) {
        if (image == null) {
            return null;
        }

        Uri myUri = image.fullSizeImageUri();

        if (myUri == null) {
            return null;
        }

        // Marks the URI as album-scoped and adds the tag or folder extras that identify the album.
        Uri targetUri = myUri.buildUpon().appendQueryParameter("bucketId", "ALBUM").build();
        GLog.d("ImageGallery", "targetUri=" + targetUri.toString());
        Intent ret = new Intent(Intent.ACTION_VIEW, targetUri);
        ret.putExtra("TYPE", mType);
        if (mType == 2) {
            ret.putExtra("TAG_ID", mTagId);
            ret.putExtra("TAG_NAME", mTagName);
        }
        if (mType == 4) {
            ret.putExtra("TITLE", mBucketName);
            ret.putExtra("BUCKET_ID", mBucketId);
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation changes are applied here by swapping views in place. A square orientation
        // only logs. The bucket title is refreshed afterwards in every case.
        super.onConfigurationChanged(newConfig);

        GLog.d("ImageGallery", "onConfigurationChanged");

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                GLog.d("ImageGallery", "SCREEN_ORIENTATION_LANDSCAPE");

                GlobalConfig.mSlideStartTime = System.currentTimeMillis();
                setLandscapeLayout();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                GLog.d("ImageGallery", "SCREEN_ORIENTATION_PORTRAIT");
                setPortraitLayout();
                break;
            case Configuration.ORIENTATION_SQUARE:
                GLog.d("ImageGallery", "SCREEN_ORIENTATION_SQUARE");
                break;
        }

        // reset the album title
        updateAlbumTitle();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // A release before the long-press timeout cancels the pending menu. A release with
                // a current image then acts as a click.
                mHandler.removeCallbacks(mLongPressCallback);
                if (mSelectedImageGetter.getCurrentImage() != null) {
                    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        onImageClicked(mGvs.mCurrentSelection);
                        return true;
                    } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int pos = mFlowView.getTopImageIndex();
                        return mFlowView.performItemClick(pos);
                    }
                }
                break;
            default:
                // Other keys are passed on to the flow view.
                if (mFlowView != null) {
                    mFlowView.onKeyUp(keyCode, event);
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private Runnable mLongPressCallback = new Runnable() {
        public void run() {
            // Marks the selected item and opens its context menu. onContextMenuClosed clears the
            // mark again in navigation modes.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setChecked(mGvs.mCurrentSelection);
                mGvs.showContextMenu();
            }
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setChecked(mFlowView.getClickedImageIndex());
                mFlowView.showContextMenu();
            }
        }
    };

    // The mark set by a held D-pad centre serves only the context menu it opened.
    @Override
    public void onContextMenuClosed(Menu menu) {
        if (isModeNav()) {
            unSelectAll();
        }
        super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // In landscape, any key clears the clicked flag, so the front frame becomes current. Back
        // finishes the activity unless multi-pick consumed it. Left and right scroll the frames,
        // and up and down are swallowed.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mFlowView.setOnClicked(false);
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    handled = backKeyHandler();
                    if (!handled) {
                        finish();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (isModeNav() && event.isLongPress()) {
                        // Only an event already flagged as a long press schedules the menu, after
                        // one more timeout, and onKeyUp removes it if the key is released first.
                        mHandler.postDelayed(mLongPressCallback, ViewConfiguration.getLongPressTimeout());
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mFlowView.onKeyDown(keyCode, event);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled ? true : super.onKeyDown(keyCode, event);
        }

        int pos = mGvs.mCurrentSelection;
        int nCols = mGvs.mCurrentSpec.mColumns;
        int count = (mAllImages != null) ? mAllImages.getCount() : 0;
        // With the highlight shown, arrows move within the grid. For example, with 4 columns: left
        // from 5 goes to 4, left from 4 stays, right from 7 stays, up from 5 goes to 1, down from
        // 5 with 7 items goes to min(6, 9) = 6.
        if (mGvs.mShowSelection) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (pos > 0 && pos % nCols != 0) {
                        --pos;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (pos == count || pos % nCols >= (nCols - 1)) {
                        break;
                    }
                    ++pos;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (pos / nCols != 0) {
                        pos -= nCols;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (pos / nCols != (pos + nCols) / nCols) {
                        pos = Math.min(count - 1, pos + nCols);
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // Outside multi-pick, back is not handled here and falls to the default
                    // handling.
                    handled = backKeyHandler();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Centre in navigation modes schedules the long-press menu; handled stays
                    // true, so the highlight is reselected unchanged.
                    if (isModeNav()) {
                        mHandler.postDelayed(mLongPressCallback, ViewConfiguration.getLongPressTimeout());
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            // With no highlight shown, any arrow highlights the first fully visible item. If the
            // first visible row starts above the scroll position, one row is skipped; for example,
            // 3 columns and start 6 give 9, capped at count - 1.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Select the first fully visible item
                    int[] pair = new int[2];
                    GridViewSpecial.ImageBlockManager ibm = mGvs.mImageBlockManager;
                    if (ibm != null) {
                        mGvs.mImageBlockManager.getVisibleRange(pair);
                        int vstart = pair[0];
                        Rect r = mGvs.getRectForPosition(vstart);
                        if (r.top < mGvs.getScrollY()) {
                            vstart += nCols;
                        }
                        pos = Math.min(count - 1, vstart);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_BACK:
                    handled = backKeyHandler();
                    break;
                default:
                    handled = false;
            }
        }

        // Every handled key in portrait ends by selecting pos in the grid.
        if (handled) {
            mGvs.select(pos);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean backKeyHandler() {
        // In multi-pick, clears checks, restores the prior mode and its bar and returns true.
        // Elsewhere it only refreshes the empty-state views and returns false, so callers treat
        // back as unhandled.
        boolean handled = false;
        if (mMode == 1) {
            unSelectAll();
            setMode(mLastMode);
            changeMode();
            setViewStatus();

            handled = true;
        } else {
            setViewStatus();
        }
        return handled;
    }

    /**
     * True for pick and get-content actions, which both start a single picker.
     */
    private boolean isPickIntent() {
        String action = getIntent().getAction();
        return (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action));
    }

    /**
     * Shown while the media scanner runs. Rebake and onStop cancel it.
     */
    ProgressDialog mMediaScanningDialog;

    /* Called after a change in the media database. */
    private void rebake(boolean unmounted, boolean scanning) {
        // The thumbnail check is stopped before the list it iterates is deactivated. During a
        // scan, an empty list and a progress dialog replace the query. Otherwise the list is
        // queried afresh and the live view and check list are reset.
        GLog.i("ImageGallery", "ImageGallery rebake was called!");

        stopCheckingThumbnails();

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mGvs != null) {
            mGvs.clearCache();
        }

        if (mAllImages != null) {
            mAllImages.deactivate();
            mAllImages = null;
        }

        if (mMediaScanningDialog != null) {
            mMediaScanningDialog.cancel();
            mMediaScanningDialog = null;
        }

        if (scanning) {
            mMediaScanningDialog = ProgressDialog.show(this, null,
                    getResources().getString(R.string.dialog_title), true, true);

            mAllImages = ImageManager.instance().emptyImageList();
        } else {
            // An unmount rebake queries with storage marked unavailable.
            mAllImages = allImages(!unmounted && !scanning);
            if (mAllImages == null) {
                GLog.e("ImageGallery", "mAllImages is null!");
            } else {
                createCheckList();
                if (mGvs != null) {
                    mGvs.init(mHandler);
                    mGvs.setListener(this);
                    mGvs.setImageList(mAllImages);
                    mGvs.setMode(mMode);
                    mGvs.requestLayout();

                    // A grid reload marks the flow adapter stale, so the next switch to landscape
                    // rebuilds it.
                    if (mFlowAdapter != null) {
                        mFlowAdapter.mDataInvalid = true;
                    }
                }

                if (mFlowView != null) {
                    resetFlowViewAdapter();
                    mFlowView.setCheckStatus(checkStatus);
                }
                checkThumbnails();
            }
        }
    }

    /**
     * Grid scroll offset saved in onSaveInstanceState and applied by onStart after the first
     * rebake.
     */
    int mTargetScroll;
    /**
     * Index of the current image, used as the start position of both views and as the source of
     * the date title. setCurrentIndex clamps it into the list.
     */
    int mCurrentImageInd;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GLog.d("ImageGallery", "ImageGallery onSaveInstanceState was called!");

        super.onSaveInstanceState(outState);

        // Only the grid has a scroll offset; a landscape save keeps the last value.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mTargetScroll = mGvs.getScrollY();
        }

        GLog.e("ImageGallery", "save mTargetScroll=" + mTargetScroll);
        outState.putInt("currentImg", mCurrentImageInd);
        outState.putInt("scrollY", mTargetScroll);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        GLog.e("ImageGallery",
                "ImageGallery onRestoreInstanceState was called! ");
        super.onRestoreInstanceState(state);
        // This comes after onStart, so the grid scrolls to the restored image at its first layout.
        mTargetScroll = state.getInt("scrollY", 0);
        GLog.e("ImageGallery", "restore mTargetScroll=" + mTargetScroll);
        mCurrentImageInd = state.getInt("currentImg", 0);
        if (mGvs != null) {
            mGvs.setStartPosition(mCurrentImageInd);
        }
    }

    /**
     * Reloads the list and restores the grid scroll, then registers the tag receiver and the media
     * receiver, and saves the screen prefs.
     */
    @Override
    public void onStart() {
        long startTime = System.currentTimeMillis();
        GLog.d("ImageGallery", "ImageGallery onStart was called!");
        super.onStart();

        rebake(false, ImageManager.isMediaScannerScanning(this));

        setViewStatus();

        if (mAllImages != null && !mAllImages.isEmpty()) {
            GLog.e("ImageGallery", "mTargetScroll=" + mTargetScroll);

            if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mGvs != null) {
                mGvs.scrollTo(0, mTargetScroll);
            }
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mFlowView != null) {
                mFlowView.onStart();
            }
        }
        registerTagReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file: data, so the filter needs this scheme to match them.
        filter.addDataScheme("file");
        // Unmount and eject reload with storage unavailable, a scan start swaps in the empty list,
        // and a scan finish reloads. Every broadcast ends with setViewStatus.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GLog.v("ImageGallery",
                        "onReceiveIntent " + intent.getAction());
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // nothing to do
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    GLog.v("ImageGallery", "sd card no longer available");

                    Toast.makeText(ImageGallery.this,
                            getResources().getString(R.string.dialog_title),
                            5000).show();

                    rebake(true, false);
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                    Toast.makeText(ImageGallery.this,
                            getResources()
                                    .getString(R.string.dialog_title), 5000).show();

                    rebake(false, true);
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    GLog.v("ImageGallery",
                            "rebake because of ACTION_MEDIA_SCANNER_FINISHED");
                    rebake(false, false);
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    GLog.v("ImageGallery",
                            "rebake because of ACTION_MEDIA_EJECT");
                    rebake(true, false);
                    // After an eject, the current index returns to the first image.
                    mCurrentImageInd = 0;

                }
                setViewStatus();
            }
        };
        registerReceiver(mReceiver, filter);
        GlobalConfig.saveScreenPrefs(this, mCamSavePos, mType, mMode);
        GLog.d("ImageGallery",
                "##################### leave onStart! Take time=" + String.valueOf(System.currentTimeMillis() - startTime));

    }

    @Override
    public void onResume() {
        GLog.d("ImageGallery", "ImageGallery onResume was called!");

        long stime = System.currentTimeMillis();

        super.onResume();

        // Restarts a thumbnail check stopped by onPause; it does nothing if a check thread is
        // still set.
        checkThumbnails();

        mPausing = false;

        if (mBottomDetail.getVisibility() == View.VISIBLE) {
            refreshTagText(mCurrentImageInd);
        }

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mFlowView != null) {
            mFlowView.onResume();
        }
        updateAlbumTitle();

        Util.checkSDCardMemory(getApplicationContext(), mHandler);

        long etime = System.currentTimeMillis();
        refreshMulSelMenu();

        GLog.d("ImageGallery", "Leave onResume! Take time=" + String.valueOf(etime - stime));

    }

    @Override
    public void onPause() {
        GLog.d("ImageGallery", "ImageGallery onPause was called!");
        super.onPause();
        // The pause flag ends a running thumbnail check at its next progress call, and
        // stopCheckingThumbnails then waits for that thread.
        mPausing = true;

        stopCheckingThumbnails();
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mGvs != null) {
            mGvs.onPause();
        }
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mFlowView != null) {
            mFlowView.onPause();
        }
    }

    @Override
    public void onStop() {

        GLog.d("ImageGallery", "ImageGallery onStop was called!");
        super.onStop();

        // Both receivers are unregistered so none outlive the started state; onStart registers new
        // ones.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        unRegisterTagReceiver();

        // onStart's rebake shows the dialog again while the scanner still runs.
        if (mMediaScanningDialog != null) {
            mMediaScanningDialog.dismiss();
            mMediaScanningDialog = null;
        }

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mGvs != null) {
            mGvs.onStop();
        }
        // Clean up the flow view's image cache
        ImageFlowView fview = ((ImageFlowView) findViewById(R.id.imageflow));
        // Looked up by id, because mFlowView is null in portrait while the view still exists.
        fview.onStop();
        BitmapUtil.status();
    }

    @Override
    protected void onDestroy() {
        GLog.d("ImageGallery", "ImageGallery onDestroy was called!");
        super.onDestroy();

        if (mAllImages != null) {
            // The image list is kept while browsing an album
            if (mMode != 3) {
                // Album browsing mode 3 leaves the list active.
                mAllImages.deactivate();
            }
        }
    }

    private void stopCheckingThumbnails() {
        // Raises the stop flag and blocks until the check thread returns, then clears the field.
        // The flag is lowered again, so the next checkThumbnails runs normally.
        mStopThumbnailChecking = true;

        if (mThumbnailCheckThread != null) {
            GLog.e("ImageGallery", "Before mThumbnailCheckThread");
            mThumbnailCheckThread.join();
            GLog.e("ImageGallery", "After mThumbnailCheckThread");
            // The ended thread's own clearing is dropped, so a check started next keeps its field.
            mHandler.removeCallbacks(mThumbnailCheckDone);
            mThumbnailCheckThread = null;
        }

        mStopThumbnailChecking = false;
    }

    private void checkThumbnails() {
        GLog.i("ImageGallery", "ImageGallery checkThumbnails was called!");

        final long startTime = System.currentTimeMillis();

        // At most one check thread runs at a time; the field is cleared on the main thread when a
        // thread finishes or is stopped.
        if (mThumbnailCheckThread == null) {
            final Runnable r = new Runnable() {
                public void run() {

                    final String progressTextFormatString = getResources()
                            .getString(R.string.checking_thumbnails);

                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A bright-screen wake lock is held for the whole check and released after it
                    // returns or throws one of the two caught exceptions.
                    final PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            "ImageGallery2.checkThumbnails");
                    wakeLock.acquire();
                    ImageManager.IImageList.ThumbCheckCallback tccb =
                            new ImageManager.IImageList.ThumbCheckCallback() {

                                boolean mDidSetProgress = false;
                                private long mLastUpdateTime = 0L;

                                // Returning false ends the check. Before layout completes, it
                                // continues without touching the UI. For example, count 200 with
                                // left 150 shows 50 as progress.
                                public boolean checking(final int left,
                                                        final int count) {

                                    if (mStopThumbnailChecking) {
                                        return false;
                                    }

                                    if (!mLayoutComplete) {
                                        return true;
                                    } else {
                                        if (!mDidSetProgress) {
                                            mDidSetProgress = true;
                                        }
                                        // postInvalidate, since this runs off the UI thread
                                        if (mGvs != null && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                            mGvs.postInvalidate();
                                        }
                                        final long currentTime = System.currentTimeMillis();
                                        // Progress text is posted at most once per second.
                                        if (currentTime - mLastUpdateTime > 1000) {
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    String chk = String
                                                            .format(progressTextFormatString,
                                                                    (count - left));
                                                    mIndicator.setText(chk);
                                                }
                                            });
                                            mLastUpdateTime = currentTime;
                                        }
                                        if (mPausing) {
                                            return false;
                                        }
                                    }
                                    return true;
                                }

                                public void finish() {
                                    GLog.d("ImageGallery",
                                            "ImageManager call Finish!!!");

                                    // Replace the progress text with the date section
                                    refreshIndicator(mCurrentImageInd);
                                }
                            };

                    if (mAllImages != null) {
                        try {
                            mAllImages.checkThumbnails(tccb);
                        } catch (ImageManager.SDFullException e) {
                            GLog.e("ImageGallery",
                                    "SD card is full!! Stop check thumbnails");
                            Util.showIOExceptionNotify(getApplicationContext());
                        } catch (IOException e) {
                            Util.showIOExceptionNotify(getApplicationContext());
                        }
                    }

                    wakeLock.release();

                    // The done-runnable is stored before posting, so stopCheckingThumbnails can
                    // remove it and keep a newer thread's field intact.
                    mHandler.post(mThumbnailCheckDone = new Runnable() {
                        public void run() {
                            mThumbnailCheckThread = null;
                        }
                    });

                    long endTime = System.currentTimeMillis();
                    GLog.d("ImageGallery",
                            "check thumbnails thread finishing; took "
                                    + (endTime - startTime));
                }
            };
            mThumbnailCheckThread = new CameraThread(r);
            mThumbnailCheckThread.setName("check_thumbnails");
            mThumbnailCheckThread.start();
            mThumbnailCheckThread.toBackground();
        }
    }

    /**
     * Builds the query from the current category, bucket, inclusion and tag. It also assigns
     * mAllImages, and returns the model's list, which may be null.
     */
    private synchronized ImageManager.IImageList allImages(boolean storageAvailable) {
        GLog.i("ImageGallery", "mInclusion=" + String.valueOf(mInclusion));
        ImageProperty property = new ImageProperty();
        property.mType = mType;
        property.mBucketId = mBucketId;
        property.mInclusion = mInclusion;
        property.mTagId = mTagId;
        property.mTagName = mTagName;
        mAllImages = ImageGalleryModel.instance().allImages(getBaseContext(), storageAvailable, property);

        return mAllImages;
    }

    /**
     * Shows the date section of the image at the given position in the indicator.
     *
     * @param pos
     */
    void refreshIndicator(int pos) {
        // Does nothing for a missing list, an out-of-range position or a null image. The section
        // is computed on the calling thread, and only setText is posted.
        if (mAllImages == null) {
            return;
        }

        if (pos < 0 || pos >= mAllImages.getCount()) {
            return;
        }

        ImageManager.IImage img = mAllImages.getImageAt(pos);
        if (img == null) {
            return;
        }

        final String sec = buildSection(img);
        mHandler.post(new Runnable() {
            public void run() {
                if (mIndicator != null)
                    mIndicator.setText(sec);
            }
        });
    }

    // Updates the details of the image at the given position
    void refreshTagText(int pos) {
        // Same guards as refreshIndicator. The detail bar's visibility is checked again when the
        // post runs.
        if (mAllImages == null) {
            return;
        }
        if (pos < 0 || pos >= mAllImages.getCount()) {
            return;
        }

        final ImageManager.IImage img = mAllImages.getImageAt(pos);
        if (img == null) {
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {
                if (mBottomDetail.getVisibility() == View.VISIBLE) {
                    showDetails(img);
                }
            }
        });
    }

    String buildSection(ImageManager.IImage img) {
        // Uses date taken in milliseconds, or date modified in seconds scaled by 1000L when date
        // taken is 0.
        long taken = img.getDateTaken();
        if (taken == 0) {
            taken = img.getDateModified() * 1000L;
        }
        Date base = new Date(taken);
        return getSectionByDay(this, base);

    }

    private void setViewStatus() {
        // A non-empty list shows the live view and the title and hides the placeholder. An empty
        // or missing list does the reverse and also disables the title. Both paths refresh the
        // menu items.
        if (mAllImages != null && mAllImages.getCount() > 0) {
            GLog.d("setViewStatus", "mAllImages=" + mAllImages.getCount());
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mFlowView.setVisibility(View.VISIBLE);
            }

            mNoImagesView.setVisibility(View.GONE);
            if (mIndicator != null) {
                mIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mFlowView.setVisibility(View.GONE);
            }
            mNoImagesView.setVisibility(View.VISIBLE);
            if (mIndicator != null) {
                mIndicator.setVisibility(View.GONE);
                mIndicator.setEnabled(false);
            }
        }
        setMenuItemStatus();
    }

    private void setMenuItemStatus() {
        // Multi-pick is enabled for any non-empty list. The slideshow needs at least one item with
        // an image MIME type.
        boolean b = shownMenuSelItem();
        setMenuItemEnable(R.id.menu_item_mul, b);

        b = shownMenu();
        setMenuItemEnable(R.id.menu_item_slide, b);
    }

    private boolean shownMenuSelItem() {
        if (mAllImages == null || mAllImages.getCount() <= 0) {
            return false;
        }
        return true;
    }

    private boolean shownMenu() {
        // Stops at the first image. A list of only videos is scanned to the end and gives false.
        if (mAllImages == null || mAllImages.getCount() == 0) {
            return false;
        }
        int count = mAllImages.getCount();

        for (int i = 0; i < count; i++) {
            ImageManager.IImage image = mAllImages.getImageAt(i);
            if (image == null) {
                GLog.e("ImageGallery",
                        "mAllImages.getImageAt(" + i + ") is NULL");
                continue;
            }

            String mimeType = image.getMimeType();
            if (ImageManager.isImageMimeType(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private void registerTagReceiver() {
        GLog.d("ImageGallery", "Register TagReceiver");
        // A TagOnChange broadcast reloads the list only in landscape or in the tag category, then
        // refreshes the title and the empty-state views.
        IntentFilter filter = new IntentFilter(
                "TagOnChange");
        mTagReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("TagOnChange".equals(action)
                        && (mOrientation == Configuration.ORIENTATION_LANDSCAPE || mType == 2)) {

                    GLog.d("ImageGallery", "Receive TAG UPDATE INTENT!!!!");

                    rebake(false, ImageManager.isMediaScannerScanning(ImageGallery.this));

                    updateAlbumTitle();

                    setViewStatus();
                }

            }
        };
        registerReceiver(mTagReceiver, filter);
    }

    private void unRegisterTagReceiver() {

        GLog.d("ImageGallery", "unRegister TagReceiver");
        if (mTagReceiver != null) {
            unregisterReceiver(mTagReceiver);
            mTagReceiver = null;
        }
    }

    public static final String getSectionByDay(Context context, Date date) {
        // Labels a time as today, yesterday, this week, or month name and year, measured against
        // local midnights built from the current date.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(date);

        Calendar today = Calendar.getInstance();
        final int year = today.get(Calendar.YEAR);
        final int month = today.get(Calendar.MONTH);
        final int day = today.get(Calendar.DATE);
        today.set(year, month, day, 0, 0, 0);
        long todayTime = today.getTimeInMillis();


        //Tomorrow
        Calendar tomorrow = (Calendar) today.clone();
        // Hour 24 rolls the lenient calendar to the next midnight.
        tomorrow.set(Calendar.HOUR_OF_DAY, 24);
        long tomorrowTime = tomorrow.getTimeInMillis();

        //Check if it was taken today
        long selectedTime = selectedCalendar.getTimeInMillis();
        // Both bounds are strict, so a time exactly at a boundary falls through to the later
        // checks.
        if (selectedTime < tomorrowTime && selectedTime > todayTime) {
            //today
            return context.getString(R.string.today);
        }

        //Yesterday
        Calendar yesterday = (Calendar) today.clone();
        // On the 1st, day - 1 is 0, which the lenient calendar rolls back to the last day of the
        // previous month.
        yesterday.set(Calendar.DATE, day - 1);
        long yesterdayTime = yesterday.getTimeInMillis();

        //Check if it was taken yesterday
        if (selectedTime < todayTime && selectedTime > yesterdayTime) {
            return context.getString(R.string.yesterday);
        }

        //Week
        today.set(Calendar.DATE, day - today.get(Calendar.DAY_OF_WEEK) + 1);
        // Week start is today's date minus DAY_OF_WEEK plus 1. For example, DAY_OF_WEEK 4 on the
        // 15th gives the 12th.
        long weekTime = today.getTimeInMillis();

        //Check if it was in this current week
        if (selectedTime < tomorrowTime && selectedTime > weekTime) {
            return context.getString(R.string.this_week);
        }

        // Anything older than these ranges shows its full month name and four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");

        return formatter.format(selectedCalendar.getTime());
    }

    @Override
    protected void onUserLeaveHint() {
        GLog.e("ImageGallery", "onUserLeaveHint");
        super.onUserLeaveHint();
    }
}
