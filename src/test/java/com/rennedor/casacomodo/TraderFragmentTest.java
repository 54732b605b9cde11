/*
 * Hosts TraderFragment in a plain FragmentActivity with a category argument and checks its trader
 * rows, taps, reloads and offline row. Rows are compared as sets of "name/description" strings, so
 * their order is not tested. Before each test the current user's Profile rows are deleted so no
 * area filter applies. After each test the fragment is unregistered from the default EventBus if
 * it still is.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TraderFragment: ギャラリーを持つ店舗の一覧、エリアでの絞り込み、タップ、再読み込み、オフライン
 */
@RunWith(RobolectricTestRunner.class)
public class TraderFragmentTest {

    /**
     * Row texts as text() joins them, name and description separated by "/".
     */
    static final String CASA = "カーサコモド/サンプル工務店の本社です。", SECOND = "二番工務店/二番目の工務店です。";
    private TraderFragment fragment;

    @Before
    public void noProfile() throws Exception {
        clearMine("Profile");
    }

    @After
    public void unregister() {
        // 画面を閉じないテストの登録を次のテストへ残さない
        if (fragment != null && EventBus.getDefault().isRegistered(fragment)) EventBus.getDefault().unregister(fragment);
    }

    /** Androidと同じくアクティビティにフラグメントを載せる */
    RecyclerView host() {
        FragmentActivity activity = startScreen(FragmentActivity.class);
        fragment = new TraderFragment();
        Bundle args = new Bundle();
        args.putString("categoryObjectId", "catNewhous");
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.recyclerView);
        // Any row ends the wait, including the offline placeholder.
        await(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** 各行の「店名/説明」 */
    static Set<String> traders(RecyclerView rv) {
        Set<String> rows = new HashSet<>();
        // rows is called again on every loop pass, and each call lays the list out again before
        // row reads that holder.
        for (int i = 0; i < rows(rv).size(); i++) rows.add(row(rv, i));
        return rows;
    }

    @Test
    public void validTradersWithAValidGalleryInTheCategoryAndATapOpensTheirGallery() {
        // trader0003は承認されていない
        RecyclerView rv = host();
        assertEquals(Set.of(CASA, SECOND), traders(rv));
        ImageView picture = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picture);
        // The row's picture loads asynchronously, so a drawable is awaited.
        await(() -> picture.getDrawable() != null);

        // Row order is not fixed, so the expected trader id is taken from whatever row 0 shows.
        String trader = row(rv, 0).equals(CASA) ? TRADER : "trader0002";
        tap(rv, 0);
        Intent intent = next();
        assertScreen(GalleryActivity.class, intent);
        assertArrayEquals(new String[]{trader, "catNewhous"}, intent.getStringArrayExtra("galleryParams"));
    }

    @Test
    public void aReloadEventAndPullToRefreshReloadTheListNarrowedToTheProfileAreas() throws Exception {
        RecyclerView rv = host();
        assertEquals(2, traders(rv).size());
        // プロフィールのエリア2にギャラリーがあるのは二番工務店だけ
        rest("POST", "/classes/Profile", "{\"user\":" + userPointer() + ",\"areas\":{\"__op\":\"AddRelation\",\"objects\":["
                + pointer("Area", "area000002") + "]}}");
        // The fragment reloads on this event only while it is registered on the default bus.
        EventBus.getDefault().post(new ReloadEvent());
        await(() -> traders(rv).equals(Set.of(SECOND)));
        clearMine("Profile");
        // With the profile deleted, the pull must bring back the unfiltered list of two.
        pull(fragment.getView().findViewById(R.id.swipeRefreshLayout));
        await(() -> traders(rv).size() == 2);
    }

    @Test
    public void offlineShowsTheOfflineRowAndATapWarns() {
        offline();
        RecyclerView rv = host();
        assertEquals(List.of("offline"), rows(rv));
        tap(rv, 0);
        assertEquals(OFFLINE_TOAST, ShadowToast.getTextOfLatestToast());
        // 閉じたフラグメントは再読み込みの通知を受けない
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(fragment));
    }
}
