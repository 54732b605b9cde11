package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.GalleryActivityTest.*;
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
        assertEquals(Arrays.asList("家づくりのこだわり", "家づくりの流れ", "家づくりQ&A", "会社概要"), rows(rv));

        tap(rv, 0);
        assertEquals(ParticularAboutActivity.class.getName(), next().getComponent().getClassName());
        tap(rv, 1);
        assertDetail(next(), "Article", "article002");
        tap(rv, 2);
        assertEquals(CasaComodoQAActivity.class.getName(), next().getComponent().getClassName());
        // 会社概要はトレーダーの読み込み後に開く（それまでのタップは無視される）
        TestSupport.await(() -> {
            tap(rv, 3);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        assertDetail(next(), "CompanyProfile", "companyp01");
    }
}
