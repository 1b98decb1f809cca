/*
 * Dialog that adds one email address to the stored list. The input field autocompletes and
 * validates comma-separated addresses, and the add button stores the trimmed text unless that name
 * is already stored. queryID and mDbHelper come from AddrBaseActivity, whose onCreate opens the
 * database first.
 */
package com.motorola.gallery.WebUpload;

import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;

import com.motorola.gallery.R;
import com.motorola.gallery.WebUpload.Email.EmailAddressAdapter;
import com.motorola.gallery.WebUpload.Email.EmailAddressValidator;

public class WebAddAddrDlg extends AddrBaseActivity {
    private EmailAddressAdapter mAddressAdapter;
    private AutoCompleteTextView.Validator mAddressValidator;
    private MultiAutoCompleteTextView mInputAddrView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.add_address);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 2130837529);

        mAddressAdapter = new EmailAddressAdapter(this);
        mAddressValidator = new EmailAddressValidator();
        mInputAddrView = (MultiAutoCompleteTextView) findViewById(R.id.add_address_field);
        mInputAddrView.setAdapter(mAddressAdapter);
        // Rfc822Tokenizer splits the field at commas so each address gets its own completion.
        mInputAddrView.setTokenizer(new Rfc822Tokenizer());
        mInputAddrView.setValidator(mAddressValidator);

        final Button addAddrButton = (Button) findViewById(R.id.add_addr_btn);
        addAddrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = mInputAddrView.getText().toString().trim();
                // Only -1 (no match) inserts a row. A stored name returns its row id and an empty
                // input returns -2; both skip the insert, yet the dialog still closes.
                if (queryID(input) == -1) {
                    mDbHelper.createWebAddr(input);
                }
                finish();
            }
        });
    }
}
