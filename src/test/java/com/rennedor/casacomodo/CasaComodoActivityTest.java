/*
 * Checks that the top menu screen lists four rows in a fixed order and that tapping each row
 * starts its own next screen. The fourth row is tapped again and again until some activity has
 * been started, because taps before the trader has loaded do nothing.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * CasaComodoActivity: 4行のメニューがそれぞれの画面を開く
 */
@RunWith(RobolectricTestRunner.class)
public class CasaComodoActivityTest {

    @Test
    public void fourRowsOpenTheirScreens() {
        RecyclerView rv = startScreen(CasaComodoActivity.class).findViewById(R.id.recyclerView);
        assertEquals(List.of("家づくりのこだわり", "家づくりの流れ", "家づくりQ&A", "会社概要"), rows(rv));

        tap(rv, 0);
        assertScreen(ParticularAboutActivity.class, next());
        tap(rv, 1);
        assertDetail(next(), "Article", "article002");
        tap(rv, 2);
        assertScreen(CasaComodoQAActivity.class, next());
        // 会社概要はトレーダーの読み込み後に開く（それまでのタップは無視される）
        await(() -> {
            tap(rv, 3);
            // peekNextStartedActivity only looks at the queue, so the started intent stays there
            // for next() below. A null result means the tap did nothing, and the loop taps again.
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        assertDetail(next(), "CompanyProfile", "companyp01");
    }
}
