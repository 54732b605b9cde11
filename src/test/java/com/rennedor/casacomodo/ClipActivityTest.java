package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ClipActivity: ユーザーのクリップ（イベント/ギャラリー、削除・公開停止は赤）、有効なものだけ開く、長押しで削除、空の行、引っ張って更新
 */
@RunWith(RobolectricTestRunner.class)
public class ClipActivityTest {

    static String user() {
        return QAListActivityTest.pointer("_User", TestSupport.user().getObjectId());
    }

    /** 今のユーザーのクリップを作り直して一覧を開く（"Event/event00001" の形） */
    static Activity clips(String... documents) throws Exception {
        QAListActivityTest.clearMine("Pocket");
        for (String document : documents) {
            String[] d = document.split("/");
            TestSupport.rest("POST", "/classes/Pocket", "{\"user\":" + user() + ",\"document\":[" + QAListActivityTest.pointer(d[0], d[1]) + "]}");
        }
        Activity activity = Robolectric.buildActivity(ClipActivity.class).setup().get();
        TestSupport.await(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return activity;
    }

    @Test
    public void clipsWithTheirLabelsAndOnlyValidOnesOpen() throws Exception {
        // article001 は 11001-12000 のカテゴリに無いので出ない
        RecyclerView rv = clips("Event/event00001", "Gallery/gallery002", "Gallery/gallery004", "Gallery/gallery005", "Article/article001")
                .findViewById(R.id.recyclerView);
        List<String> titles = GalleryActivityTest.rows(rv), rows = new ArrayList<>();
        for (String title : Arrays.asList("完成見学会 1", "新築 1", "新築 削除済み", "新築 未承認")) {
            TextView second = rv.findViewHolderForAdapterPosition(titles.indexOf(title)).itemView.findViewById(android.R.id.text2);
            rows.add(title + "/" + second.getText() + (second.getCurrentTextColor() == Color.RED ? "/red" : ""));
        }
        assertEquals(Arrays.asList("完成見学会 1/イベント", "新築 1/ギャラリー", "新築 削除済み/削除されています/red", "新築 未承認/公開停止中です/red"), rows);
        assertEquals(4, titles.size());

        GalleryActivityTest.tap(rv, titles.indexOf("新築 削除済み"));
        GalleryActivityTest.tap(rv, titles.indexOf("新築 未承認"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        GalleryActivityTest.tap(rv, titles.indexOf("完成見学会 1"));
        GalleryActivityTest.assertDetail(GalleryActivityTest.next(), "Event", "event00001");
    }

    @Test
    public void longPressAndOkDeletesThenPullToRefreshFindsANewClip() throws Exception {
        Activity activity = clips("Gallery/gallery003");
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        QAListActivityTest.longPress(rv, 0);
        assertTrue(QAListActivityTest.dialogText().contains("削除してもよろしいですか？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> GalleryActivityTest.rows(rv).equals(Arrays.asList("empty")));
        assertEquals(0, QAListActivityTest.find("Pocket", "{\"user\":" + user() + "}").length());

        TestSupport.rest("POST", "/classes/Pocket", "{\"user\":" + user() + ",\"document\":[" + QAListActivityTest.pointer("Gallery", "gallery006") + "]}");
        QAListActivityTest.pull(activity.findViewById(R.id.swipeRefreshLayout));
        TestSupport.await(() -> GalleryActivityTest.rows(rv).equals(Arrays.asList("リフォーム 1")));
    }
}
