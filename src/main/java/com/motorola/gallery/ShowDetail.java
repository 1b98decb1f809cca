/*
 * Shows details for one image or video named by the Intent Uri: its name, tags, a date, dimensions
 * or duration, and size, plus buttons to edit tags or open its location on a map. onCreate
 * resolves the Uri to an image through ImageManager and finishes when the Uri, the list or the
 * image is missing. updateTagView fills the tag line at creation and again on each resume. The
 * boolean extra DISABLE_TAG_EDIT hides the whole button bar; otherwise the map button shows only
 * when both coordinates are non-zero. Both buttons close this screen after launching another
 * activity.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowDetail extends Activity {
    private List<ITag> mTagList;
    private TextView mTagView;
    private Uri mImageUri;
    private ImageManager.IImage mImage;
    private String TAG = "ShowDetails";
    /**
     * Intent extra key; a true value hides the bottom button bar.
     */
    private String EXTRA="DISABLE_TAG_EDIT";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.details);

        Intent intent = getIntent();
        mImageUri = intent.getData();
        boolean disableTagButtons = false;
        Bundle extras = intent.getExtras();

        if (extras != null) {
            disableTagButtons = extras.getBoolean(EXTRA);
        }
        // Logged at error level whether or not a Uri is present.
        GLog.e(TAG, "mImageUri=" + mImageUri);

        if (mImageUri == null) {
            finish();
            return;
        }

        ImageManager.IImageList allImages = ImageManager.makeImageList(mImageUri, this,
                1);
        if (allImages == null) {
            finish();
            return;
        }

        ImageManager.IImage image = allImages.getImageForUri(mImageUri);
        mImage = image;
        if (image == null) {
            finish();
            return;
        }

        // set image name
        ((TextView) findViewById(R.id.txt_image_name))
                .setText(image.getDisplayName());

        ((TextView) findViewById(R.id.label_sub_label))
                .setText(R.string.tags);
        mTagView = (TextView) findViewById(R.id.txt_sub_label);
        updateTagView();

        // set date&time
        SimpleDateFormat dateFormatData = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // The date taken is used as milliseconds, while the modified and added dates are scaled by
        // 1000 as seconds. A zero taken date falls back to the modified date, then to the added
        // date.
        if (image.getDateTaken() != 0) {
            Date dateData = new Date(image.getDateTaken());
            ((TextView) findViewById(R.id.label_time))
                    .setText(R.string.date_data_from_file_when_taken);
            ((TextView) findViewById(R.id.txt_time))
                    .setText(dateFormatData.format(dateData));
        } else if (image.getDateModified() != 0) {
            // For example, a stored 1000 becomes 1,000,000 ms.
            Date dateData = new Date(image.getDateModified() * 1000L);
            ((TextView) findViewById(R.id.label_time))
                    .setText(R.string.modified);
            ((TextView) findViewById(R.id.txt_time))
                    .setText(dateFormatData.format(dateData));
        } else {
            Date dateData = new Date(image.getDateAdded() * 1000L);
            ((TextView) findViewById(R.id.label_time))
                    .setText(R.string.date_data_from_google_when_uploaded);
            ((TextView) findViewById(R.id.txt_time))
                    .setText(dateFormatData.format(dateData));
        }

        // set dimensions
        String dimensions = "";
        if (ImageManager.isImage(image)) {
            // For example, a 640 by 480 image shows 640 X 480 px.
            dimensions = image.getWidth() + " X " + image.getHeight() + " px";
            ((TextView) findViewById(R.id.label_sub_infor))
                    .setText(R.string.image_dimensions);
            ((TextView) findViewById(R.id.txt_sub_infor))
                    .setText(dimensions);
        } else if (ImageManager.isVideo(image)) {
            // Integer division drops the fraction, so 5500 becomes 5 seconds before formatting.
            int duration = image.getDuration() / 1000;
            ((TextView) findViewById(R.id.label_sub_infor))
                    .setText(R.string.video_duration);
            ((TextView) findViewById(R.id.txt_sub_infor))
                    .setText(ViewImage.formatVideoLength(duration));
        } else {
            ((TextView) findViewById(R.id.label_sub_infor))
                    .setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_sub_infor))
                    .setVisibility(View.GONE);
        }

        // set image size
        InputStream is = image.fullSizeImageData();
        String size = "";
        try {
            // available() gives an estimate of the readable bytes, which is used as the size; on
            // IOException the size text stays empty.
            long imageLength = is.available();
            size = ViewImage.formatFileSize(this, imageLength);
            is.close();
        } catch (IOException e) {
            // Ignore
        }
        ((TextView) findViewById(R.id.label_size))
                .setText(R.string.image_size);
        ((TextView) findViewById(R.id.txt_size)).setText(size);

        // set buttons
        Button btnTagEdit = (Button) findViewById(R.id.btn_tag_edit);
        // Passes the Uri both as data and as a string extra named Uris, then closes this screen.
        btnTagEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ShowDetail.this, TagEdit.class);
                intent.setData(mImageUri);
                intent.putExtra("Uris", mImageUri.toString());
                startActivity(intent);
                finish();
            }
        });
        Button btnShowMap = (Button) findViewById(R.id.btn_tag_show_map);
        btnShowMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                try {
                    // %s on a double uses Double.toString, so the coordinates keep a dot decimal
                    // separator in any locale.
                    String uriString = String.format("http://maps.google.com/maps?f=q&q=(%s,%s)", image
                            .getLatitude(), image.getLongitude());
                    ComponentName name = new ComponentName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).setComponent(name);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If the explicit maps component is missing, a geo: Uri lets any handler open
                    // the location, and a toast appears when there is none.
                    try {
                        String uriString = String.format("geo:%s,%s", image.getLatitude(), image.getLongitude());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(ShowDetail.this, R.string.actv_not_found, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                // Closes whether or not a map opened.
                finish();
            }
        });

        if (disableTagButtons == true) {
          View bottomBar = findViewById(R.id.bottom_bar);
          bottomBar.setVisibility(View.GONE);
        } else {
          // A zero latitude or a zero longitude alone counts as no location, so the map button is
          // hidden and the tag button is centered alone.
          if (image.getLatitude() == 0 || image.getLongitude() == 0) {
              btnShowMap.setVisibility(View.GONE);
              btnTagEdit.setVisibility(View.VISIBLE);
              centerButton(btnTagEdit);
          } else {
              btnShowMap.setVisibility(View.VISIBLE);
              btnTagEdit.setVisibility(View.VISIBLE);
          }
        }

    }

    /**
     * The button's layout params must be LinearLayout params, or the cast throws.
     */
    private void centerButton(Button btn) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn
                .getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 0.5f;
        btn.setLayoutParams(params);

    }

    @Override
    protected void onResume() {
        // On first start this repeats the tag query already made in onCreate.
        updateTagView();
        super.onResume();

    }

    /**
     * Joins tag names with List.toString and strips the brackets, so [beach, sun] becomes beach,
     * sun; any brackets inside a name are removed too.
     */
    private void updateTagView() {
        mTagView.setText("");
        List<String> listTagName = new ArrayList<String>() ;
        mTagList = TagManager.instance().queryTagListForImage(
                getContentResolver(), mImage);
        if(mTagList.size()!=0){
        for (ITag item : mTagList) {
            listTagName.add(item.getName());
        }
        String tags =listTagName.toString();
        tags=tags.replace("[", "").replace("]", "");
        mTagView.setText(tags);
        }else{
        	// With no tags, shows a gray placeholder string.
        	mTagView.setTextColor(Color.GRAY);
             mTagView.setText(R.string.no_tags);
        }


    }

}
