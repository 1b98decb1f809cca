/*
 * All the work happens in onCreate, in three steps: getExtra filters the incoming send intent into
 * mUris, initview queries the stored addresses, and one launch method starts the next activity and
 * finishes this one. finish does not return early from getExtra, so initview still runs after a
 * rejected intent. getEmailAddress fills the recipients from a second query.
 */
package com.motorola.gallery.WebUpload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.motorola.gallery.GLog;
import com.motorola.gallery.R;

import java.util.ArrayList;

/**
 * Share target: collects the shared URIs and opens a Gmail compose with the stored addresses, or
 * the Email app if Gmail is absent. With no stored addresses it opens WebAddrsSetting instead.
 */
public class WebUpload extends Activity {
    private Cursor mWebUploadCursor;
    private WebUploadDbAdapter mDbHelper;
    /**
     * Shared media URIs. A single send keeps its URI only for image or video types, while a
     * multiple send keeps every non-null URI whatever its type.
     */
    private ArrayList<Uri> mUris = new ArrayList<Uri>();
    /**
     * Recipient addresses, filled by getEmailAddress just before a compose screen is launched.
     */
    private ArrayList<String> mTo = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GLog.d("WebUpload", "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDbHelper = new WebUploadDbAdapter(this);
        mDbHelper.open();

        Intent intent = getIntent();
        getExtra(intent);
        initview();
    }

    private void getExtra(Intent intent) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        // Missing extras, a missing action or a missing MIME type each end the activity.
        if (extras == null) {
            finish();
        } else if(action == null){
            finish();
        }else {
            String type = intent.getType();
            if(type == null){
                finish();
            }else{
                if (Intent.ACTION_SEND.equals(action)) {
                    GLog.v("WebUpload", "handleSendIntent: android.intent.action.SEND");
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                        if(uri != null){
                            // A single item is kept only when the type starts with image/ or
                            // video/, so image/png is kept while text/plain is dropped without a
                            // message.
                            if (type.startsWith("image/")
                                    || type.startsWith("video/")) {
                                mUris.add(uri);
                            }
                        }else{
                            finish();
                        }
                    }
                }
                else if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
                    GLog.v("WebUpload", "handleSendIntent: android.intent.action.ACTION_SHARE_MULTIPLE");
                    if(intent.hasExtra(Intent.EXTRA_STREAM)){
                        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if(uris == null)
                        {
                            Toast.makeText(this, "Nothing need to implement web upload", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else
                        {
                            for(Uri uri : uris){
                                if(uri != null){
                                    mUris.add(uri);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(mWebUploadCursor != null){
            mWebUploadCursor.close();
        }
        mDbHelper.close();
        super.onDestroy();
    }

    private void initview() {
        if(mWebUploadCursor != null){
            mWebUploadCursor.close();
        }
        mWebUploadCursor = mDbHelper.fetchAllWebAddrs();
        startManagingCursor(mWebUploadCursor);
        // With at least one stored address, go straight to composing; otherwise open the address
        // list so the user can add one.
        if (mWebUploadCursor.getCount() > 0) {
            launchGmail();
        } else {
            launchAddrsSetting();
        }
    }

    private void launchAddrsSetting() {
        GLog.d("WebUpload", "launch WebUpload setting");
        // Reuses the incoming intent, so the shared streams travel along and WebAddrsSetting can
        // pass them back to WebUpload when Back is pressed.
        Intent intent = getIntent();
        intent.setClass(this, WebAddrsSetting.class);
        intent.putExtra("SEND_EMAIL", true);
        startActivity(intent);
        finish();
    }

    private void launchGmail() {

        getEmailAddress();
        String content = getString(R.string.web_upload_text);
        String[] toName = new String[mTo.size()];
        mTo.toArray(toName);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Explicit component; if the Gmail compose activity is absent, startActivity throws
        // ActivityNotFoundException and the Email app is tried instead.
        intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        intent.setType("image/jpeg");
 
        intent.putExtra(Intent.EXTRA_SUBJECT, content);
        intent.putExtra(Intent.EXTRA_EMAIL, toName);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            launchEmail();
        }
        // This activity finishes whether Gmail opened or the fallback ran.
        finish();
    }

    private void launchEmail() {
        GLog.d("WebUpload", "launchEmail");
        String content = getString(R.string.web_upload_text);
        String[] toName = new String[mTo.size()];
        mTo.toArray(toName);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClassName("com.android.email", "com.android.email.activity.MessageCompose");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);
        intent.putExtra(Intent.EXTRA_EMAIL, toName);
        intent.putExtra(Intent.EXTRA_SUBJECT, content);
        intent.setType("*/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no email app either, only a Toast is shown; launchGmail still finishes the
            // activity afterwards.
            Toast.makeText(this, getResources().getString(R.string.noemailapp), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only after initview saw a non-empty cursor, so moveToFirst lands on a row. Any entry
     * equal to the web_label_testuser string is left out of the recipients.
     */
    private void getEmailAddress() { 
        Cursor cursor = mDbHelper.fetchAllWebAddrs();
        try { 
            startManagingCursor(cursor);
            cursor.moveToFirst();

            do {
                String addr = cursor.getString(cursor.getColumnIndex("name"));
                if(!addr.equals(getString(R.string.web_label_testuser))){
                    mTo.add(addr);
                    GLog.v("WebUpload", "WebUpload:initview:ItemAddr = "+addr);
                }
            } while (cursor.moveToNext());
        } finally{
            if (cursor != null) {
                cursor.close();
            }

        }
    }
}
