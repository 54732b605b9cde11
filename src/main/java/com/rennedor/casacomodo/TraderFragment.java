/*
 * Shows a pull-to-refresh list of traders that have at least one matching gallery post in the
 * category given by the categoryObjectId argument, and opens the gallery screen for a tapped
 * trader. The fragment's RecyclerView adapter wraps a ParseQueryAdapter: it reports row counts and
 * view types itself, and binding delegates to the ParseQueryAdapter's getItemView, which fills the
 * row views. The query factory runs two blocking Parse lookups on a background thread to turn
 * galleries into a deduplicated set of trader ids before returning the final Trader query. Loads
 * start from the adapter constructor, a swipe or a ReloadEvent on the EventBus, and each finished
 * load refreshes the list. When the adapter is created offline it shows one offline row until
 * update() runs.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import bolts.Task;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TraderFragment extends Fragment {
    private RecyclerView recyclerView;
    private TraderRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays empty when the argument is missing; the same value feeds the gallery query and is
     * passed on as the second gallery parameter.
     */
    private String categoryObjectId = "";

    // ネットワークへの接続が利用可能
    private boolean isConnected = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trader, container, false);

        // ネットワークの接続状況をチェックする
        isConnected = Utility.isConnected(this.getContext());

        // 遷移元からのパラメータを取得
        // categoryObjectId：カテゴリーパラメータ
        Bundle bundle = getArguments();
        // Overwrites the default only when the key exists; a key mapped to null would still set
        // null.
        if (bundle != null && bundle.containsKey("categoryObjectId")) {
            categoryObjectId = bundle.getString("categoryObjectId");
        }

        // アダプタを作成
        recyclerAdapter = new TraderRecyclerAdapter(getActivity(), container, categoryObjectId, isConnected);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that its own size does not depend on adapter contents, so content
        // changes do not relayout the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Initialize ItemAnimator for adding and removing items
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Initialize ItemDecoration for separator
        // Each onCreateView inflates a new RecyclerView, so exactly one fresh decoration is added
        // to it.
        this.itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(this.itemDecoration);

        recyclerView.setAdapter(recyclerAdapter);

        // RecyclerViewのクリック設定
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // isConnected() checks the network again and shows a toast when it is
                        // down, so a tap while offline only shows the message.
                        if (!isConnected()) {
                            return;
                        }
                        // Only rows tagged item in onCreateViewHolder pass; the empty and offline
                        // placeholder rows are ignored, which also keeps getItem from being called
                        // when nothing is loaded.
                        if (!view.getTag().equals("item")) {
                            return;
                        }
                        // Item rows are laid out one per loaded object, so the RecyclerView
                        // position is also the ParseQueryAdapter index.
                        ParseObject tappedObj = recyclerAdapter.getItem(position);
                        // タップした店舗のObjectIdとカテゴリのObjectIdを次の画面に渡す
                        Intent intent = new Intent(getActivity(), GalleryActivity.class);
                        // Here galleryParams is trader objectId then category objectId, whereas
                        // the top menu screen puts a title second.
                        intent.putExtra("galleryParams", new String[]{tappedObj.getObjectId(), categoryObjectId});
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // スワイプの処理
                refreshItems();
            }
        });

        // EventBus throws if the same subscriber is registered twice, so the check guards a second
        // onCreateView that runs without an onDestroyView in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Registered in onCreateView, so a destroyed view no longer receives reload events.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    //==============================================================================================
    // 　リロードをトリガとして RecyclerView を再構築する
    //==============================================================================================
    @Subscribe
    public void onEvent(ReloadEvent reloadEvent) {
        // @Subscribe defaults to the posting thread; update() moves the actual load to a
        // background thread in any case.
        recyclerAdapter.update();
    }

    /**
     * スワイプの処理
     */
    private void refreshItems() {
        // 通信状態を再チェック
        isConnected = Utility.isConnected(this.getContext());
        // Offline, nothing reloads and the adapter keeps its current rows and state.
        if (isConnected) {
            recyclerAdapter.update();
        }
        // The spinner stops at once in both cases, because update() only starts an asynchronous
        // load and does not wait for it.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 通信状態を確認し、接続できない場合はメッセージを表示する
     */
    private boolean isConnected() {
        // Also updates the field that refreshItems writes, so the most recent check wins.
        isConnected = Utility.isConnected(this.getContext());
        if (!isConnected) {
            Toast.makeText(this.getContext(),
                    "ネットワークへ接続できません 通信状況を確認してください",
                    Toast.LENGTH_LONG)
                    .show();
        }
        return isConnected;
    }

    /**
     * Adapts a ParseQueryAdapter, which uses the ListAdapter API, to RecyclerView: counts come
     * from parseAdapter.getCount, and rows are filled by calling parseAdapter.getView with the
     * holder's view as the convert view.
     */
    private static class TraderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int EMPTY = 1;
        private static final int ITEM = 0;
        private static final int OFFLINE = 2;
        /**
         * Lets the inner OnQueryLoadListener call notifyDataSetChanged on this adapter.
         */
        private TraderRecyclerAdapter traderAdapter = this;

        private ViewGroup parseParent;
        private ParseQueryAdapter<ParseObject> parseAdapter;
        /**
         * Cleared by onLoading and set by onLoaded, so it tells getItemCount whether a load has
         * finished.
         */
        private boolean isLoaded = false;
        private boolean isConnected = true;

        public TraderRecyclerAdapter(Context context, ViewGroup container, String categoryObjectId, boolean isConnected) {
            this.parseParent = container;
            this.parseAdapter = new ParseQueryAdapter<ParseObject>(context, traderQuery(categoryObjectId)) {
                @Override
                public View getItemView(ParseObject object, View v, ViewGroup parent) {

                    // Inflates only when no view is passed in; rows bound from onBindViewHolder
                    // always supply the holder's view.
                    if (v == null) {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        v = inflater.inflate(R.layout.trader_item, parent, false);
                    }
                    super.getItemView(object, v, parent);
                    // Add the image
                    ParseImageView parseImageView = v.findViewById(R.id.picture);
                    // 写真オブジェクトの処理（リスト形式で取得する）
                    List<ParseObject> pictures = object.getList("pictures");
                    //　リストが空でない場合のみ処理を行う
                    if (pictures != null && !pictures.isEmpty()) {
                        //　リストの1番目（０）を取得
                        ParseFile file = pictures.get(0).getParseFile("file");
                        if (file != null) {
                            parseImageView.setParseFile(file);
                            // The image loads asynchronously into the view after the row is bound.
                            parseImageView.loadInBackground();
                        }
                    } else {
                        // RecycleViewでの使い回しのときに、前の表示画像が残らないようにする。
                        parseImageView.setImageResource(android.R.color.transparent);
                    }

                    //　Add the name text
                    TextView nameView = v.findViewById(R.id.name);
                    // getString yields null for a missing key, and setText(null) shows an empty
                    // text.
                    nameView.setText(object.getString("name"));

                    //　Add the description
                    TextView descriptionView = v.findViewById(R.id.description);
                    descriptionView.setText(object.getString("description"));

                    return v;
                }
            };
            // The listener is added before the constructor's first loadObjects call, so it sees
            // that first load.
            this.parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());
            // The RecyclerView shows no next-page cell, so all traders load at once.
            this.parseAdapter.setPaginationEnabled(false);

            this.isConnected = isConnected;
            // The first load starts only when online; offline, getItemCount returns 1 and
            // getItemViewType returns OFFLINE.
            if (isConnected) {
                loadObjects();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The tag set on each inflated view is what the fragment's click listener checks to
            // tell real rows from placeholders.
            if (viewType == EMPTY) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                v.setTag("empty");
                return new EmptyViewHolder(v);
            } else if (viewType == OFFLINE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                v.setTag("offline");
                return new OfflineViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trader_item, parent, false);
                v.setTag("item");
                return new ViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The offline row has no data to bind.
            if (!isConnected) {
                return;
            }
            // With no objects, the only row is the EMPTY placeholder, which has nothing to bind.
            if (parseAdapter.getCount() != 0) {
                // getItemView above fills the passed holder view in place, so the returned view is
                // not needed.
                parseAdapter.getView(position, holder.itemView, parseParent);
            }
        }

        @Override
        public int getItemCount() {
            if (!isConnected) {
                return 1;
            }
            int count = parseAdapter.getCount();
            // Examples: offline gives 1 offline row; online before the first load finishes with 0
            // objects gives 0 rows; loaded with 0 objects gives 1 empty row; 4 traders gives 4
            // rows.
            return (isLoaded && count == 0) ? 1 : count;
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) {
                return OFFLINE;
            } else {
                // An empty result makes position 0 the EMPTY row; once any object is loaded, every
                // position is ITEM.
                return parseAdapter.getCount() == 0 ? EMPTY : ITEM;
            }
        }

        public void update() {
            // Clears the offline state so the offline row can give way to loaded rows;
            // refreshItems checks the network before calling this, but onEvent does not.
            isConnected = true;
            loadObjects();
        }

        /**
         * The query factory's create() blocks on the network, so loadObjects runs off the UI
         * thread. The loaded rows still arrive on the UI thread through OnQueryLoadListener.
         */
        private void loadObjects() {
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    parseAdapter.loadObjects();
                    return null;
                }
            });
        }

        public ParseObject getItem(int position) {
            // Valid only for ITEM positions, which are indexes into the loaded objects.
            return parseAdapter.getItem(position);
        }

        /**
         * ParseQueryAdapterのデータ取得クエリを作成する
         *
         * @param categoryObjectId
         * @return
         */
        private ParseQueryAdapter.QueryFactory<ParseObject> traderQuery(final String categoryObjectId) {
            // create() runs blocking getFirst and find calls on the thread that invokes it, which
            // is a background thread (see loadObjects). These are two network round trips before
            // the final Trader query is returned.
            return new ParseQueryAdapter.QueryFactory<ParseObject>() {
                @Override
                public ParseQuery create() {
                    // カテゴリ
                    ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
                    // The base Category query from Utility is narrowed to the single category
                    // passed to the fragment.
                    categoryQuery.whereEqualTo("objectId", categoryObjectId);

                    ParseQuery<ParseObject> innerQuery = new ParseQuery<ParseObject>("Gallery");
                    innerQuery.whereMatchesQuery("categories", categoryQuery);
                    // The office and its trader come back with each gallery and are read in the
                    // loop below.
                    innerQuery.include("office.trader");

                    ParseQuery<ParseObject> shopQuery = new ParseQuery<ParseObject>("Trader");
                    shopQuery.whereEqualTo("deleted", false);
                    shopQuery.whereEqualTo("validation", true);

                    // Chain of conditions: a gallery counts only if its office is valid and that
                    // office's trader is valid and not deleted.
                    ParseQuery<ParseObject> branchQuery = new ParseQuery<ParseObject>("Office");
                    branchQuery.whereEqualTo("validation", true);
                    branchQuery.whereMatchesQuery("trader", shopQuery);
                    innerQuery.whereMatchesQuery("office", branchQuery);

                    innerQuery.whereEqualTo("deleted", false);
                    innerQuery.whereEqualTo("validation", true);

                    //　ユーザープロフィールで設定された「エリア」に絞り込む。
                    ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery("Profile");
                    profileQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                    // getFirst is the first blocking network call; it throws ParseException when
                    // the user has no Profile row, and the catch then leaves every area allowed.
                    try {
                        // エリアを条件に付加（取得できない場合は条件とならない）
                        innerQuery.whereMatchesQuery("areas", profileQuery.getFirst().getRelation("areas").getQuery());
                    } catch (ParseException e) {
                    }
                    // クエリ実行
                    List<ParseObject> galleries = new ArrayList<>();
                    // Second blocking call; on failure, galleries stays the empty list, so the
                    // trader query below receives an empty id list.
                    try {
                        galleries = innerQuery.find();
                    } catch (ParseException e) {
                    }
                    // ギャラリーから得られたトレーダーを重複しないようにリストに追加
                    Set<String> traderObjectIdSet = new HashSet<String>();
                    // The Set removes duplicates: three galleries from two offices of one trader
                    // plus one gallery from another trader give two ids.
                    for (ParseObject gallery : galleries) {
                        traderObjectIdSet.add(gallery.getParseObject("office").getParseObject("trader").getObjectId());
                    }
                    // ArrayListに変換
                    ArrayList<String> traderObjectIds = new ArrayList<>(traderObjectIdSet);
                    // This is the query ParseQueryAdapter actually runs: only traders whose
                    // objectId is in the collected list, with pictures included for the row image.
                    ParseQuery<ParseObject> traderQuery = new ParseQuery<ParseObject>("Trader");
                    traderQuery.whereContainedIn("objectId", traderObjectIds);
                    traderQuery.include("pictures");

                    return traderQuery;
                }
            };
        }

        /**
         * The three holder classes differ only by type; the layout and tag chosen in
         * onCreateViewHolder decide how each row behaves.
         */
        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public EmptyViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {

            @Override
            public void onLoading() {
                // Clearing the flag keeps the empty placeholder hidden until this load completes
                // with no rows.
                isLoaded = false;
            }

            @Override
            public void onLoaded(List<ParseObject> list, Exception e) {
                // Set whether or not e is null, so a failed load with no rows shows the empty
                // placeholder; notifyDataSetChanged then redraws every row from the current count.
                isLoaded = true;
                traderAdapter.notifyDataSetChanged();
            }
        }
    }
}
