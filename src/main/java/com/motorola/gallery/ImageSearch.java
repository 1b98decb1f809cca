/*
 * Activity that opens tags and folders from view intents and from search results. A view intent
 * whose URI starts with the tags or folders prefix is turned at once into an ImageGallery launch,
 * and the activity finishes. A search intent queries the media provider's search suggestions and
 * turns each returned URL into an ItemInfo. The items are shown in a ListView, and picking one
 * launches ImageGallery the same way. With no items a message is shown in place of the list.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ImageSearch extends Activity {
    private final String TAG = "ImageSearch";
    private ListView mListView;
    private ArrayList<ItemInfo> mList;
    private TextView mMessageView;
    /**
     * Sent as the "inclusion" extra with every gallery launch.
     */
    private int mInclusion = 5;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mList = new ArrayList<ItemInfo>();
        
        Intent launchingIntent = getIntent();
        String launchingAction = launchingIntent.getAction();

        if (Intent.ACTION_VIEW.equals(launchingAction)) {
            Uri data = launchingIntent.getData();
            if (data == null) {
                return;
            }
            
            String dataStr = data.toString();
            if (dataStr.startsWith("content://media/external/image/tags/")) {
                List<String> segments = data.getPathSegments();
                if (segments.size() >= 2) {
                    // The second-to-last path segment is the id and the last is the title, e.g. a
                    // URI ending ".../tags/12/Beach" gives id "12" and title "Beach".
                    String id = segments.get(segments.size()-2); 
                    String title = segments.get(segments.size()-1); 
                    openTag(id, title);
                    finish();
                }
                return ;
            } else if (dataStr.startsWith("content://media/external/image/folders/")) {
                List<String> segments = data.getPathSegments();
                if (segments.size() >= 2) {
                    String id = segments.get(segments.size()-2); 
                    String title = segments.get(segments.size()-1); 
                    openFolder(id, title);
                    finish();
                }
                return;
            }
        }
        
        // A view intent with any other URI also reaches the layout below, with an empty list, so
        // it shows the message.
        if (Intent.ACTION_SEARCH.equals(launchingAction)) {
            String query = launchingIntent.getStringExtra(SearchManager.QUERY);
            queryData(query);
        }

        setContentView(2130903058);
        mListView = (ListView) findViewById(android.R.id.list);

        ListAdapter adapter = new ListAdapter(this, mList);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                onSelect(position);
            }

        });
        
        mMessageView = (TextView)findViewById(R.id.message);
        // An empty result hides the list and shows the message view instead.
        if (mList.size() == 0) {
            mMessageView.setVisibility(View.VISIBLE);
            mMessageView.setText(2131165193);
            mListView.setVisibility(View.GONE);
        } else {
            mMessageView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
     }
    
    /**
     * URL-encodes the query as the last segment of the suggestion URI and adds the
     * SUGGEST_COLUMN_INTENT_DATA of every row. The cursor is closed in finally even if reading
     * throws. A null cursor leaves the list empty.
     */
    private void queryData(String query) {
        Cursor cur = null;
        String uri = "content://media/external/image/search/search_suggest_query/"+Uri.encode(query);
        ContentResolver cr = getContentResolver();

        try {
            cur = cr.query(Uri.parse(uri), null, null, null, null);
            if (cur == null) {
                return ;
            } 
            if (cur != null && cur.moveToFirst()) {
                int dataIndex = cur.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                
                int count = cur.getCount();
                for (int i = 0; i < count; ++i) {
                    cur.moveToPosition(i);
                    String url = cur.getString(dataIndex);
                    addItem(url);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
    
    /**
     * URLs with the tags prefix become tag items and every other URL becomes a folder item. Id and
     * name are the last two slash-separated parts, e.g. ".../folders/42/Camera" gives id "42" and
     * name "Camera". A URL that splits into fewer than two parts is dropped.
     */
    private void addItem(String url) {
       String parts[] = url.split("/");
       if (parts.length >= 2) {
           ItemInfo item = new ItemInfo();
           if (url.startsWith("content://media/external/image/tags/")) {
               item.type = GlobalConfig.ITEM_TAG;
           } else {
               item.type = GlobalConfig.ITEM_FOLDER;
           }
           item.id = parts[parts.length-2];
           item.name = parts[parts.length-1];
           mList.add(item);
       }
        
    }
    
    /**
     * Only tag and folder items open anything; any other type does nothing.
     */
    private void onSelect(int sel) {
        ItemInfo item = mList.get(sel);
        if(item != null && sel >=0 && sel < mList.size()) {
        if (item.type == GlobalConfig.ITEM_TAG) {
            openTag(item.id, item.name);
        } 
        if (item.type == GlobalConfig.ITEM_FOLDER)  {
            openFolder(item.id, item.name);
        } 
        }
    }

    /**
     * Type 4 is the value ImageGalleryModel.allImages uses to build an album from a bucket id.
     */
    private void openFolder(String id, String name) {              
        Intent intent = new Intent();
        intent.putExtra("TYPE", 4);
        intent.putExtra("TITLE", name);
        intent.putExtra("BUCKET_ID", id);
        intent.putExtra("inclusion", mInclusion);
        intent.setClass(getBaseContext(), ImageGallery.class);
        intent.putExtra("Mode",3);
        startActivity(intent);
    }
    
    /**
     * Type 2 with TAG_ID is the tag case in ImageGalleryModel.allImages. The id goes through
     * Integer.valueOf, so a non-numeric id throws NumberFormatException.
     */
    private void openTag(String idStr, String name) {               
        Intent intent = new Intent();
        intent.putExtra("TYPE", 2);
        intent.putExtra("TITLE", name);
        intent.putExtra("TAG_ID",Integer.valueOf(idStr));
        intent.putExtra("TAG_NAME", name);
        intent.putExtra("inclusion", mInclusion);
        intent.setClass(getBaseContext(), ImageGallery.class);
        intent.putExtra("Mode",3);
        startActivity(intent);
    }
   
    /**
     * Shows the activity's own item list, not a copy. getItemId parses each item's string id as a
     * long.
     */
    class ListAdapter extends BaseAdapter {
        private Context context;
        private List<ItemInfo> list;

        public ListAdapter(Context context, List<ItemInfo> items) {
            this.context = context;
            this.list = items;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }


        public long getItemId(int position) {
            return Long.valueOf(list.get(position).id);
        }

        public View getView(int position, View view, ViewGroup group) {

            return new ListAdapterView(this.context, list.get(position), position);
        }
    }
    
    /**
     * One horizontal row holding a single TextView with the item name and, on its left, an icon
     * chosen by the item type. The text view's id is the item's numeric id, parsed with
     * Integer.valueOf.
     */
    class ListAdapterView extends LinearLayout {
        private TextView nameText;
        

        public ListAdapterView(Context context, ItemInfo item, int position) {
            super(context);

            createItem(context, item, position);
        }

        private void createItem(Context context, ItemInfo item, int position) {
            this.setOrientation(HORIZONTAL);

            LayoutParams textParams = new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
 
            nameText = new TextView(context);
            nameText.setBackgroundColor(Color.BLACK);
            nameText.setPadding(10,5,0,5);
            nameText.setTextAppearance(context, 2131296264);
            nameText.setGravity(Gravity.CENTER_VERTICAL);

            if (item.type == GlobalConfig.ITEM_TAG)  {
                nameText.setId(Integer.valueOf(item.id));
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(2130837551), 
                        null,null, null);
            } else {
                nameText.setId(Integer.valueOf(item.id));
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(2130837550),
                        null, null,null);
            } 
            
            StringBuffer sb = new StringBuffer();
            sb.append(item.name);
            
            nameText.setText(sb.toString());
            this.addView(nameText, textParams);
            
        }
    }
}
