/*
 * Lists the stored addresses and lets the user add, edit and delete them. The add and edit dialogs
 * are started with request codes 1 and 2, and either result rebuilds the list through initView.
 * initView owns the single cursor: it closes the previous one, queries again, toggles the
 * empty-list hint and installs a new adapter. onCreateContextMenu records the long-pressed row's
 * name and id, and onContextItemSelected reads them, so the two must run in that order. When
 * SEND_EMAIL is true, Back hands the original intent back to WebUpload.
 */
package com.motorola.gallery.WebUpload;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.gallery.R;

public class WebAddrsSetting extends ListActivity {
    private WebUploadDbAdapter mDbHelper;
    /**
     * Row id taken from the long-pressed row in onCreateContextMenu; the delete item uses it.
     */
    private long mCurrentAddrId;
    /**
     * Name of the row last tapped or long-pressed; it is passed to WebEditAddrDlg as the name
     * extra.
     */
    private String mCurrentAddrName;
    /**
     * True only when the SEND_EMAIL extra is set, as WebUpload does when it finds no stored
     * addresses.
     */
    private boolean mSend = false;
    private Cursor mWebUploadCursor;
    private ImageView mNoWebAddrsIcon;
    private TextView mNoWebAddrsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_addrs_setting);
        
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                mSend = bundle.getBoolean("SEND_EMAIL");
            }
        }

        ListView list = (ListView) findViewById(android.R.id.list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match cursor rows because the adapter is built on this same
                // cursor.
                mWebUploadCursor.moveToPosition(position);
                mCurrentAddrName = mWebUploadCursor.getString(
                        mWebUploadCursor.getColumnIndexOrThrow("name"));
                Intent intent = new Intent();
                intent.setClass(WebAddrsSetting.this, WebEditAddrDlg.class);
                intent.putExtra("name", mCurrentAddrName);
                // Request code 2 makes onActivityResult rebuild the list after an edit.
                startActivityForResult(intent, 2);
            }
        });
        mNoWebAddrsIcon = (ImageView) findViewById(R.id.no_webuploadlogo_icon);
        mNoWebAddrsText = (TextView) findViewById(R.id.no_webupload_hint);
        initView();
    }

    @Override
    protected void onDestroy() {
        if (mWebUploadCursor != null) {
            mWebUploadCursor.close();
        }
        mDbHelper.close();
        // Set to null after closing; initView treats a null helper as a cue to open a new one.
        mDbHelper = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is matched in onMenuItemSelected.
        menu.add(0, 1, 0, R.string.menu_fn_add_to_webaddrs)
            .setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent();
                intent.setClass(this, WebAddAddrDlg.class);
                startActivityForResult(intent, 1);
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        // Ids 5 and 10 are matched in onContextItemSelected.
        menu.add(0, 5, 0, R.string.menu_fn_edit_webuploadaddr);
        menu.add(0, 10, 0, R.string.delete_menu);
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        mWebUploadCursor.moveToPosition(mi.position);

        mCurrentAddrName = mWebUploadCursor.getString(
                mWebUploadCursor.getColumnIndexOrThrow("name"));
        // Column 0 is read as the row id that deleteWebAddr receives.
        mCurrentAddrId = mWebUploadCursor.getInt(0);

        // Names of up to 20 characters go in the plain header. Longer ones go in a TextView that
        // is cut with an ellipsis at the end, so a 30-character address shows only its start.
        if (mCurrentAddrName.length() <= 20) {
            menu.setHeaderTitle(mCurrentAddrName);
        } else {
            TextView tx = new TextView(this);
            tx.setText(mCurrentAddrName);
            tx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    android.R.drawable.ic_menu_more), null, null, null);
            tx.setTextSize(16.0F);
            tx.setEllipsize(TextUtils.TruncateAt.END);
            menu.setHeaderView(tx);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 5:
                Intent intent = new Intent();
                intent.setClass(this, WebEditAddrDlg.class);
                intent.putExtra("name", mCurrentAddrName);
                startActivityForResult(intent, 2);
                return true;
            case 10:
                // The list is rebuilt right away because a delete returns no activity result to
                // trigger it.
                mDbHelper.deleteWebAddr(mCurrentAddrId);
                initView();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private void initView() {
        if (mDbHelper == null) {
            mDbHelper = new WebUploadDbAdapter(this);
            mDbHelper.open();
        }
        // The previous query's cursor is closed before it is replaced; onDestroy closes only the
        // latest one.
        if (mWebUploadCursor != null) {
            mWebUploadCursor.close();
        }
        mWebUploadCursor = mDbHelper.fetchAllWebAddrs();
        mWebUploadCursor.moveToFirst();

        // The empty-list icon and hint show only when the query returns no rows.
        if (mWebUploadCursor.getCount() > 0) {
            mNoWebAddrsIcon.setVisibility(View.INVISIBLE);
            mNoWebAddrsText.setVisibility(View.INVISIBLE);
        } else {
            mNoWebAddrsIcon.setVisibility(View.VISIBLE);
            mNoWebAddrsText.setVisibility(View.VISIBLE);
        }

        // The from and to arrays are empty because WebUploadListAdapter.bindView sets the text
        // itself instead of using column mapping.
        WebUploadListAdapter adapter = new WebUploadListAdapter(this, R.layout.web_addrs_item,
                mWebUploadCursor, new String[] {}, new int[] {});

        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setOnCreateContextMenuListener(this);
        lv.setTextFilterEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both the add (1) and edit (2) results rebuild the list whatever the result code, since
        // neither dialog sets one.
        switch (requestCode) {
            case 1:
                initView();
                break;
            case 2:
                initView();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When launched for sending, Back forwards the original intent and its extras to
                // WebUpload. WebUpload composes if addresses now exist and otherwise opens this
                // screen again.
                if (mSend) {
                    Intent intent = getIntent();
                    intent.setClass(this, WebUpload.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps each row's TextView in a ViewHolder stored as the view tag, so bindView on recycled
     * rows needs no findViewById.
     */
    class WebUploadListAdapter extends SimpleCursorAdapter {
        private final int mWebAddrIdx;

        WebUploadListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            // The column index is resolved once; this throws if the cursor has no name column.
            mWebAddrIdx = cursor.getColumnIndexOrThrow("name");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.web_line1); 
            v.setTag(vh); 
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag();

            String name = cursor.getString(mWebAddrIdx);
            vh.line1.setText(name);
        }

        class ViewHolder{
            TextView line1;
        }
    }
}
