/*
 * Static helpers shared by the gallery screens: they fill the album spinners from string-array
 * resources, track which spinner position each content type occupies, and map a content type to a
 * position for a given inclusion mode. setSpinner rewrites the ITEM_ position fields, so code
 * reading them afterwards sees the layout of the spinner last filled. The position maps are built
 * once when the class loads and are not touched by later spinner calls. Other helpers persist the
 * last view type and boolean flags in the default shared preferences, read launch extras from an
 * intent, and disable rotation for WBMP images.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

public class GlobalConfig {
    static long mSlideStartTime;
    static long mFListStartTime;
    static long mFOpenStartTime;
    /**
     * Fully qualified class name of ImageGallery, used as a default start view value.
     */
    static final String DEFAULT_START_VIEW = ImageGallery.class.getName();
    static int test = 0;
    /**
     * Spinner positions of each content type; -1 means the current spinner has no entry for that
     * type.
     */
    static int ITEM_ALL_PIC = 0;
    static int ITEM_Captures = 1;
    static int ITEM_TAG = 2;
    static int ITEM_VIDEO = 3;
    static int ITEM_FOLDER = 4;
    /**
     * Starts at -1; the two pick modes below are the values setAlbumPickSpinner compares against.
     */
    static int AlbumNavigatorMode = -1;
    static int AlbumPickMode_Tag = 1;
    static int AlbumPickMode_Folder = 2;
    /**
     * Maps from content type to spinner position, one per inclusion mode, plus a table from key to
     * string resource id.
     */
    static final HashMap<Integer, Integer> mAllMap;
    static final HashMap<Integer, Integer> mImgMap;
    static final HashMap<Integer, Integer> mVideoMap;
    static final HashMap<Integer, Integer> mExpPrompt;

    /**
     * Picks the map by inclusion (5 all, 1 images, 4 video) and looks up the type; any other
     * inclusion gives 0. For example inclusion 4 and type 2 reads mVideoMap and returns 1.
     */
    public static int getPosByType(int inclusion, int type) {
        GLog.d("GlobalConfig", "Inclusion=" + inclusion + ",Type=" + type);
        if (inclusion == 5) {
            return mAllMap.get(type).intValue();
        } else if (inclusion == 1) {
            return mImgMap.get(type).intValue();
        } else if (inclusion == 4) {
            return mVideoMap.get(type).intValue();
        } else {
            return 0;
        }
    }

    /**
     * Restores the all-content positions 0 to 4, reloads the default array into the spinner and
     * selects its first entry without animation; always returns that position, 0.
     */
    public static int resetDefaultSpinner(Spinner spinner, Activity act) {
        GLog.e("GlobalConfig", "## Exception happen! Reset default value to spinner");
        ITEM_ALL_PIC = 0;
        ITEM_Captures = 1;
        ITEM_TAG = 2;
        ITEM_VIDEO = 3;
        ITEM_FOLDER = 4;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(act, 2131230722, 2130903063);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0, false);
        return 0;
    }

    /**
     * Chooses the array and position layout from inclusion. With 1 the images array is used, video
     * is dropped (-1) and folder moves up to 3; with 4 the video array is used, all pictures is
     * dropped and the rest shift down by one, so captures becomes 0.
     */
    public static int setSpinner(Spinner spinner, int defaultPos, int inclusion, Activity act) throws IndexOutOfBoundsException {
        int id = 2131230722;
        if (inclusion != 1 && inclusion != 4) {
            ITEM_ALL_PIC = 0;
            ITEM_Captures = 1;
            ITEM_TAG = 2;
            ITEM_VIDEO = 3;
            ITEM_FOLDER = 4;
        } else if (inclusion == 1) {
            id = 2131230723;
            ITEM_VIDEO = -1;
            ITEM_ALL_PIC = 0;
            ITEM_Captures = 1;
            ITEM_TAG = 2;
            ITEM_FOLDER = 3;
        } else if (inclusion == 4) {
            id = 2131230724;
            ITEM_ALL_PIC = -1;
            ITEM_Captures = 0;
            ITEM_TAG = 1;
            ITEM_VIDEO = 2;
            ITEM_FOLDER = 3;
        }
        // Any inclusion other than 1 or 4 takes the default array and its positions.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(act, id, 2130903063);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPromptId(2131165210);
        try {
            spinner.setSelection(defaultPos, false);
        } catch (IndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException();
        }
        // Returns the position the spinner actually reports after selecting defaultPos.
        return spinner.getSelectedItemPosition();
    }

    /**
     * Fills the spinner with the folder array for AlbumPickMode_Folder and the other array
     * otherwise, then disables it so the user cannot change the choice.
     */
    public static void setAlbumPickSpinner(Spinner spinner, int type, Activity act) {
        int id = 2131230720;
        if (type == AlbumPickMode_Folder) {
            id = 2131230721;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(act, id, 2130903063);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(false);
    }

    /**
     * Returns the list's own spelling of the first entry equal to s ignoring case, skipping null
     * entries; a null s or no match (including an empty list) gives null.
     */
    public static String containCaseInsensitive(List<String> l, String s) {
        if (s == null) {
            return null;
        }
        for (String u : l) {
            if (u != null && u.equalsIgnoreCase(s)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Writes the type only when save is false and the mode is neither 4 nor 0.
     */
    public static void saveScreenPrefs(Context context, boolean save, int type, int mode) {
        if (!save && !isModeSinPicker(mode)) {
            saveScreenPrefs(context, type);
        }
    }

    public static boolean isModeSinPicker(int mode) {
        return mode == 4 || mode == 0;
    }

    /**
     * Stores type under "TYPE"; commit writes synchronously before returning.
     */
    public static void saveScreenPrefs(Context context, int type) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();
        e.putInt("TYPE", type);
        e.commit();
    }

    public static void setPrefsBoolean(Context context, String key, boolean val) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(key, val);
        e.commit();
    }

    /**
     * Returns false when the key has never been set.
     */
    public static boolean getPrefsBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * True when the intent's extras hold a non-null String under "LaunchMode".
     */
    public static boolean isCameraLaunch(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                return bundle.getString("LaunchMode") != null;
        }
        return false;
    }

    /**
     * Reads the same key as a boolean; Bundle.getBoolean gives false when the key is absent or
     * holds another type.
     */
    public static boolean isCamInternal(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getBoolean("LaunchMode");
            }
        }
        return false;
    }

    static {
        // Runs after the field initializers above, so the maps capture the starting positions:
        // mAllMap is 0 to 4 onto itself, mImgMap sends type 4 (folder) to 3, and mVideoMap shifts
        // types 1 to 4 down to 0 to 3.
        mExpPrompt = new HashMap();
        mAllMap = new HashMap();
        mAllMap.put(Integer.valueOf(0), Integer.valueOf(ITEM_ALL_PIC));
        mAllMap.put(Integer.valueOf(1), Integer.valueOf(ITEM_Captures));
        mAllMap.put(Integer.valueOf(2), Integer.valueOf(ITEM_TAG));
        mAllMap.put(Integer.valueOf(3), Integer.valueOf(ITEM_VIDEO));
        mAllMap.put(Integer.valueOf(4), Integer.valueOf(ITEM_FOLDER));
        mImgMap = new HashMap();
        mImgMap.put(Integer.valueOf(0), Integer.valueOf(ITEM_ALL_PIC));
        mImgMap.put(Integer.valueOf(1), Integer.valueOf(ITEM_Captures));
        mImgMap.put(Integer.valueOf(2), Integer.valueOf(ITEM_TAG));
        mImgMap.put(Integer.valueOf(4), Integer.valueOf(3));
        mVideoMap = new HashMap();
        mVideoMap.put(Integer.valueOf(1), Integer.valueOf(0));
        mVideoMap.put(Integer.valueOf(2), Integer.valueOf(1));
        mVideoMap.put(Integer.valueOf(3), Integer.valueOf(2));
        mVideoMap.put(Integer.valueOf(4), Integer.valueOf(3));
        mExpPrompt.put(Integer.valueOf(0), Integer.valueOf(2131165244));
        mExpPrompt.put(Integer.valueOf(3), Integer.valueOf(2131165241));
        mExpPrompt.put(Integer.valueOf(1), Integer.valueOf(2131165237));
        mExpPrompt.put(Integer.valueOf(2), Integer.valueOf(2131165239));
    }

    /**
     * A null image counts as an empty MIME type, so nothing is disabled; otherwise a MIME type
     * containing "wbmp" in any case disables the rotate item if the menu has one.
     */
    public static void disableAdvanceMenu(Menu menu, ImageManager.IImage img) {
        String mimeType;
        if (img != null) {
            mimeType = img.getMimeType();
        } else {
            mimeType = "";
        }
        GLog.e("GlobalConfig", "disableAdvanceMenu:" + mimeType);
        if (mimeType.toLowerCase().contains("wbmp")) {
            MenuItem item = menu.findItem(MenuHelper.MENU_IMAGE_ROTATE);
            if (item != null) item.setEnabled(false);
        }
    }
}
