/*
 * Lets the user pick one photo from the camera or the gallery, optionally crop it, and then hand
 * it back to the caller. The current photo is passed in, and the result passed back, through
 * ImageCache objects held by ParseApplication; the extras passed in set the size limit, whether to
 * crop, and a tag that is echoed back. Camera and gallery results either go straight through
 * scalingBitmap or are first sent to the system crop screen, which writes crop.png in the cache
 * directory through a FileProvider uri. setBitmapToImageCache then stores the bitmap together with
 * a JPEG ParseFile. The decide and trash menu items finish with a result intent whose selection
 * and edited flags tell the caller what happened.
 */
package com.rennedor.casacomodo;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/*
 * 写真選択ページ用Activity
 */
public class PhotoSelectionActivity extends AppCompatActivity {
    /*
     * 定数
     */
    private static final int REQUESTCODE_CAMERA = 0;
    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private static final int REQUESTCODE_LIBRARY = 1;
    private static final int REQUESTCODE_CROP = 2;

    /*
     * メンバ変数
     */
    // Viewのフィールド
    private Toolbar toolbar;

    // その他のフィールド
    private ImageCache imageCache = null;
    private MenuItem decideMenuItem = null;
    private MenuItem trashMenuItem = null;
    /**
     * Default limits for a landscape picture; scalingBitmap swaps them for portrait pictures, and
     * cropIntent uses maxWidth for both sides.
     */
    private int maxWidth = 1024;
    private int maxHeight = 768;
    private boolean crop = false;
    private String tag = "";

