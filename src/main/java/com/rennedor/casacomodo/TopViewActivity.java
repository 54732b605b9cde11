/*
 * Base class for top screens. It wires a fixed menu of up to nine items to subclass actions and
 * shows a new mark on an item when the newest matching Parse record was created after the user
 * last opened that item. onCreate needs the subclass to fill newMarkHideStatusList and
 * newMarkKeyList first, because the menu loop reads both by position. onResume asks the subclass
 * to check each item, and those checks return through getLatestObject or getLatestNavi into
 * markIfNewer. writeLastAccessTime stores the access times in SharedPreferences under the subclass
 * keys and hides the mark.
 */
package com.rennedor.casacomodo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.List;

/**
 * トップ画面の共通部分。メニュー項目（位置0〜8）ごとにボタン処理と新着マークを持ち、
 * 連絡ボタンとツールバーボタンを設定する。項目ごとの中身はサブクラスが決める。
 */
public abstract class TopViewActivity extends AppCompatActivity {

    // メニュー項目と新着マークのid（位置順）
    private static final int[] MENU_IDS = {
            R.id.contentsMenu01, R.id.contentsMenu02, R.id.contentsMenu03,
            R.id.contentsMenu04, R.id.contentsMenu05, R.id.contentsMenu06,
            R.id.contentsMenu07, R.id.contentsMenu08, R.id.contentsMenu09};
    /**
     * Indexed in step with MENU_IDS, so position i picks out the same item in the menu, the marks
     * and both subclass arrays.
     */
    private static final int[] NEW_MARK_IDS = {
            R.id.newMark01, R.id.newMark02, R.id.newMark03,
            R.id.newMark04, R.id.newMark05, R.id.newMark06,
            R.id.newMark07, R.id.newMark08, R.id.newMark09};

