package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * CasaComodoActivity: 4行のメニューがそれぞれの画面・記事・会社概要を開く
 */
@RunWith(RobolectricTestRunner.class)
public class CasaComodoActivityTest {

    @Test
    public void fourRowsOpenTheirScreens() {
        Activity activity = Robolectric.buildActivity(CasaComodoActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("家づくりのこだわり", "家づくりの流れ", "家づくりQ&A", "会社概要"), GalleryActivityTest.rows(rv));

        GalleryActivityTest.tap(rv, 0);
        assertEquals(ParticularAboutActivity.class.getName(), GalleryActivityTest.next().getComponent().getClassName());
        GalleryActivityTest.tap(rv, 1);
        GalleryActivityTest.assertDetail(GalleryActivityTest.next(), "Article", "article002");
        GalleryActivityTest.tap(rv, 2);
        assertEquals(CasaComodoQAActivity.class.getName(), GalleryActivityTest.next().getComponent().getClassName());
        // 会社概要はトレーダーの読み込み後に開く（それまでのタップは無視される）
        TestSupport.await(() -> {
            GalleryActivityTest.tap(rv, 3);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        GalleryActivityTest.assertDetail(GalleryActivityTest.next(), "CompanyProfile", "companyp01");
    }
}
