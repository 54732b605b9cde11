/*
 * Hosts one GalleryFragment for a trader and a category code. When "categoryCodes" is present, the
 * title and code come straight from the extras. Otherwise the second param is a Category objectId,
 * which is fetched first to get its name and code, so the fragment is added only after that fetch
 * succeeds.
 */
package com.rennedor.casacomodo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * A toolbar and one GalleryFragment. "galleryParams" is {trader objectId, title} when
 * "categoryCodes" comes too (top menu), else {trader objectId, Category objectId} (TraderFragment).
 */
public class GalleryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String traderObjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        toolbar = findViewById(R.id.toolbarGallery);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String[] params = intent.getStringArrayExtra("galleryParams");
        // Kept in a field because showGallery may run later, from the fetch callback.
        traderObjectId = params[0];
        if (intent.hasExtra("categoryCodes")) {
            // トップメニューから：params[1]がタイトル、先頭のカテゴリコードを表示
            getSupportActionBar().setTitle(params[1]);
            showGallery(intent.getStringArrayExtra("categoryCodes")[0]);
        } else {
            // 店舗一覧から：params[1]はカテゴリのobjectId。名前をタイトルに、コードで一覧を出す
            getSupportActionBar().setTitle("");
            // On failure the continuation is skipped, so the title stays blank and no list
            // appears.
            new ParseQuery<ParseObject>("Category").getInBackground(params[1])
                    .onSuccess(new Continuation<ParseObject, Void>() {
                        @Override
                        public Void then(Task<ParseObject> task) throws Exception {
                            ParseObject category = task.getResult();
                            getSupportActionBar().setTitle(category.getString("name"));
                            showGallery(category.getString("code"));
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Passes no className or order, so the fragment uses its defaults: Galleries, newest first.
     * replace keeps at most one fragment in the container.
     */
    private void showGallery(String categoryCode) {
        Fragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putStringArray("galleryParams", new String[]{traderObjectId, categoryCode});
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
