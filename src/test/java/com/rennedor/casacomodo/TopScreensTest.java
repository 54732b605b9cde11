/*
 * Tests three screens reached from the top screen. open clicks the top screen's button, takes the
 * intent it started and builds the target screen from that intent, so each screen gets exactly the
 * extras the top screen supplies. The message test seeds one message over REST, sends another
 * through the UI, checks the stored copy and its ACL, then reopens the screen to check the order.
 * The stamp tests switch to a fresh anonymous user so the list starts empty.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * トップ画面から開く AccessMapActivity・MsgRoomsActivity・StampExActivity
 */
@RunWith(RobolectricTestRunner.class)
public class TopScreensTest {

    /** トップ画面のボタンが開く画面を、その Intent で起動する */
    private static <T extends AppCompatActivity> T open(Class<T> screen, int buttonId) {
        // The top screen is only a source of the intent, and the target screen is built separately
        // from it.
        Intent intent = TopViewExActivityTest.click(TopViewExActivityTest.launch(), buttonId);
        return startScreen(screen, intent);
    }

    @Test
    public void accessMapShowsTitleAndCoordinateAndOpensMapApp() {
        AccessMapActivity activity = open(AccessMapActivity.class, R.id.buttonToolbar02);
        assertEquals("アクセス", activity.getSupportActionBar().getTitle());
        assertTrue(((TextView) activity.findViewById(R.id.textViewCoordinate)).getText().toString().contains("35.086882"));
        activity.findViewById(R.id.buttonOpenMap).performClick();
        Intent map = next();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("geo:35.086882,138.865362"));
    }

    @Test
    public void messagesListedOldestFirstNewOneSavedEmptyOneRefused() throws Exception {
        String text = "質問 " + System.nanoTime();
        // The JSON tail with the user and trader pointers and the closing brace. It is reused as a
        // find where clause, so the lookup matches text, user and trader exactly.
        String userAndTrader = ",\"user\":" + userPointer() + ",\"trader\":" + pointer("Trader", TRADER) + "}";
        rest("POST", "/classes/Message", "{\"text\":\"" + text + " 1\"" + userAndTrader);
        MsgRoomsActivity activity = open(MsgRoomsActivity.class, R.id.buttonCommunicateMessage);
        loadedRows(activity);

        EditText field = activity.findViewById(R.id.editTextMessage);
        // Whitespace-only text must be refused with a field error instead of being saved.
        field.setText("  ");
        activity.findViewById(R.id.buttonSend).performClick();
        assertEquals("メッセージが入力されていません", field.getError());

        field.setText(text + " 2");
        activity.findViewById(R.id.buttonSend).performClick();
        // The field clearing marks the save as finished, and only then is the server queried.
        await(() -> field.getText().length() == 0);
        JSONArray saved = find("Message", "{\"text\":\"" + text + " 2\"" + userAndTrader);
        assertEquals(1, saved.length());
        // Only the current user and the trader's user id may read and write the message.
        assertAcl(saved.getJSONObject(0), user().getObjectId(), "usrTrader1");

        // 古い順で、送った文が最後
        List<String> rows = loadedRows(open(MsgRoomsActivity.class, R.id.buttonCommunicateMessage));
        // Only the last two rows are compared, because messages from earlier runs stay in the
        // list.
        assertEquals(List.of(text + " 1", text + " 2"), rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void stampsListedNewestFirstEmptyRowWithoutAny() throws Exception {
        // Makes sure the shared anonymous user is ready before it is logged out.
        user();
        // 新しい匿名ユーザーにはスタンプが無い
        ParseUser.logOut();
        // The login runs in the background, and user() then waits for the new anonymous user to
        // get an objectId.
        ParseAnonymousUtils.logInInBackground();
        user();
        assertEquals(List.of("empty"), loadedRows(open(StampExActivity.class, R.id.contentsMenu08)));

        // Posted out of date order, so the expected list shows sorting by date, newest first, not
        // by insertion order.
        String[][] stamps = {{"見学会", "2024-03-01"}, {"契約", "2024-05-01"}, {"着工", "2024-04-01"}};
        for (String[] s : stamps) {
            rest("POST", "/classes/Stamp", "{\"name\":\"" + s[0] + "\",\"user\":" + userPointer()
                    + ",\"date\":{\"__type\":\"Date\",\"iso\":\"" + s[1] + "T00:00:00.000Z\"}}");
        }
        assertEquals(List.of("契約", "着工", "見学会"), loadedRows(open(StampExActivity.class, R.id.contentsMenu08)));
    }

    @Test
    public void stampsOfflineShowOfflineRow() {
        // Only the shadow's connectivity is off, so the screen must show its offline row without
        // querying.
        offline();
        assertEquals(List.of("offline"), loadedRows(open(StampExActivity.class, R.id.contentsMenu08)));
    }
}
