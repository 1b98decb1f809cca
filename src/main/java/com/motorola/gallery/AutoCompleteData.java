/*
 * Collects suggestion strings from contact display names and tag names into one list without
 * case-insensitive duplicates. getData gathers both sources on each call and returns the whole
 * list as an array; setData adds single entries through the same duplicate check. The list is
 * static and replaced by each constructor, so all instances share it and every new one resets it.
 */
package com.motorola.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteData {

    private static ArrayList<String> mAllTagsList;
    private Context mContext;
    private ContentResolver mResolver;
    
    AutoCompleteData(ContentResolver cr, Context context) {
        mResolver = cr;
        mContext = context;
        mAllTagsList = new ArrayList<String>();
    }

    public String[] getData() {
        
        // Contacts go in before tags, so the array lists contact names first, and entries from
        // earlier calls stay without being duplicated.
        getAllContacts();
        getAllTags();
        
        String[] data = mAllTagsList.toArray(new String[0]);

        return data;
    }
    
    public void setData(String tag){
        if (GlobalConfig.containCaseInsensitive(mAllTagsList, tag) == null) {
            mAllTagsList.add(tag);
        }
    }

    private void getAllContacts(){
        
        // Contacts are read only when this preference is on, and it counts as on when never set.
        boolean tag_contact = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_gallery_tag_with_contacts", true);
        if( tag_contact ) {
            Cursor peopleCursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            // A null or empty cursor adds nothing, and any cursor returned is closed.
            if ( peopleCursor != null  &&  peopleCursor.getCount() > 0) {
                peopleCursor.moveToFirst();

                while ( ! peopleCursor.isAfterLast()) {

                    String peopleName = peopleCursor.getString(0);
                    if (peopleName != null)
                        setData(peopleName);

                    peopleCursor.moveToNext();
                }
            }
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }
    }

    private void getAllTags(){
        
        List<ITag> allTags = TagManager.instance().getTags(mResolver);
        for( ITag t : allTags){
            String tagName = t.getName();
            if (tagName != null) {
                setData(tagName);
            }
        }
    }
}
