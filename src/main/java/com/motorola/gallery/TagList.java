/*
 * Shows every tag in the tag store as a row with a checkbox and lets the user pick tags for one or
 * more media items. The starting selection comes from the "Tags" extra, a comma-separated list of
 * names. The rows, the DPAD handler and save() share four pieces of state: mAllTags, the pending
 * mAddTags and mDelTags lists, and the running mTagCount. On save the activity returns the kept
 * and removed names as comma-separated strings, or shows a limit dialog when too many tags are
 * selected.
 */
package com.motorola.gallery;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagList extends ListActivity {

    private String TAG = "TagList";

    /**
     * Upper bound used by save(): mTagCount may be at most MAX_TAGS minus mNewTagCount.
     */
    private int MAX_TAGS = 5;
    /**
     * Starts from the "TagNum" extra and moves by exactly one on each checkbox change, up when
     * checked and down when unchecked.
     */
    private int mTagCount = 0;
    /**
     * Read from "NewTagNum". It lowers the room left under MAX_TAGS in save().
     */
    private int mNewTagCount = 0;
    /**
     * Read from "UrisNum". It only picks which text the limit dialog shows; 1 selects the
     * single-item message.
     */
    private int mUrisNum  = 1;
    /**
     * Tags attached on entry, one lookup per name from the "Tags" extra. An entry is null when
     * queryTag finds no exact name match.
     */
    private ArrayList<ITag> mAllTags = new ArrayList<ITag>();
    /**
     * Pending changes measured against mAllTags. The listener keeps a tag out of both lists at
     * once: checking a tag that is in mDelTags removes it there instead of adding it here, and the
     * reverse holds for unchecking.
     */
    private ArrayList<ITag> mAddTags = new ArrayList<ITag>();
    private ArrayList<ITag> mDelTags = new ArrayList<ITag>();

    private ListView mListView;

    /**
     * One list row: the tag name on the left and a checkbox on the right, sharing the width 8 to 2
     * by layout weight.
     */
    class TagAdapterView extends LinearLayout {

        private TextView nameText;
        private CheckBox checkBox;
        private TagList mAct;

        public TagAdapterView(Context context, final ITag tag, int position) {
            super(context);
            // The context must be a TagList, otherwise this cast throws ClassCastException.
            this.mAct = (TagList)context;
            this.createItem(context, tag, position);
        }

        private void createItem(Context context, final ITag tag, int position) {

            this.setOrientation(LinearLayout.HORIZONTAL);
            // The width is 0 so that the weight alone decides the size, giving the text 8 of the
            // row's 10 weight units.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 8;

            nameText = new TextView(context);
            nameText.setPadding(50, 10, 0, 10);
            // The view id is the tag's id.
            nameText.setId(tag.getId());
            nameText.setText(tag.getName());
            nameText.setTextColor(Color.LTGRAY);
            addView(nameText, params);

            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.weight = 2;

            checkBox = new CheckBox(context);
            // The initial state comes from mAllTags and the pending changes and is set before the
            // listener is attached, so it does not change mTagCount.
            if (mAllTags != null) {
                if ((mAllTags.contains(tag) && !mDelTags.contains(tag)) || mAddTags.contains(tag)) {
                    checkBox.setChecked(true);
                }
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Example: a tag from mAllTags that is unchecked goes into mDelTags and
                    // mTagCount drops by one. Checking it again removes it from mDelTags and
                    // restores the count, so nothing ends up in mAddTags.
                    if (checkBox.isChecked()) {
                        mTagCount ++;
                        if (mDelTags.contains(tag)) {
                            mDelTags.remove(tag);
                        } else if (!mAddTags.contains(tag)) {
                            mAddTags.add(tag);
                        }
                    } else {
                        mTagCount --;
                        if (mAddTags.contains(tag)) {
                            mAddTags.remove(tag);
                        } else if (!mDelTags.contains(tag)) {
                            mDelTags.add(tag);
                        }
                    }
                }
            });

            addView(checkBox, params);
        }
    }

    /** Adapter for the tag list. */
    class TagListAdapter extends BaseAdapter {

        public TagListAdapter(Context context,
                List<ITag> tagList) {
            this.context = context;
            this.tagList = tagList;
        }

        public int getCount() {
            return tagList.size();
        }

        public Object getItem(int position) {
            return tagList.get(position);
        }

        public long getItemId(int position) {
            // The row id is the tag's id, not its position.
            return tagList.get(position).getId();
        }

        /**
         * A new row is built on every call and convertView is not reused, so rows always take
         * their state from mAllTags and the pending changes.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            return new TagAdapterView(context, tagList.get(position), position);
        }

        private Context context;
        private List<ITag> tagList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        Bundle bundle = it.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("Tags")) {
                // Each name is looked up with the case-sensitive queryTag, which re-reads the tag
                // store for every name.
                String tags = (String) bundle.get("Tags");
                ITag tag = null;
                if (tags != null) {
                    String[] alltags = tags.split(",");
                    for (String t : alltags) {
                    tag = TagManager.instance().queryTag(getContentResolver(), t);
                    mAllTags.add(tag);
                    }
                }
            }
            if (bundle.containsKey("TagNum")) {
                // The caller's count seeds mTagCount. The checkbox listener only adjusts it
                // relative to this value.
                mTagCount = bundle.getInt("TagNum");
            }
            if (bundle.containsKey("NewTagNum")) {
                mNewTagCount = bundle.getInt("NewTagNum");
            }
            if (bundle.containsKey("UrisNum")) {
                mUrisNum = bundle.getInt("UrisNum");
            }
        }

        setContentView(R.layout.tag_list);
        mListView = (ListView) findViewById(android.R.id.list);
        // fillData() installs the adapter and reports whether any tag exists. That answer decides
        // between the list and the "notag" view, and whether Save is shown.
        boolean hasData = fillData();

        if (hasData) {
            mListView.setSelection(0);
            // The activity itself is registered as the list's context-menu listener.
            mListView.setOnCreateContextMenuListener(this);
        } else {
            TextView noTagText = (TextView)this.findViewById(R.id.notag);
            mListView.setVisibility(View.GONE);
            noTagText.setVisibility(View.VISIBLE);
        }

        Button saveButton = (Button) findViewById(R.id.save);
        if (!hasData) {
            // With no tags only Cancel stays visible, and it finishes with no result set.
            saveButton.setVisibility(View.GONE);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                save();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * DPAD center on the selected row of the focused list toggles its checkbox when released and
     * consumes the event; elsewhere, as on the buttons, and for all other keys the default handling
     * runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.e(TAG, "dispatchKeyEvent");
        boolean dispatchOK = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.e(TAG, "KEYCODE_DPAD_CENTER:" +
                        mListView.getSelectedItemPosition());
                // Leaving the switch here falls through to the default key handling.
                if (!mListView.hasFocus() || mListView.getSelectedView() == null) {
                    break;
                }
                // Only the release toggles the checkbox. The press is still consumed, so one click
                // toggles exactly once. The toggle fires the row's listener, which updates the
                // counts.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ((TagAdapterView) mListView.getSelectedView()).checkBox.toggle();
                }
                mListView.requestLayout();
                dispatchOK = true;
                break;
            default:
                break;
        }
        // Returns true when the event was handled here, otherwise the result of the default
        // handling.
        return dispatchOK ? dispatchOK : super.dispatchKeyEvent(event);
    }

    /**
     * Copies the store's tags into a fresh list for the adapter. Returns false when the store has
     * no tags.
     */
    private boolean fillData() {
        boolean rst = true;
        ArrayList<ITag> taglist = new ArrayList<ITag>();
        List<ITag> tags = TagManager.instance().getTags(getContentResolver());
        for (int i = 0; i < tags.size(); i ++) {
            taglist.add(tags.get(i));
        }
        TagListAdapter tagAdapter = new TagListAdapter(this, taglist);
        setListAdapter(tagAdapter);
        if (taglist.size() == 0) {
            rst = false;
        }

        return rst;
    }

    private void save() {
        // Example: with MAX_TAGS 5 and mNewTagCount 2, save proceeds for mTagCount up to 3. At 4
        // the dialog appears and the activity stays open.
        if (mTagCount <= (MAX_TAGS - mNewTagCount)) {
            Intent i = new Intent();
            String alltags = "";

            // Kept names are those in mAllTags minus the pending deletions, skipping null lookups,
            // followed by the additions. Every name ends with a comma, for example "a,b,".
            if (mAllTags.size() != 0) {
                for (ITag t : mAllTags) {
                    if ((t != null) && !mDelTags.contains(t)) {
                        alltags += t.getName();
                        alltags += ",";
                    }
                }
            }

            if (mAddTags.size() != 0) {
                for (ITag t : mAddTags) {
                    alltags += t.getName();
                    alltags += ",";
                }
            }
            GLog.e(TAG, alltags);
            i.putExtra("Tags", alltags);

            // Removed names use the same trailing-comma format. The string is empty when nothing
            // was unchecked.
            String deltags = "";
            for (ITag t : mDelTags) {
                deltags += t.getName();
                deltags += ",";
            }
            i.putExtra("DelTags", deltags);

            setResult(RESULT_OK, i);
            finish();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setTitle(R.string.tag_max_title);
            // For several items the message is the count followed by the tag_max_text1 string.
            if (mUrisNum == 1) {
                b.setMessage(R.string.tag_max_text2);
            } else {
                String message = mUrisNum +
                                 " " + getResources().getString(R.string.tag_max_text1);
                b.setMessage(message);
            }
            b.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GLog.e(TAG, "Max exceed.OK");
                        }
                    }
            );
            b.show();
        }
    }
}
