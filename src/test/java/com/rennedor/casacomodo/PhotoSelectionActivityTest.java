package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 写真選択: ライブラリ（縮小）・カメラ・トリミングで選んだ写真を決定で返す
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSelectionActivityTest {

    private final ParseApplication app = (ParseApplication) RuntimeEnvironment.getApplication();

    /** 写真一覧の追加マークから開いたときと同じ（空の受け渡し） */
    private PhotoSelectionActivity start(Intent intent) {
        intent.setClass(app, PhotoSelectionActivity.class).putExtra("hasImageCache", true);
        return Robolectric.buildActivity(PhotoSelectionActivity.class, intent).setup().get();
    }

    /** ライブラリで選ばれる写真（content URIのPNG） */
    private Intent libraryPicture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + width);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(uri);
    }

    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.picture)).getDrawable()).getBitmap();
    }

    /** 決定して、新しい写真として受け渡されたものを返す */
    private Bitmap decideNew(PhotoSelectionActivity activity) {
        BusinessDaysActivityTest.menu(activity, R.id.toolbarPhotoSelection, R.id.action_photoselection_decide);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("selection", false));
        assertTrue(result.getBooleanExtra("edited", false));
        assertTrue(app.getImageCache().file.isDirty());
        return app.getImageCache().bitmap;
    }

    @Test
    public void libraryPictureIsScaledIntoMaxSize() {
        PhotoSelectionActivity activity = start(new Intent().putExtra("maxSize", new int[]{100, 80}));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());
        activity.findViewById(R.id.buttonLibrary).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, libraryPicture(400, 300));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());
        Bitmap bitmap = decideNew(activity);
        assertEquals(100, bitmap.getWidth());
        assertEquals(75, bitmap.getHeight());
    }

    @Test
    public void cameraThumbnailIsTaken() {
        PhotoSelectionActivity activity = start(new Intent());
        activity.findViewById(R.id.buttonCamera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // 取り消し（データなし）では何も変わらない
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());

        activity.findViewById(R.id.buttonCamera).performClick();
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertEquals(160, shown(activity).getWidth());
        assertEquals(160, decideNew(activity).getWidth());
    }

    @Test
    public void cropScreenGivesTheFinalPicture() {
        PhotoSelectionActivity activity = start(new Intent().putExtra("crop", true));
        activity.findViewById(R.id.buttonLibrary).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picked = libraryPicture(300, 300);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked.getData(), crop.getData());
        assertEquals(1024, crop.getIntExtra("outputX", 0));
        assertEquals(768, crop.getIntExtra("outputY", 0));
        Bitmap cropped = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(1024, shown(activity).getWidth());
        assertEquals(768, decideNew(activity).getHeight());
        assertFalse(activity.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);
    }
}
