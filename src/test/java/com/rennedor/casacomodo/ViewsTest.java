/*
 * Robolectric tests for two views: WrapTextView must lay text out with breaks added by width and
 * by existing newlines while getText and length still report the unbroken text, and CellContent's
 * color helpers must set a view's background to the matching color resource.
 */
package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 共通のビュー: WrapTextViewの折り返しとCellContentの背景色
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wrapTextViewBreaksByWidthAndAtLineBreaksAndKeepsText() {
        WrapTextView view = new WrapTextView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(0, 0, 0, 0);
        // Pixel units make the glyph size exactly 30, so 320 px holds ten of these full-width
        // characters.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        String text = "あいうえおかきくけこさしすせそたちつてとなにぬねの";
        view.setText(text);
        // 幅320、文字サイズ30: 1行に10文字
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 320, view.getMeasuredHeight());
        // The 25 characters fill lines of 10, 10 and 5, so the layout text gains two newlines.
        assertEquals("あいうえおかきくけこ\nさしすせそたちつてと\nなにぬねの", view.getLayout().getText().toString());
        // The added breaks live only in the layout; the stored text and its length stay the
        // original 25 characters.
        assertEquals(text, view.getText().toString());
        assertEquals(text.length(), view.length());
        // 元からある改行で数え直す
        view.setText("あいう\nえおかきくけこさしすせそ");
        // The first line ends at its own newline after 3 characters, and counting restarts, so the
        // next 12 characters split as 10 and 2.
        assertEquals("あいう\nえおかきくけこさしす\nせそ", view.getLayout().getText().toString());
        // レイアウトのandroid:textもそのまま持つ
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "本文").build();
        assertEquals("本文", new WrapTextView(context, attrs).getText().toString());
    }

    @Test
    public void cellContentSwitchesBackground() {
        final TextView cell = new TextView(context);
        // The anonymous implementation sends both color methods to the two-argument helpers, aimed
        // at the TextView.
        CellContent content = new CellContent() {
            @Override public void update() {}
            @Override public boolean isEmpty() { return cell.length() == 0; }
            @Override public void setErrorColor(Context c) { setErrorColor(c, cell); }
            @Override public void resetErrorColor(Context c) { resetErrorColor(c, cell); }
        };
        content.setErrorColor(context);
        // The background is read as a ColorDrawable, so the test expects the helpers to install a
        // plain color.
        assertEquals(context.getColor(R.color.trader_input_error), ((ColorDrawable) cell.getBackground()).getColor());
        content.resetErrorColor(context);
        assertEquals(context.getColor(R.color.trader_input_normal), ((ColorDrawable) cell.getBackground()).getColor());
    }
}
