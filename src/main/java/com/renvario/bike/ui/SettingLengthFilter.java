package com.renvario.bike.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Rejects the whole insertion when the byte length of the text that stays plus the inserted text
 * would exceed maxLength, then shows a toast.
 */
final class SettingLengthFilter extends InputFilter.LengthFilter {
    final Context context;
    final int messageResId;
    final int maxLength;

    SettingLengthFilter(int max, int maxLength, Context context,
            int messageResId) {
        super(max);

        this.maxLength = maxLength;
        this.context = context;
        this.messageResId = messageResId;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {

        // Counts dest without the part being replaced, and all of source.
        if (SettingActivity.byteLength(dest.toString().substring(0, dstart)
                + dest.toString().substring(dend)) + SettingActivity.byteLength(source
                .toString()) > maxLength) {
            Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
            return "";
        }

        return source;
    }
}
