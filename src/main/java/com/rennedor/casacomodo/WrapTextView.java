package com.rennedor.casacomodo;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextViewを継承して、テキスト量に応じた折り返し機能を実装
 * 日本語のみ
 */
public class WrapTextView extends TextView{
	
	// No initializers: TextView's constructor already stores the first text through setText,
	// and an initializer would run after it and drop that text.
	private CharSequence mOrgText;
	private BufferType mOrgBufferType;
	
    public WrapTextView(final Context context) {
        super(context);
        setFilters(new InputFilter[] { new WrapTextViewFilter(this) });
    }
    public WrapTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] { new WrapTextViewFilter(this) });
    }
    public WrapTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setFilters(new InputFilter[] { new WrapTextViewFilter(this) });
    }
 
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Setting the stored text again when the size changes reruns the wrap filter with the
        // current width. An unchanged layout keeps the text, so no further layout is requested.
        if (changed) {
            setText(mOrgText, mOrgBufferType);
        }
        super.onLayout(changed, left, top, right, bottom);
    }
    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // The unwrapped text is kept so that getText() and length() return it without the inserted
        // line breaks.
        mOrgText = text;
        mOrgBufferType = type;
        super.setText(text, type);
    }
    @Override
    public CharSequence getText() {
        return mOrgText;
    }
    @Override
    public int length() {
        return mOrgText.length();
    }
}
