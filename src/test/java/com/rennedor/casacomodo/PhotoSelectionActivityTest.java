/*
 * Checks the photo selection screen, with Robolectric results standing in for the external
 * library, camera and crop apps. Each test starts the screen and clicks a button to launch the
 * external intent. It then feeds a result back through receive or crop and presses decide, which
 * must hand over an edited picture through the application's image cache. Library pictures are
 * scaled to fit maxSize and camera thumbnails are kept as they are. In crop mode the picked or
 * taken image goes through a square crop.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * PhotoSelectionActivity: ライブラリ（縮小）・カメラ・トリミングの写真を決定で渡す
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSelectionActivityTest {

    /**
     * The application holds the shared image cache that decide fills, and its content resolver is
     * where test pictures are registered.
     */
    private final ParseApplication app = (ParseApplication) RuntimeEnvironment.getApplication();

    /** 追加マークから開いたときと同じく開き、ボタンで外部アプリを呼ぶ */
    private PhotoSelectionActivity start(Intent intent, int buttonId) {
        intent.putExtra("hasImageCache", true);
        PhotoSelectionActivity activity = startScreen(PhotoSelectionActivity.class, intent);
        activity.findViewById(buttonId).performClick();
        return activity;
    }

    /** 外部アプリの結果を返し、画面に出た写真を返す */
    private static Bitmap receive(Activity activity, Intent data) {
        // getNextStartedActivityForResult takes the launched intent off the queue, so
        // receiveResult can route the result to the matching request. The picture must then be a
        // BitmapDrawable.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        ImageView picture = activity.findViewById(R.id.picture);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    /** 決定で新しい写真として受け渡されたもの */
    private Bitmap decided(PhotoSelectionActivity activity) {
        // The empty message must be hidden once a picture is shown, before decide is pressed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());
        menu(activity, R.id.toolbarPhotoSelection, R.id.action_photoselection_decide);
        // The result carries edited set to true, and the cache's ParseFile is dirty, meaning it
        // has not yet been uploaded.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("edited", false));
        assertTrue(app.getImageCache().file.isDirty());
        return app.getImageCache().bitmap;
    }

    private Intent libraryPicture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The width is part of the URI, so pictures of different sizes register under different
        // content URIs.
        Uri uri = Uri.parse("content://media/external/images/media/" + width);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(uri);
    }

    @Test
    public void libraryPictureIsScaledIntoMaxSize() {
        PhotoSelectionActivity activity = start(new Intent().putExtra("maxSize", new int[]{100, 80}), R.id.buttonLibrary);
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        // A 400x300 picture in a 100x80 box is limited by its width: the factor is 100/400 = 0.25,
        // which gives 100x75. The height check after decide confirms the 75.
        assertEquals(100, receive(activity, libraryPicture(400, 300)).getWidth());
        assertEquals(75, decided(activity).getHeight());
    }

    @Test
    public void cameraThumbnailIsTaken() {
        PhotoSelectionActivity activity = start(new Intent(), R.id.buttonCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The thumbnail comes back under the data extra and must equal the bitmap shown.
        assertEquals(thumbnail, receive(activity, new Intent().putExtra("data", thumbnail)));
        assertEquals(160, decided(activity).getWidth());
    }

    /** トリミング画面として、sourceを切り抜いた正方形の写真を出力先に書いて返す */
    private Bitmap crop(Activity activity, Uri source) throws Exception {
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        // outputX and outputY must be equal. Their defaults differ (0 and 1), so the check fails
        // if both are missing.
        assertEquals(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 1));
        try (OutputStream out = app.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // The 1024 square written to EXTRA_OUTPUT is what the screen must show after a result
            // that carries no data.
            Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return receive(activity, new Intent());
    }

    @Test
    public void cropScreenGivesTheFinalPictureOfALibraryPictureOrAPhoto() throws Exception {
        PhotoSelectionActivity activity = start(new Intent().putExtra("crop", true), R.id.buttonLibrary);
        Intent picked = libraryPicture(300, 300);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals(1024, crop(activity, picked.getData()).getWidth());
        assertEquals(1024, decided(activity).getHeight());

        // カメラは撮った写真を出力先に書き、それをトリミングする
        activity = start(new Intent().putExtra("crop", true), R.id.buttonCamera);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null data intent is passed because a full-size camera capture writes to EXTRA_OUTPUT
        // instead of returning data.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1024, crop(activity, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getHeight());
    }
}
