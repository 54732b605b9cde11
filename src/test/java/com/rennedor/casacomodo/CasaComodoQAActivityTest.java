package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * CasaComodoQAActivity: 見出し画像の下に3つのQ&A、タップで回答、オフラインの行
 */
@RunWith(RobolectricTestRunner.class)
public class CasaComodoQAActivityTest {

    static int header(RecyclerView rv, int position) {
        ImageView picture = rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picture);
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threeSectionsUnderTheirHeadersAndATapShowsTheAnswer() {
        Activity activity = Robolectric.buildActivity(CasaComodoQAActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // 見出しは読み込み前から3行
        TestSupport.await(() -> rv.getAdapter().getItemCount() == 7);
        assertEquals(Arrays.asList("header", "item", "item", "header", "item", "header", "item"), GalleryActivityTest.rows(rv));
        assertEquals(R.drawable.qa_header_1, header(rv, 0));
        assertEquals(R.drawable.qa_header_2, header(rv, 3));
        assertEquals(R.drawable.qa_header_3, header(rv, 5));
        assertEquals(new HashSet<>(Arrays.asList("工期はどのくらいですか？", "土地探しから相談できますか？")),
                new HashSet<>(Arrays.asList(QAListActivityTest.row(rv, 1), QAListActivityTest.row(rv, 2))));
        assertEquals("リフォームだけでも頼めますか？", QAListActivityTest.row(rv, 4));
        assertEquals("点検はありますか？", QAListActivityTest.row(rv, 6));

        GalleryActivityTest.tap(rv, 6);
        assertTrue(QAListActivityTest.dialogText().contains("引き渡し後に定期点検があります。"));
    }

    @Test
    public void offlineShowsOneOfflineRow() {
        QAListActivityTest.offline();
        Activity activity = Robolectric.buildActivity(CasaComodoQAActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("offline"), GalleryActivityTest.rows(rv));
        GalleryActivityTest.tap(rv, 0);
        assertEquals("", QAListActivityTest.dialogText());
    }
}
