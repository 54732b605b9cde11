/*
 * Shows the photos being edited as a grid, with an add placeholder as the last cell, and returns
 * the edited list to the caller. The initial list comes from ParseApplication and is cleared there
 * once copied. Tapping a cell puts that cell's cache, or null for the placeholder, into the
 * application and opens PhotoSelectionActivity. The selection result then replaces, appends or
 * removes an entry and rebuilds the grid. The decide action removes the placeholder before putting
 * the list back into the application.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * 写真一覧ページ用Activity
 */
public class PhotoStageActivity extends AppCompatActivity {

    /*
     * 定数
     */
    private static final int REQUESTCODE_PHOTOSELECTION = 1024;


    /*
     * メンバ変数
     */
    // Viewのフィールド
    private Toolbar toolbar;

    // その他のフィールド
    private List<ImageCache> imageCacheList = new ArrayList<>();
    /**
     * Grid position of the last tapped cell, read again in onActivityResult to know which entry to
     * change.
     */
    private int selectedItem = 0;


    /*
     * 画面生成時実行
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_stage);

        // Application経由で写真リストを取得
        ParseApplication app = (ParseApplication) getApplication();
        // The application holds the list only while it is handed over; clearing it right after
        // copying keeps a later visit from seeing the same photos.
        List<ImageCache> list = app.getImageCacheList();

        // 既に写真が設定されている場合
        if (list != null) {
            imageCacheList.addAll(list);
        }
        app.clearImageCacheList();

        // 追加アイテム用のイメージキャッシュを追加
        // The last element is always the "add" placeholder. Every size()-1 check below depends on
        // that.
        imageCacheList.add(getAddMark());

        // Toolbarのオブジェクトを作成する
        toolbar = findViewById(R.id.toolbarPhotoStage);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("写真一覧");

        updateDisplay();
    }

    /*
     * メニューボタン生成時実行
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ToolBarにメニューボタンを設定
        getMenuInflater().inflate(R.menu.menu_photostage, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_photostage_decide) {
            // Removes the add placeholder so the caller receives only real photos.
            imageCacheList.remove(imageCacheList.size() - 1);
            ParseApplication app = (ParseApplication) getApplication();
            app.setImageCacheList(imageCacheList);
            setResult(RESULT_OK, new Intent());
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * 各アクティビティからの戻り時実行
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Backing out of the selection screen sets no result intent, so the list is left
        // unchanged.
        if (resultIntent == null) {
            return;
        }

        // 写真選択画面からの戻りの場合
        if (requestCode == REQUESTCODE_PHOTOSELECTION && resultIntent.hasExtra("selection")) {
            // OKが押された場合
            if (resultIntent.getBooleanExtra("selection", true)) {
                // edited=false means the existing photo was confirmed without a change, so the
                // list is kept as it is.
                if (resultIntent.getBooleanExtra("edited", true)) {
                    ParseApplication app = (ParseApplication) getApplication();
                    ImageCache imageCache = app.getImageCache();
                    app.clearImageCache();

                    // 追加項目が選択されている場合
                    if (selectedItem == imageCacheList.size() - 1) {
                        // Choosing the placeholder appends the new photo and puts a fresh
                        // placeholder back at the end; for example, [A, +] becomes [A, B, +].
                        imageCacheList.remove(selectedItem);
                        imageCacheList.add(imageCache);
                        imageCacheList.add(getAddMark());

                        // 既存項目が選択されている場合
                    } else {
                        imageCacheList.set(selectedItem, imageCache);
                    }

                    // 表示の更新
                    updateDisplay();
                }
            }
            // ゴミ箱が押された場合
            else {
                // 追加項目でない場合
                if (selectedItem != imageCacheList.size() - 1) {
                    // Trash on the placeholder is ignored, so the placeholder is never removed
                    // here.
                    imageCacheList.remove(selectedItem);

                    // 表示の更新
                    updateDisplay();
                }
            }
        }
    }

    /*
     * 追加用イメージキャッシュの取得
     */
    private ImageCache getAddMark() {
        ImageCache imageCache = new ImageCache();
        // The placeholder also gets a PNG ParseFile, so a cache built here has both a bitmap and a
        // file.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add_mark);
        imageCache.bitmap = bitmap;

        // ParseFile(png)の設定
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] fileBytes = stream.toByteArray();
        String name = UUID.randomUUID().toString() + ".png";

        imageCache.file = new ParseFile(name, fileBytes);


        return imageCache;
    }

    /*
     * 表示の更新
     */
    private void updateDisplay() {
        // アダプター作成
        ImageCacheAdapter adapter = new ImageCacheAdapter(getApplicationContext(), R.layout.photo_stage_item, imageCacheList);

        // 画面処理
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = position;

                if (selectedItem == imageCacheList.size() - 1) {
                    // null makes PhotoSelectionActivity start with no picture, its menu disabled
                    // and the empty message shown.
                    photoSelection(null);
                } else {
                    photoSelection(imageCacheList.get(selectedItem));
                }
            }
        });
    }

    private void photoSelection(ImageCache cache) {
        ParseApplication app = (ParseApplication) getApplication();
        app.setImageCache(cache);

        // 写真選択画面呼び出し
        Intent intent = new Intent(this, PhotoSelectionActivity.class);
        // Tells the selection screen to read the cache that was just placed in the application.
        intent.putExtra("hasImageCache", true);
        startActivityForResult(intent, REQUESTCODE_PHOTOSELECTION);
    }


    /*
     * インナークラスのAdapter
     */
    private static class ImageCacheAdapter extends ArrayAdapter<ImageCache> {

        private int resourceId;

        public ImageCacheAdapter(Context context, int textViewResourceId, List<ImageCache> objects) {
            super(context, textViewResourceId, objects);

            this.resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout's root must be a ParseImageView, since getView casts the inflated
                // view to it directly.
                view = inflater.inflate(resourceId, null);
            }
            else {
                view = convertView;
            }

            ParseImageView imageView = (ParseImageView) view;
            ImageCache imageCache = getItem(position);

            // ビットマップがセットされていない場合
            if (imageCache.bitmap == null) {
                // Photos that have only a stored file are fetched in the background; bitmaps
                // already in memory are shown immediately.
                imageView.setParseFile(imageCache.file);
                imageView.loadInBackground();

            // ビットマップがセットされている場合
            } else {
                imageView.setImageBitmap(imageCache.bitmap);
            }

            return view;
        }
    }
}
