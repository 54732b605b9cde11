/*
 * Shows the approved question/answer entries for one trader and category, whose ids and title
 * arrive as a string array extra. The nested adapter queries the Parse backend in the background
 * and replaces its list on the UI thread. It picks one of three row kinds from its own connection
 * flag and list size: question rows, one empty row or one offline row. A tap on a question row
 * rechecks the network and shows the answer in a dialog. A pull to refresh rechecks and reloads,
 * and the menu action opens the question form.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class QAListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private QAListAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These three come from the "qaListParams" extra and stay null when it is absent; only the
     * first two reach the adapter's query.
     */
    private String traderObjectId;
    private String categoryCode;
    private String title;
    private Toolbar toolbar;

    /**
     * The activity's copy is refreshed by refreshItems and isConnected(); the adapter keeps its
     * own flag, which decides the rows drawn.
     */
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qalist);

        // Read before the adapter is built, because the adapter runs its first query at
        // construction only when this is true.
        isConnected = Utility.isConnected(getBaseContext());

        Intent intent = getIntent();
        if ((intent != null) && intent.hasExtra("qaListParams")) {
            // Array order is fixed: index 0 is the trader objectId, 1 the category code, 2 the
            // toolbar title.
            String[] params = intent.getStringArrayExtra("qaListParams");
            traderObjectId = params[0];
            categoryCode = params[1];
            title = params[2];
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If offline here, no query runs and the adapter shows its single offline row until
        // refreshItems calls update().
        recyclerAdapter = new QAListAdapter(this, recyclerView, traderObjectId, categoryCode, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(recyclerAdapter);

        // タップ時のイベント処理
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // オフライン時は処理なし
                        if (!isConnected()) return;
                        // 回答を表示するだけ・・・
                        if (!view.getTag().equals("item")) return;
                        // Position maps straight into the adapter's list; the tag check above
                        // stops the empty and offline rows, which have no list entry, before this
                        // lookup.
                        ParseObject object = recyclerAdapter.getItem(position);

                        TextView textView = new TextView(QAListActivity.this);
                        textView.setTextColor(Color.BLACK);
                        textView.setTextSize(12);
                        textView.setPadding(20, 15, 20, 15);
                        textView.setText(object.getString("answer"));
                        AlertDialog.Builder builder = new AlertDialog.Builder(QAListActivity.this);
                        // With setCancelable(false), only the close button dismisses the dialog,
                        // not a back press or an outside touch.
                        builder.setView(textView)
                                .setPositiveButton("閉じる", null)
                                .setCancelable(false)
                                .show();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        toolbar = findViewById(R.id.toolbarQAList);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }

    /**
     * The spinner is stopped as soon as the query is started, not when results arrive; when
     * offline, the adapter's state is left as it was.
     */
    private void refreshItems() {
        // インターネット接続ができる場合はデータを再度読み込む
        isConnected = Utility.isConnected(QAListActivity.this);
        if (isConnected)  recyclerAdapter.update();
        // 読み込み完了を通知
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Same check as refreshItems, but it also warns the user with a long toast; the tap handler
     * uses it as a gate.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(QAListActivity.this);
        if (!isConnected) {
            Toast.makeText(this, "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_questionanswer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_send) {
            // The form is started with no extras, so the trader and category shown here are not
            // passed on.
            Intent intent = new Intent( getBaseContext(), QAFormActivity.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
/* ========================================================================================
 * RecyclerViewAdapter
 * ========================================================================================
 */
    private static class QAListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes.
         */
        private final static int ITEM = 0;
        /**
         * EMPTY is the one placeholder row after a load returns nothing; OFFLINE is the one row
         * while the adapter's flag is false.
         */
        private final static int EMPTY = 1;
        private final static int OFFLINE = 2;

        /**
         * Alias for this, so the anonymous Continuation can notify the adapter; inside it, this is
         * the continuation.
         */
        private QAListAdapter listAdapter = this;

        private String traderObjectId;
        private String categoryCode;

        /**
         * Set only by a successful query and never reset, so before the first result arrives no
         * empty row is shown.
         */
        private boolean isLoaded = false;
        private boolean isConnected = true;
        /**
         * Replaced whole by each query result; a null result keeps the cleared list, so this is
         * never null.
         */
        private List<ParseObject> lists = new ArrayList<>();
        private ViewGroup parseParent;

        public QAListAdapter(Context context, ViewGroup parent, String traderObjectId, String categoryCode, boolean isConnected) {
            this.parseParent = parent;
            this.isConnected = isConnected;
            this.traderObjectId = traderObjectId;
            this.categoryCode = categoryCode;

            // Offline at construction means the list stays empty until update() runs a query.
            if (isConnected)  loadObjects();
        }

        // 管理者から承認されたQUESTION/ANSWERのみを読み込み
        private void loadObjects() {
            // リストをクリア
            lists.clear();
            // Told at once, so no row tagged "item" stays on screen for the cleared list.
            listAdapter.notifyDataSetChanged();

            // 管理者からの承認済みをフィルタリング
            ParseQuery<ParseObject> traderQuery = ParseQuery.getQuery("Trader");
            traderQuery.whereEqualTo("objectId", traderObjectId);
            ParseQuery<ParseObject> categoryQuery = ParseQuery.getQuery("Category");
            categoryQuery.whereEqualTo("code", categoryCode);
            // The inner queries match pointer fields: trader must be the Trader with the given
            // objectId, and category a Category with the given code.
            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("QuestionAnswer");
            parseQuery.whereMatchesQuery("trader", traderQuery);
            parseQuery.whereMatchesQuery("category", categoryQuery);
            parseQuery.whereEqualTo("deleted", false);
            parseQuery.whereEqualTo("validation", true);

            // onSuccess runs only if the find succeeds, and it runs on the UI thread, so
            // notifyDataSetChanged is called there. A failed query leaves the list empty and
            // isLoaded unchanged.
            parseQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    List<ParseObject> ret = task.getResult();

                    if (ret != null) lists = ret;
                    isLoaded = true;
                    listAdapter.notifyDataSetChanged();

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        public QAListAdapter.OfflineViewHolder onCreateOfflineViewHolder(ViewGroup parent) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
            // Placeholder rows are tagged so the activity's tap handler, which acts only on
            // "item", skips them.
            rootView.setTag("offline");

            return new QAListAdapter.OfflineViewHolder(rootView);
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        public QAListAdapter.EmptyViewHolder onCreateEmptyViewHolder(ViewGroup parent) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
            rootView.setTag("empty");

            return new QAListAdapter.EmptyViewHolder(rootView);
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        public QAListAdapter.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
            // The built-in single-line layout; onBindViewHolder writes the question into its
            // android.R.id.text1.
            View rootView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            rootView.setTag("item");

            return new QAListAdapter.ViewHolder(rootView);
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // viewType comes from getItemViewType; any other value falls to a question row.
            switch (viewType) {
                case EMPTY:
                    holder = onCreateEmptyViewHolder(parent);
                    break;
                case OFFLINE:
                    holder = onCreateOfflineViewHolder(parent);
                    break;
                default:
                    holder = onCreateItemViewHolder(parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Offline and empty rows are placeholders with no entry to bind, so binding stops
            // before lists.get would be reached.
            if (!isConnected) return;
            if (lists.size() == 0) return; // エンプティの場合は例外

            ParseObject object = lists.get(position);
            TextView textView = holder.itemView.findViewById(android.R.id.text1);
            textView.setText(object.getString("question"));
        }

        @Override
        public int getItemCount() {
            // Returns one row, and that row's type is OFFLINE.
            if (!isConnected) return 1;

            int count = lists.size();
            // Example: loaded with 0 results gives 1 row, typed EMPTY; 0 results before loading
            // ends gives 0 rows; 3 results give 3 ITEM rows.
            if (isLoaded && (count == 0)) count = 1;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // One type serves every position, since in each placeholder state getItemCount reports
            // exactly one row.
            if (!isConnected) {
                return OFFLINE;
            } else if (lists.size() == 0) {
                return EMPTY;
            } else {
                return ITEM;
            }
        }

        // 再読み込み
        public void update() {
            // The caller has already checked the network, so the flag is forced on and the offline
            // row goes away on reload.
            isConnected = true;
            loadObjects();
        }

        /**
         * No bounds check; callers must pass a position of a question row.
         */
        public ParseObject getItem(int position) {
            return lists.get(position);
        }
    }

}
