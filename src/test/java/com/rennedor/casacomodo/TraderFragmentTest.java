package com.rennedor.casacomodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * TraderFragment: カテゴリに有効なギャラリーを持つ店舗（プロフィールのエリアで絞る）、タップでギャラリー、ReloadEventと引っ張って更新、オフライン
 */
@RunWith(RobolectricTestRunner.class)
public class TraderFragmentTest {

    static final String CASA = "カーサコモド/サンプル工務店の本社です。", SECOND = "二番工務店/二番目の工務店です。";
    private TraderFragment fragment;

    @Before
    public void noProfile() throws Exception {
        QAListActivityTest.clearMine("Profile");
    }

    @After
    public void unregister() {
        // TraderFragmentは登録を解かないので、次のテストへ残さない
        if (fragment != null && EventBus.getDefault().isRegistered(fragment)) EventBus.getDefault().unregister(fragment);
    }

    static void areas(String area) throws Exception {
        TestSupport.rest("POST", "/classes/Profile", "{\"user\":" + QAListActivityTest.pointer("_User", TestSupport.user().getObjectId())
                + ",\"areas\":{\"__op\":\"AddRelation\",\"objects\":[" + QAListActivityTest.pointer("Area", area) + "]}}");
    }

    /** Androidと同じくアクティビティにフラグメントを載せる */
    RecyclerView host() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new TraderFragment();
        Bundle args = new Bundle();
        args.putString("categoryObjectId", "catNewhous");
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.recyclerView);
        TestSupport.await(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** 各行の「店名/説明」 */
    static Set<String> traders(RecyclerView rv) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < GalleryActivityTest.rows(rv).size(); i++) rows.add(QAListActivityTest.row(rv, i));
        return rows;
    }

    @Test
    public void validTradersWithAValidGalleryInTheCategoryAndATapOpensTheirGallery() {
        // trader0003は承認されていない
        RecyclerView rv = host();
        assertEquals(new HashSet<>(Arrays.asList(CASA, SECOND)), traders(rv));
        ImageView picture = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picture);
        TestSupport.await(() -> picture.getDrawable() != null);

        String trader = QAListActivityTest.row(rv, 0).equals(CASA) ? "ZHzVFlDUkp" : "trader0002";
        GalleryActivityTest.tap(rv, 0);
        Intent intent = GalleryActivityTest.next();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{trader, "catNewhous"}, intent.getStringArrayExtra("galleryParams"));
    }

    @Test
    public void theProfileAreasNarrowTheList() throws Exception {
        // エリア1には無効な工務店(trader0003)のギャラリーもある
        areas("area000001");
        assertEquals(new HashSet<>(Arrays.asList(CASA)), traders(host()));
    }

    @Test
    public void aReloadEventAndPullToRefreshReloadTheList() throws Exception {
        RecyclerView rv = host();
        assertEquals(2, traders(rv).size());
        areas("area000002");
        EventBus.getDefault().post(new ReloadEvent());
        TestSupport.await(() -> traders(rv).equals(new HashSet<>(Arrays.asList(SECOND))));
        QAListActivityTest.clearMine("Profile");
        QAListActivityTest.pull(fragment.getView().findViewById(R.id.swipeRefreshLayout));
        TestSupport.await(() -> traders(rv).size() == 2);
    }

    @Test
    public void offlineShowsTheOfflineRowAndATapWarns() {
        QAListActivityTest.offline();
        RecyclerView rv = host();
        assertEquals(Arrays.asList("offline"), GalleryActivityTest.rows(rv));
        GalleryActivityTest.tap(rv, 0);
        assertEquals(QAListActivityTest.OFFLINE_TOAST, ShadowToast.getTextOfLatestToast());
    }
}
