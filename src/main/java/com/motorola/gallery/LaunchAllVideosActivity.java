/*
 * Opens ImageGallery straight away as a tag view with tag id -10002 and inclusion 4, then
 * finishes. ImageGalleryModel.allImages handles that tag id like type 3, building all media with
 * inclusion 4.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchAllVideosActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.resetSDCardCheck();
        Util.cancelIOExceptionNotify(this);
		  
        Intent intent = new Intent();               
        intent.putExtra("inclusion", 4);
        intent.putExtra("TYPE", 2);
        intent.putExtra("TITLE", getString(2131165224));
        intent.putExtra("TAG_ID", -10002);
        intent.putExtra("TAG_NAME", getString(2131165224));
        intent.setClass(this.getBaseContext(), ImageGallery.class);
        intent.putExtra("Mode", 3);
        startActivity(intent);
        finish();
	}

}
