/*
 * Edits the tags of one or more media items, or of a single camera capture, and writes the changes
 * back through TagManager. In gallery mode, onStart runs a worker thread that finds the tags
 * shared by every URI in the "Uris" extra and shows them. In camera mode, the "Tags" extra fills
 * the list and no scan runs. Adds and removes typed by the user are kept as pending changes in
 * EditTagModel. Saving either returns the list to the camera caller or starts SaveTagTask, which
 * applies the changes to each URI while updating an ongoing notification. The "IS_TAG" preference
 * marks a save in progress: while it is set and a task runs, a new instance refuses to open, and
 * switching it to false stops the task between URIs.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TagEdit extends Activity {

    private static final String TAG = "TagEdit";

    private PendingIntent mContentIntent;

    private NotificationManager mNotificationManager;

    private Notification mNotif;

    /**
     * Only the presence of this extra key matters, not its value; it switches the activity into
     * camera mode.
     */
    private final String CAMERA_KEY = "onlyInput";

    /**
     * Static so the text computed by createFromTitle stays available to showNotification while the
     * save task outlives the activity.
     */
    private static CharSequence mFrom;

    private static CharSequence mMessage;

    /**
     * Static so a later instance of the activity can see, in onCreate, whether a save started by
     * an earlier instance is still running.
     */
    private static SaveTagTask mSaveTask;

    /**
     * Characters removed from the input as soon as they are typed; a comma also commits the text
     * typed so far as a tag.
     */
    private static final ArrayList<Character> mSoftInputList = new ArrayList<Character>();

    /**
     * Written on the main thread by the preference listener and read by the save loop on a worker
     * thread, hence volatile; the loop resets it to false once seen.
     */
    private volatile boolean mDone = false;

    private ArrayList<Uri> mURIs = new ArrayList<Uri>();

    private boolean mCameraTag = false;

    /**
     * Created on the main thread with the activity, so runnables posted from the collection thread
     * touch views on the UI thread.
     */
    private Handler mHandler = new Handler();

    private ImageButton mAddButton;

    private AutoCompleteTextView mAddText;

    private ListView mTagList;

    private AutoCompleteData mAutoCompData;

    /**
     * Shared by the UI, the collection thread and the save task; it is also handed across
     * configuration changes.
     */
    EditTagModel mTagData;

    TagManager mTagMgr;

    private ProgressDialog mColProgressDialog;

    private TextView mPromptText;

    private Thread mColTagThread;

    private int mOrientation;

    static {
        initSoftInputKey();
    }

    private static void initSoftInputKey() {
        mSoftInputList.add('@');
        mSoftInputList.add('#');
        mSoftInputList.add('$');
        mSoftInputList.add('%');
        mSoftInputList.add('&');
        mSoftInputList.add('*');
        mSoftInputList.add('-');
        mSoftInputList.add('=');
        mSoftInputList.add('(');
        mSoftInputList.add(')');
        mSoftInputList.add('!');
        mSoftInputList.add('\"');
        mSoftInputList.add('\'');
        mSoftInputList.add(':');
        mSoftInputList.add(';');
        mSoftInputList.add('/');
        mSoftInputList.add('?');
        mSoftInputList.add('.');
        mSoftInputList.add(',');
    }

    /**
     * Passes the model, including the half-typed input, to the instance created after a
     * configuration change; onStart copies its lists back.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        GLog.d(TAG, "onRetainNonConfigurationInstance");
        mTagData.mInputTxt = mAddText.getText();
        return mTagData;
    }

    /**
     * True while a save task has marked itself running in the shared preferences.
     */
    static boolean isTagging(final Context context) {
        return GlobalConfig.getPrefsBoolean(context, "IS_TAG");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        GLog.d(TAG, "onCreate");
        // When an earlier save is still running, a toast is shown and the activity finishes;
        // finish() does not end this method, so the views below are still set up.
        if (mSaveTask != null && mSaveTask.getStatus() == AsyncTask.Status.RUNNING
                && isTagging(this)) {
            Toast t = Toast.makeText(
                    getBaseContext(),
                    getResources().getString(
                            com.motorola.gallery.R.string.tag_prog_message),
                    Toast.LENGTH_LONG);
            t.show();
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_edit_list);
        mTagMgr = TagManager.instance();
        mTagData = new EditTagModel();
        mOrientation = getResources().getConfiguration().orientation;
        // initUI must run before setDataByExtra, which feeds camera tags into mAutoCompData.
        // setDataByExtra must run before initNotifData, which checks mCameraTag.
        initUI();
        setDataByExtra();
        initNotifData();
        setKeyFilter();
        mTagList = (ListView)findViewById(R.id.tag_add_list);
        mTagList.setAdapter(new EfficientAdapter(this));
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        GLog.d(TAG, "onStart");
        super.onStart();
        // Non-null only when this instance replaces one destroyed by a configuration change.
        Object data = getLastNonConfigurationInstance();
        if (data == null) {
            // A return after onStop scans again only while nothing is pending, so the list keeps
            // matching the pending adds and removes.
            if (mTagData.isEmpty()) {
                initData();
            }
        } else {
            // The restored lists replace the empty ones created in onCreate, so pending adds and
            // removes survive the change.
            EditTagModel org = (EditTagModel)data;
            mTagData.mTags = org.mTags;
            mTagData.mAddTags = org.mAddTags;
            mTagData.mRemoveTags = org.mRemoveTags;
            mAddText.setText(org.mInputTxt);
            // start the thread again
            if (org.mColDone == true) {
                GLog.d(TAG, "start data col thread again");
                initData();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        GLog.d(TAG, "onStop");
        // Closing the dialog and stopping the scan keeps a stopped activity from holding a modal
        // dialog or a running query.
        if (mColProgressDialog != null) {
            mColProgressDialog.cancel();
        }
        if (mColTagThread != null) {
            if (mColTagThread.isAlive()) {
                cancelTagColThread();
            }
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddText.getWindowToken(), 0);
    }

    /**
     * Sets the flag that initTagList checks before each URI. join() then blocks the caller until
     * the thread has finished its current query and its remaining steps.
     */
    private void cancelTagColThread() {
        mTagData.mColDone = true;
        if (mColTagThread != null) {
            try {
                mColTagThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only gallery mode scans; in camera mode the tags come from the intent. Inside the thread,
     * updateUI returns without touching views, because it acts only in camera mode.
     */
    private void initData() {
        if (mCameraTag == false) {
            mColProgressDialog = ProgressDialog.show(
                    this,
                    null,
                    getResources().getString(
                            com.motorola.gallery.R.string.tag_col_data));
            // Cleared before the thread starts so that an earlier cancel does not end the new scan
            // at once.
            mTagData.mColDone = false;
            mColTagThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    setAutoCompAdapter();
                    initTagList();
                    stopTagColDlg();
                    updateUI();
                }
            });
            mColTagThread.start();
        }
    }

    /**
     * Shows how many more tags the camera caller may add. With a limit of 10 and 3 tags, the
     * prompt reads tag_menu + ": 7 " + tag_remain. A negative remainder is shown as 0.
     */
    void updateUI() {
        if (mCameraTag) {
            mPromptText = (TextView)findViewById(R.id.tag_add_prompt);
            int num = TagManager.MAX_TAG_LIMIT - mTagData.mTags.size();
            if (num < 0) {
                num = 0;
            }
            String remain = String.valueOf(num) + " "
                    + getResources().getString(
                            com.motorola.gallery.R.string.tag_remain);
            String tag = getResources().getString(
                    com.motorola.gallery.R.string.tag_menu);
            mPromptText.setText(tag + ": " + remain);
        }
    }

    /**
     * Posted to the UI thread because it is called from the collection thread. If onStop has
     * already cancelled the dialog, the list is not refreshed here.
     */
    void stopTagColDlg() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mColProgressDialog.isShowing()) {
                    mColProgressDialog.cancel();
                    BaseAdapter adapter = (BaseAdapter)mTagList.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setKeyFilter() {
        mAddText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // start equals the length when characters were deleted at the end, so there is no
                // typed character to inspect.
                if (s != null && s.length() != 0 && start < s.length()) {
                    char typed = s.charAt(start);
                    if (s != null
                            && start < s.length()
                            && mSoftInputList.contains(typed)) {
                        // Keeps only the text before the character, dropping it and anything
                        // inserted with it. Typing "sun," gives start 3 and the character ','; the
                        // field becomes "sun" and addTags then stores "sun". The nested setText
                        // fires this watcher again with an unfiltered first character, so it does
                        // not loop.
                        mAddText.setText(s.subSequence(0, start));
                        mAddText.setSelection(mAddText.length());
                        if (typed == ',') {
                            addTags();
                        }
                    }
                }
            }
        });
        mAddText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves the key to the default handling of the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_COMMA || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addTags();
                }
                return false;
            }
        });
    }

    private void initUI() {
        mAddText = (AutoCompleteTextView)findViewById(R.id.tag_add_text);
        mAutoCompData = new AutoCompleteData(getContentResolver(), this);
        mAddButton = (ImageButton)findViewById(R.id.tag_set);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTags();
            }
        });

        Button saveButton = (Button)findViewById(R.id.tag_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTag();
            }
        });
    }

    /**
     * In camera mode the given tags fill both the list and the autocomplete data. Otherwise "Uris"
     * holds URIs joined by commas, so "a,b" yields two entries in mURIs. With no extras at all,
     * neither branch runs.
     */
    private void setDataByExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey(CAMERA_KEY)) {
                    mCameraTag = true;
                    @SuppressWarnings("unchecked")
                    ArrayList<String> list = (ArrayList<String>)extras
                            .get("Tags");
                    if (list != null) {
                        for (String t : list) {
                            mTagData.mTags.add(t);
                            mAutoCompData.setData(t);
                        }
                    }
                } else {
                    String uri = "";
                    if (extras.containsKey("Uris")
                            && extras.get("Uris") != null) {
                        uri = (String)extras.get("Uris");
                    }
                    if (uri == null) {
                        finish();
                    } else {
                        GLog.v(TAG, "URI=" + uri);
                        String[] uris = uri.split(",");
                        for (String s : uris) {
                            mURIs.add(Uri.parse(s));
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter is built on the calling thread, which may be the collection thread, and is
     * attached on the UI thread through the handler.
     */
    private void setAutoCompAdapter() {
        final ArrayAdapter<String> autoCompAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                mAutoCompData.getData());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAddText.setAdapter(autoCompAdapter);
            }
        });
    }

    /**
     * Refreshes the tag cache once, then queries each URI against that one list and keeps the tags
     * present on all of them, compared by id. If A has ids {1,2,3}, B has {2,3} and C has {3,4},
     * the common set goes {1,2,3}, then {2,3}, then {3}.
     */
    private void initTagList() {
        List<ITag> commonList = null;
        ContentResolver cr = getContentResolver();
        mTagMgr.refresh(cr);
        List<ITag> tags = mTagMgr.getTags(cr);
        int index = 0;
        for (Uri u : mURIs) {
            if (mTagData.mColDone) {
                break;
            }
            List<ITag> tagList = mTagMgr.queryTagListForURIWithoutRefresh(cr,
                    tags, u);
            if (index == 0) {
                // first time, just ref the avail, no need to compare
                commonList = tagList;
            }
            // keep only the tags (by id) shared with this URI
            index++;
            // The first URI's list is the starting set, so filtering begins with the second URI.
            if (index > 1) {
                Iterator<ITag> it = commonList.iterator();
                while (it.hasNext()) {
                    ITag t = it.next();
                    if (!isContainTagID(tagList, t.getId())) {
                        it.remove();
                    }
                }
            }
            // Once no tag is shared, later URIs cannot add one back, so the scan stops early.
            if (commonList.isEmpty()) {
                break;
            }
        }
        // A cancelled scan, or one with no shared tags, leaves mTags unchanged; otherwise the
        // sorted names replace it.
        if (mTagData.mColDone == false && commonList != null
                && !commonList.isEmpty()) {
            LinkedList<String> nameList = new LinkedList<String>();
            for (ITag t : commonList) {
                nameList.add(t.getName());
            }
            Collections.sort(nameList);
            mTagData.mTags = nameList;
        }
    }

    private void showErrorMessage() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(com.motorola.gallery.R.string.tag_error_title);
        // For several URIs the count leads the message; 4 URIs gives "4 " followed by
        // tag_multiple_error.
        if (mURIs.size() == 1 || mCameraTag) {
            b.setMessage(com.motorola.gallery.R.string.tag_single_error);
        } else {
            String message = (mURIs.size()) + " "
                    + getResources().getString(
                            com.motorola.gallery.R.string.tag_multiple_error);
            b.setMessage(message);
        }
        b.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        b.show();
    }

    void addTags() {
        GLog.d(TAG, "addTags");
        // The tag limit applies only in camera mode; gallery mode has no limit here.
        if (mCameraTag && mTagData.getCount() >= TagManager.MAX_TAG_LIMIT) {
            showErrorMessage();
        } else {
            String tag = mAddText.getText().toString().trim();
            // Only a tag that is really new changes the list, so the prompt and list are refreshed
            // only then.
            if (mTagData.addTag(tag)) {
                updateUI();
                // show the tag added visible
                mTagList.requestLayout();
            }
            // The field is cleared and the text is stored for autocompletion even when addTag
            // rejected it as empty or duplicate.
            mAddText.setText("");
            // add to autocompletion database
            mAutoCompData.setData(tag);
            setAutoCompAdapter();
        }
    }

    void removeTags(String tag) {
        GLog.d(TAG, "removeTags:" + tag);
        // removeTag returns -1 when the name is not in the list, and the list is then left as it
        // is.
        int position = mTagData.removeTag(tag);
        if (position >= 0) {
            ((BaseAdapter)mTagList.getAdapter()).notifyDataSetChanged();
        }
    }

    void saveTag() {
        // Camera mode always ends here, after its result is set. In gallery mode, with no pending
        // add or remove, nothing is written.
        if (saveCameraTag() || mTagData.isEmpty()) {
            finish();
        } else {
            // The notification shows 0 of N before the task starts. The task keeps running after
            // finish(), using this instance's model and URIs.
            createFromTitle();
            showNotification(0, mURIs.size());
            // Dropping the earlier reference does not cancel that task; it only lets the new one
            // be tracked.
            if (mSaveTask != null) {
                GLog.e(TAG, "Clean SaveTask");
                mSaveTask = null;
            }
            mSaveTask = new SaveTagTask(this);
            mSaveTask.execute();
            finish();
        }
    }

    /**
     * Returns true only in camera mode. The result carries the whole current tag list, not just
     * the pending changes.
     */
    boolean saveCameraTag() {
        boolean cameraTotalTag = false;
        if (mCameraTag) {
            cameraTotalTag = true;
            Intent intent = new Intent();
            ArrayList<String> list = new ArrayList<String>();
            list.addAll(mTagData.mTags);
            intent.putExtra("Tags", list);
            setResult(RESULT_OK, intent);
        }
        return cameraTotalTag;
    }

    private void showNotification(int processed, int total) {
        // mMessage is used as a format string that receives the processed count and the number of
        // URIs.
        mNotif.setLatestEventInfo(TagEdit.this,
                mFrom,
                String.format(mMessage.toString(), processed, mURIs.size()),
                mContentIntent);
        // Updates use the same id, so each call replaces one notification, and destroyTagThread
        // removes it with that id.
        mNotificationManager.notify(2789, mNotif);
    }

    /**
     * Gallery mode only; in camera mode saveTag never reaches showNotification. The flags keep the
     * notification from being swiped away, and tapping it opens CancelTagDlg.
     */
    private void initNotifData() {
        if (!mCameraTag) {
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mMessage = this.getText(com.motorola.gallery.R.string.tag_process);
            mNotif = new Notification(com.motorola.gallery.R.drawable.stat_device_access_flash_brightness,
                    "", System.currentTimeMillis());
            mNotif.flags = Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_NO_CLEAR;
            mContentIntent = PendingIntent.getActivity(this, 0, new Intent(
                    this, CancelTagDlg.class), 0);
        }
    }

    /**
     * Bit 1 marks a URI containing "images" and bit 2 one containing "video". An image and a video
     * give 3, the "both" text, and an early exit. Images alone give the picture text. When neither
     * word appears, mFrom keeps its earlier value.
     */
    void createFromTitle() {
        int type = 0;
        for (Uri uri : mURIs) {
            String u = uri.toString();
            if (u.contains("images")) {
                type = type | 1;
            } else if (u.contains("video")) {
                type = type | 2;
            }
            if (type == 3) {
                mFrom = this.getText(com.motorola.gallery.R.string.tag_from_both);
                break;
            }
        }
        if (type == 1) {
            mFrom = this.getText(com.motorola.gallery.R.string.tag_from_picture);
        } else if (type == 2) {
            mFrom = this.getText(com.motorola.gallery.R.string.tag_from_video);
        }
    }

    /**
     * Runs after the save. It clears the flag only if it is still set, and broadcasts
     * "TagOnChange" so other screens can reload their tags.
     */
    void destroyTagThread() {
        mNotificationManager.cancel(2789);
        if (GlobalConfig.getPrefsBoolean(this, "IS_TAG")) {
            GLog.d(TAG, "destroyTagThread");
            GlobalConfig.setPrefsBoolean(this, "IS_TAG", false);
            Intent intent = new Intent("TagOnChange");
            sendBroadcast(intent);
        }

    }

    /**
     * Matches tag names without regard to case.
     */
    static boolean isContainTag(List<ITag> list, String tag) {
        boolean ret = false;
        for (ITag t : list) {
            if (tag.equalsIgnoreCase(t.getName())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Matches by tag id; initTagList uses it to intersect the tag lists of the URIs.
     */
    static boolean isContainTagID(List<ITag> list, int id) {
        boolean ret = false;
        for (ITag t : list) {
            if (id == t.getId()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Shows the current mTags, read at each call, so a list replaced by initTagList appears after
     * notifyDataSetChanged.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is the number of tags.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mTagData.mTags.size();
        }

        /**
         * Returns the index as the item.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the list index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tag_add_item, null);
                // Creates a ViewHolder and store references to the two children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.text = (TextView)convertView
                        .findViewById(R.id.tag_add_item);
                holder.icon = (ImageView)convertView
                        .findViewById(com.motorola.gallery.R.id.delete);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder)convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            final String t = mTagData.mTags.get(position);
            holder.text.setText(t);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    removeTags(t);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView text;
            ImageView icon;
        }
    }

    /**
     * mTags is what the list shows. mAddTags and mRemoveTags hold the changes SaveTagTask will
     * apply. A name added and then removed, or removed and then added, cancels out instead of
     * sitting in both collections.
     */
    class EditTagModel {
        LinkedList<String> mTags;

        HashSet<String> mAddTags;

        LinkedList<String> mRemoveTags;

        /**
         * Set only in onRetainNonConfigurationInstance, to carry the input text to the next
         * instance.
         */
        Editable mInputTxt;

        /**
         * Cancel flag for the collection thread: set on the main thread in cancelTagColThread,
         * read in initTagList.
         */
        volatile boolean mColDone = false;

        EditTagModel() {
            mTags = new LinkedList<String>();
            mAddTags = new HashSet<String>();
            mRemoveTags = new LinkedList<String>();
        }

        /**
         * Duplicates are found case-insensitively, and a non-null result is used as the matching
         * list entry. With mTags ["Beach"], adding "beach" returns false but puts "Beach" in
         * mAddTags, so saving still attaches it to every URI. Re-adding a name removed earlier, in
         * the same case, only cancels the removal.
         */
        boolean addTag(String tag) {
            boolean ret = false;
            if (tag != null && tag.length() != 0) {
                String t = GlobalConfig.containCaseInsensitive(mTags, tag);
                if (t == null) {
                    GLog.d(TAG, "Add New tag=" + tag);
                    mTags.add(tag);
                    if (mRemoveTags.contains(tag)) {
                        // the tag is read out from internal
                        mRemoveTags.remove(tag);
                    } else {
                        // the tag is new
                        mAddTags.add(tag);
                    }
                    ret = true;
                } else {
                    GLog.d(TAG, "Add existed tag=" + tag);
                    mAddTags.add(t);
                }
            }
            return ret;
        }

        /**
         * Matches the exact case and returns the index the tag had before removal. Removing "b"
         * from [a,b,c] returns 1. A tag added in this session is simply forgotten; any other is
         * queued for detaching.
         */
        int removeTag(String tag) {
            int position = -1;
            if (tag != null && tag.length() != 0) {
                if (mTags.contains(tag)) {
                    GLog.e(TAG, "TagData Remove " + tag + " from List");
                    position = mTags.indexOf(tag);
                    mTags.remove(tag);
                    if (mAddTags.contains(tag)) {
                        // the tag is pending add
                        mAddTags.remove(tag);
                    } else {
                        // remove a tag from internal database
                        mRemoveTags.add(tag);
                    }
                }
            }
            return position;
        }

        int getCount() {
            GLog.d(TAG, "Count=" + mTags.size());
            return mTags.size();
        }

        /**
         * True when nothing is pending, however many tags are shown.
         */
        boolean isEmpty() {
            return mRemoveTags.isEmpty() && mAddTags.isEmpty();
        }
    }

    /**
     * Registers for preference changes as soon as it is built, so a change of "IS_TAG" to false
     * can stop the loop in doInBackground.
     */
    class SaveTagTask extends AsyncTask<URL, Integer, Integer> implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        private Context mContext;

        SaveTagTask(Context context) {
            mContext = context;
            PreferenceManager.getDefaultSharedPreferences(context)
                    .registerOnSharedPreferenceChangeListener(this);
        }

        /** {@inheritDoc} */
        protected void finalize() throws Throwable {
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.finalize();
        }

        /** {@inheritDoc} */
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // The default of true means a missing key is never read as a request to stop.
            if (key.equals("IS_TAG")) {
                if (sharedPreferences.getBoolean(key, true) == false) {
                    GLog.d(TAG, "Set mDone to cancel the thread");
                    mDone = true;
                }
            }
        }

        protected Integer doInBackground(URL... urls) {
            GLog.d(TAG, "doInBackground");
            long t = System.currentTimeMillis();
            try {
                // Set before any work, so isTagging reports a save in progress to new instances.
                // The change to true reaches this task's listener, which ignores it.
                GlobalConfig.setPrefsBoolean(TagEdit.this,
                        "IS_TAG",
                        true);
                ContentResolver cr = getContentResolver();
                HashSet<String> addTags = mTagData.mAddTags;
                LinkedList<String> removeTags = mTagData.mRemoveTags;
                // First makes sure each added tag exists, matching names without case, so the
                // per-URI loop can look each one up.
                for (String tag : addTags) {
                    // create tag in local and exif dB
                    ITag it = mTagMgr.queryTagIgnoreCase(cr, tag);
                    if (it == null) {
                        mTagMgr.addTag(cr, tag);
                    }
                }
                // get From name
                createFromTitle();
                // Starts at 1 because progress is published after a URI is done; 3 URIs report
                // 1/3, 2/3 and 3/3.
                int processed = 1;
                int total = mURIs.size();
                for (Uri u : mURIs) {
                    // Checked once per URI, so a cancel takes effect only between items. The reset
                    // keeps the flag from stopping a later task.
                    if (mDone) {
                        mDone = false;
                        GLog.e(TAG, "Cancel Thread");
                        break;
                    }

                    // handle deleting tag
                    for (String tag : removeTags) {
                        // delete a removed tag
                        ITag it = mTagMgr.queryTag(cr, tag);
                        if (it != null) {
                            // only detach tag from this URI
                            mTagMgr.detachTagFromURI(cr, it, u);
                        }
                    }

                    // handle adding tag
                    for (String tag : addTags) {
                        // add a new tag
                        ITag it = mTagMgr.queryTagIgnoreCase(cr, tag);
                        if (it != null) {
                            // Skips the attach when the URI already carries a tag of that name in
                            // any case.
                            if (!isTagExist(tag, u)) {
                                // only attach this one to this URI
                                mTagMgr.attachTagToURIWithoutUpdateExif(cr,
                                        it,
                                        u);
                            }
                        }
                    }

                    // update tag for every URI
                    mTagMgr.updateTagsToExif(cr, addTags, u);
                    publishProgress(processed++, total);
                }

            } catch (Exception e) {
                GLog.e(TAG, e.toString());
            }
            GLog.e(TAG, "Take time=" + (System.currentTimeMillis() - t));
            return 0;
        }

        /**
         * Queries the URI's tags fresh; a null list counts as "not present".
         */
        private boolean isTagExist(String tag, Uri u) {
            boolean ret = false;
            List<ITag> list = mTagMgr.queryTagListForURI(getContentResolver(),
                    u);
            if (list == null) {
                return ret;
            }
            if (isContainTag(list, tag)) {
                ret = true;
            }
            return ret;
        }

        /**
         * Runs on the UI thread with the processed count and the total.
         */
        protected void onProgressUpdate(Integer... progress) {
            showNotification(progress[0], progress[1]);
        }

        protected void onPostExecute(Integer result) {
            GLog.d(TAG, "onPostExecute");
            // Unregistering before destroyTagThread clears "IS_TAG" keeps that change from
            // reaching this task's listener.
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .unregisterOnSharedPreferenceChangeListener(this);
            destroyTagThread();
        }
    }
}
