package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;

/**
 * トップ画面から開く AccessMapActivity・MsgRoomsActivity・StampExActivity
 */
@RunWith(RobolectricTestRunner.class)
public class TopScreensTest {

    /** トップ画面のボタンが開く画面を、その Intent で起動する */
    private static <T extends AppCompatActivity> T open(Class<T> screen, int buttonId) {
        Intent intent = TopViewExActivityTest.click(TopViewExActivityTest.launch(), buttonId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    @Test
    public void accessMapShowsTitleAndCoordinateAndOpensMapApp() {
        AccessMapActivity activity = open(AccessMapActivity.class, R.id.buttonToolbar02);
        assertEquals("アクセス", activity.getSupportActionBar().getTitle());
        assertTrue(((TextView) activity.findViewById(R.id.textViewCoordinate)).getText().toString().contains("35.086882"));
        activity.findViewById(R.id.buttonOpenMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("geo:35.086882,138.865362"));
    }

    @Test
    public void messagesListedOldestFirstNewOneSavedEmptyOneRefused() throws Exception {
        ParseUser user = TestSupport.user();
        String text = "質問 " + System.nanoTime();
        TestSupport.rest("POST", "/classes/Message", "{\"text\":\"" + text + " 1\",\"user\":" + pointer("_User", user.getObjectId())
                + ",\"trader\":" + pointer("Trader", Utility.TRADER_OBJECT_ID) + "}");
        MsgRoomsActivity activity = open(MsgRoomsActivity.class, R.id.buttonCommunicateMessage);
        assertEquals(text + " 1", last(GalleryActivityTest.loadedRows(activity)));

        // 空の文は送らない
        EditText field = activity.findViewById(R.id.editTextMessage);
        field.setText("  ");
        activity.findViewById(R.id.buttonSend).performClick();
        assertEquals("メッセージが入力されていません", field.getError().toString());

        field.setText(text + " 2");
        activity.findViewById(R.id.buttonSend).performClick();
        TestSupport.await(() -> field.getText().length() == 0);
        JSONObject saved = TestSupport.rest("GET", "/classes/Message?where="
                + URLEncoder.encode("{\"text\":\"" + text + " 2\"}", "UTF-8"), null).getJSONArray("results").getJSONObject(0);
        assertEquals(user.getObjectId(), saved.getJSONObject("user").getString("objectId"));
        assertEquals(Utility.TRADER_OBJECT_ID, saved.getJSONObject("trader").getString("objectId"));
        // ACLはユーザーとトレーダーのユーザー（usrTrader1）
        JSONObject acl = saved.getJSONObject("ACL");
        assertEquals("{\"read\":true,\"write\":true}", acl.getJSONObject(user.getObjectId()).toString());
        assertEquals("{\"read\":true,\"write\":true}", acl.getJSONObject("usrTrader1").toString());
        assertEquals(2, acl.length());

        List<String> rows = GalleryActivityTest.loadedRows(open(MsgRoomsActivity.class, R.id.buttonCommunicateMessage));
        assertEquals(text + " 2", last(rows));
        assertEquals(text + " 1", rows.get(rows.size() - 2));
    }

    @Test
    public void stampsListedNewestFirstEmptyRowWithoutAny() throws Exception {
        TestSupport.user();
        // 新しい匿名ユーザーにはスタンプが無い
        ParseUser.logOut();
        ParseAnonymousUtils.logInInBackground();
        ParseUser user = TestSupport.user();
        assertEquals(List.of("empty"), GalleryActivityTest.loadedRows(open(StampExActivity.class, R.id.contentsMenu08)));

        String[][] stamps = {{"見学会", "2024-03-01"}, {"契約", "2024-05-01"}, {"着工", "2024-04-01"}};
        for (String[] s : stamps) {
            TestSupport.rest("POST", "/classes/Stamp", "{\"name\":\"" + s[0] + "\",\"user\":" + pointer("_User", user.getObjectId())
                    + ",\"date\":{\"__type\":\"Date\",\"iso\":\"" + s[1] + "T00:00:00.000Z\"}}");
        }
        StampExActivity activity = open(StampExActivity.class, R.id.contentsMenu08);
        assertEquals(List.of("契約", "着工", "見学会"), GalleryActivityTest.loadedRows(activity));
    }

    @Test
    public void stampsOfflineShowOfflineRow() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(List.of("offline"), GalleryActivityTest.loadedRows(open(StampExActivity.class, R.id.contentsMenu08)));
    }

    private static String last(List<String> rows) {
        return rows.get(rows.size() - 1);
    }
}
