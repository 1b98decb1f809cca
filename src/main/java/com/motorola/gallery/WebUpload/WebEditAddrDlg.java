/*
 * Dialog that renames one stored address. It receives the old name as the name extra and shows it
 * in an autocompleting, validating field. On save it looks up both the old and the new name with
 * queryID before updating. The row is found again by name, not by id, so if the old name is no
 * longer stored, save does nothing. Discard closes the dialog without changes.
 */
package com.motorola.gallery.WebUpload;

import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.motorola.gallery.R;
import com.motorola.gallery.WebUpload.Email.EmailAddressAdapter;
import com.motorola.gallery.WebUpload.Email.EmailAddressValidator;

public class WebEditAddrDlg extends AddrBaseActivity {
    private EmailAddressAdapter mAddressAdapter;
    private AutoCompleteTextView.Validator mAddressValidator;
    private MultiAutoCompleteTextView mInputAddrView;
    private String mCurrentAddrName;
    private long mCurrentAddrId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.edit_address);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 2130837529);

        mAddressAdapter = new EmailAddressAdapter(this);
        mAddressValidator = new EmailAddressValidator();
        mInputAddrView = (MultiAutoCompleteTextView) findViewById(R.id.add_address_field);
        mInputAddrView.setAdapter(mAddressAdapter);
        mInputAddrView.setTokenizer(new Rfc822Tokenizer());
        mInputAddrView.setValidator(mAddressValidator);

        Bundle extras = getIntent().getExtras();

        // Null when the intent carries no extras.
        mCurrentAddrName = extras != null ? extras.getString("name") : null;
        mInputAddrView.setText(mCurrentAddrName);

        final Button saveAddrButton = (Button) findViewById(R.id.save_addr_btn);
        saveAddrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old name is looked up at click time; a result of -1 means it is no longer
                // stored, and then save neither updates nor closes.
                mCurrentAddrId = queryID(mCurrentAddrName);
                if (mCurrentAddrId != -1) {
                    String input = mInputAddrView.getText().toString().trim();
                    // Outcomes: -1 renames the row; a positive id means the name is already
                    // stored, which includes unchanged text because the old name finds its own
                    // row; -2 means the field was empty. The dialog closes afterwards in each
                    // case.
                    long foundId = queryID(input);

                    if (foundId == -1) {
                        mDbHelper.updateWebAddr(mCurrentAddrId, input);
                    } else if (foundId > 0) {
                        Toast.makeText(WebEditAddrDlg.this, getResources().getString(R.string.editaddr_already_exists),
                                Toast.LENGTH_SHORT).show();
                    } else if (foundId == -2) {
                        Toast.makeText(WebEditAddrDlg.this, getResources().getString(R.string.editaddr_empty),
                                Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            }
        });
        Button discardAddrButton = (Button) findViewById(R.id.discard_addr_btn);
        discardAddrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
