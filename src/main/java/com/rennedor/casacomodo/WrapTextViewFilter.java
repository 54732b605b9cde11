package com.rennedor.casacomodo;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

/**
 * テキストに応じた折り返しの改行文字を埋め込む
 */
public class WrapTextViewFilter implements InputFilter{  
    private final TextView view;
     
    public WrapTextViewFilter(final TextView view) {
        this.view = view;
    }
 
    @Override
    public CharSequence filter(final CharSequence source, int start, final int end, final Spanned dest, final int dstart, final int dend) {
        final int textWidth = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        // Narrower than one character, e.g. before the first layout: the text stays as it is.
        if (textWidth < view.getTextSize()) {
            return null;
        }
 
        // this is our buffer in which we create wrapped text
        final SpannableStringBuilder sb = new SpannableStringBuilder();
 
        // here we divide our input string into substrings not wider than
        // textWidth and separate them with '\n'
        int sourcePos = start;
        for (int i = start; i < end; ++i) {
            final float chWidth = i - sourcePos;
            // Each character is taken as a square of the text size, so a break goes in after
            // floor(width / size) characters. Example: width 320 and size 30 give 10.67, so each
            // line holds 10 characters.
            // A line break already in the text starts a new line, so the count starts again after
            // it.
            if (source.charAt(i) == '\n') {
                sb.append(source.subSequence(sourcePos, i + 1));
                sourcePos = i + 1;
            } else if (chWidth > textWidth / view.getTextSize() - 1.0f && chWidth <= textWidth / view.getTextSize()) {
                sb.append(source.subSequence(sourcePos, i));
                sb.append("\n");
                sourcePos = i;
            }
        }
        if (sourcePos < end) {
            sb.append(source.subSequence(sourcePos, end));
        }
 
        return sb;
    }
}
