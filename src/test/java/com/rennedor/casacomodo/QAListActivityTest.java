package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

/**
 * QAListActivity: 承認済みのQ&Aだけの一覧、回答の表示、空・オフラインの行、引っ張って更新、質問フォームを開くメニュー
 * （下の補助はQ&A・クリップ・予約・店舗一覧のテストが共用する）
 */
@RunWith(RobolectricTestRunner.class)
public class QAListActivityTest {

    static final String OFFLINE_TOAST = "ネットワークへ接続できません 通信状況を確認してください";

    /** 行（またはダイアログ）の中の文字を "/" でつないで返す */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = text(((ViewGroup) view).getChildAt(i));
            if (!t.isEmpty()) b.append(b.length() > 0 ? "/" : "").append(t);
        }
        return b.toString();
    }

    static String row(RecyclerView rv, int position) {
        GalleryActivityTest.rows(rv);
        return text(rv.findViewHolderForAdapterPosition(position).itemView);
    }

    /** 表示中のダイアログの文字（無ければ空） */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : "";
    }

    static void longPress(RecyclerView rv, int position) {
        GalleryActivityTest.rows(rv);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** 引っ張って更新（SwipeRefreshLayoutが呼ぶリスナー） */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    static JSONArray find(String className, String where) throws Exception {
        return TestSupport.rest("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** 今のユーザーの行（Profile・Pocket）を消す：同じJVMのテストは同じ匿名ユーザーを使う */
    static void clearMine(String className) throws Exception {
        JSONArray mine = find(className, "{\"user\":" + pointer("_User", TestSupport.user().getObjectId()) + "}");
        for (int i = 0; i < mine.length(); i++) TestSupport.rest("DELETE", "/classes/" + className + "/" + mine.getJSONObject(i).getString("objectId"), null);
    }

    static Activity list(String categoryCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QAListActivity.class)
                .putExtra("qaListParams", new String[]{"ZHzVFlDUkp", categoryCode, "建築Q&A"});
        Activity activity = Robolectric.buildActivity(QAListActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        TestSupport.await(() -> rv.getAdapter().getItemCount() > 0);
        return activity;
    }

    @Test
    public void onlyApprovedQuestionsAndATapShowsTheAnswer() {
        Activity activity = list("pockehousing_qanda_building");
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // 未承認(qa00000006)・削除済み(qa00000007)は出ない
        assertEquals(Arrays.asList("見積もりは無料ですか？"), GalleryActivityTest.rows(rv));
        assertEquals("建築Q&A", ((Toolbar) activity.findViewById(R.id.toolbarQAList)).getTitle());
        GalleryActivityTest.tap(rv, 0);
        assertTrue(dialogText().contains("無料です。"));
    }

    @Test
    public void noQuestionsShowTheEmptyRowAndPullToRefreshFindsANewOne() throws Exception {
        String code = "qa_test_" + System.nanoTime();
        String category = TestSupport.rest("POST", "/classes/Category", "{\"code\":\"" + code + "\"}").getString("objectId");
        Activity activity = list(code);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("empty"), GalleryActivityTest.rows(rv));
        GalleryActivityTest.tap(rv, 0);
        assertEquals("", dialogText());

        String qa = TestSupport.rest("POST", "/classes/QuestionAnswer", "{\"question\":\"" + code + "?\",\"answer\":\"a\",\"deleted\":false,\"validation\":true,"
                + "\"trader\":" + pointer("Trader", "ZHzVFlDUkp") + ",\"category\":" + pointer("Category", category) + "}").getString("objectId");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        TestSupport.await(() -> GalleryActivityTest.rows(rv).equals(Arrays.asList(code + "?")));
        assertEquals(false, swipe.isRefreshing());
        TestSupport.rest("DELETE", "/classes/QuestionAnswer/" + qa, null);
        TestSupport.rest("DELETE", "/classes/Category/" + category, null);
    }

    @Test
    public void offlineShowsTheOfflineRowAndATapWarns() {
        offline();
        Activity activity = list("pockehousing_qanda_building");
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("offline"), GalleryActivityTest.rows(rv));
        GalleryActivityTest.tap(rv, 0);
        assertEquals(OFFLINE_TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals("", dialogText());
    }

    @Test
    public void menuSendOpensTheQuestionForm() {
        Activity activity = list("pockehousing_qanda_building");
        Toolbar toolbar = activity.findViewById(R.id.toolbarQAList);
        TestSupport.await(() -> toolbar.getMenu().findItem(R.id.action_send) != null);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_send));
        assertEquals(QAFormActivity.class.getName(), GalleryActivityTest.next().getComponent().getClassName());
    }
}
