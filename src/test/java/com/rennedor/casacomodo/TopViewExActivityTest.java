package com.rennedor.casacomodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;

/**
 * TopViewExActivity（ランチャー）: 9項目が各画面を開く、新着マーク、連絡ボタン、ツールバーボタン
 */
@RunWith(RobolectricTestRunner.class)
public class TopViewExActivityTest {

    static TopViewExActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(TopViewExActivity.class, intent).setup().get();
    }

    /** ボタンを押して開かれた画面（非同期に開くものは待つ） */
    static Intent click(TopViewExActivity activity, int id) {
        activity.findViewById(id).performClick();
        Intent[] started = new Intent[1];
        TestSupport.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void nineEntriesOpenTheirScreensWithExtras() {
        TopViewExActivity activity = launch();
        assertScreen(CasaComodoActivity.class, click(activity, R.id.contentsMenu01));
        Intent detail = click(activity, R.id.contentsMenu02);
        assertScreen(DetailExActivity.class, detail);
        assertArrayEquals(new String[]{"Article", "article001"}, detail.getStringArrayExtra("detailParams"));
        String[][] galleries = {{"暮らしコラム", "casacomodo_column"}, {"イベント", "casacomodo_event"},
                {"施工ギャラリー", "casacomodo_newhouse"}, {"リフォーム実例", "casacomodo_reform"}, {"お客様の声", "casacomodo_voice"}};
        int[] ids = {R.id.contentsMenu03, R.id.contentsMenu04, R.id.contentsMenu05, R.id.contentsMenu06, R.id.contentsMenu07};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(activity, ids[i]);
            boolean event = i == 1;
            assertScreen(event ? EventActivity.class : GalleryActivity.class, intent);
            assertArrayEquals(new String[]{Utility.TRADER_OBJECT_ID, galleries[i][0]},
                    intent.getStringArrayExtra(event ? "eventParams" : "galleryParams"));
            assertArrayEquals(new String[]{galleries[i][1]}, intent.getStringArrayExtra("categoryCodes"));
        }
        Intent stamp = click(activity, R.id.contentsMenu08);
        assertScreen(StampExActivity.class, stamp);
        assertTrue((stamp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertScreen(ClipActivity.class, click(activity, R.id.contentsMenu09));
    }

    @Test
    public void markShowsForGalleryNewerThanLastAccessAndHidesWhenTapped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Utility.APP_NAME, Context.MODE_PRIVATE).edit().remove("casacomodo_column").commit();
        String id = TestSupport.rest("POST", "/classes/Gallery", "{\"title\":\"新着 " + System.nanoTime() + "\","
                + "\"deleted\":false,\"validation\":true,"
                + "\"categories\":[{\"__type\":\"Pointer\",\"className\":\"Category\",\"objectId\":\"catColumn1\"}],"
                + "\"office\":{\"__type\":\"Pointer\",\"className\":\"Office\",\"objectId\":\"ei2ZnjG0jY\"}}").getString("objectId");
        try {
            TopViewExActivity activity = launch();
            View mark = activity.findViewById(R.id.newMark03);
            TestSupport.await(() -> mark.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.newMark01).getVisibility());

            assertScreen(GalleryActivity.class, click(activity, R.id.contentsMenu03));
            assertEquals(View.GONE, mark.getVisibility());
            JSONObject created = TestSupport.rest("GET", "/classes/Gallery/" + id, null);
            long createdAt = Instant.parse(created.getString("createdAt")).toEpochMilli();
            assertTrue(app.getSharedPreferences(Utility.APP_NAME, Context.MODE_PRIVATE).getLong("casacomodo_column", 0) > createdAt);
        } finally {
            // 他のテストの暮らしコラム一覧に残さない
            TestSupport.rest("DELETE", "/classes/Gallery/" + id, null);
        }
    }

    @Test
    public void contactAndToolbarButtonsStartTheirIntents() {
        TopViewExActivity activity = launch();
        assertScreen(MsgRoomsActivity.class, click(activity, R.id.buttonCommunicateMessage));
        Intent tel = click(activity, R.id.buttonCommunicateTelephone);
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:" + Utility.COMMON_TEL, tel.getDataString());
        Intent mail = click(activity, R.id.buttonCommunicateMail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Utility.COMMON_MAIL, mail.getDataString());
        Intent owner = click(activity, R.id.buttonCommunicateOwner);
        assertEquals(Intent.ACTION_SENDTO, owner.getAction());
        assertEquals("mailto:contact@mail.example", owner.getDataString());

        Intent web = click(activity, R.id.buttonToolbar01);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Utility.COMMON_URL, web.getDataString());
        Intent map = click(activity, R.id.buttonToolbar02);
        assertScreen(AccessMapActivity.class, map);
        assertArrayEquals(new double[]{35.086882, 138.865362}, map.getDoubleArrayExtra("coordinate"), 0);
        assertEquals("アクセス", map.getStringExtra("title"));
        Intent settings = click(activity, R.id.buttonToolbar03);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertScreen(AppointmentExActivity.class, click(activity, R.id.buttonToolbar04));
    }
}
