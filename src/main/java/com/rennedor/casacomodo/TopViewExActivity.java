/*
 * Specialises the shared top menu screen for nine menu positions, 0 to 8, supplying the new-mark
 * keys, click handlers and new-information lookups that the parent screen works with by position.
 * The setup overrides fill arrays indexed by position: every new mark starts hidden, and each mark
 * has a category code key. setButtonEvent attaches one listener per position; each listener first
 * records the access time for its position and then starts another screen, passing titles,
 * category codes or the inherited traderObjectId through intent extras. getUpdateInfo maps the
 * same positions onto the parent's Event or Gallery lookups. Many overrides only forward to the
 * parent, while the message, map and settings actions are handled here.
 */
package com.rennedor.casacomodo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Position order is shared by the new-mark arrays, setButtonEvent and the two arrays in
 * getUpdateInfo, so inserting or moving a menu item means changing all of them together.
 */
public class TopViewExActivity extends TopViewActivity {

    /**
     * メニュー項目の並び（正順）
     *
     * about : 1
     * happiness : 2
     * column : 3
     * event : 4
     * newhouse : 5
     * reform : 6
     * voice : 7
     * stamp : 8
     * clip : 9
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 新着情報マークの表示・非表示
     */
    @Override
    protected void setupNewMarkHideStatusList() {

        // 表示・非表示
        // 　false = 表示あり
        // 　true  = 表示なし
        newMarkHideStatusList = new boolean[]{true, true, true, true, true, true, true, true, true};

    }

    /**
     * カテゴリーコード
     */
    @Override
    protected void setupNewMarkKeyList() {
        // ＜順番＞
        //  1.	aboutus
        //  2.	happiness
        //  3.	column
        //  4.	event
        //  5.	new_house
        //  6.	reform
        //  7.	voice
        //  8.	stamp
        //  9．	clip

        newMarkKeyList = new String[]{
                "casacomodo_aboutus",
                "casacomodo_happiness",
                "casacomodo_column",
                "casacomodo_event",
                "casacomodo_newhouse",
                "casacomodo_reform",
                "casacomodo_voice",
                "casacomodo_stamp",
                "casacomodo_clip"};
    }

    /**
     * 区切りバー設定
     */
    @Override
    protected void setupSeparatorBar(final SwipeViewForContentsMenu aswipeView) {
        super.setupSeparatorBar(aswipeView);
    }

    /**
     * 連絡ボタン設定
     */
    @Override
    protected void setupCommunicateButtons() {

        super.setupCommunicateButtons();

    }

    /**
     * ツールボタン設定
     */
    @Override
    protected void setupToolbarButtons() {
        super.setupToolbarButtons();
    }

    /**
     * 背景色設定
     */
    @Override
    protected void setupToolbarBackgroundColor() {
        super.setupToolbarBackgroundColor();
    }

