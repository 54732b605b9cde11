/*
 * Checks that the intro row at position 0 opens nothing, while each of the three picture rows
 * opens its own article detail.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * ParticularAboutActivity: 3枚の写真がそれぞれの記事を開く
 */
@RunWith(RobolectricTestRunner.class)
public class ParticularAboutActivityTest {

    @Test
    public void threePicturesOpenTheirArticlesAndTheIntroNothing() {
        RecyclerView rv = startScreen(ParticularAboutActivity.class).findViewById(R.id.recyclerView);
        assertEquals(List.of("text", "item", "item", "item"), rows(rv));

        // Index 0 is null because the text row has no article, which is why the loop starts at 1.
        String[] articles = {null, "article005", "article004", "article003"}; // 耐震性・高断熱・デザイン
        for (int i = 1; i <= 3; i++) {
            tap(rv, i);
            assertDetail(next(), "Article", articles[i]);
        }
        tap(rv, 0);
        assertNothingStarted();
    }
}
