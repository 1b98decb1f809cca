/*
 * Shows the device's media grouped into albums, either by tag (mViewType 2) or by bucket folder
 * (mViewType 4), as a vertical list in portrait and an ImageFlowView carousel in landscape, and
 * opens the chosen album in ImageGallery. onCreate reads the launch extras into mInclusion,
 * mAlbumPickMode, mMode and mViewType. onResume then rebuilds the album list through rebake and
 * getAllAlbums before it lays out the view for the current orientation. The list, the flow view,
 * the context menu and the key handlers all index the shared mAlbumList through mCurrentAlbumInd,
 * so the list must be rebuilt before either view is laid out. Receivers rebuild the list when
 * storage or scanner state changes or a TagOnChange broadcast arrives. When launched with a
 * listPickMode extra other than AlbumNavigatorMode, the activity acts as a picker that returns the
 * chosen album's bucket id and name as its result.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AlbumsNavigator extends Activity
{
    private static final String TAG = "AlbumsNavigator";

    private Spinner mSpinner;

    private AlbumsListView mListView;
    /**
     * Holds the portrait list while landscape has removed it from album_list_layout; setViewStatus
     * adds this same instance back at index 0 and then clears the field.
     */
    private AlbumsListView mListViewBackup;

    private TextView mNameIndicator;
    private View mNoImagesView;

    /**
     * Albums of the current view type as built by getAllAlbums; positions from the list, the flow
     * view and the context menu all index into it. It is null until the first rebuild and is
     * emptied in onPause.
     */
    private ArrayList<ImageManager.Album> mAlbumList;
    /**
     * Source that built mAlbumList; it is also used to build the image list of a single album by
     * bucket id or by tag.
     */
    private ImageManager.Albums mAlbums;

    /**
     * Progress dialog that rebake shows while the media scanner runs; rebake and onPause dismiss
     * it.
     */
    private Dialog mMediaScanningDialog;

    /**
     * 2 lists tag albums and 4 lists folder albums, and getAllAlbums builds nothing for any other
     * value. It is also the screen type passed to saveScreenPrefs.
     */
    private int mViewType;

    /**
     * Launch mode from the Mode extra, shared by every instance because it is static. It decides
     * whether picks wait for a result and which Mode extra ImageGallery gets.
     */
    static private int mMode;

    /**
     * Orientation the current layout was built for; setPortraitLayout and setLandscapeLayout set
     * it, and the handlers use it to choose between the list and the flow view.
     */
    private int mOrientation;
    private ImageFlowView mFlowView;
    private AlbumsFlowAdapter mFlowAdapter;

    /**
     * Runs the delayed long-press callback and is handed to the list, the flow adapter and the
     * storage memory check.
     */
    private Handler mHandler = new Handler();
    /**
     * One listener shared by the portrait list and the landscape flow view; it is built in
     * onCreate and attached whenever either view is laid out.
     */
    private View.OnCreateContextMenuListener mContMenuListener = null;

    private BroadcastReceiver mReceiver;
    private SharedPreferences mPrefs;

    /**
     * AlbumNavigatorMode means normal browsing; any other value, taken from listPickMode, makes
     * onSelect return the album instead of opening it.
     */
    private int mAlbumPickMode = GlobalConfig.AlbumNavigatorMode;

    /**
     * Inclusion filter passed to Albums and to both views; the inclusion extra can override the
     * default 5.
     */
    private int mInclusion = 5;
    /**
     * Vertical scroll of the portrait list, kept across rotation and saved instance state and
     * handed back through setSizeChoice.
     */
    private int mTargetScroll = 0;
    /**
     * Index into mAlbumList of the current album; it is static so it outlives the instance, and
     * rebake clamps it to the list size.
     */
    static int mCurrentAlbumInd = 0;
    private int mSpinnerPos;

    /**
     * Passed to saveScreenPrefs; onResume sets it again from isCamInternal on the launch intent.
     */
    private boolean mCamSavePos = true;

    /**
     * Registered in onStart and removed in onStop.
     */
    BroadcastReceiver mTagReceiver = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        GLog.d(TAG, "onCreate");

        GlobalConfig.mFListStartTime = System.currentTimeMillis();

        super.onCreate(icicle);

        // Must run before setSpinner and the views, which all read mInclusion.
        getInclusion();

        // The custom title must be requested before setContentView, which the framework requires.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        mOrientation = getResources().getConfiguration().orientation;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.albums);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.album_list_title);

        // Decides between picker and navigator mode first; in picker mode the receivers, the
        // context menu and the navigator spinner are never set up.
        checkAlbumPickAction();

        if(mAlbumPickMode != GlobalConfig.AlbumNavigatorMode)
        {
            setAlbumPickMode();
            return;
        }

        // Rebuilds the albums when storage or scanner state changes; onResume registers it and
        // onPause unregisters it.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GLog.d(TAG, "onReceiveIntent " + intent.getAction());
                String action = intent.getAction();
                if (action != null)
                {
                    if(action.equals(Intent.ACTION_MEDIA_MOUNTED))
                    {
                        // this case normally never happen
                    }
                    else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
                    {
                        GLog.d(TAG, "sd card no longer available");
                        Toast.makeText(AlbumsNavigator.this, getResources().getString(R.string.counting_pictures), 5000 ).show();
                         // Rebuilds with unmounted set and no scanning dialog.
                         rebake(true, false);
                    }
                    else if(action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
                    {
                        // showing or dismiss dialog
                        Toast.makeText(AlbumsNavigator.this, getResources().getString(R.string.counting_pictures), 5000 ).show();
                        // Rebuilds and shows the scanning dialog, which stays up until a later
                        // rebake cancels it.
                        rebake(false, true);
                    }
                    else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
                    {
                        GLog.d(TAG, "rebake because of ACTION_MEDIA_SCANNER_FINISHED");
                        // Cancels the dialog and rebuilds, then lays out again so the visible view
                        // shows the new list.
                        rebake(false, false);

                        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            if(mListView != null)
                            {
                                // Restores the saved scroll before setPortraitLayout hands the
                                // list its data.
                                mListView.setSizeChoice(1, mTargetScroll);
                            }
                            setPortraitLayout();
                        }
                        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setLandscapeLayout();
                        }

                    }
                    else if(action.equals(Intent.ACTION_MEDIA_EJECT))
                    {
                        GLog.d(TAG, "rebake because of ACTION_MEDIA_EJECT");
                        rebake(true, false);
                    }
                }
            }
        };

        mContMenuListener  = new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {

                // In portrait the position is the list selection; in landscape it is the clicked
                // frame if one was clicked, else the frame on top.
                int position = -1;
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                    position = mListView.getSelection();
                else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mFlowView.isOnClicked())
                        position = mFlowView.getClickedImageIndex();
                    else
                        position = mFlowView.getTopImageIndex();
                }
                // An out-of-range position, including -1 when no orientation matched, adds no
                // entry, so the menu stays empty.
                if ((position < 0) || (position >= mAlbumList.size())) {
                    return;
                }
                ImageManager.Album selectedAlbum = mAlbumList.get(position);
                // should not add slide show menu if the album contains only videos.
                boolean onlyContainVideo = true;
                if (selectedAlbum.isReceived()) {
                    ImageManager.IImageList iImageList = mAlbums.buildAlbumByBucketId(selectedAlbum.getBucket_id());
                    if ((null == iImageList) || (0 == iImageList.getCount())) {
                        return;
                    }
                    // Stops at the first image; for example video, video, image sets the flag to
                    // false at index 2.
                    for (int index = 0; index < iImageList.getCount(); index++) {
                        if (ImageManager.isImage(iImageList.getImageAt(index))) {
                            onlyContainVideo = false;
                            break;
                        }
                    }
                }
                if (selectedAlbum.isTag()) {
                    ImageManager.IImageList iImageList = mAlbums.buildAlbumByTag(selectedAlbum.getTag());
                    if ((null == iImageList) || (0 == iImageList.getCount())) {
                        return;
                    }
                    for (int index = 0; index < iImageList.getCount(); index++) {
                        if (ImageManager.isImage(iImageList.getImageAt(index))) {
                            onlyContainVideo = false;
                            break;
                        }
                    }
                }
                if (!onlyContainVideo) {
                    menu.setHeaderTitle(R.string.slideshow);
                    addSlideShowMenu(menu, position);
                }
            }
        };

        checkAction();

        setSpinner();
    }

    /**
     * Picker setup: the picker spinner, mViewType 2 for tag picks or 4 for folder picks, and in
     * landscape a flow view in mode 0 reset to index 0. The album list itself is built later in
     * onResume.
     */
    private void setAlbumPickMode()
    {
        mSpinner = (Spinner)findViewById(R.id.albums_spinner);
        GlobalConfig.setAlbumPickSpinner(mSpinner, mAlbumPickMode, this);

        // Picker mode uses inclusion 5 whatever the inclusion extra says.
        mInclusion = 5;

        if(mAlbumPickMode == GlobalConfig.AlbumPickMode_Tag)
            mViewType = 2;
        else if(mAlbumPickMode == GlobalConfig.AlbumPickMode_Folder)
            mViewType = 4;
        GLog.d(TAG, "onCreate(),mViewType=" + mViewType);
        if ((mOrientation == Configuration.ORIENTATION_LANDSCAPE)){
            mFlowView = (ImageFlowView) findViewById(R.id.album_flow);
            mFlowView.setMode(0);
            mCurrentAlbumInd = 0;
            resetFlowViewLayout();
        }
    }

    /**
     * Selects the spinner entry that matches mInclusion and mViewType and wires selection to
     * navigation. If GlobalConfig.setSpinner throws IndexOutOfBoundsException the activity opens
     * ImageGallery and finishes instead.
     */
    private void setSpinner() {
        mSpinnerPos = GlobalConfig.getPosByType(mInclusion, mViewType);
        mSpinner = (Spinner)findViewById(R.id.albums_spinner);
        try {
            int iRet = GlobalConfig.setSpinner(mSpinner, mSpinnerPos, mInclusion, this);
            GLog.i(TAG, "spinner selection: " + iRet);
        } catch (IndexOutOfBoundsException e) {
            GLog.e(TAG, "## Exception Happen, go to All pictures");
            Intent intent = new Intent();
            intent.setClass(this, ImageGallery.class);
            startActivity(intent);
            finish();
        }
        // All pictures, Captures and Video leave this activity for ImageGallery with TYPE 0, 1 and
        // 3, saving that type first; in Mode 0 Video stays until onActivityResult passes the pick
        // on. Tag and Folder stay here and reload with mViewType 2 or 4.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                GLog.i(TAG, "spinner item selected!! at " + position);
                // Kept so the latest choice is known even when the selection changes the view in
                // place.
                mSpinnerPos = position;
                if (position == GlobalConfig.ITEM_ALL_PIC) {
                    GlobalConfig.saveScreenPrefs(getBaseContext(), mCamSavePos, 0, mMode);
                    Intent intent = getDefaultIntent();
                    intent.putExtra("TYPE", 0);
                    setIntentForImageGallery(intent);
                    startActivity(intent);
                    finish();
                }
                if (position == GlobalConfig.ITEM_Captures) {
                    GlobalConfig.saveScreenPrefs(getBaseContext(), mCamSavePos, 1, mMode);
                    Intent intent = getDefaultIntent();
                    intent.putExtra("TYPE", 1);
                    setIntentForImageGallery(intent);
                    startActivity(intent);
                    finish();
                }
                if (position == GlobalConfig.ITEM_VIDEO) {
                    GlobalConfig.saveScreenPrefs(getBaseContext(), mCamSavePos, 3, mMode);
                    Intent intent = getDefaultIntent();
                    intent.putExtra("TYPE", 3);
                    intent.putExtra("TITLE", "All received videos");
                    setIntentForImageGallery(intent);
                    if(mMode == 0) {
                        startActivityForResult(intent, 0);
                    }
                    else {
                        startActivity(intent);
                        finish();
                    }
                }
                if (position == GlobalConfig.ITEM_TAG) {
                    mViewType = 2;
                    goToNextScreen();
                }
                if (position == GlobalConfig.ITEM_FOLDER) {
                    mViewType = 4;
                    goToNextScreen();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picker mode shows no options menu.
        if(mAlbumPickMode != GlobalConfig.AlbumNavigatorMode)
            return false;

        if(mMode != 0) {
            // Settings is added only when mMode is not 0; order 2000 sorts it after items with a
            // lower order.
            MenuItem item = menu.add(Menu.NONE, 0, 2000, R.string.settings);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent();
                    intent.setClass(AlbumsNavigator.this, GallerySettings.class);
                    startActivity(intent);
                    return true;
                }
            });
            item.setAlphabeticShortcut('p');
            item.setIcon(android.R.drawable.ic_menu_preferences);
        }
        return true;
    }

    /**
     * Adds a Slide show entry with id 207 and order equal to the album position. Clicking it opens
     * ViewImage in slideshow mode, starting from the album's first item.
     */
    private MenuItem addSlideShowMenu(Menu menu, final int pos) {
        return menu.add(Menu.NONE, 207,
                pos, R.string.slide_show)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Portrait uses the position captured when the menu was built; landscape
                        // reads it again from the flow view when the entry is clicked.
                        int position = -1;
                        if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                            position = pos;
                        else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (mFlowView.isOnClicked())
                                position = mFlowView.getClickedImageIndex();
                            else
                                position = mFlowView.getTopImageIndex();
                        }
                        if (position < 0 || position >= mAlbumList.size())
                        {
                            return false;
                        }
                        ImageManager.Album currentAlbum = mAlbumList.get(position);
                        Uri targetUri = null;
                        if (currentAlbum.isReceived()) {
                            ImageManager.IImageList iImageList = mAlbums.buildAlbumByBucketId(currentAlbum.getBucket_id());
                            if ((null == iImageList) || (0 == iImageList.getCount())) {
                                return false;
                            }
                            // The slideshow starts at the first item of the freshly built album
                            // list.
                            targetUri = iImageList.getImageAt(0).fullSizeImageUri();
                        }
                        if (currentAlbum.isTag()) {
                            ImageManager.IImageList iImageList = mAlbums.buildAlbumByTag(currentAlbum.getTag());
                            if ((null == iImageList) || (0 == iImageList.getCount())) {
                                return false;
                            }
                            targetUri = iImageList.getImageAt(0).fullSizeImageUri();
                        }
                        if (targetUri != null) {
                            // Appends the query parameter bucketId=ALBUM to the start URI before
                            // it goes into the intent.
                            targetUri = targetUri.buildUpon().appendQueryParameter("bucketId", "ALBUM").build();
                            GLog.d(TAG, "targetUri=" + targetUri.toString());
                        }
                        // For an album that is neither received nor tag, targetUri stays null and
                        // the intent carries no data.
                        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
                        if (currentAlbum.isTag()) {
                            // TYPE 2 with tag id and name for tag albums and TYPE 4 with title and
                            // bucket id for folders, the same keys onSelect sends to ImageGallery.
                            intent.putExtra("TYPE", 2);
                            intent.putExtra("TAG_ID", currentAlbum.getTag().getId());
                            intent.putExtra("TAG_NAME", currentAlbum.getTag().getName());
                        }

                        if (currentAlbum.isReceived()) {
                            GLog.d(TAG, "Album name=" + currentAlbum.getAlbumName() + " count=" + currentAlbum.getCount());
                            String actionBarTitle = currentAlbum.getAlbumName();
                            intent.putExtra("TYPE", 4);
                            intent.putExtra("TITLE", actionBarTitle);
                            intent.putExtra("BUCKET_ID", currentAlbum.getBucket_id());
                        }

                        intent.setClass(AlbumsNavigator.this, ViewImage.class);
                        intent.putExtra("slideshow", true);
                        intent.putExtra("GalleryMode", true);
                        startActivity(intent);
                        return true;
                    }
                }).setIcon(android.R.drawable.ic_menu_slideshow);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            GLog.d(TAG, "SCREEN_ORIENTATION_LANDSCAPE");

            setLandscapeLayout();
            break;
        case Configuration.ORIENTATION_PORTRAIT:
            GLog.d(TAG, "SCREEN_ORIENTATION_PORTRAIT");

            setPortraitLayout();
            if(mListView != null) {
                // Read after setPortraitLayout has reattached the list and restored its start
                // position.
                mTargetScroll = mListView.getScrollY();
            }

            break;
        // A square screen keeps whatever layout is current.
        case Configuration.ORIENTATION_SQUARE:
            GLog.d(TAG, "SCREEN_ORIENTATION_SQUARE");
            break;
       }
    }

    /**
     * Pauses the flow view, hides it, detaches its listeners and drops the reference, then lets
     * setViewStatus bring back the list.
     */
    private void setPortraitLayout() {
        mOrientation = Configuration.ORIENTATION_PORTRAIT;
        if(mFlowView != null) {
            mFlowView.onPause();
            mFlowView.setVisibility(View.GONE);
            mFlowView.setOnFrameClickListener(null);
            mFlowView.setOnFrameOnTopListener(null);
            mFlowView.setOnCreateContextMenuListener(null);

            mFlowView = null;
        }
        setViewStatus();
    }

    /**
     * Pauses the list and removes it from album_list_layout, keeping it in mListViewBackup so
     * portrait can reattach the same instance, then wires and starts the flow view.
     */
    private void setLandscapeLayout() {
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;
        if(mListView != null) {
            mListView.onPause();
            mListView.setVisibility(View.GONE);
            mListView.setOnCreateContextMenuListener(null);

            ViewGroup vg = (ViewGroup) findViewById(R.id.album_list_layout);
            vg.removeView(mListView);
            mListViewBackup = mListView;
            mListView = null;

            GLog.d(TAG, "setLandscapeLayout,mGridView set to null.");
        }
        GLog.d(TAG, "begin to create mFlowView....");

        // Needs mOrientation already set to landscape so the indicator shows when albums exist.
        setIndicator();
        mFlowView = (ImageFlowView) findViewById(R.id.album_flow);
        if (mFlowView != null) {

            mFlowView.setMode(mMode);

            mFlowView.setOnFrameClickListener(new ImageFlowView.OnFrameClickListener() {
                @Override
                public void onFrameClick(int pos) {
                    onSelect(pos);
                }
            });
            mFlowView.setOnFrameOnTopListener(new ImageFlowView.OnFrameOnTopListener() {
                @Override
                public void onFrameOnTop(int pos) {
                    // Keeps mCurrentAlbumInd on the frame facing the viewer and shows its name
                    // with its count, such as Holiday(12).
                    ImageManager.Album album;
                    // An index outside mAlbumList ends the callback and leaves the current index
                    // and the indicator unchanged.
                    try {
                        album = mAlbumList.get(pos);
                    } catch (Exception e) {
                        GLog.e(TAG,"onFrameOnTop " +e);
                        return;
                    }
                    mCurrentAlbumInd = pos;

                    if(mNameIndicator != null) {
                        String albumName = album.getAlbumName();
                        int count = album.getCount();
                        // A count of 0 is taken as not yet counted: the album is built once by
                        // bucket id or tag and the result is stored on the album, so later calls
                        // reuse it.
                        if (count == 0) {
                            GLog.i(TAG, "new we gonna build the album");
                            ImageManager.IImageList list = null;
                            if (album.isReceived()) {
                                list = mAlbums.buildAlbumByBucketId(album.getBucket_id());
                            }
                            if (album.isTag()) {
                                list = mAlbums.buildAlbumByTag(album.getTag());
                            }
                            if (list != null) {
                                count = list.getCount();
                                album.setCount(count);
                            }
                        }
                        String titleNameTemp = albumName + "(" + count + ")";
                        mNameIndicator.setText(titleNameTemp);
                    }
                }
            });

            mFlowView.setOnCreateContextMenuListener(mContMenuListener);

                // A new adapter is built when the view type changed while in portrait
                // (mDataInvalid) or when the flow view rejects the saved index.
                if ((mFlowAdapter != null && mFlowAdapter.mDataInvalid)
                        || !mFlowView.setStartPosition(mCurrentAlbumInd)) {
                    resetFlowViewLayout();
                }
            mFlowView.onStart();
            mFlowView.onResume();

            // With no albums the flow view keeps its current visibility, and setViewStatus has
            // already hidden it.
            if (mAlbumList != null && mAlbumList.size() > 0)
                mFlowView.setVisibility(View.VISIBLE);
            GLog.d(TAG, "setLandscapeLayout,mGridView set to null. end to create mFlowView");
        }

    }

    /**
     * Shows the indicator and its layout only in landscape with at least one album; portrait hides
     * both.
     */
    private void setIndicator(){

        if(mNameIndicator == null)
            mNameIndicator = (TextView) findViewById(R.id.indicator_title);
        View indicatorLayout = findViewById(R.id.ind_lay);

        if(mOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mNameIndicator.setVisibility(View.GONE);
            indicatorLayout.setVisibility(View.GONE);
        }
        else if(mOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(mAlbumList != null && mAlbumList.size() > 0) {
                indicatorLayout.setVisibility(View.VISIBLE);
                mNameIndicator.setVisibility(View.VISIBLE);
            } else {
                indicatorLayout.setVisibility(View.GONE);
                mNameIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last first-visible position reported, so repeats of the same position are ignored.
     */
    int mFirstPos = -1;
    public void onFirstVisibleBlockChanged(int pos) {
        if (pos != mFirstPos) {
            mFirstPos = pos;
            mCurrentAlbumInd = pos;
        }
    }

    /**
     * Shows either the empty message or the view for the current orientation; it requires
     * mAlbumList to be non-null.
     */
    private void setViewStatus() {
        if(mNoImagesView == null)
            mNoImagesView = findViewById(R.id.no_images_container);
        if (mAlbumList.size() == 0) {
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // With no albums the portrait list is hidden and its reference dropped.
                mListView = (AlbumsListView) findViewById(R.id.album_grid_view);
                if (mListView != null) {
                    mListView.setVisibility(View.GONE);
                    mListView = null;
                }
             }
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                View flowView = findViewById(R.id.album_flow);
                flowView.setVisibility(View.GONE);
            }
            if(mNameIndicator != null)
                mNameIndicator.setText(null);
            mNoImagesView.setVisibility(View.VISIBLE);
            // The message tells apart storage that is not mounted, an empty tag view and a folder
            // view with no albums.
            String ext = Environment.getExternalStorageState();
            if (ext.equals(Environment.MEDIA_MOUNTED)) {
                if(mViewType == 2)
                    ((TextView)findViewById(R.id.empty_position)).setText(R.string.empty_tags);
                else
                    ((TextView)findViewById(R.id.empty_position)).setText(R.string.no_albums);
            } else {
                GLog.d(TAG, "Environment :" + ext);
                ((TextView)findViewById(R.id.empty_position)).setText(R.string.snd_mounted);
            }
        } else {
            mNoImagesView.setVisibility(View.GONE);
            if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Reuses the list kept by setLandscapeLayout and adds it back as the first child
                // of album_list_layout; otherwise it is found in the layout.
                mListView = (mListViewBackup == null) ? (AlbumsListView) findViewById(R.id.album_grid_view) : mListViewBackup;
                if( mListViewBackup != null){
                    ViewGroup vg = (ViewGroup) findViewById(R.id.album_list_layout);
                    vg.addView(mListView, 0);
                    mListViewBackup = null;
                }
                if(mListView != null) {
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setOnCreateContextMenuListener(mContMenuListener);
                    // The list gets the current albums first, and only then is moved to the saved
                    // album index.
                    mListView.setData(mViewType, mAlbums, mInclusion, mHandler, this);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setStartPosition(mCurrentAlbumInd);
                }
            } else if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Relies on mFlowView having been set by setLandscapeLayout or onStart.
                mFlowView.setVisibility(View.VISIBLE);
                setIndicator();
            }
        }
    }

    /**
     * Builds a new AlbumsFlowAdapter over the current list, or passes null when the list is null
     * or empty, and moves the flow view to mCurrentAlbumInd.
     */
    private void resetFlowViewLayout() {
        if (mAlbumList != null && !mAlbumList.isEmpty())
                mFlowAdapter = new AlbumsFlowAdapter(mAlbums, mAlbumList, mViewType, mHandler, this);
        else {
            GLog.e(TAG, "mAlbumList.isEmpty()");
            mFlowAdapter = null;
        }
        mFlowView.setAdapter(mFlowAdapter, mCurrentAlbumInd);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean isHandled = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onKeyDown(event.getKeyCode(), event);
                isHandled = true;

            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                onKeyUp(event.getKeyCode(), event);
                isHandled = true;
            }
        }

        if (!isHandled)
            return super.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            mHandler.removeCallbacks(mLongPressCallback);
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){

                int pos = -1;
                pos = mFlowView.getTopImageIndex();

                return mFlowView.performItemClick(pos);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.isLongPress() == true) {
                mHandler.postDelayed(mLongPressCallback, ViewConfiguration.getLongPressTimeout());
            }
        }

        boolean isHandled = false;
        if(mOrientation ==  Configuration.ORIENTATION_LANDSCAPE){

            mFlowView.setOnClicked(false);
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                     mFlowView.scrollToPrevious();
                     isHandled = true;
                     break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                     mFlowView.scrollToNext();
                     isHandled = true;
                     break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down are consumed in landscape, so focus does not move off the flow
                    // view.
                    isHandled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    isHandled = true;
                    break;
                default:
                    break;
            }
            if (isHandled) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the context menu on whichever view matches the orientation; onKeyUp removes it if the
     * key is released first.
     */
    private Runnable mLongPressCallback = new Runnable() {
        public void run() {
            if(mOrientation == Configuration.ORIENTATION_PORTRAIT && mListView != null)
                mListView.showContextMenu();
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
                    mFlowView.showContextMenu();
            }
        }
    };

    /**
     * Picker mode returns the album's bucket id and name as RESULT_OK and finishes. Navigator mode
     * opens ImageGallery for the album, with album_count and inclusion added.
     */
    public void onSelect(int pos) {
        GLog.d(TAG, "onSelect");

        ImageManager.Album selectedAlbum = mAlbumList.get(pos);
        if (selectedAlbum != null && pos >= 0 && pos < mAlbumList.size()) {
            // Starts from a copy of the launch extras, so keys such as TYPE and Mode set below
            // replace the launch values.
            Intent intent = getDefaultIntent();

            if(mAlbumPickMode != GlobalConfig.AlbumNavigatorMode) {
                intent.putExtra("id", selectedAlbum.getBucket_id());
                intent.putExtra("name", selectedAlbum.getAlbumName());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                if (selectedAlbum.isTag()) {
                    GLog.d(TAG, "Tag name=" + selectedAlbum.getTag().getName() + " count=" + selectedAlbum.getCount());
                    intent.putExtra("TYPE", 2);
                    intent.putExtra("TITLE", selectedAlbum.getAlbumName());
                    intent.putExtra("TAG_ID", selectedAlbum.getTag().getId());
                    intent.putExtra("TAG_NAME", selectedAlbum.getTag().getName());
                }
                if (selectedAlbum.isReceived()) {
                    Log.d(TAG, "Folder name=" + selectedAlbum.getAlbumName() + " count=" + selectedAlbum.getCount());
                    intent.putExtra("TYPE", 4);
                    intent.putExtra("TITLE", selectedAlbum.getAlbumName());
                    String bucketId = selectedAlbum.getBucket_id();
                    if(bucketId != null)
                        intent.putExtra("BUCKET_ID", bucketId);
                }
                intent.putExtra("album_count", selectedAlbum.getCount());
                intent.putExtra("inclusion", mInclusion);

                intent.setClass(getBaseContext(), ImageGallery.class);
                // Single-picker modes send Mode 4 and wait for a result, so onActivityResult can
                // pass the pick back; other modes send Mode 3.
                if(GlobalConfig.isModeSinPicker(mMode)) {
                    intent.putExtra("Mode", 4);
                    startActivityForResult(intent, 0);
                }
                else {
                    intent.putExtra("Mode", 3);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT && mListView != null) {
            mTargetScroll = mListView.getScrollY();
        }
        outState.putInt("scrollY", mTargetScroll);
        outState.putInt("currentAlbum", mCurrentAlbumInd);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys fall back to 0, the top of the list and the first album.
        mTargetScroll = savedInstanceState.getInt("scrollY", 0);
        mCurrentAlbumInd = savedInstanceState.getInt("currentAlbum", 0);
    }

    @Override
    protected void onStart() {
        GLog.d(TAG, "onStart");
        registerTagReceiver();

        if(mFlowView == null)
            mFlowView = (ImageFlowView) findViewById(R.id.album_flow);

        if(mListView == null)
            mListView = (AlbumsListView) findViewById(R.id.album_grid_view);

        super.onStart();
    }

    @Override
    public void onPause() {
        GLog.v(TAG, "on Pause");
        super.onPause();

        if (mAlbumList != null) {
            mAlbumList.clear();
        }

        if (mListView != null) {
            mListView.onPause();
            mListView = null;
        }

        if(mFlowView != null) {

            mFlowView.onPause();

        }
        // Pairs with registerReceiver in onResume.
        if(mReceiver != null)
            unregisterReceiver(mReceiver);
        // onResume shows the dialog again while the scanner still runs.
        if (mMediaScanningDialog != null) {
            mMediaScanningDialog.dismiss();
            mMediaScanningDialog = null;
        }

        BitmapUtil.status();
    }

    @Override
    public void onStop() {
        GLog.d(TAG, "on onStop >>>>>>>>>>>>>>>>>>>>>>>");
        super.onStop();
        ImageFlowView flowView = (ImageFlowView) findViewById(R.id.album_flow);
        flowView.onStop();
        mFlowAdapter = null;
        unRegisterTagReceiver();
    }

    @Override
    public void onResume() {
        GLog.e(TAG, "on Resume");
        super.onResume();

        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);

        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        f.addDataScheme("file");
        registerReceiver(mReceiver, f);
        MenuHelper.requestOrientation(this, mPrefs);

        // The scanning dialog is shown only if the scanner is already running at resume.
        rebake(false, ImageManager.isMediaScannerScanning(this));

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            GLog.e(TAG, "resume in ORIENTATION_PORTRAIT mode!!");
            if(mListView != null) {
                mListView.setSizeChoice(1, mTargetScroll);
            }

            setPortraitLayout();
        } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            GLog.e(TAG, "resume in ORIENTATION_LANDSCAPE mode!!");
            setLandscapeLayout();
        }

        mCamSavePos = GlobalConfig.isCamInternal(getIntent());
        GlobalConfig.saveScreenPrefs(this, mCamSavePos, mViewType, mMode);

        Util.checkSDCardMemory(getApplicationContext(), mHandler);

        GLog.e(TAG, "Exit onResume");

    }

    /**
     * Replaces any scanning dialog, rebuilds the album list and clamps mCurrentAlbumInd; with
     * index 7 and 5 albums it becomes 4, and with no albums it becomes 0.
     */
    private void rebake(boolean unmounted, boolean scanning) {

        GLog.i(TAG, "rebake!! rebake!! rebake!! rebake!! ");
        if (mMediaScanningDialog != null) {
            mMediaScanningDialog.cancel();
            mMediaScanningDialog = null;
        }

        if (scanning) {
            // The dialog is indeterminate and cancelable.
            mMediaScanningDialog = ProgressDialog.show(
                this,
                null,
                getResources().getString(R.string.counting_pictures),
                true, //indeterminate
                true);
        }

        getAllAlbums(!unmounted);
        int nbrAlb = mAlbumList.size();

        if(mCurrentAlbumInd >= nbrAlb)
            mCurrentAlbumInd = (nbrAlb > 0) ? nbrAlb - 1 : 0;
    }

    /**
     * Creates a fresh Albums for mInclusion and fills mAlbumList for the tag view (2) or the
     * folder view (4), then updates the views; for any other view type mAlbumList stays null and
     * no view is touched.
     */
    private void getAllAlbums(boolean isCameraAdded) {

        mAlbums =  ImageManager.instance().new Albums(getBaseContext());
        mAlbums.setInclusion(mInclusion);
        mAlbumList = null;
        long last = System.currentTimeMillis();
        if(mViewType == 2) {
            mAlbums.buildAlbumsByTags();
            mAlbumList = mAlbums.getAlbums();
        }

        if(mViewType == 4){
            mAlbums.buildBucketAlbumsList();
            mAlbumList = mAlbums.getAlbums();
        }

        GLog.d(TAG, "get data cost time=" + (System.currentTimeMillis() - last));
        if(mAlbumList != null) {
            GLog.d(TAG, "getAlbums size=" + String.valueOf(mAlbumList.size()));
            setViewStatus();
        }
    }

    private void setIntentForImageGallery(Intent intent) {
        // Single-picker modes give ImageGallery Mode 0, others Mode 2.
        if(GlobalConfig.isModeSinPicker(mMode))
            intent.putExtra("Mode", 0);
        else
            intent.putExtra("Mode", 2);
        intent.setClass(getBaseContext(), ImageGallery.class);
    }

    //constructor helper mothod
    private void getInclusion() {
        // The default of 5 stays when there are no extras or no inclusion key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mInclusion = extras.getInt("inclusion", mInclusion);
            GLog.e(TAG, "mInclusion=" + mInclusion);
        }
    }

    private void checkAction() {
        // Only launches that are not ACTION_PICK or ACTION_GET_CONTENT read Mode (default 3) and
        // TYPE (default 0); pick launches keep the static mMode and the current mViewType.
        String action = getIntent().getAction();
        if (action == null || (! action.equals(Intent.ACTION_PICK)
                && ! action.equals(Intent.ACTION_GET_CONTENT))) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mMode = extras.getInt("Mode", 3);
                // Called from onCreate, mFlowView is still null here, so setLandscapeLayout
                // applies the mode later.
                if(mFlowView != null)
                    mFlowView.setMode(mMode);
                mViewType = extras.getInt("TYPE", 0);
            }
        }
    }

    private void checkAlbumPickAction() {
        // Without extras the field keeps its AlbumNavigatorMode default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("listPickMode"))
                mAlbumPickMode = extras.getInt("listPickMode");
            else
                mAlbumPickMode = GlobalConfig.AlbumNavigatorMode;
        }
    }

    /**
     * Copies the launch extras so a new screen keeps the caller's settings.
     */
    private Intent getDefaultIntent(){
        Intent intent = new Intent();
        Bundle b = getIntent().getExtras();
        if(b != null)
            intent.putExtras(b);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) { // CROP_MSG
            GLog.d(TAG, "AlbumsNavigator CROP_MSG return");
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * Switches between the tag and folder views in place: it rebuilds the list, saves the choice,
     * goes back to the first album and lays out again.
     */
    private void goToNextScreen() {
        rebake(false, false);
        setIndicator();
        GlobalConfig.saveScreenPrefs(this, mCamSavePos, mViewType, mMode);
        mCurrentAlbumInd = 0;
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the scroll is reset and the flow adapter is marked stale so the next
            // landscape layout rebuilds it; in landscape it is rebuilt now.
            mTargetScroll = 0;
            if (mFlowAdapter != null) {
                mFlowAdapter.mDataInvalid = true;
            }
        }

        if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
            resetFlowViewLayout();
        }

        setViewStatus();
    }

    /**
     * Reloads on a TagOnChange broadcast only while the tag view is shown; each call makes a new
     * receiver, so every call needs a matching unRegisterTagReceiver.
     */
    private void registerTagReceiver(){
        GLog.d(TAG, "Register TagReceiver");
        IntentFilter filter = new IntentFilter("TagOnChange");

        mTagReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && action.equals("TagOnChange")){
                    if(mViewType == 2) {
                        GLog.d(TAG, "Receive TAG UPDATE INTENT!!!!");
                        goToNextScreen();
                    }
                }
            }
        };
        registerReceiver(mTagReceiver, filter);
    }

    private void unRegisterTagReceiver(){
        GLog.d(TAG, "unRegister TagReceiver");
        // The null check lets this run safely after a stop in which nothing was registered, and
        // clearing the field stops a second unregister.
        if(mTagReceiver != null){
            unregisterReceiver(mTagReceiver);
            mTagReceiver = null;
        }
    }

}
