/*
 * Builds a preference screen from the XML that resourceId() names, then keeps the upload-events
 * screen found by its string key.
 */
package com.motorola.gallery;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/* 
 * Gallery preferences activity.
 */
public class GallerySettings extends PreferenceActivity{
	PreferenceScreen uploadPref;
	/**
	 * Subclasses can override this so onCreate loads another preference XML.
	 */
	protected int resourceId(){
		return R.xml.setting_preferences;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(resourceId());
		uploadPref = (PreferenceScreen)findPreference(getString(R.string.manage_upload_events_key));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
