package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.GalleryActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * ParticularAboutActivity: 紹介文と3枚の写真、写真のタップでそれぞれの記事を開く
 */
@RunWith(RobolectricTestRunner.class)
public class ParticularAboutActivityTest {

    @Test
    public void threePicturesOpenTheirArticlesAndTheIntroNothing() {
        Activity activity = Robolectric.buildActivity(ParticularAboutActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("text", "item", "item", "item"), rows(rv));

        String[] articles = {null, "article005", "article004", "article003"}; // 耐震性・高断熱・デザイン
        for (int i = 1; i <= 3; i++) {
            tap(rv, i);
            assertDetail(next(), "Article", articles[i]);
        }
        tap(rv, 0);
        TestSupport.await(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
