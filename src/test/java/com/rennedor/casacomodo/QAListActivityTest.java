/*
 * Drives the Q&A list screen against the local parse-server through TestSupport. Each test starts
 * the screen with a parameter array and waits for its first rows, then checks the rows, the answer
 * dialog, pull-to-refresh, the offline row or the toolbar menu. One test creates its own category
 * and question over REST and deletes them at the end, so its list starts empty whatever the seeded
 * data holds.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * QAListActivity: 承認済みのQ&Aの一覧と回答、空・オフラインの行、引っ張って更新、質問フォームへ
 */
@RunWith(RobolectricTestRunner.class)
public class QAListActivityTest {

    /**
     * The extras array is in the order trader id, category code, toolbar title. The method returns
     * only once loadedRows sees at least one row, and the empty and offline placeholder rows count
     * as rows.
     */
    static Activity list(String categoryCode) {
        Intent intent = new Intent()
                .putExtra("qaListParams", new String[]{TRADER, categoryCode, "建築Q&A"});
        Activity activity = startScreen(QAListActivity.class, intent);
        loadedRows(activity);
        return activity;
    }

    @Test
    public void onlyApprovedQuestionsAndATapShowsTheAnswer() {
        Activity activity = list("pockehousing_qanda_building");
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // 未承認(qa00000006)・削除済み(qa00000007)は出ない
        assertEquals(List.of("見積もりは無料ですか？"), rows(rv));
        assertEquals("建築Q&A", ((Toolbar) activity.findViewById(R.id.toolbarQAList)).getTitle());
        tap(rv, 0);
        assertTrue(dialogText().contains("無料です。"));
        // 引っ張った直後、読み込み中の一覧に古い行は残らない
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        assertFalse(rows(rv).contains("見積もりは無料ですか？"));
        // await keeps idling the looper until the reloaded query puts the same single row back.
        await(() -> rows(rv).equals(List.of("見積もりは無料ですか？")));
    }

    @Test
    public void noQuestionsShowTheEmptyRowAndPullToRefreshFindsANewOne() throws Exception {
        // nanoTime makes the category code unique per run, so no seeded or leftover question can
        // match it.
        String code = "qa_test_" + System.nanoTime();
        String category = rest("POST", "/classes/Category", "{\"code\":\"" + code + "\"}").getString("objectId");
        Activity activity = list(code);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertEquals(List.of("empty"), rows(rv));
        // Tapping the "empty" placeholder must open no dialog, and dialogText gives "" when none
        // is showing.
        tap(rv, 0);
        assertEquals("", dialogText());

        String qa = rest("POST", "/classes/QuestionAnswer", "{\"question\":\"" + code + "?\",\"answer\":\"a\",\"deleted\":false,\"validation\":true,"
                + "\"trader\":" + pointer("Trader", TRADER) + ",\"category\":" + pointer("Category", category) + "}").getString("objectId");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        await(() -> rows(rv).equals(List.of(code + "?")));
        // Once the new row is shown, the refresh spinner must already be stopped.
        assertFalse(swipe.isRefreshing());
        rest("DELETE", "/classes/QuestionAnswer/" + qa, null);
        rest("DELETE", "/classes/Category/" + category, null);
    }

    @Test
    public void offlineShowsTheOfflineRowAndATapWarns() {
        offline();
        RecyclerView rv = list("pockehousing_qanda_building").findViewById(R.id.recyclerView);
        assertEquals(List.of("offline"), rows(rv));
        tap(rv, 0);
        // An offline tap must show the offline toast and still open no dialog.
        assertEquals(OFFLINE_TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals("", dialogText());
    }

    @Test
    public void menuSendOpensTheQuestionForm() {
        // The menu item goes straight to onOptionsItemSelected, and next waits until the form's
        // intent is recorded.
        menu(list("pockehousing_qanda_building"), R.id.toolbarQAList, R.id.action_send);
        assertScreen(QAFormActivity.class, next());
    }
}
