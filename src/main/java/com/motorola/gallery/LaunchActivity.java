/*
 * Starts the gallery screen that matches the type stored in default shared preferences, which is 0
 * when unset. Types -1, 0, 1 and 3 go to ImageGallery, and types 2 and 4 go to AlbumsNavigator.
 * The incoming data URI, when present, and the type are passed on, and this activity then
 * finishes.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * This class is just for choosing which activity should start for user,
 * based on the stored gallery type:
 * <ul><li>ImageGallery, showing the images.</li>
 * <li>AlbumsNavigator, showing tags or folders.</li></ul>
 */

public class LaunchActivity extends Activity{

    /**
     * Static and filled again on every onCreate. Each put replaces the same key, so the map always
     * holds the same six entries.
     */
    private static HashMap<Integer,String> mStartActMap = new HashMap<Integer,String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        GLog.d("Gallery Luncher", "luanch activity onCreate()");
        
        Util.resetSDCardCheck();
        Util.cancelIOExceptionNotify(this);
        initStartActMap();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int type = prefs.getInt("TYPE", 0);
        String startActivity = mStartActMap.get(type);
        GLog.d("Gallery Luncher", "startActivity="+startActivity);
                
        Intent in = getIntent();
        Uri data = in.getData();
        Intent intent = new Intent();
        if (data != null) {
            intent.setData(data);
        }

        // The stored type is passed on as TYPE so that the target screen opens in the same mode.
        intent.putExtra("TYPE", type);
        intent.setClassName(this, startActivity);
        startActivity(intent);
        finish();
    }
    
    private void initStartActMap() {
        mStartActMap.put(-1, ImageGallery.class.getName());
        mStartActMap.put(0, ImageGallery.class.getName());
        mStartActMap.put(1, ImageGallery.class.getName());
        mStartActMap.put(3, ImageGallery.class.getName());
        mStartActMap.put(2, AlbumsNavigator.class.getName());
        mStartActMap.put(4, AlbumsNavigator.class.getName());
    }
}
