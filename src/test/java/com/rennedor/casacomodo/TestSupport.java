/*
 * Static helpers shared by every test class: starting screens with Robolectric, reading rows and
 * dialogs by laying views out, and simulating taps, long presses, pulls and menu choices.
 * Asynchronous results are handled by polling: await idles the main looper and rechecks a
 * condition until a 20-second deadline, and next, loadedRows and user all wait through it. Server
 * state is created and inspected over the Parse REST API with the master key, so the tests need
 * the local parse-server and the seeded objects they refer to by id.
 */
package com.rennedor.casacomodo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * テスト共通: 画面の起動と操作、非同期の結果の待ち合わせ、ローカルのparse-serverの読み書き
 */
final class TestSupport {

    static final String TRADER = Utility.TRADER_OBJECT_ID;
    /**
     * The screens' offline toast text, compared exactly.
     */
    static final String OFFLINE_TOAST = "ネットワークへ接続できません 通信状況を確認してください";

    private TestSupport() {}

    /** Androidと同じく画面を起動する（intentの宛先はscreen） */
    static <T extends Activity> T startScreen(Class<T> screen, Intent intent) {
        // setClass replaces any component already set, so the intent always targets the screen
        // being built.
        if (intent != null) intent.setClass(RuntimeEnvironment.getApplication(), screen);
        // setup drives the activity through create, start and resume until it is visible, and get
        // returns that instance.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T startScreen(Class<T> screen) {
        return startScreen(screen, null);
    }

