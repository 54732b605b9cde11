/*
 * A vertical RecyclerView divider that needs only a Context.
 */
package com.rennedor.casacomodo;

import android.content.Context;

/**
 * リスト行の区切り線（縦方向）
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