    /*
     * 画面生成時実行
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selection);

        // Reads the launch extras in order: the image cache, then maxSize, crop and tag.
        Intent intent = getIntent();

        // 呼び出し元でImageCacheを使用している場合は、取り出す
        if (intent.hasExtra("hasImageCache") && intent.getBooleanExtra("hasImageCache", true)) {
            // The caller places the cache in the application before starting this screen; it is
            // cleared right after being read so a stale cache is not picked up later.
            ParseApplication app = (ParseApplication) getApplication();
            imageCache = app.getImageCache();
            app.clearImageCache();
        }

        // サイズ関係(Int配列を受け取る設計)
        if (intent.hasExtra("maxSize")) {
            // Expects width at index 0 and height at index 1.
            int[] size = intent.getIntArrayExtra("maxSize");
            maxWidth = size[0];
            maxHeight = size[1];
        }

        if (intent.hasExtra("crop") && intent.getBooleanExtra("crop", true)) {
            crop = true;
        }

        // タグ(identifier)を受け取る
        if (intent.hasExtra("tag")) {
            tag = intent.getStringExtra("tag");
        }

        // ImageViewの設定
        ParseImageView imageView = findViewById(R.id.picture);

        // A cache without a bitmap holds only a ParseFile, which is loaded in the background; a
        // bitmap already in memory is shown directly.
        if (imageCache != null) {
            if (imageCache.bitmap == null) {
                imageView.setParseFile(imageCache.file);
                imageView.loadInBackground();
            } else {
                imageView.setImageBitmap(imageCache.bitmap);
            }
        } else {
            imageView.setImageBitmap(null);
        }

        // 写真がないときのメッセージの設定
        toggleEmptyMessage();

        // Toolbarのオブジェクトを作成する
        toolbar = findViewById(R.id.toolbarPhotoSelection);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("写真を選択");
    }


    /*
     * メニューボタン生成時実行
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ToolBarにメニューボタンを設定
        getMenuInflater().inflate(R.menu.menu_photoselection, menu);
        decideMenuItem = menu.findItem(R.id.action_photoselection_decide);
        trashMenuItem = menu.findItem(R.id.action_photoselection_trash);

        // 写真が設定されていない場合はメニューボタンを使用不可にする
        if (imageCache == null || (imageCache.file == null && imageCache.bitmap == null)) {
            // Both items stay disabled until onActivityResult sets a picture, because the decide
            // handler reads imageCache without a null check.
            decideMenuItem.setEnabled(false);
            trashMenuItem.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 決定ボタンが選択された場合
            case R.id.action_photoselection_decide:
                // 変更された場合は、データを保存
                if (imageCache.file != null) {
                    // isDirty distinguishes a file built from new bytes and not yet saved from one
                    // that is already stored. A newly picked photo is therefore reported as
                    // edited=true, and only in that case is the cache handed back through the
                    // application.
                    if (imageCache.file.isDirty()) {
                        ParseApplication app = (ParseApplication) getApplication();
                        app.setImageCache(imageCache);
                        Intent intent = new Intent();
                        intent.putExtra("selection", true);
                        intent.putExtra("edited", true);

                        // タグ(identifier)をセット
                        if (!tag.isEmpty()) {
                            intent.putExtra("tag", tag);
                        }

                        setResult(RESULT_OK, intent);
                        finish();

                        break;

                        // 変更がない場合
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("selection", true);
                        intent.putExtra("edited", false);

                        // タグ(identifier)をセット
                        if (!tag.isEmpty()) {
                            intent.putExtra("tag", tag);
                        }

                        setResult(RESULT_OK, intent);
                        finish();

                        break;
                    }
                }
                // A cache with no file leaves the screen open, with no result set.
                break;

            case R.id.action_photoselection_trash:
                Intent intent = new Intent();
                // selection=false tells the caller to remove the photo; no image cache is passed
                // back.
                intent.putExtra("selection", false);

                // タグ(identifier)をセット
                if (!tag.isEmpty()) {
                    intent.putExtra("tag", tag);
                }

                setResult(RESULT_OK, intent);
                finish();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * 各アクティビティからの戻り時実行
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Any exception in this method, such as a missing result intent or an unreadable stream,
        // ends in the empty catch, leaving the picture and menu as they were.
        try {
            ParseImageView imageView = findViewById(R.id.picture);
            Bitmap bitmap;

            // 写真を撮った場合
            if (requestCode == REQUESTCODE_CAMERA) {
                if (crop) {
                    // With crop on, the photo that the camera wrote to camera.jpg goes to the crop
                    // screen first. The final bitmap arrives under REQUESTCODE_CROP.
                    Intent cropIntent = cropIntent(fileUri("camera.jpg"));
                    startActivityForResult(cropIntent, REQUESTCODE_CROP);
                    return;
                } else {
                    // Without EXTRA_OUTPUT (see onCameraClick), the camera returns only a small
                    // bitmap in the "data" extra, and that bitmap is what gets scaled here.
                    bitmap = (Bitmap) resultIntent.getExtras().get("data");
                    bitmap = scalingBitmap(bitmap);
                    imageView.setImageBitmap(bitmap);
                    setBitmapToImageCache(bitmap);
                }

                // ライブラリから選択した場合
            } else if (requestCode == REQUESTCODE_LIBRARY) {
                if (crop) {
                    Intent cropIntent = cropIntent(resultIntent.getData());
                    startActivityForResult(cropIntent, REQUESTCODE_CROP);
                    return;
                } else {
                    // The gallery returns a content uri; the stream is decoded in full before
                    // scaling.
                    InputStream inputStream = getBaseContext().getContentResolver().openInputStream(resultIntent.getData());
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    bitmap = scalingBitmap(bitmap);
                    imageView.setImageBitmap(bitmap);
                    setBitmapToImageCache(bitmap);
                }

                // トリミングを行った場合
            } else if (requestCode == REQUESTCODE_CROP) {
                if (resultCode == RESULT_OK) {
                    // The crop result is not rescaled. Its size comes from outputX/outputY in
                    // cropIntent, and the crop screen writes it to crop.png.
                    InputStream inputStream = getContentResolver().openInputStream(fileUri("crop.png"));
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    imageView.setImageBitmap(bitmap);
                    setBitmapToImageCache(bitmap);
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled crop returns before the menu items are enabled, so an earlier
                    // picture, or no picture at all, stays as it was.
                    return;
                }
            }

            // メニューを使用可にする
            decideMenuItem.setEnabled(true);
            trashMenuItem.setEnabled(true);

            // 写真がないことを知らせるTextViewの可視状態をセットする
            toggleEmptyMessage();

        } catch (Exception e) {
        }
    }


    /*
     * 写真がないときの表示変更
     */
    private void toggleEmptyMessage() {
        TextView textView = findViewById(R.id.emptyMessage);
        // The message is visible only while no cache exists; after setBitmapToImageCache runs,
        // imageCache is never null again on this screen.
        textView.setVisibility((imageCache == null) ? View.VISIBLE : View.INVISIBLE);
    }

