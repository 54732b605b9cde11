/*
 * Shows one object of any class named in "detailParams". Its title, first picture and text fill
 * the screen once a background fetch returns on the UI thread. The fetched object is kept in a
 * field that the clip menu action reads. Clipping therefore only works after the fetch has
 * succeeded, and it saves a Pocket owned by the current user.
 */
package com.rennedor.casacomodo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

/**
 * Shows one object, "detailParams" = {class name, objectId}: its title in the toolbar, its first
 * picture and its text. The menu's clip saves it as a Pocket of the current user.
 */
public class DetailExActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ParseObject object = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_ex);

        toolbar = findViewById(R.id.toolbarDetailEx);
        setSupportActionBar(toolbar);
        // The title stays blank until the fetch returns.
        getSupportActionBar().setTitle("");

        // params[0]がクラス名、params[1]がobjectId
        String[] params = getIntent().getStringArrayExtra("detailParams");
        ParseQuery<ParseObject> query = new ParseQuery<>(params[0]);
        // include makes the pointed-to picture and office/trader objects come back with their
        // fields, so the first picture's file can be read without another fetch.
        query.include("pictures");
        query.include("office.trader");
        // onSuccess skips the body when the fetch fails. object then stays null, and clip ignores
        // taps.
        query.getInBackground(params[1]).onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                object = task.getResult();
                getSupportActionBar().setTitle(object.getString("title"));

                // 1枚目の写真を表示する
                List<ParseObject> pictures = object.getList("pictures");
                if (pictures != null && !pictures.isEmpty()) {
                    ParseFile file = pictures.get(0).getParseFile("file");
                    if (file != null) {
                        ParseImageView pictureView = findViewById(R.id.picture);
                        pictureView.setParseFile(file);
                        pictureView.loadInBackground();
                    }
                }

                WrapTextView textView = findViewById(R.id.text);
                textView.setText(object.getString("text"));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the menu from Utility's id is always shown.
        getMenuInflater().inflate(Utility.DETAIL_MENU_ID, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clip) {
            clip();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 表示中のオブジェクトをクリップ（Pocket）として保存する。読み書きは本人のみ
     */
    private void clip() {
        // 読み込み前のタップは無視する
        if (object == null) {
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject pocket = new ParseObject("Pocket");
        pocket.put("user", user);
        // The object is stored as a one-element list.
        pocket.put("document", Arrays.asList(object));
        pocket.setACL(new ParseACL(user));
        // The toast appears only when the save succeeds; a failure shows nothing.
        pocket.saveInBackground().onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                Toast.makeText(DetailExActivity.this, "クリップしました", Toast.LENGTH_SHORT).show();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
