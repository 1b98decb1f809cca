/*
 * Validates a recipients field. isValid accepts only text that tokenizes to exactly one RFC 822
 * token whose address matches Patterns.EMAIL_ADDRESS. fixText keeps the matching tokens and
 * rejoins them with a comma and a space.
 */
package com.motorola.gallery.WebUpload.Email;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/**
 * Accepts text that holds one well-formed e-mail address; fixText keeps only the well-formed ones.
 */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {
    public boolean isValid(CharSequence text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        // Empty text gives no tokens and two addresses give two tokens, so both are invalid.
        return tokens.length == 1 && isAddress(tokens[0]);
    }

    public CharSequence fixText(CharSequence invalidText) {
        ArrayList<String> valid = new ArrayList<String>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(invalidText)) {
            if (isAddress(token)) {
                valid.add(token.toString());
            }
        }
        // With no valid token the result is empty.
        return TextUtils.join(", ", valid);
    }

    private static boolean isAddress(Rfc822Token token) {
        String address = token.getAddress();
        // A token without an address counts as invalid.
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }
}
