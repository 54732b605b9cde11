/*
 * Robolectric tests that drive AppointmentExActivity against the Parse backend through TestSupport
 * helpers such as rest, find, refuse and await. Each test starts with the user's Profile removed
 * and a shadow geocoder holding one Tokyo address, so postal-code lookups are predictable. The
 * form helper reads or writes the eleven text fields in FORM order as one slash-joined string, so
 * a test can assert the whole form in one comparison. The tests cover filling from a saved
 * profile, per-field errors, refusal before the trader loads, and a full submit that checks the
 * stored mail and Appointment.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.R.id.*;
import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.location.Address;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * AppointmentExActivity: プロフィールからの入力、入力チェック、読み込み前の送信、予約の送信
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceGeocoder.class)
public class AppointmentExActivityTest {

    /**
     * form() splits its input by this order, so a value string must hold exactly eleven
     * slash-separated parts.
     */
    static final int[] FORM = {editTextName, editTextBirthYear, editTextBirthMonth, editTextBirthDay, editTextMailAddress,
            editTextTel, editTextZip1, editTextZip2, editTextAddress1, editTextAddress2, editTextRemarks};

    @Before
    public void noProfile() throws Exception {
        // Every test starts with no Profile for the user, so only the test that posts one sees a
        // filled form.
        clearMine("Profile");
        // 郵便番号1000001にジオコーダーが答える住所
        Address address = new Address(Locale.JAPAN);
        address.setAdminArea("東京都");
        address.setLocality("千代田区");
        address.setThoroughfare("千代田");
        DeviceGeocoder.addresses.clear();
        DeviceGeocoder.addresses.add(address);
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** FORMの欄を"/"でつないだ値（valuesを渡すと先に書き込む） */
    static String form(Activity a, String values) {
        // A limit of -1 keeps trailing empty strings, so "/2999/1/1/taro@//123////" still gives
        // eleven parts and clears the last fields instead of ending early.
        String[] v = values == null ? null : values.split("/", -1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < FORM.length; i++) {
            if (v != null) ((EditText) a.findViewById(FORM[i])).setText(v[i]);
            b.append(i > 0 ? "/" : "").append(text(a, FORM[i]));
        }
        return b.toString();
    }

    @Test
    public void theUsersProfileFillsTheForm() throws Exception {
        rest("POST", "/classes/Profile", "{\"user\":" + userPointer() + ",\"username\":\"山田花子\",\"birthYear\":\"1985\",\"birthMonth\":\"12\","
                + "\"birthDay\":\"24\",\"sex\":1,\"mailAddress\":\"h@example.com\",\"tel\":\"0311112222\",\"zip1\":\"105\",\"zip2\":\"0011\","
                + "\"address1\":\"港区芝公園\",\"address2\":\"4-2\",\"remarks\":\"午前\",\"dateTime\":{\"__type\":\"Date\",\"iso\":\"2031-02-03T05:04:00.000Z\"}}");
        Activity a = startScreen(AppointmentExActivity.class);
        // The profile loads asynchronously. Waiting for the name field lets the load reach the
        // screen before the fields are read.
        await(() -> text(a, editTextName).equals("山田花子"));
        assertEquals("山田花子/1985/12/24/h@example.com/0311112222/105/0011/港区芝公園/4-2/午前", form(a, null));
        // The expected text is built with the same pattern in the default time zone, so the check
        // holds in any zone the test runs in.
        assertEquals(new SimpleDateFormat("yyyy年M月d日 H時mm分").format(Date.from(Instant.parse("2031-02-03T05:04:00Z"))),
                text(a, editTextReserveDay) + " " + text(a, editTextReserveTime));
        assertTrue(((RadioButton) a.findViewById(radioButtonSexFemale)).isChecked());
    }

    @Test
    public void wrongFieldsAreMarkedAndASubmitBeforeTheTraderHasLoadedIsRefused() throws Exception {
        // 工務店の読み込みが終わらない状態（見つからないobjectId）で始める
        ActivityController<AppointmentExActivity> controller = Robolectric.buildActivity(AppointmentExActivity.class);
        // Set before setup() runs onCreate, so the activity looks up an id that matches no trader,
        // and its trader field never loads.
        ReflectionHelpers.setField(controller.get(), "traderObjectId", "notLoaded1");
        Activity a = controller.setup().get();
        // Leaves the name and phone empty, sets a birth year of 2999, a mail address without a
        // domain and a three-digit first postal part, and leaves the remaining fields empty. The
        // date and time are never set. The expected errors follow from that, and the optional
        // second address line gets no error.
        form(a, "/2999/1/1/taro@//123////");
        a.findViewById(buttonAppointment).performClick();
        int[] ids = {editTextReserveDay, editTextReserveTime, editTextName, editTextBirthYear, editTextMailAddress,
                editTextTel, editTextZip1, editTextZip2, editTextAddress1, editTextAddress2};
        String[] errors = {"日付が選択されていません", "時間が選択されていません", "名前が入力されていません", "未来の日付です",
                "メールアドレス形式ではありません", "電話番号が入力されていません", "不正な郵便番号です", "郵便番号が入力されていません", "住所1が入力されていません", null};
        for (int i = 0; i < ids.length; i++) assertEquals(errors[i], ((EditText) a.findViewById(ids[i])).getError());

        // A valid form whose date and time are typed in directly, so the only thing left to block
        // the submit is the unloaded trader.
        form(a, "山田太郎/1980/4/1/t@example.com/03/100/0001/千代田//");
        ((EditText) a.findViewById(editTextReserveDay)).setText("2031年2月3日");
        ((EditText) a.findViewById(editTextReserveTime)).setText("13時30分〜");
        await(() -> true);
        a.findViewById(buttonAppointment).performClick();
        assertEquals("データ読み込み中です、しばらくお待ちください。", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aValidFormSendsTheMailAndSavesTheAppointment() throws Exception {
        String userId = user().getObjectId();
        Activity a = startScreen(AppointmentExActivity.class);
        // The trader must be loaded before submitting. Otherwise the click would hit the loading
        // refusal checked in the previous test.
        await(() -> ReflectionHelpers.getField(a, "trader") != null);
        // 明日の13:30〜をダイアログで選び、住所は郵便番号検索で入れる
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        // Rebuilds tomorrow at exactly 13:30 with zero seconds and milliseconds, the value the
        // saved dateTime is compared with later.
        when = new GregorianCalendar(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH), 13, 30);
        a.findViewById(editTextReserveDay).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        await(() -> !text(a, editTextReserveDay).isEmpty());
        a.findViewById(editTextReserveTime).performClick();
        AlertDialog slots = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list item 2, which the test expects to be the 13時30分〜 slot.
        slots.getListView().performItemClick(null, 2, 2);
        slots.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(a, editTextReserveTime).equals("13時30分〜"));
        // 時間のあとで日付を選び直しても、時間はそのまま
        a.findViewById(editTextReserveDay).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);

        String name = "予約 " + System.nanoTime();
        form(a, name + "/1980/4/1/taro@example.com/0312345678/100/0001//1-1/駐車場あり");
        a.findViewById(radioButtonSexMale).performClick();
        // The postal search fills the empty first address line from the shadow geocoder's single
        // address. That text appears in the mail body with the second line appended.
        a.findViewById(buttonSearch).performClick();
        // 保存を断られたら、そう知らせて画面に残る（名前を変えて、あとの送信と分ける）
        ((EditText) a.findViewById(editTextName)).setText("断 " + name);
        // Undone in finally, so a failed assertion cannot leave creates refused for later tests.
        refuse("Appointment", "create", true);
        try {
            a.findViewById(buttonAppointment).performClick();
            await(() -> "訪問予約を保存できませんでした。".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(a.isFinishing());
        } finally {
            refuse("Appointment", "create", false);
        }
        ((EditText) a.findViewById(editTextName)).setText(name);
        a.findViewById(buttonAppointment).performClick();
        await(a::isFinishing);
        assertEquals("訪問予約を受け付けました。", ShadowToast.getTextOfLatestToast());

        String body = "訪問日 : " + new SimpleDateFormat("yyyy年M月d日").format(when.getTime()) + "\n訪問時間 : 13時30分\nお名前 : " + name
                + "\n生年月日 : 1980年4月1日\n性別 : 男性\nメールアドレス : taro@example.com\nお電話 : 0312345678\n"
                + "おところ : 〒100-0001 東京都千代田区千代田1-1\nその他 :\n駐車場あり";
        String mail = "{\"title\":\"訪問予約\",\"to\":\"info@mail.example\",\"body\":\"" + body.replace("\n", "\\n") + "\"}";
        // The body contains the unique name, which ties the mail to this submission, and exactly
        // one copy must exist. The catch wraps checked exceptions because the lambda cannot throw
        // them.
        await(() -> { try { return find("Mail", mail).length() == 1; } catch (Exception e) { throw new AssertionError(e); } });

        JSONObject saved = find("Appointment", "{\"username\":\"" + name + "\"}").getJSONObject(0);
        // Compares instants, so the stored UTC time must equal 13:30 local time tomorrow.
        assertEquals(when.getTimeInMillis(), Instant.parse(saved.getJSONObject("dateTime").getString("iso")).toEpochMilli());
        // Joins trader id, user id, status and sex into one string. Status 0 and sex 0 come from a
        // new appointment with the male button chosen.
        assertEquals("ZHzVFlDUkp/" + userId + "/0/0", saved.getJSONObject("trader").getString("objectId") + "/"
                + saved.getJSONObject("user").getString("objectId") + "/" + saved.getInt("status") + "/" + saved.getInt("sex"));
        assertAcl(saved, userId, "usrTrader1");
    }
}
