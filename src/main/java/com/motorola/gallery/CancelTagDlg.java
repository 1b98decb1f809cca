/*
 * Shows a two-button popup. The tag button cancels notification 2789, stores false under the
 * IS_TAG preference and closes; the start button only closes.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CancelTagDlg extends Activity {
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.popup_dialog);
        
        init();
    }
    
    void init() {
     // Cancel the notification.
        Button tag_button = (Button)findViewById(R.id.tag_button);
        tag_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(2789);
                GlobalConfig.setPrefsBoolean(CancelTagDlg.this, "IS_TAG", false);
                finish();
            }
        });
        
        Button start_button = (Button)findViewById(R.id.start_button);
        start_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Leaves the notification and the IS_TAG flag as they are.
                finish();
            }
        });
    }

}
