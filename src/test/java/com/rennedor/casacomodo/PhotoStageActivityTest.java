/*
 * Checks the photo stage grid, which shows the application's image cache list plus an add mark at
 * the end. Each test seeds that list, taps a cell to launch photo selection, runs a selection menu
 * item, and passes the result back by hand. An unchanged photo stays the same object and trash
 * removes it. An added photo lands at the end of the list handed back on decide, without the add
 * mark.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.GridView;

import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * PhotoStageActivity: 写真選択の結果（そのまま・削除・追加）と、決定で返す一覧
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoStageActivityTest {

    private final ParseApplication app = (ParseApplication) RuntimeEnvironment.getApplication();

    private static ImageCache photo() {
        ImageCache cache = new ImageCache();
        cache.bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        return cache;
    }

    /**
     * Seeds the application's list first, so the grid built when the screen starts shows these
     * photos.
     */
    private PhotoStageActivity start(ImageCache... photos) {
        app.setImageCacheList(Arrays.asList(photos));
        return startScreen(PhotoStageActivity.class);
    }

    private static Adapter grid(Activity stage) {
        return ((GridView) stage.findViewById(R.id.gridView)).getAdapter();
    }

    /** 項目をタップして開いた写真選択 */
    private static PhotoSelectionActivity tap(PhotoStageActivity stage, int position) {
        ((GridView) stage.findViewById(R.id.gridView)).performItemClick(null, position, position);
        // The tap launches selection for a result. The launched intent is taken from the queue and
        // used to start a real PhotoSelectionActivity, because Robolectric does not run the
        // launched screen.
        Intent started = shadowOf(stage).getNextStartedActivityForResult().intent;
        return startScreen(PhotoSelectionActivity.class, started);
    }

    /** 写真選択のメニューを押し、結果を一覧に返す */
    private static Intent back(PhotoStageActivity stage, PhotoSelectionActivity selection, int itemId) {
        menu(selection, R.id.toolbarPhotoSelection, itemId);
        // Robolectric does not pass results between activities, so the selection's result code and
        // intent are handed to the stage under the intent that started it.
        shadowOf(stage).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        return shadowOf(selection).getResultIntent();
    }

    @Test
    public void unchangedPhotoFromTheServerStays() throws Exception {
        user();
        ImageCache server = new ImageCache();
        server.file = ParseQuery.getQuery("Picture").get("picture001").getParseFile("file");
        PhotoStageActivity stage = start(server);
        // Deciding without a change reports edited as false. The default is true, so a missing
        // extra fails. The grid keeps this same object plus the add mark, 2 cells in all.
        assertFalse(back(stage, tap(stage, 0), R.id.action_photoselection_decide).getBooleanExtra("edited", true));
        assertEquals(2, grid(stage).getCount());
        assertSame(server, grid(stage).getItem(0));
    }

    @Test
    public void trashRemovesThatPhoto() {
        ImageCache second = photo();
        PhotoStageActivity stage = start(photo(), second);
        back(stage, tap(stage, 0), R.id.action_photoselection_trash);
        // Two photos plus the add mark made 3 cells. Removing the first leaves 2, with the second
        // photo moved to position 0.
        assertEquals(2, grid(stage).getCount());
        assertSame(second, grid(stage).getItem(0));
    }

    @Test
    public void decideHandsTheListBackWithoutTheAddMark() {
        ImageCache first = photo();
        PhotoStageActivity stage = start(first);
        // 追加マークから開いた写真選択でカメラの写真を決定する
        PhotoSelectionActivity selection = tap(stage, 1);
        selection.findViewById(R.id.buttonCamera).performClick();
        Bitmap taken = photo().bitmap;
        // Robolectric does not run the camera, so a capture result holding the thumbnail under
        // data is handed straight to the selection screen.
        shadowOf(selection).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent().putExtra("data", taken));
        back(stage, selection, R.id.action_photoselection_decide);
        assertEquals(3, grid(stage).getCount());

        menu(stage, R.id.toolbarPhotoStage, R.id.action_photostage_decide);
        assertEquals(Activity.RESULT_OK, shadowOf(stage).getResultCode());
        List<ImageCache> list = app.getImageCacheList();
        // The grid had 3 cells, but the list handed back holds 2 because the add mark is dropped,
        // with the new photo last.
        assertEquals(2, list.size());
        assertSame(first, list.get(0));
        assertSame(taken, list.get(1).bitmap);
    }
}
