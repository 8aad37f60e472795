/*
 * Colors the characters from start up to the exclusive end of a spannable with the
 * search_highlight color; the adapter calls it for matches in group names and in song, artist and
 * album text.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import net.evvivo.daaper.R;

final class SearchHighlighter {
    static void applyHighlight(SpannableStringBuilder sb, Context context, int start, int end) {
        final ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.search_highlight));
        sb.setSpan(color, start, end, 0);
    }
}
