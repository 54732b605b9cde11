/*
 * Checks the Q&A screen in two cases. Online, the adapter first holds three header rows and grows
 * to seven once the question data arrives after the activity runs. Each header shows its own
 * drawable, and tapping an item puts its answer in a dialog. Offline, only one row appears, and
 * tapping it leaves the dialog text empty.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

/**
 * CasaComodoQAActivity: 見出しごとのQ&A、タップで回答、オフラインの行
 */
@RunWith(RobolectricTestRunner.class)
public class CasaComodoQAActivityTest {

    /**
     * Returns the resource id that the row's picture drawable was created from, read through its
     * Robolectric shadow, so it can be compared with R.drawable ids. The row must already be laid
     * out, since findViewHolderForAdapterPosition returns null for a row that is not bound.
     */
    static int header(RecyclerView rv, int position) {
        ImageView picture = rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picture);
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threeSectionsUnderTheirHeadersAndATapShowsTheAnswer() throws Exception {
        ActivityController<CasaComodoQAActivity> controller = Robolectric.buildActivity(CasaComodoQAActivity.class).create();
        RecyclerView rv = controller.get().findViewById(R.id.recyclerView);
        // 見出しは読み込み前から3行。結果はUIスレッドで入るので、それまで行数は変わらない
        Thread.sleep(2000);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The count reaches seven only after the activity is started and made visible. Rows 1 and
        // 2 are compared as a set because their order is not part of the check.
        controller.start().resume().visible();
        await(() -> rv.getAdapter().getItemCount() == 7);
        assertEquals(List.of("header", "item", "item", "header", "item", "header", "item"), rows(rv));
        assertEquals(R.drawable.qa_header_1, header(rv, 0));
        assertEquals(R.drawable.qa_header_2, header(rv, 3));
        assertEquals(R.drawable.qa_header_3, header(rv, 5));
        assertEquals(Set.of("工期はどのくらいですか？", "土地探しから相談できますか？"), Set.of(row(rv, 1), row(rv, 2)));
        assertEquals("リフォームだけでも頼めますか？", row(rv, 4));
        assertEquals("点検はありますか？", row(rv, 6));

        tap(rv, 6);
        assertTrue(dialogText().contains("引き渡し後に定期点検があります。"));
    }

    @Test
    public void offlineShowsOneOfflineRow() {
        offline();
        RecyclerView rv = startScreen(CasaComodoQAActivity.class).findViewById(R.id.recyclerView);
        assertEquals(List.of("offline"), rows(rv));
        tap(rv, 0);
        assertEquals("", dialogText());
    }
}