    // 新着マークの非表示状態（true = 表示なし）
    protected boolean[] newMarkHideStatusList;
    // 最終アクセス時刻の保存キー
    protected String[] newMarkKeyList;
    /**
     * latestQuery reads this on every check, so changing it affects only later checks.
     */
    protected String traderObjectId = Utility.TRADER_OBJECT_ID;

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utility.TOP_VIEW_LAYOUT);

        toolbar = findViewById(R.id.toolbarTop);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        // Both calls must come before the loop below, which indexes both arrays from 0 to
        // CONTENTS_MENU_COUNT - 1. Each array needs at least that many entries.
        setupNewMarkHideStatusList();
        setupNewMarkKeyList();

        setupSeparatorBar(findViewById(R.id.swipeViewContentsMenu));

        // メニュー項目ごとの処理と新着マークの初期表示
        for (int i = 0; i < Utility.CONTENTS_MENU_COUNT; i++) {
            setButtonEvent(findViewById(MENU_IDS[i]), i);
            // Marks start from the saved hide state, and the checks in onResume can later turn
            // them on.
            showNewMark(i, !newMarkHideStatusList[i]);
        }

        setupCommunicateButtons();
        setupToolbarButtons();
        setupToolbarBackgroundColor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 画面を表示するたびに新着を確認
        updateInformation();
    }

    protected abstract void setupNewMarkHideStatusList();

    protected abstract void setupNewMarkKeyList();

    /**
     * aPos is the zero-based menu position and matches the array indexes.
     */
    protected abstract void setButtonEvent(final TextView aView, final int aPos);

    /**
     * updateInformation calls this once for each position. The getLatest helpers below take the
     * same index and end in markIfNewer.
     */
    protected abstract void getUpdateInfo(final int index);

    protected abstract void message();

    public abstract void onClick_communicate_message(View v);

    public abstract void onClick_toolbar_02(View v);

    public abstract void onClick_toolbar_03(View v);

    /**
     * 区切りバー設定：項目の行の間に線を引く
     */
    protected void setupSeparatorBar(final SwipeViewForContentsMenu aswipeView) {
        GradientDrawable separator = new GradientDrawable();
        separator.setColor(Color.LTGRAY);
        // In a vertical layout the divider's height sets the thickness of the line between rows,
        // here 2 pixels.
        separator.setSize(1, 2);
        aswipeView.setDividerDrawable(separator);
        aswipeView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /**
     * 連絡ボタン設定（オーナーはレイアウトのandroid:onClick）
     */
    protected void setupCommunicateButtons() {
        // setOnClickListener replaces any handler set by android:onClick in the layout, so each
        // button runs only the handler set here.
        findViewById(R.id.buttonCommunicateMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_communicate_message(v);
            }
        });
        findViewById(R.id.buttonCommunicateTelephone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_communicate_telephone(v);
            }
        });
        findViewById(R.id.buttonCommunicateMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_communicate_mail(v);
            }
        });
    }

    /**
     * ツールバーボタン設定
     */
    protected void setupToolbarButtons() {
        findViewById(R.id.buttonToolbar01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_toolbar_01(v);
            }
        });
        findViewById(R.id.buttonToolbar02).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_toolbar_02(v);
            }
        });
        findViewById(R.id.buttonToolbar03).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_toolbar_03(v);
            }
        });
        findViewById(R.id.buttonToolbar04).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_toolbar_04(v);
            }
        });
    }

    /**
     * ツールバー背景色設定（テーマのプライマリ色）
     */
    protected void setupToolbarBackgroundColor() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * 全項目の新着情報取得
     */
    protected void updateInformation() {
        for (int i = 0; i < Utility.CONTENTS_MENU_COUNT; i++) {
            getUpdateInfo(i);
        }
    }

    /**
     * 最終アクセス時刻を保存し、新着マークを消す
     *
     * @param pos 位置順序（正順）
     */
    protected void writeLastAccessTime(int pos) {
        // apply() writes in the background, and the mark is hidden right away without waiting.
        // Storing the current time means records created before this moment no longer raise the
        // mark.
        lastAccessPreferences().edit().putLong(newMarkKeyList[pos], System.currentTimeMillis()).apply();
        showNewMark(pos, false);
    }

    /**
     * 指定したクエリの最新オブジェクトが最終アクセスより新しければ新着マークを出す
     *
     * @param index     位置順序（正順）
     * @param baseQuery 検索条件
     */
    protected void getLatestObject(final int index, ParseQuery baseQuery) {
        // The raw query is narrowed to ParseObject. The ordering is added to the caller's query
        // object itself, not to a copy.
        ParseQuery<ParseObject> query = baseQuery;
        query.orderByDescending("createdAt");
        // getFirstInBackground faults when nothing matches, so onSuccess skips markIfNewer and the
        // mark stays as it was.
        query.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                markIfNewer(index, task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void getLatestEvent(final int index, String categoryCode) {
        getLatestObject(index, latestQuery("Event", Arrays.asList(categoryCode)));
    }

    protected void getLatestGallery(final int index, String categoryCode) {
        getLatestObject(index, latestQuery("Gallery", Arrays.asList(categoryCode)));
    }

    /**
     * 複数のカテゴリーコードのいずれかを持つ最新のギャラリー
     */
    protected void getLatestGalleryPageMenu(final int pos, String[] categoryCodes) {
        getLatestObject(pos, latestQuery("Gallery", Arrays.asList(categoryCodes)));
    }

    /**
     * 住宅ナビと土地ナビの新しい方で新着マークを判定
     */
    protected void getLatestNavi(final int index) {
        // Both queries start at once and run in parallel. Both search the Gallery class and differ
        // only in category code.
        final List<Task<ParseObject>> tasks = Arrays.asList(
                getLatestHouseNavi(index, Utility.houseNaviCode),
                getLatestLandNavi(index, Utility.landNaviCode));
        // Uses continueWith rather than onSuccess because whenAll faults if either query finds
        // nothing, and the other result must still count.
        Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // 見つからなかった方は除く
                ParseObject latest = null;
                for (Task<ParseObject> t : tasks) {
                    // A faulted task means no match or an error. Skipping it avoids reading a null
                    // result.
                    if (t.isFaulted()) continue;
                    // Example: a house record created at 10:00 and a land record at 11:00 give
                    // latest = land. If the land task faulted, latest = house.
                    if (latest == null || t.getResult().getCreatedAt().after(latest.getCreatedAt())) {
                        latest = t.getResult();
                    }
                }
                // Stays null only when both tasks faulted, and then the mark is left alone.
                if (latest != null) markIfNewer(index, latest);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected Task<ParseObject> getLatestHouseNavi(final int index, String categoryCode) {
        // Ordering by createdAt, newest first, makes getFirst return the newest match.
        ParseQuery<ParseObject> query = latestQuery("Gallery", Arrays.asList(categoryCode));
        query.orderByDescending("createdAt");
        return query.getFirstInBackground();
    }

    protected Task<ParseObject> getLatestLandNavi(final int index, String categoryCode) {
        ParseQuery<ParseObject> query = latestQuery("Gallery", Arrays.asList(categoryCode));
        query.orderByDescending("createdAt");
        return query.getFirstInBackground();
    }

    /**
     * 連絡ボタン（電話）：ダイヤル画面を開く
     */
    public void onClick_communicate_telephone(View v) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utility.COMMON_TEL)));
    }

    /**
     * 連絡ボタン（メール）：メール作成画面を開く
     */
    public void onClick_communicate_mail(View v) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Utility.COMMON_MAIL)));
    }

    /**
     * ツールバーボタン（1）：ホームページを開く
     */
    public void onClick_toolbar_01(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.COMMON_URL)));
    }

    /**
     * ツールバーボタン（4）：来場予約
     */
    public void onClick_toolbar_04(View v) {
        startActivity(new Intent(this, AppointmentExActivity.class));
    }

    /**
     * このアプリの通知設定画面を開く
     */
    protected void settings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The settings action needs the package name extra to open this app's own page.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /**
     * トレーダーの公開中の投稿で、いずれかのカテゴリーコードを持つもの
     */
    private ParseQuery<ParseObject> latestQuery(String className, List<String> categoryCodes) {
        // Office is matched through a Trader subquery on objectId, and the target class through
        // Office, so only records from offices of traderObjectId count.
        ParseQuery<ParseObject> traderQuery = new ParseQuery<ParseObject>("Trader");
        traderQuery.whereEqualTo("objectId", traderObjectId);
        ParseQuery<ParseObject> officeQuery = new ParseQuery<ParseObject>("Office");
        officeQuery.whereMatchesQuery("trader", traderQuery);
        ParseQuery<ParseObject> categoryQuery = new ParseQuery<ParseObject>("Category");
        // whereContainedIn matches any of the given codes. With one code it acts as a plain
        // equality.
        categoryQuery.whereContainedIn("code", categoryCodes);

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(className);
        query.whereMatchesQuery("office", officeQuery);
        // Matching an array of pointers against a subquery means a record qualifies if any one of
        // its categories has one of the codes.
        query.whereMatchesQuery("categories", categoryQuery);
        query.whereEqualTo("deleted", false);
        query.whereEqualTo("validation", true);
        return query;
    }

    /**
     * 最終アクセス時刻より新しければ新着マークを出す
     */
    private void markIfNewer(int index, ParseObject latest) {
        // Defaults to 0 when the key was never written, so on first run any record found counts as
        // newer and the mark shows.
        long lastAccess = lastAccessPreferences().getLong(newMarkKeyList[index], 0);
        // The comparison is strict, so a record created in the same millisecond as the last access
        // does not count. This method only shows the mark. Hiding happens in writeLastAccessTime.
        if (latest.getCreatedAt().getTime() > lastAccess) showNewMark(index, true);
    }

    private void showNewMark(int index, boolean show) {
        // Keeps the array in step with what is drawn. GONE also frees the mark's space in the
        // layout.
        newMarkHideStatusList[index] = !show;
        findViewById(NEW_MARK_IDS[index]).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private SharedPreferences lastAccessPreferences() {
        // All keys share one private preferences file named by Utility.APP_NAME.
        return getSharedPreferences(Utility.APP_NAME, MODE_PRIVATE);
    }
}
