/*
 * Shows a fixed four-row list: an introductory text row followed by three picture rows, each row's
 * view type and content chosen by its position alone. The inner adapter inflates a text layout for
 * position 0 and a picture layout for positions 1 to 3, tagging each view so the click listener
 * can tell them apart. Tapping a picture row maps its position to a category code, looks up the
 * first matching Article in the background, and opens DetailExActivity with that article's class
 * name and object id. The toolbar title is set after the list is wired up.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/*
 * 特集ページ用Activity
 */

public class ParticularAboutActivity extends AppCompatActivity {

    /*
     * メンバ変数
     */
    // Viewのフィールド
    private RecyclerView recyclerView;
    private ParticularAboutRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private Toolbar toolbar;

    // その他のフィールド
    private ParseObject trader = null;
    private String title;

    // ステータスフラグ
    private boolean needReload = false;
    private boolean isConnected = true;

    /*
     * 画面生成時実行
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_particular_about);

        // RecyclerViewにLayoutManagerとAdapterをセットする
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built with isConnected, which is true at this point; if it were false,
        // every bind would be skipped and the rows would stay as inflated.
        recyclerAdapter = new ParticularAboutRecyclerAdapter(this, recyclerView, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // DividerをItemDecorationとしてセットする
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        // The decoration is added before the adapter is attached, so the dividers are in place for
        // the first layout pass.
        recyclerView.setAdapter(recyclerAdapter);

        // アイテムがタップされた時のイベントを渡して詳細画面を開く
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only picture rows carry the "item" tag (set in onCreateViewHolder), so taps on
                // the intro text row at position 0 never start a query.
                if (view.getTag().equals("item")) {
                    // Indexed by adapter position, so its order must follow the picture order in
                    // onBindViewHolder: position 1 maps to the first code, position 2 to the
                    // second, and position 3 to the third.
                    final String[] CODES = {"", "casacomodo_aboutus_quakeproof", "casacomodo_aboutus_highthermal", "casacomodo_aboutus_design"};

                    // Inner query selecting the Category whose code matches the tapped row;
                    // mainQuery below uses it as a match condition rather than running it on its
                    // own.
                    ParseQuery<ParseObject> query = new ParseQuery<>("Category");
                    query.whereEqualTo("code", CODES[position]);

                    // Finds Articles whose categories relation matches the inner query, and
                    // fetches the related pictures and office.trader objects in the same request.
                    ParseQuery<ParseObject> mainQuery = new ParseQuery<>("Article");
                    mainQuery.whereMatchesQuery("categories", query);
                    mainQuery.include("pictures");
                    mainQuery.include("office.trader");

                    // onSuccess runs the continuation only when the fetch succeeds; if no Article
                    // matches, getFirst fails, the continuation is skipped, and no detail screen
                    // opens.
                    mainQuery.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
                        @Override
                        public Void then(Task<ParseObject> task) throws Exception {
                            ParseObject result = task.getResult();

                            Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                            // DetailExActivity receives a two-element array, class name first and
                            // object id second, rather than the object itself.
                            intent.putExtra("detailParams", new String[] { result.getClassName(), result.getObjectId() });
                            startActivity(intent);

                            return null;
                        }
                    });
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Toolbarのオブジェクトを作成する
        toolbar = findViewById(R.id.toolbarParticularAbout);
        setSupportActionBar(toolbar);
        // The title is set through the support action bar, which exists only after
        // setSupportActionBar on the line above.
        getSupportActionBar().setTitle("家づくり3つのこだわり");
    }


    /*
     * インナークラスのAdapter
     */
    private static class ParticularAboutRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /*
         * 定数
         */
        private static final int ITEM = 0;
        /**
         * View-type constants; getItemViewType only ever returns ITEM_TEXT or ITEM, so the EMPTY
         * and OFFLINE branches in onCreateViewHolder are reached only if that method changes.
         */
        private static final int ITEM_TEXT = 1;
        private static final int EMPTY = 2;
        private static final int OFFLINE = 3;

        /*
         * フィールド
         */
        private ViewGroup parseParent;
        private boolean isLoaded = false;
        private boolean isConnected = true;

        /*
         * コンストラクタ
         */
        public ParticularAboutRecyclerAdapter(Context context, ViewGroup parent, boolean isConnected) {
            // Keeps the RecyclerView the adapter is attached to; the context argument is not
            // stored.
            parseParent = parent;
            this.isConnected = isConnected;
        }


        /*
         * ViewHolderを生成して戻す
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 空アイテムの場合
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);

                // オフラインアイテムの場合
            } else if (viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);

                // テキストアイテムの場合
            } else if (viewType == ITEM_TEXT) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_text_item, parent, false);
                view.setTag("text");
                return new TextViewHolder(view);

            } else {
                // その他の場合
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_picture_item, parent, false);
                view.setTag("item");
                return new ViewHolder(view);
            }
        }

        /*
         * 端末に保持されているデータをViewにわり当てて戻す
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // When offline, binding returns early and leaves the inflated layout unchanged.
            if (!isConnected) {
                return;
            }

            View view = holder.itemView;

            // Position 0 is always the text row (see getItemViewType), so its layout is known to
            // contain R.id.text.
            if (position == 0) {
                TextView textView = view.findViewById(R.id.text);
                textView.setText("「幸せのなる家」のために私達がこだわったのは3つ。それは我が社の商品のどんなブランドにも共通して底辺に流れる「サンプルホームの太い背骨」です。");

            } else {
                // Looks up the drawable by name at run time; for example, position 2 loads the
                // drawable named particular_about_2, so these names must stay in step with the
                // CODES order in the click handler.
                final String[] NAMES = {"", "particular_about_1", "particular_about_2", "particular_about_3"};

                ImageView imageView = view.findViewById(R.id.picture);
                imageView.setImageResource(view.getResources().getIdentifier(NAMES[position], "drawable", view.getContext().getPackageName()));
            }
        }

        /*
         * 表示するアイテムの数を戻す
         */
        @Override
        public int getItemCount() {
            // Fixed at four rows: one text row plus three pictures, matching the lengths of the
            // NAMES and CODES arrays.
            return 4;
        }

        /*
         * 表示するアイテムのタイプを戻す
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_TEXT;
            } else {
                return ITEM;
            }
        }

        /*
         * インナークラスのViewHolder
         */
        // アイテム表示用
        private static class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Each holder keeps its own public itemView field alongside the one set by the
             * superclass constructor; both refer to the same inflated view.
             */
            public View itemView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        // テキストアイテム表示用
        private static class TextViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public TextViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        // 空リスト表示用
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        // オフラインアイテム表示用
        private static class OfflineViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public OfflineViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }
}