    /*
     * トリミング用のインテント
     */
    private Intent cropIntent(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setData(uri);
        intent.putExtra("crop", true);
        // Requests a 1:1 aspect, so the output is square with maxWidth on both sides, as
        // scalingBitmap fits a square picture. The bitmap is written to crop.png rather than
        // returned in the "data" extra, which a picture this large would overflow.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", maxWidth);
        intent.putExtra("outputY", maxWidth);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        intent.putExtra("return-data", false);
        Uri output = fileUri("crop.png");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Putting the output uri in the clip data lets the grant flags below cover it as well as
        // the input uri, so the crop screen can write to the FileProvider file.
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    /*
     * イメージキャッシュにビットマップを設定する
     */
    private void setBitmapToImageCache(Bitmap bitmap) {
        // イメージキャッシュの設定
        if (imageCache == null) {
            // A new cache is created only when the screen was opened without one, for example from
            // the add placeholder.
            imageCache = new ImageCache();
        }
        imageCache.bitmap = bitmap;

        // ParseFile(jpeg)の設定
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 75; the random UUID name gives every picked photo its own file name.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        byte[] fileBytes = stream.toByteArray();
        String name = UUID.randomUUID().toString() + ".jpg";

        imageCache.file = new ParseFile(name, fileBytes);
    }

    /*
     * カメラボタンのイベント
     */
    public void onCameraClick(View v) {
        // Camera用Intentを実行
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The crop screen needs the photo itself, so the camera writes it to camera.jpg.
        if (crop) {
            // Without crop, no output uri is set, so the camera returns a thumbnail instead of
            // writing a file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri("camera.jpg"));
        }
        startActivityForResult(intent, REQUESTCODE_CAMERA);
    }

    /*
     * カメラとトリミングが書き込む、キャッシュ内のファイルのUri
     */
    private Uri fileUri(String name) {
        // Both camera.jpg and crop.png live in the app cache directory and are overwritten on each
        // use; the authority string must match the app's FileProvider declaration.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getCacheDir(), name));
    }

    /*
     * ライブラリボタンのイベント
     */
    public void onLibraryClick(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUESTCODE_LIBRARY);
    }

    /*
     * ビットマップのスケール調整
     */
    private Bitmap scalingBitmap(Bitmap bitmap) {
        // Returns the input unchanged when it already fits; the result's long side is bounded by
        // maxWidth and its short side by maxHeight.
        Bitmap newBitmap = bitmap;

        // 横長・縦長・正方形それぞれで最大サイズに収める
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Landscape: first fit the width, then the height if needed. For example, 3000x2000
            // with 1024x768 gives 1024x682 and stops; 1000x800 skips the width step and becomes
            // 960x768.
            while (newBitmap.getWidth() > maxWidth || newBitmap.getHeight() > maxHeight) {
                if (newBitmap.getWidth() >= maxWidth) {
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, (newBitmap.getWidth() * maxWidth) / newBitmap.getWidth(), (newBitmap.getHeight() * maxWidth) / newBitmap.getWidth(), false);
                }

                if (newBitmap.getHeight() >= maxHeight) {
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, (newBitmap.getWidth() * maxHeight) / newBitmap.getHeight(), (newBitmap.getHeight() * maxHeight) / newBitmap.getHeight(), false);
                }
            }
        }
        if (bitmap.getWidth() < bitmap.getHeight()) {
            // Portrait uses the limits swapped: 2000x3000 first scales its height to 1024, giving
            // 682x1024, and 682 is already below 768.
            while (newBitmap.getWidth() > maxHeight || newBitmap.getHeight() > maxWidth) {
                if (newBitmap.getHeight() >= maxWidth) {
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, (newBitmap.getWidth() * maxWidth) / newBitmap.getHeight(), (newBitmap.getHeight() * maxWidth) / newBitmap.getHeight(), false);
                }

                if (newBitmap.getWidth() >= maxHeight) {
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, (newBitmap.getWidth() * maxHeight) / newBitmap.getWidth(), (newBitmap.getHeight() * maxHeight) / newBitmap.getWidth(), false);
                }
            }
        }
        if (bitmap.getWidth() == bitmap.getHeight()) {
            // A square picture is scaled to maxWidth on both sides, so 2000x2000 becomes
            // 1024x1024.
            while (newBitmap.getWidth() > maxWidth || newBitmap.getHeight() > maxWidth) {
                newBitmap = Bitmap.createScaledBitmap(newBitmap, (newBitmap.getWidth() * maxWidth) / newBitmap.getWidth(), (newBitmap.getHeight() * maxWidth) / newBitmap.getWidth(), false);
            }
        }

        return newBitmap;
    }
}