    /**
     * メニューボタンごとの処理を設定
     *
     * @param aView 設定対象
     * @param aPos  ボタン順序番号（正順）
     */
    @Override
    protected void setButtonEvent(final TextView aView, final int aPos) {
        // 会社紹介(aboutus)
        if (aPos == 0) {
            // Each position gets its listener from a separate if, and a position outside 0 to 8
            // gets none; aPos is final, so the listener captures it and records the access time
            // for that exact position on each click.
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    // Opens its screen with no extras, so no trader id or category reaches it.
                    Intent intent = new Intent(getBaseContext(), CasaComodoActivity.class);
                    startActivity(intent);
                }
            });
        }
        // 詳細情報レイアウト(DETAIL)
        if (aPos == 1) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The access time is recorded when the tap happens, even if the article lookup
                    // below later finds nothing.
                    writeLastAccessTime(aPos);

                    // 下記のカテゴリーコードが付いた「Article」のデータを１つ取得する。
                    String categoryCode = "casacomodo_happiness";
                    // カテゴリコード検索のクエリを作成
                    ParseQuery<ParseObject> categoryCodeQuery = new ParseQuery<ParseObject>("Category");
                    // Category rows are matched by their code field; the Article query then keeps
                    // only articles whose categories reference a category this query matches.
                    categoryCodeQuery.whereEqualTo("code", categoryCode);
                    // ARTICLEクラスのクエリを作成
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Article");
                    query.whereMatchesQuery("categories", categoryCodeQuery);
                    // These include calls make the pictures and the office's trader come back with
                    // the article in the same request.
                    query.include("pictures");
                    query.include("office.trader");

                    // 取得開始
                    Task<ParseObject> task = query.getFirstInBackground();
                    // getFirstInBackground runs the lookup off the UI thread, and onSuccess runs
                    // the continuation only when the task neither failed nor was cancelled. When
                    // no article matches, the Parse SDK fails the task with a not-found error, so
                    // no screen opens. UI_THREAD_EXECUTOR lets the continuation call startActivity
                    // on the main thread.
                    task.onSuccess(new Continuation<ParseObject, Void>() {
                        @Override
                        public Void then(Task<ParseObject> task) throws Exception {
                            // 取得したデータ内容を確認
                            ParseObject parseObject = task.getResult();
                            // The detail screen receives a two-element array: the class name
                            // first, which is Article here, then the objectId.
                            Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                            // Intentに飛び先のクラス名とObjectIdを渡す
                            intent.putExtra("detailParams", new String[]{parseObject.getClassName(), parseObject.getObjectId()});
                            startActivity(intent);
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }
            });
        }
        // 暮らしコラム(GALLERY)
        if (aPos == 2) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
                    // galleryParams holds the inherited traderObjectId and a screen title;
                    // traderObjectId is read when the click happens, not when the listener is
                    // built. categoryCodes narrows the gallery to the column category.
                    intent.putExtra("galleryParams", new String[]{traderObjectId, "暮らしコラム"});
                    intent.putExtra("categoryCodes", new String[]{"casacomodo_column"});
                    startActivity(intent);

                }
            });
        }
        // ｲﾍﾞﾝﾄ(EVENT)
        if (aPos == 3) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    Intent intent = new Intent(getBaseContext(), EventActivity.class);
                    // The event screen uses its own key, eventParams, with the same layout of
                    // trader id then title.
                    intent.putExtra("eventParams", new String[]{traderObjectId, "イベント"});
                    intent.putExtra("categoryCodes", new String[]{"casacomodo_event"});
                    startActivity(intent);
                }
            });
        }
        // 施工ギャラリー(GALLERY)
        if (aPos == 4) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
                    // Same extras layout as position 2; only the title and category code differ,
                    // and positions 5 and 6 follow it too.
                    intent.putExtra("galleryParams", new String[]{traderObjectId, "施工ギャラリー"});
                    intent.putExtra("categoryCodes", new String[]{"casacomodo_newhouse"});
                    startActivity(intent);

                }
            });
        }
        // リフォーム実例(GALLERY)
        if (aPos == 5) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
                    intent.putExtra("galleryParams", new String[]{traderObjectId, "リフォーム実例"});
                    intent.putExtra("categoryCodes", new String[]{"casacomodo_reform"});
                    startActivity(intent);

                }
            });
        }
        // お客様の声(GALLERY)
        if (aPos == 6) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
                    intent.putExtra("galleryParams", new String[]{traderObjectId, "お客様の声"});
                    intent.putExtra("categoryCodes", new String[]{"casacomodo_voice"});
                    startActivity(intent);
                }
            });
        }
        // ｽﾀﾝﾌﾟ(STAMP)
        if (aPos == 7) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    Intent intent = new Intent(getBaseContext(), StampExActivity.class);
                    // Only the stamp screen is started with FLAG_ACTIVITY_NEW_TASK; every other
                    // position launches in the current task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        // ｸﾘｯﾌﾟ(CLIP)
        if (aPos == 8) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeLastAccessTime(aPos);
                    // Like position 0, no extras are passed to this screen.
                    Intent intent = new Intent(getBaseContext(), ClipActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 新着情報取得
     */
    @Override
    protected void updateInformation() {
        super.updateInformation();
    }

    /**
     * 項目ごとの新着情報取得
     *
     * @param index 位置順序（正順）
     */
    @Override
    protected void getUpdateInfo(final int index) {
        /**
         *
         * 種別
         *
         * AboutUs　 : 取得しない
         * Happiness : 取得しない
         * Column　　: Gallery
         * Event　　 : Event
         * NewHouse　: Gallery
         * Reform　　: Gallery
         * Voice　   : Gallery
         * Stamp　　 : 取得しない
         * Clip　　　: 取得しない
         */

        // 上記の順に種別とカテゴリーコードの一覧を作成
        String[] classNames = {"AboutUs", "Happiness", "Gallery", "Event", "Gallery", "Gallery", "Gallery", "Stamp", "Pocket"};
        // Entries match newMarkKeyList one for one and follow the same position order as
        // classNames.
        String[] categoryCodes = {"casacomodo_aboutus",
                "casacomodo_happiness",
                "casacomodo_column",
                "casacomodo_event",
                "casacomodo_newhouse",
                "casacomodo_reform",
                "casacomodo_voice",
                "casacomodo_stamp",
                "casacomodo_clip"};

        // index must be 0 to 8, or array access throws ArrayIndexOutOfBoundsException. Example:
        // index 3 reads Event and calls getLatestEvent(3, event code); index 7 reads Stamp and
        // falls to default, so nothing is fetched.
        String className = classNames[index];

        // The String switch compares with equals; AboutUs, Happiness, Stamp and Pocket reach
        // default, so positions 0, 1, 7 and 8 never query for new information.
        switch (className) {
            case "Event":
                getLatestEvent(index, categoryCodes[index]);
                break;
            case "Gallery":
                getLatestGallery(index, categoryCodes[index]);
                break;
            default:
                break;
        }
    }

    /**
     * 指定したクエリを元に、最新のオブジェクトを1つ検索する。
     *
     * @param index        位置順序（正順）
     * @param baseQuery
     */
    @Override
    protected void getLatestObject(final int index, ParseQuery baseQuery) {
        // This and the following overrides only call super, so removing any of them would leave
        // behaviour the same.
        super.getLatestObject(index, baseQuery);
    }

    /**
     * 最新のイベントデータを取得する
     *
     * @param index        位置順序（正順）
     * @param categoryCode カテゴリコード
     */
    @Override
    protected void getLatestEvent(final int index, String categoryCode) {
        super.getLatestEvent(index, categoryCode);
    }

    /**
     * 最新の写真投稿を取得する
     *
     * @param index        位置順序（正順）
     * @param categoryCode カテゴリコード
     */
    @Override
    protected void getLatestGallery(final int index, String categoryCode) {
        super.getLatestGallery(index, categoryCode);
    }

    @Override
    protected void getLatestGalleryPageMenu(final int pos, String[] categoryCodes) {
        super.getLatestGalleryPageMenu(pos, categoryCodes);
    }

    @Override
    protected void getLatestNavi(final int index) {
        super.getLatestNavi(index);
    }

    @Override
    protected Task<ParseObject> getLatestHouseNavi(final int index, String categoryCode) {
        return super.getLatestHouseNavi(index, categoryCode);
    }

    @Override
    protected Task<ParseObject> getLatestLandNavi(final int index, String categoryCode) {
        return super.getLatestLandNavi(index, categoryCode);
    }

    /**
     * 連絡ボタン（メッセージ）の処理
     */
    @Override
    public void onClick_communicate_message(View v) {
        // Calls message(), which is overridden below to open the message rooms screen.
        message();
    }

    /**
     * 連絡ボタン（電話）の処理
     *
     * @param v
     */
    @Override
    public void onClick_communicate_telephone(View v) {
        super.onClick_communicate_telephone(v);
    }

    /**
     * 連絡ボタン（メール）の処理
     *
     * @param v
     */
    @Override
    public void onClick_communicate_mail(View v) {
        super.onClick_communicate_mail(v);

    }

    /**
     * 連絡ボタン（オーナー）の処理：メール作成画面を開く
     *
     */
    public void onClick_communicate_owner(View v) {
        Intent email = new Intent();
        email.setAction(android.content.Intent.ACTION_SENDTO);
        email.setType("text/plain");
        // The recipient comes from the mailto URI, and subject and body start empty, so the mail
        // app opens a blank draft.
        email.setData(Uri.parse("mailto:" + "contact@mail.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, "");
        email.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(email);
    }

    /**
     * ツールバーボタン（1）
     */

    @Override
    public void onClick_toolbar_01(View v) {
        super.onClick_toolbar_01(v);
    }

    /**
     * ツールバーボタン（地図）
     */

    @Override
    public void onClick_toolbar_02(View v) {
        // Handled entirely by accessMap; the parent's handler for this button is not called.
        accessMap();
    }

    /**
     * ツールバーボタン（設定）
     */

    @Override
    public void onClick_toolbar_03(View v) {
        // Calls the inherited settings() in place of the parent's handler for this button.
        settings();
    }

    /**
     * ツールバーボタン（4）
     */

    @Override
    public void onClick_toolbar_04(View v) {
        super.onClick_toolbar_04(v);
    }

    /**
     * 連絡処理
     */
    @Override
    protected void message(){
        // Uses the activity itself as the context, unlike the menu handlers, which pass
        // getBaseContext().
        Intent intent = new Intent(this, MsgRoomsActivity.class);
        startActivity(intent);
    }

    /**
     * アクセスマップを開く
     */
    private void accessMap() {
        Intent intent = new Intent(getBaseContext(), AccessMapActivity.class);
        // The map screen receives the position as a two-element double array under coordinate,
        // with a fixed pair of values, and its title under a separate key.
        intent.putExtra("coordinate", new double[]{35.086882, 138.865362});
        intent.putExtra("title", "アクセス");
        startActivity(intent);
    }
}
