/*
 * Offers contacts' e-mail addresses that match the typed text. The filter calls
 * runQueryOnBackgroundThread against the contacts e-mail filter URI. Each row is both shown and
 * inserted as the Rfc822Token built from its display name and address.
 */
package com.motorola.gallery.WebUpload.Email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Completes the typed text with contacts' e-mail addresses, shown and entered as "Name <address>".
 */
public class EmailAddressAdapter extends ResourceCursorAdapter {
    /**
     * _ID comes first because a CursorAdapter needs an _id column, and the two index constants
     * follow this order.
     */
    private static final String[] PROJECTION = {Email._ID, Contacts.DISPLAY_NAME, Email.ADDRESS};
    private static final int NAME_INDEX = 1;
    private static final int ADDRESS_INDEX = 2;

    public EmailAddressAdapter(Context context) {
        // Starts with no cursor, and the flags 0 turn off automatic requery.
        super(context, android.R.layout.simple_dropdown_item_1line, null, 0);
    }

    @Override
    public final String convertToString(Cursor cursor) {
        // A name and an address give the name followed by the address in angle brackets, and this
        // same string is what gets entered on selection.
        return new Rfc822Token(cursor.getString(NAME_INDEX), cursor.getString(ADDRESS_INDEX), null)
                .toString();
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(convertToString(cursor));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Empty text gives no cursor, so nothing is queried and no suggestions show.
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }
        // Encoding keeps the typed text a single path segment even when it has spaces or slashes.
        Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
        return mContext.getContentResolver().query(uri, PROJECTION, null, null, null);
    }
}
