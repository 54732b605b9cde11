package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * 写真一覧: 受け取った写真と追加マークを並べ、写真選択の結果を反映し、決定で一覧を返す
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoStageActivityTest {

    private final ParseApplication app = (ParseApplication) RuntimeEnvironment.getApplication();

    private static ImageCache photo() {
        ImageCache cache = new ImageCache();
        cache.bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        return cache;
    }

    private PhotoStageActivity start(ImageCache... photos) {
        app.setImageCacheList(Arrays.asList(photos));
        return Robolectric.buildActivity(PhotoStageActivity.class).setup().get();
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridView);
    }

    /** 一覧の項目をタップして、開いた写真選択を返す */
    private static PhotoSelectionActivity tap(PhotoStageActivity stage, int position) {
        grid(stage).performItemClick(null, position, position);
        Intent started = shadowOf(stage).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PhotoSelectionActivity.class, started).setup().get();
    }

    /** 写真選択の結果を一覧に返す */
    private static void back(PhotoStageActivity stage, PhotoSelectionActivity selection, int itemId) {
        BusinessDaysActivityTest.menu(selection, R.id.toolbarPhotoSelection, itemId);
        shadowOf(stage).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
    }

    @Test
    public void unchangedPhotoFromTheServerStays() throws Exception {
        TestSupport.user();
        ImageCache server = new ImageCache();
        server.file = ParseQuery.getQuery("Picture").get("picture001").getParseFile("file");
        PhotoStageActivity stage = start(server);

        PhotoSelectionActivity selection = tap(stage, 0);
        back(stage, selection, R.id.action_photoselection_decide);
        assertFalse(shadowOf(selection).getResultIntent().getBooleanExtra("edited", true));
        assertEquals(2, grid(stage).getAdapter().getCount());
        assertSame(server, grid(stage).getAdapter().getItem(0));
    }

    @Test
    public void trashRemovesThatPhoto() {
        ImageCache first = photo(), second = photo();
        PhotoStageActivity stage = start(first, second);
        back(stage, tap(stage, 0), R.id.action_photoselection_trash);
        assertEquals(2, grid(stage).getAdapter().getCount());
        assertSame(second, grid(stage).getAdapter().getItem(0));
    }

    @Test
    public void decideHandsTheListBackWithoutTheAddMark() {
        ImageCache first = photo();
        PhotoStageActivity stage = start(first);
        // 追加マークからは空の写真選択が開く
        PhotoSelectionActivity selection = tap(stage, 1);
        assertEquals(View.VISIBLE, selection.findViewById(R.id.emptyMessage).getVisibility());
        selection.findViewById(R.id.buttonCamera).performClick();
        Bitmap taken = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(selection).receiveResult(shadowOf(selection).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", taken));
        back(stage, selection, R.id.action_photoselection_decide);
        assertEquals(3, grid(stage).getAdapter().getCount());

        BusinessDaysActivityTest.menu(stage, R.id.toolbarPhotoStage, R.id.action_photostage_decide);
        assertEquals(Activity.RESULT_OK, shadowOf(stage).getResultCode());
        List<ImageCache> list = app.getImageCacheList();
        assertEquals(2, list.size());
        assertSame(first, list.get(0));
        assertSame(taken, list.get(1).bitmap);
        assertNull(app.getImageCache());
    }
}
