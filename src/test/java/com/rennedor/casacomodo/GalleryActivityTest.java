package com.rennedor.casacomodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GalleryActivity / GalleryFragment: トップメニュー2・4・5・6と店舗一覧からの一覧、空・オフライン・引っ張って更新
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    static final String TRADER = "ZHzVFlDUkp";

    static AppCompatActivity gallery(String[] params, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("galleryParams", params);
        if (code != null) intent.putExtra("categoryCodes", new String[]{code});
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    /** 一覧を画面に配置して、各行のタグ（文字の行はタイトル、ClipActivityではtext1）を返す */
    static List<String> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView title = row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(android.R.id.text1);
            rows.add(title != null ? title.getText().toString() : (String) row.getTag());
        }
        return rows;
    }

    /** 読み込みが終わるまで待って行を返す */
    static List<String> loadedRows(Activity activity) {
        TestSupport.await(() -> activity.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return rows(activity.findViewById(R.id.recyclerView));
    }

    /** RecyclerItemClickListenerが拾う指のDOWN/UPで行をタップする */
    static void tap(RecyclerView rv, int position) {
        rows(rv);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** 次に開かれた画面（非同期に開くものは待つ） */
    static Intent next() {
        Intent[] started = new Intent[1];
        TestSupport.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static void assertDetail(Intent intent, String className, String objectId) {
        assertEquals(DetailExActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{className, objectId}, intent.getStringArrayExtra("detailParams"));
    }

    @Test
    public void topMenuEntriesListTheirCategoryNewestFirstAndOpenTheDetail() {
        String[][] entries = {
                {"暮らしコラム", "casacomodo_column", "コラム 1"},
                // 削除済み・未承認・他の工務店の新築は出ない
                {"施工ギャラリー", "casacomodo_newhouse", "新築 2", "新築 1"},
                {"リフォーム実例", "casacomodo_reform", "リフォーム 1"},
                {"お客様の声", "casacomodo_voice", "お客様の声 1"}};
        for (String[] entry : entries) {
            AppCompatActivity activity = gallery(new String[]{TRADER, entry[0]}, entry[1]);
            assertEquals(entry[0], activity.getSupportActionBar().getTitle());
            assertEquals(Arrays.asList(entry).subList(2, entry.length), loadedRows(activity));
            if (entry[1].equals("casacomodo_newhouse")) {
                tap(activity.findViewById(R.id.recyclerView), 0);
                assertDetail(next(), "Gallery", "gallery003");
            }
        }
    }

    @Test
    public void traderListPassesCategoryObjectIdWhoseNameIsTheTitle() {
        AppCompatActivity activity = gallery(new String[]{TRADER, "catNewhous"}, null);
        assertEquals(Arrays.asList("新築 2", "新築 1"), loadedRows(activity));
        assertEquals("新築施工例", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void emptyCategoryShowsEmptyRowUntilPullToRefreshFindsANewGallery() throws Exception {
        AppCompatActivity activity = gallery(new String[]{TRADER, "スタンプ"}, "casacomodo_stamp");
        assertEquals(Arrays.asList("empty"), loadedRows(activity));
        String title = "新着 " + System.nanoTime();
        String json = "{'title':'" + title + "','deleted':false,'validation':true,'categories':[{'__type':'Pointer','className':'Category',"
                + "'objectId':'catStamp01'}],'office':{'__type':'Pointer','className':'Office','objectId':'ei2ZnjG0jY'}}";
        String id = TestSupport.rest("POST", "/classes/Gallery", json.replace('\'', '"')).getString("objectId");
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
            RecyclerView rv = activity.findViewById(R.id.recyclerView);
            TestSupport.await(() -> rows(rv).equals(Arrays.asList(title)));
        } finally {
            TestSupport.rest("DELETE", "/classes/Gallery/" + id, null);
        }
    }

    @Test
    public void offlineShowsOfflineRowAndTapOnlyWarns() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppCompatActivity activity = gallery(new String[]{TRADER, "お客様の声"}, "casacomodo_voice");
        assertEquals(Arrays.asList("offline"), loadedRows(activity));
        tap(activity.findViewById(R.id.recyclerView), 0);
        assertEquals("ネットワークへ接続できません 通信状況を確認してください", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
