/*
 * Tests the launcher screen. launch starts it with a MAIN/LAUNCHER intent, and click presses a
 * view and returns the next started intent, waiting if it is started asynchronously. Because next
 * removes each intent, several clicks on one activity can be checked in turn. TopScreensTest uses
 * both helpers to reach its screens. The new-mark test changes shared preferences and a server
 * gallery and deletes the gallery in finally.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TopViewExActivity（ランチャー）: 9項目、新着マーク、連絡とツールバーのボタン
 */
@RunWith(RobolectricTestRunner.class)
public class TopViewExActivityTest {

    static TopViewExActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return startScreen(TopViewExActivity.class, intent);
    }

    /**
     * If the click starts nothing, next times out after 20 seconds.
     */
    static Intent click(TopViewExActivity activity, int id) {
        activity.findViewById(id).performClick();
        return next();
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void nineEntriesOpenTheirScreensWithExtras() {
        TopViewExActivity activity = launch();
        assertScreen(CasaComodoActivity.class, click(activity, R.id.contentsMenu01));
        assertDetail(click(activity, R.id.contentsMenu02), "Article", "article001");
        // Each title and category code pair lines up by index with the ids array below.
        String[][] galleries = {{"暮らしコラム", "casacomodo_column"}, {"イベント", "casacomodo_event"},
                {"施工ギャラリー", "casacomodo_newhouse"}, {"リフォーム実例", "casacomodo_reform"}, {"お客様の声", "casacomodo_voice"}};
        int[] ids = {R.id.contentsMenu03, R.id.contentsMenu04, R.id.contentsMenu05, R.id.contentsMenu06, R.id.contentsMenu07};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(activity, ids[i]);
            // The second entry, index 1, opens EventActivity with eventParams, and the other four
            // open GalleryActivity with galleryParams.
            boolean event = i == 1;
            assertScreen(event ? EventActivity.class : GalleryActivity.class, intent);
            assertArrayEquals(new String[]{TRADER, galleries[i][0]},
                    intent.getStringArrayExtra(event ? "eventParams" : "galleryParams"));
            assertArrayEquals(new String[]{galleries[i][1]}, intent.getStringArrayExtra("categoryCodes"));
        }
        Intent stamp = click(activity, R.id.contentsMenu08);
        assertScreen(StampExActivity.class, stamp);
        // The stamp screen's intent must carry the FLAG_ACTIVITY_NEW_TASK bit.
        assertTrue((stamp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertScreen(ClipActivity.class, click(activity, R.id.contentsMenu09));
    }

    @Test
    public void markShowsForGalleryNewerThanLastAccessAndHidesWhenTapped() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Utility.APP_NAME, Context.MODE_PRIVATE);
        // Removing the stored last-access time for this category makes any published gallery in it
        // count as newer. commit writes synchronously before the screen reads it.
        prefs.edit().remove("casacomodo_column").commit();
        String id = createGallery("新着 " + System.nanoTime(), "catColumn1");
        try {
            TopViewExActivity activity = launch();
            View mark = activity.findViewById(R.id.newMark03);
            // The mark appears after the screen's asynchronous check, so it is awaited.
            await(() -> mark.getVisibility() == View.VISIBLE);
            // Another entry's mark stays hidden, so the mark is decided per entry.
            assertEquals(View.GONE, activity.findViewById(R.id.newMark01).getVisibility());

            // The time is taken before the tap, so a stored value at or after it shows the tap
            // saved the current time.
            long tapped = System.currentTimeMillis();
            assertScreen(GalleryActivity.class, click(activity, R.id.contentsMenu03));
            assertEquals(View.GONE, mark.getVisibility());
            assertTrue(prefs.getLong("casacomodo_column", 0) >= tapped);
        } finally {
            // 他のテストの暮らしコラム一覧に残さない
            rest("DELETE", "/classes/Gallery/" + id, null);
        }
    }

    @Test
    public void contactAndToolbarButtonsStartTheirIntents() {
        TopViewExActivity activity = launch();
        assertScreen(MsgRoomsActivity.class, click(activity, R.id.buttonCommunicateMessage));
        // The dial and mail intents must carry the Utility contact constants as their data.
        assertIntent(Intent.ACTION_DIAL, "tel:" + Utility.COMMON_TEL, click(activity, R.id.buttonCommunicateTelephone));
        assertIntent(Intent.ACTION_SENDTO, "mailto:" + Utility.COMMON_MAIL, click(activity, R.id.buttonCommunicateMail));
        assertIntent(Intent.ACTION_SENDTO, "mailto:contact@mail.example", click(activity, R.id.buttonCommunicateOwner));

        assertIntent(Intent.ACTION_VIEW, Utility.COMMON_URL, click(activity, R.id.buttonToolbar01));
        // 地図の座標と題はTopScreensTestで確かめる
        assertScreen(AccessMapActivity.class, click(activity, R.id.buttonToolbar02));
        Intent settings = click(activity, R.id.buttonToolbar03);
        // The settings intent opens the app's notification settings and names this package in its
        // extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertScreen(AppointmentExActivity.class, click(activity, R.id.buttonToolbar04));
    }
}