    /** bolts / Parse の結果がメインスレッドに届くまで待つ */
    static void await(BooleanSupplier condition) {
        // The deadline is 20000 ms. Because the condition is checked right after each idle, a
        // condition that is already true returns without sleeping. The 50 ms sleeps let Parse's
        // background threads post their results. A condition that never holds fails after about
        // 400 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** ParseApplicationの匿名ユーザー。テストが共有するので、前のテストが残した未保存の変更は戻す */
    static ParseUser user() {
        // Waits until the application's anonymous user exists and has been saved, meaning it has
        // an objectId, before reverting its unsaved fields.
        await(() -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);
        ParseUser.getCurrentUser().revert();
        return ParseUser.getCurrentUser();
    }

    /** マスターキーでREST APIを呼ぶ */
    static JSONObject rest(String method, String path, String body) throws Exception {
        // Each call opens a new connection and reads the whole response.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "casacomodo");
        c.setRequestProperty("X-Parse-Master-Key", "casacomodo-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Status 400 and above is read from the error stream, so a server error comes back as its
        // JSON error body instead of an exception. A caller that then asks for objectId gets a
        // JSONException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String pointer(String className, String id) {
        // Builds Parse pointer JSON by string concatenation, so className and id are inserted
        // without escaping.
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    static String userPointer() {
        return pointer("_User", user().getObjectId());
    }

    static JSONArray find(String className, String where) throws Exception {
        // The where clause is URL-encoded, and only the results array of the response is returned.
        return rest("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** 今のユーザーの行を消す */
    static void clearMine(String className) throws Exception {
        // Matches rows whose user pointer is the current user and deletes them one request at a
        // time, and no match means no deletes.
        JSONArray mine = find(className, "{\"user\":" + userPointer() + "}");
        for (int i = 0; i < mine.length(); i++) rest("DELETE", "/classes/" + className + "/" + mine.getJSONObject(i).getString("objectId"), null);
    }

    /** 工務店の本社の、公開中のギャラリーを作る */
    static String createGallery(String title, String categoryId) throws Exception {
        return rest("POST", "/classes/Gallery", "{\"title\":\"" + title + "\",\"deleted\":false,\"validation\":true,\"categories\":["
                + pointer("Category", categoryId) + "],\"office\":" + pointer("Office", "ei2ZnjG0jY") + "}").getString("objectId");
    }

    /** ACL: idsのユーザーだけが読み書きできる */
    static void assertAcl(JSONObject saved, String... ids) throws Exception {
        JSONObject acl = saved.getJSONObject("ACL");
        // The ACL must have exactly one entry per id and each must grant both read and write, so
        // an extra entry such as public read fails the length check.
        assertEquals(ids.length, acl.length());
        for (String id : ids) assertTrue(acl.getJSONObject(id).getBoolean("read") && acl.getJSONObject(id).getBoolean("write"));
    }

    /** クラスの権限で、サーバーにclassNameへのopを断らせる（refuseがfalseなら戻す） */
    static void refuse(String className, String op, boolean refuse) throws Exception {
        // Builds class-level permissions from protectedFields plus seven operations. Each
        // operation gets {"*":true}, open to everyone, except that op gets {} when refuse is true.
        // For example, refuse("Message", "create", true) yields "create":{} with the other six
        // open, and refuse false reopens all seven.
        StringBuilder clp = new StringBuilder("{\"protectedFields\":{\"*\":[]}");
        for (String o : new String[]{"find", "count", "get", "create", "update", "delete", "addField"})
            clp.append(",\"").append(o).append("\":").append(refuse && o.equals(op) ? "{}" : "{\"*\":true}");
        // The POST creates the class schema if it does not exist, and its response is not checked.
        // The PUT body's closing "}}" ends both the permissions object and the request.
        rest("POST", "/schemas/" + className, "{}");
        rest("PUT", "/schemas/" + className, "{\"classLevelPermissions\":" + clp + "}}");
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the shadow's active network is cleared, so the app's connectivity check sees no
        // network while rest still reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** 一覧を配置して、各行のタイトル（またはtext1かタグ）を返す */
    static List<String> rows(RecyclerView rv) {
        // Measures and lays out at a fixed 1080 by 8000 px so rows get view holders, because
        // findViewHolderForAdapterPosition finds only rows that have been laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // Prefers R.id.title, then android.R.id.text1, and otherwise reads the row's tag.
            TextView title = row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(android.R.id.text1);
            rows.add(title != null ? title.getText().toString() : (String) row.getTag());
        }
        return rows;
    }

    static List<String> loadedRows(Activity activity) {
        // Waits until the list view exists and its adapter has at least one item, so a single
        // placeholder row also ends the wait.
        await(() -> activity.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return rows(activity.findViewById(R.id.recyclerView));
    }

    /** 行（またはダイアログ）の中の文字を "/" でつないで返す */
    static String text(View view) {
        // Recurses depth-first and leaves out empty texts, so separators never double. For
        // example, a row holding "A", an empty view and "B" gives "A/B".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = text(((ViewGroup) view).getChildAt(i));
            if (!t.isEmpty()) b.append(b.length() > 0 ? "/" : "").append(t);
        }
        return b.toString();
    }

    static String row(RecyclerView rv, int position) {
        // rows is called to lay the list out so the holder at position exists.
        rows(rv);
        return text(rv.findViewHolderForAdapterPosition(position).itemView);
    }

    /** 表示中のダイアログの文字（無ければ空） */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and a dismissed one counts as none.
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : "";
    }

    static void tap(RecyclerView rv, int position) {
        touch(rv, position, 0);
    }

    static void longPress(RecyclerView rv, int position) {
        touch(rv, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /**
     * 行の左上を押し、holdミリ秒待って離す。押す前に時計を進め、前のタップとダブルタップにしない。
     * 待つ間に一覧が画面の大きさで配置し直されても、左上なら同じ行に当たる
     */
    private static void touch(RecyclerView rv, int position, long hold) {
        // Advances the main looper's clock by one second before pressing, which also runs pending
        // work and gives a fresh layout to measure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows(rv);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        // A point 5 px inside the row's top-left corner.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        // Both events share the down time t. A tap (hold 0) sends the up 10 ms later without
        // idling. A long press idles for the long-press timeout plus 100 ms first, so the
        // long-press callback fires before the up.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** 引っ張って更新（SwipeRefreshLayoutが呼ぶリスナー） */
    static void pull(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    static void menu(Activity activity, int toolbarId, int itemId) {
        // Idles first so the toolbar menu is inflated. If itemId is not in that menu, findItem
        // gives null.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId));
    }

    /** 次に開かれた画面（非同期に開くものは待つ） */
    static Intent next() {
        Intent[] started = new Intent[1];
        // A one-element array carries the result out of the lambda. getNextStartedActivity removes
        // the intent it returns, so successive calls walk through started screens in order.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static void assertNothingStarted() {
        // Idles first so a startActivity that was posted gets recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        // Compares only the component's class name, and an intent without a component throws here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void assertDetail(Intent intent, String className, String objectId) {
        assertScreen(DetailExActivity.class, intent);
        assertArrayEquals(new String[]{className, objectId}, intent.getStringArrayExtra("detailParams"));
    }

    /** テストが住所を与えるジオコーダー（ShadowGeocoderはSDK 35の同期版getFromLocationNameを扱わない） */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static and shared by every test in the JVM, so users must clear it themselves, as
         * UtilityTest's setUp does.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
            // Returns a copy of the first min(max, size) stored addresses, whatever the name or
            // bounds. For example, two stored with max 1 gives the first only, and max 0 gives an
            // empty list.
            return new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size())));
        }
    }
}
