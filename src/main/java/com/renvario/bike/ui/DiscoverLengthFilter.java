package com.renvario.bike.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Rejects the whole insertion when the weight of the current text plus the inserted text would
 * exceed maxLength.
 */
final class DiscoverLengthFilter extends InputFilter.LengthFilter {
    final Context context;
    final int messageResId;
    final int maxLength;

    DiscoverLengthFilter(int max, int maxLength, Context context, int messageResId) {
        super(max);

        this.maxLength = maxLength;
        this.context = context;
        this.messageResId = messageResId;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {

        // Counts all of dest and all of source, so text being replaced still counts.
        if (DiscoverActivity.textWeight(dest.toString()) + DiscoverActivity.textWeight(source.toString()) > maxLength) {
            Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
            return "";
        }

        return source;
    }
}
