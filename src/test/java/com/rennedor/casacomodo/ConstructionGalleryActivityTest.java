package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.GalleryActivityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

import java.util.Arrays;

/**
 * ConstructionGalleryActivity: カテゴリ順のタブごとにGalleryFragment
 */
@RunWith(RobolectricTestRunner.class)
public class ConstructionGalleryActivityTest {

    @Test
    public void oneTabPerCodeInCategoryOrderWithAGalleryFragmentEach() {
        String trader = TRADER;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConstructionGalleryActivity.class)
                .putExtra("constructionGalleryParams", new String[]{trader, "施工事例"})
                .putExtra("categoryCodes", new String[]{"casacomodo_voice", "casacomodo_newhouse", "casacomodo_reform"});
        AppCompatActivity activity = Robolectric.buildActivity(ConstructionGalleryActivity.class, intent).setup().get();
        assertEquals("施工事例", activity.getSupportActionBar().getTitle());

        ViewPager pager = activity.findViewById(R.id.pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        String[] names = {"新築施工例", "リフォーム施工例", "お客様の声"};
        String[] codes = {"casacomodo_newhouse", "casacomodo_reform", "casacomodo_voice"};
        assertEquals(3, adapter.getCount());
        assertEquals(3, ((ViewGroup) ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], adapter.getPageTitle(i));
            Fragment fragment = adapter.getItem(i);
            assertEquals(GalleryFragment.class, fragment.getClass());
            assertArrayEquals(new String[]{trader, codes[i]}, fragment.getArguments().getStringArray("galleryParams"));
        }
        // 最初のタブは新築の一覧
        assertEquals(Arrays.asList("新築 2", "新築 1"), loadedRows(activity));
    }
}
