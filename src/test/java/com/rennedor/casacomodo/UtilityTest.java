/*
 * Tests Utility helpers against Robolectric and the local parse-server. The Geocoder is replaced
 * by DeviceGeocoder, whose static list each test fills, and setUp empties it and waits for the
 * shared anonymous user. done blocks on a bolts Task and rethrows its error, so synchronous and
 * Task variants can be checked side by side. Tests that create server objects or change the shared
 * user undo the change in finally.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.location.Address;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bolts.Task;

/**
 * Utility: 住所、リレーション、カテゴリー、セッション、入力検証、通信、メール
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceGeocoder.class)
public class UtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The address list is static, so addresses from an earlier test would otherwise remain.
        DeviceGeocoder.addresses.clear();
        user();
    }

    private static Address address(String line) {
        Address address = new Address(Locale.JAPAN);
        address.setAddressLine(0, line);
        return address;
    }

    /**
     * Blocks the test thread until the task ends, then rethrows a fault or returns the result.
     */
    private static <T> T done(Task<T> task) throws Exception {
        task.waitForCompletion();
        if (task.isFaulted()) throw task.getError();
        return task.getResult();
    }

    @Test
    public void zipcodeLookups() throws Exception {
        // 形式違いはジオコーダーに届かない
        for (String bad : new String[]{"123456", "10000a1"}) {
            assertFalse(Utility.isCorrectZipcode(context, bad));
            assertTrue(Utility.isCorrectZipcodeTask(context, bad).isFaulted());
            assertTrue(Utility.addressListFromZipcode(context, bad, 3).isEmpty());
            assertTrue(Utility.addressListFromZipcodeTask(context, bad, 3).isFaulted());
        }
        // 住所が見つからない郵便番号
        assertFalse(Utility.isCorrectZipcode(context, "9999999"));
        assertFalse(done(Utility.isCorrectZipcodeTask(context, "9999999")));
        DeviceGeocoder.addresses.addAll(List.of(address("東京都千代田区千代田"), address("東京都千代田区丸の内")));
        assertTrue(Utility.isCorrectZipcode(context, "1000001"));
        assertTrue(done(Utility.isCorrectZipcodeTask(context, "1000001")));
        // With two addresses stored, a limit of 5 returns both.
        assertEquals(2, Utility.addressListFromZipcode(context, "1000001", 5).size());
        assertEquals("東京都千代田区千代田", done(Utility.addressListFromZipcodeTask(context, "1000001", 1)).get(0).getAddressLine(0));
        // 住所から座標へ（件数はguideCountまで）
        assertEquals(1, done(Utility.reverseGeocodingTask(context, "千代田区", 1)).size());

        assertTrue(Utility.isNumber("0123"));
        assertFalse(Utility.isNumber("12a"));
    }

    private static ParseObject area(int code) throws Exception {
        ParseObject area = new ParseObject("Area");
        area.put("code", code);
        area.save();
        return area;
    }

    private static List<Integer> codes(ParseObject profile) throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Sorted by code so the comparisons do not depend on the order of the relation.
        for (ParseObject o : profile.getRelation("areas").getQuery().orderByAscending("code").find()) codes.add(o.getInt("code"));
        return codes;
    }

    @Test
    public void relationDiff() throws Exception {
        ParseObject a1 = area(901), a2 = area(902), a3 = area(903);
        ParseObject profile = new ParseObject("Profile");
        profile.save();
        // 空のリレーションには全件を追加
        done(Utility.updateRelationTask(profile, List.of(a1, a2)));
        profile.save();
        assertEquals(List.of(901, 902), codes(profile));
        // 差分: 903を追加、901を削除、902はそのまま
        Utility.updateRelation(profile, List.of(a2, a3));
        profile.save();
        assertEquals(List.of(902, 903), codes(profile));
        done(Utility.updateRelationTask(profile, List.of(a3, a1)));
        profile.save();
        assertEquals(List.of(901, 903), codes(profile));
        // 同じ内容なら変更なし
        Utility.updateRelation(profile, List.of(a1, a3));
        // An unchanged set queues no operations, so the profile is not dirty and needs no save.
        assertFalse(profile.isDirty());
    }

    private static List<String> names(List<ParseObject> categories) {
        List<String> codes = new ArrayList<>();
        for (ParseObject c : categories) codes.add(c.getString("code"));
        return codes;
    }

    @Test
    public void categoriesFollowUserMenus() throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        // With no menus on the user, these five codes come back in this order.
        assertEquals(List.of("casacomodo_event", "casacomodo_column", "casacomodo_newhouse", "casacomodo_reform", "casacomodo_voice"),
                names(Utility.categories()));
        // 11003を1番目に、11001は非表示、記録の無いカテゴリーはorder順で後ろに
        HashMap<String, HashMap<String, Boolean>> menus = new HashMap<>();
        // Keys are category codes, and each inner map pairs a position string with a visibility
        // flag.
        menus.put("11003", new HashMap<>(Map.of("1", true)));
        menus.put("11001", new HashMap<>(Map.of("2", false)));
        menus.put("11004", new HashMap<>(Map.of("3", true)));
        user.put("menus", menus);
        try {
            // The expected list drops one entry and moves the others, which shows both hiding and
            // reordering.
            assertEquals(List.of("casacomodo_newhouse", "casacomodo_reform", "casacomodo_column", "casacomodo_voice"),
                    names(Utility.categories()));
        } finally {
            // 保存しない変更を共有のユーザーに残さない
            user.revert("menus");
        }
    }

    @Test
    public void categoryQueryBoundsAreInclusive() throws Exception {
        List<ParseObject> made = new ArrayList<>();
        // Four categories with order values on either side of 11000 and 12000.
        for (int order : new int[]{11000, 11001, 12000, 12001}) {
            ParseObject c = new ParseObject("Category");
            c.put("code", "bounds_" + order);
            c.put("order", order);
            c.save();
            made.add(c);
        }
        try {
            ParseQuery<ParseObject> query = Utility.categoryQuery();
            // The code prefix narrows the query to these four, so seeded categories do not affect
            // the result.
            query.whereStartsWith("code", "bounds_");
            query.orderByAscending("order");
            // Of the four, only 11001 and 12000 match, so 11000 and 12001 fall outside the query.
            assertEquals(List.of("bounds_11001", "bounds_12000"), names(query.find()));
        } finally {
            ParseObject.deleteAll(made);
        }
    }

    @Test
    public void sessionAndProfile() throws Exception {
        ParseUser anonymous = ParseUser.getCurrentUser();
        // The anonymous session token is kept so the finally block can return to this user.
        String session = anonymous.getSessionToken();
        // 現在のユーザーが業者のユーザーでなければ失敗
        assertThrows(ParseException.class, () -> done(Utility.getCurrentTrader()));

        ParseObject profile = new ParseObject("Profile");
        profile.put("user", anonymous);
        profile.save();
        assertEquals(profile.getObjectId(), done(Utility.userProfile()).getObjectId());
        Utility.setProfileToInstallation(anonymous);
        // The installation is saved asynchronously, so the wait lasts until it has a profile and
        // an objectId and has no unsaved changes.
        await(() -> ParseInstallation.getCurrentInstallation().get("profile") != null
                && ParseInstallation.getCurrentInstallation().getObjectId() != null
                && !ParseInstallation.getCurrentInstallation().isDirty());
        assertEquals(profile.getObjectId(), ParseInstallation.getCurrentInstallation().getParseObject("profile").getObjectId());

        // Logs in as the seeded trader account, and the finally block restores the anonymous
        // session for later tests.
        ParseUser.logIn("trader", "trader-password");
        try {
            assertEquals(Utility.TRADER_OBJECT_ID, done(Utility.getCurrentTrader()).getObjectId());
            Utility.logOut();
            assertNull(ParseUser.getCurrentUser());
            // logOut clears both the current user and the installation's profile, after which
            // userProfile fails with this message.
            assertNull(ParseInstallation.getCurrentInstallation().get("profile"));
            Exception noUser = assertThrows(Exception.class, () -> done(Utility.userProfile()));
            assertEquals("current user not found.", noUser.getMessage());
        } finally {
            ParseUser.become(session);
        }
    }

    @Test
    public void validators() {
        EditText text = new EditText(context);
        assertFalse(Utility.textValidator("  "));
        assertTrue(Utility.textValidator(" a "));
        text.setText("  本文  ");
        // The EditText form trims the text in place, so the field keeps only the trimmed content.
        assertTrue(Utility.textValidator(text));
        assertEquals("本文", text.getText().toString());
        text.setText("   ");
        assertFalse(Utility.textValidator(text));

        EditText account = new EditText(context), password = new EditText(context);
        // With both fields empty and the format check on, each field gets its own error.
        assertFalse(Utility.accountValidator(account, password, true));
        assertEquals("メールアドレスが入力されていません", account.getError());
        assertEquals("パスワードが8文字未満です", password.getError());
        account.setText("name");
        password.setText("12345678");
        assertTrue(Utility.accountValidator(account, password, false));
        // The same "name" passes with the third argument false and fails as a mail format with it
        // true.
        assertFalse(Utility.accountValidator(account, password, true));
        assertEquals("メールアドレス形式ではありません", account.getError());

        EditText empty = new EditText(context);
        assertTrue(Utility.isEmpty(empty, "必須です"));
        assertEquals("必須です", empty.getError());

        EditText y = new EditText(context), m = new EditText(context), d = new EditText(context);
        // Empty date fields pass when the last argument is false and fail when it is true.
        assertTrue(Utility.isCorrectBirthDay(y, m, d, false));
        assertFalse(Utility.isCorrectBirthDay(y, m, d, true));
        assertEquals("不完全な日付です", y.getError());
        y.setText("2001"); m.setText("2"); d.setText("30");
        // February 30 is rejected, and the error goes on the day field.
        assertFalse(Utility.isCorrectBirthDay(y, m, d, false));
        assertEquals("不正な日付です", d.getError());
        y.setText("2999"); d.setText("1");
        // A year in the future is rejected, with the error on the month field.
        assertFalse(Utility.isCorrectBirthDay(y, m, d, true));
        assertEquals("未来の日付です", m.getError());
        y.setText("1990");
        assertTrue(Utility.isCorrectBirthDay(y, m, d, true));

        EditText mail = new EditText(context);
        // An empty address passes only when the last argument is false.
        assertTrue(Utility.isCorrectMailAddressFormat(mail, false));
        assertFalse(Utility.isCorrectMailAddressFormat(mail, true));
        assertEquals("メールアドレスが入力されていません", mail.getError());
        mail.setText("user@");
        assertFalse(Utility.isCorrectMailAddressFormat(mail, false));
        assertEquals("メールアドレス形式ではありません", mail.getError());
        mail.setText("user@example.com");
        assertTrue(Utility.isCorrectMailAddressFormat(mail, true));

        EditText areas = new EditText(context);
        // An empty list fails and sets the error on the given field, while one area passes.
        assertFalse(Utility.checkAreaSelect(new ArrayList<>(), areas));
        assertEquals("地域が選択されていません", areas.getError());
        assertTrue(Utility.checkAreaSelect(List.of(new ParseObject("Area")), areas));
    }

    @Test
    public void connectionAndMail() throws Exception {
        // Robolectric reports a connection by default, and offline() removes it.
        assertTrue(Utility.isConnected(context));
        offline();
        assertFalse(Utility.isConnected(context));

        // A unique address lets find return only the Mail object this call created.
        String to = "utility-" + System.nanoTime() + "@mail.example";
        done(Utility.sendMail(to, "件名", "本文"));
        JSONArray mails = find("Mail", "{\"to\":\"" + to + "\"}");
        assertEquals(1, mails.length());
        assertEquals("件名", mails.getJSONObject(0).getString("title"));
        assertEquals("本文", mails.getJSONObject(0).getString("body"));
    }
}
