/*
 * Checks the clip list screen against server data. Each test first rebuilds the current user's
 * Pocket records through the REST helpers, then opens the screen and inspects its rows. It covers
 * the labels and red colour of deleted or unapproved items, and that only valid clips open a
 * detail. It also covers a refused query ending on the empty row, and a long press delete that
 * still hits the pressed clip after a reload.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClipActivity: クリップの一覧（種類と赤の表示）、開く・長押しで削除・引っ張って更新
 */
@RunWith(RobolectricTestRunner.class)
public class ClipActivityTest {

    /**
     * Creates one Pocket owned by the current user whose document array holds a single pointer. It
     * returns the new objectId so a test can later delete exactly that record.
     */
    static String clip(String className, String objectId) throws Exception {
        return rest("POST", "/classes/Pocket", "{\"user\":" + userPointer() + ",\"document\":[" + pointer(className, objectId) + "]}").getString("objectId");
    }

    /** 今のユーザーのクリップを作り直して一覧を開く（"Event/event00001" の形） */
    static Activity clips(String... documents) throws Exception {
        clearMine("Pocket");
        for (String document : documents) {
            // Each argument needs one slash, with the class before it and the objectId after it;
            // "Gallery/gallery002" gives d[0] = Gallery and d[1] = gallery002.
            String[] d = document.split("/");
            clip(d[0], d[1]);
        }
        Activity activity = startScreen(ClipActivity.class);
        loadedRows(activity);
        return activity;
    }

    @Test
    public void clipsWithTheirLabelsAndOnlyValidOnesOpen() throws Exception {
        // article001 と会社概要は 11001-12000 のカテゴリに無いので出ない（ほかのクリップは残る）
        RecyclerView rv = clips("CompanyProfile/companyp01", "Event/event00001", "Gallery/gallery002", "Gallery/gallery004",
                "Gallery/gallery005", "Article/article001")
                .findViewById(R.id.recyclerView);
        List<String> titles = rows(rv), rows = new ArrayList<>();
        for (String title : List.of("完成見学会 1", "新築 1", "新築 削除済み", "新築 未承認")) {
            TextView second = rv.findViewHolderForAdapterPosition(titles.indexOf(title)).itemView.findViewById(android.R.id.text2);
            // Each entry is built as title/second line, with /red added only when the second line
            // is drawn in Color.RED, so one list comparison checks both the label and the colour.
            rows.add(title + "/" + second.getText() + (second.getCurrentTextColor() == Color.RED ? "/red" : ""));
        }
        assertEquals(List.of("完成見学会 1/イベント", "新築 1/ギャラリー", "新築 削除済み/削除されています/red", "新築 未承認/公開停止中です/red"), rows);
        // Six clips were made but only four rows appear, because the two items noted above are
        // absent.
        assertEquals(4, titles.size());

        tap(rv, titles.indexOf("新築 削除済み"));
        tap(rv, titles.indexOf("新築 未承認"));
        assertNothingStarted();
        tap(rv, titles.indexOf("完成見学会 1"));
        assertDetail(next(), "Event", "event00001");
    }

    @Test
    public void aRefusedQueryEndsOnTheEmptyRow() throws Exception {
        clearMine("Pocket");
        clip("Gallery", "gallery002");
        // The finally block turns the refusal off again so that later tests can query Pocket.
        refuse("Pocket", "find", true);
        try {
            assertEquals(List.of("empty"), loadedRows(startScreen(ClipActivity.class)));
        } finally {
            refuse("Pocket", "find", false);
        }
    }

    @Test
    public void longPressAndOkDeletesThePressedClipEvenAfterAReloadThenPullToRefreshFindsANewClip() throws Exception {
        clearMine("Pocket");
        Map<String, String> pockets = Map.of("新築 2", clip("Gallery", "gallery003"), "リフォーム 1", clip("Gallery", "gallery006"));
        Activity activity = startScreen(ClipActivity.class);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        List<String> titles = loadedRows(activity);
        // Position 1 is the second loaded title. The clip at titles.get(0) is deleted on the
        // server next, so after the pull only the pressed clip is left.
        longPress(rv, 1);
        assertTrue(dialogText().contains("削除してもよろしいですか？"));
        // 確認中に上の行が消えて読み直されても、押した行のクリップを消す
        rest("DELETE", "/classes/Pocket/" + pockets.get(titles.get(0)), null);
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        // After the reload one row is left, and the pressed clip now sits at position 0. Pressing
        // OK next must still delete that clip.
        await(() -> rows(rv).size() == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rows(rv).equals(List.of("empty")));
        // The server holds no Pocket for this user, so both the deleted neighbour and the pressed
        // clip are gone.
        assertEquals(0, find("Pocket", "{\"user\":" + userPointer() + "}").length());

        clip("Gallery", "gallery006");
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        await(() -> rows(rv).equals(List.of("リフォーム 1")));
    }
}
