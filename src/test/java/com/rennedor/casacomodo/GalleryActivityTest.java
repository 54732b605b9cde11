/*
 * Checks the gallery list in four cases. One is a top menu entry with a category code, and another
 * is a trader list entry whose second param is a category objectId. The third is an empty category
 * that fills after pull to refresh. The last is offline mode, where tapping the only row just
 * shows a toast.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * GalleryActivity / GalleryFragment: トップメニューと店舗一覧からの一覧、空・オフライン・引っ張って更新
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * A null code leaves categoryCodes out, which is how a trader list entry opens the screen,
     * with params[1] as a category objectId.
     */
    static AppCompatActivity gallery(String[] params, String code) {
        Intent intent = new Intent().putExtra("galleryParams", params);
        if (code != null) intent.putExtra("categoryCodes", new String[]{code});
        return startScreen(GalleryActivity.class, intent);
    }

    @Test
    public void topMenuEntryListsItsCategoryNewestFirstAndOpensTheDetail() {
        // トップメニュー2・4・5・6はカテゴリーだけが違う（渡す値はTopViewExActivityTest）
        AppCompatActivity activity = gallery(new String[]{TRADER, "施工ギャラリー"}, "casacomodo_newhouse");
        assertEquals("施工ギャラリー", activity.getSupportActionBar().getTitle());
        // 削除済み・未承認・他の工務店の新築は出ない
        assertEquals(List.of("新築 2", "新築 1"), loadedRows(activity));
        tap(activity.findViewById(R.id.recyclerView), 0);
        assertDetail(next(), "Gallery", "gallery003");
    }

    @Test
    public void traderListPassesCategoryObjectIdWhoseNameIsTheTitle() {
        // Without categoryCodes the title comes from the name of the category catNewhous rather
        // than from the params.
        AppCompatActivity activity = gallery(new String[]{TRADER, "catNewhous"}, null);
        assertEquals(List.of("新築 2", "新築 1"), loadedRows(activity));
        assertEquals("新築施工例", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void emptyCategoryShowsEmptyRowUntilPullToRefreshFindsANewGallery() throws Exception {
        AppCompatActivity activity = gallery(new String[]{TRADER, "スタンプ"}, "casacomodo_stamp");
        assertEquals(List.of("empty"), loadedRows(activity));
        // nanoTime makes the title unique, so the row check cannot match a gallery left over from
        // an earlier run.
        String title = "新着 " + System.nanoTime();
        String id = createGallery(title, "catStamp01");
        try {
            pull(activity.findViewById(R.id.swipeRefreshLayout));
            await(() -> rows(activity.findViewById(R.id.recyclerView)).equals(List.of(title)));
        } finally {
            // The finally block deletes the created gallery even when the wait fails, so the stamp
            // category is empty again for later runs.
            rest("DELETE", "/classes/Gallery/" + id, null);
        }
    }

    @Test
    public void offlineShowsOfflineRowAndTapOnlyWarns() {
        offline();
        AppCompatActivity activity = gallery(new String[]{TRADER, "お客様の声"}, "casacomodo_voice");
        assertEquals(List.of("offline"), loadedRows(activity));
        tap(activity.findViewById(R.id.recyclerView), 0);
        assertEquals(OFFLINE_TOAST, ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }
}
