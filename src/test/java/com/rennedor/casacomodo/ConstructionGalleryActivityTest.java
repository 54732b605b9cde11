/*
 * Checks the construction gallery screen. Its title comes from the second
 * constructionGalleryParams entry, and it builds one tab per category code, ordered by category
 * rather than by the order the codes were passed in. Right after create the pager adapter holds no
 * pages; the tabs appear only once the activity runs. Each page is a GalleryFragment whose
 * galleryParams pair the trader with that tab's code.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * ConstructionGalleryActivity: カテゴリ順のタブごとにGalleryFragment
 */
@RunWith(RobolectricTestRunner.class)
public class ConstructionGalleryActivityTest {

    @Test
    public void oneTabPerCodeInCategoryOrderWithAGalleryFragmentEach() {
        // The codes are passed in an order that differs from the expected tab order below, so the
        // check catches any reordering.
        Intent intent = new Intent()
                .putExtra("constructionGalleryParams", new String[]{TRADER, "施工事例"})
                .putExtra("categoryCodes", new String[]{"casacomodo_voice", "casacomodo_newhouse", "casacomodo_reform"});
        intent.setClass(RuntimeEnvironment.getApplication(), ConstructionGalleryActivity.class);
        ActivityController<ConstructionGalleryActivity> controller = Robolectric.buildActivity(ConstructionGalleryActivity.class, intent).create();
        AppCompatActivity activity = controller.get();
        assertEquals("施工事例", activity.getSupportActionBar().getTitle());

        // カテゴリは画面の作成中に待たず、バックグラウンドで読んでからタブにする
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(0, adapter.getCount());
        controller.start().resume().visible();
        String[] names = {"新築施工例", "リフォーム施工例", "お客様の声"};
        String[] codes = {"casacomodo_newhouse", "casacomodo_reform", "casacomodo_voice"};
        // The tab strip's first child holds one view per tab, so three children means that all
        // pages have been added.
        await(() -> ((ViewGroup) ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], adapter.getPageTitle(i));
            Fragment fragment = adapter.getItem(i);
            assertEquals(GalleryFragment.class, fragment.getClass());
            assertArrayEquals(new String[]{TRADER, codes[i]}, fragment.getArguments().getStringArray("galleryParams"));
        }
        // The rows shown belong to the first tab, casacomodo_newhouse.
        assertEquals(List.of("新築 2", "新築 1"), loadedRows(activity));
    }
}
