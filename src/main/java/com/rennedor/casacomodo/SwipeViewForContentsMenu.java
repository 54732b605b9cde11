/*
 * A LinearLayout that always lays out its children vertically, whether built in code or inflated
 * from XML. Both constructors set the orientation after the superclass has applied any attributes.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * トップ画面のメニュー項目を縦に並べて保持するビュー。
 * 項目と新着マークはレイアウト側に置き、TopViewActivityがidで探す。
 */
public class SwipeViewForContentsMenu extends LinearLayout {

    public SwipeViewForContentsMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SwipeViewForContentsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
