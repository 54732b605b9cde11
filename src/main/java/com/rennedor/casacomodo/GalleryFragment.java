/*
 * Lists a trader's valid, non-deleted posts in one category in a RecyclerView, with
 * pull-to-refresh and a tap to open details. onCreateView reads the arguments, checks connectivity
 * and builds the adapter, which starts loading at once when online. The adapter keeps the loaded
 * list plus its own loaded and connected flags, and shows exactly one offline or empty row in
 * place of posts when those apply. Refresh and taps recheck connectivity; a refresh reloads
 * through update.
 */
package com.rennedor.casacomodo;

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

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one trader's valid posts in one category: the "galleryParams" argument is {trader
 * objectId, category code}. Posts are Galleries, newest first, unless the optional "className" and
 * "order" arguments say otherwise (EventActivity). Tapping a row opens DetailExActivity for it.
 */
public class GalleryFragment extends Fragment {
    private RecyclerView recyclerView;
    private GalleryRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Defaults that apply when an argument is missing, so the gallery case needs only
     * "galleryParams".
     */
    private String traderObjectId = "";
    private String categoryCode = "";
    private String className = "Gallery";
    private EventOrder order = EventOrder.Descending;

    // ネットワークへの接続が利用可能
    private boolean isConnected = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

        // ネットワークの接続状況をチェックする
        isConnected = Utility.isConnected(this.getContext());

        // 遷移元からのパラメータを取得
        // galleryParams：トレーダーのobjectIdとカテゴリコード
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("galleryParams")) {
            String[] params = bundle.getStringArray("galleryParams");
            traderObjectId = params[0];
            categoryCode = params[1];
        }
        // className・order：省略時は新しい順のGallery
        if (bundle != null && bundle.containsKey("className")) {
            className = bundle.getString("className");
        }
        if (bundle != null && bundle.containsKey("order")) {
            // valueOf throws IllegalArgumentException for a name that isn't an EventOrder
            // constant.
            order = EventOrder.valueOf(bundle.getString("order"));
        }

        // The constructor already starts the query when connected, so no separate load call
        // follows.
        recyclerAdapter = new GalleryRecyclerAdapter(className, traderObjectId, categoryCode, order, isConnected);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(this.itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);

        // タップした投稿の詳細画面を開く
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Connectivity is checked again at tap time, with a toast when offline.
                        if (!isConnected()) {
                            return;
                        }
                        // 空・オフラインの行は何もしない
                        if (!view.getTag().equals("item")) {
                            return;
                        }
                        // Post rows map one to one onto the adapter's list, so the row position is
                        // the object index.
                        ParseObject tappedObj = recyclerAdapter.getItem(position);
                        Intent intent = new Intent(getActivity(), DetailExActivity.class);
                        intent.putExtra("detailParams", new String[]{tappedObj.getClassName(), tappedObj.getObjectId()});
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
                refreshItems();
            }
        });

        return rootView;
    }

    /**
     * スワイプの処理：接続できれば読み直す。スピナーはすぐに止める
     */
    private void refreshItems() {
        // Refreshing while offline leaves the adapter as it is.
        isConnected = Utility.isConnected(this.getContext());
        if (isConnected) {
            recyclerAdapter.update();
        }
        // The spinner stops right away; the reloaded list arrives later through the adapter's
        // callback.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 通信状態を確認し、接続できない場合はメッセージを表示する
     */
    private boolean isConnected() {
        // Updates the shared flag as well, so later refreshes and taps see the latest state.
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
     * Offline gives one offline row, a finished load with no posts one empty row, otherwise one
     * row per post.
     */
    private static class GalleryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types returned by getItemViewType.
         */
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;
        /**
         * A reference to the adapter for the anonymous continuation in loadObjects.
         */
        private GalleryRecyclerAdapter galleryAdapter = this;

        private String className;
        private String traderObjectId;
        private String categoryCode;
        private EventOrder order;
        private List<ParseObject> objects = new ArrayList<>();
        /**
         * Tells "not loaded yet" (zero rows) apart from "loaded and empty" (one empty row).
         */
        private boolean isLoaded = false;
        private boolean isConnected = true;

        public GalleryRecyclerAdapter(String className, String traderObjectId, String categoryCode, EventOrder order, boolean state) {
            this.className = className;
            this.traderObjectId = traderObjectId;
            this.categoryCode = categoryCode;
            this.order = order;
            this.isConnected = state;
            // Offline adapters never query; update later turns them on.
            if (isConnected) {
                loadObjects();
            }
        }

        private void loadObjects() {
            // カテゴリ
            ParseQuery<ParseObject> categoryQuery = new ParseQuery<>("Category");
            categoryQuery.whereEqualTo("code", categoryCode);
            // トレーダーの事業所
            ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
            officeQuery.whereEqualTo("trader", ParseObject.createWithoutData("Trader", traderObjectId));

            ParseQuery<ParseObject> query = new ParseQuery<>(className);
            query.whereMatchesQuery("categories", categoryQuery);
            query.whereMatchesQuery("office", officeQuery);
            // Only posts that are not deleted and are validated are shown.
            query.whereEqualTo("deleted", false);
            query.whereEqualTo("validation", true);
            query.include("pictures");
            query.include("office.trader");
            // Anything but Ascending, including the default, sorts newest first.
            if (order == EventOrder.Ascending) {
                query.orderByAscending("createdAt");
            } else {
                query.orderByDescending("createdAt");
            }
            // continueWith runs on success and failure alike, unlike onSuccess, so the list always
            // leaves its unloaded state.
            query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    // 失敗した場合も読み込み済みとして空の行を出す
                    objects = task.isFaulted() ? new ArrayList<ParseObject>() : task.getResult();
                    isLoaded = true;
                    galleryAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                v.setTag("empty");
                return new EmptyViewHolder(v);
            } else if (viewType == OFFLINE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                v.setTag("offline");
                return new OfflineViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
                v.setTag("item");
                return new ViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // In these cases the single row is the offline or empty layout, which has nothing to
            // bind.
            if (!isConnected || objects.size() == 0) {
                return;
            }
            ParseObject object = objects.get(position);
            View v = holder.itemView;

            TextView titleView = v.findViewById(R.id.title);
            titleView.setText(object.getString("title"));

            // 1枚目の写真を表示する
            ParseImageView parseImageView = v.findViewById(R.id.picture);
            List<ParseObject> pictures = object.getList("pictures");
            if (pictures != null && !pictures.isEmpty()) {
                ParseFile file = pictures.get(0).getParseFile("file");
                if (file != null) {
                    parseImageView.setParseFile(file);
                    parseImageView.loadInBackground();
                }
            } else {
                // 使い回しのときに前の画像が残らないようにする
                parseImageView.setImageResource(android.R.color.transparent);
            }
        }

        @Override
        public int getItemCount() {
            // For example: offline gives 1 row, still loading gives 0, loaded with no posts gives
            // 1, and 5 posts give 5.
            if (!isConnected) {
                return 1;
            }
            int count = objects.size();
            return (isLoaded && count == 0) ? 1 : count;
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) {
                return OFFLINE;
            }
            // An empty list maps to EMPTY; before loading, getItemCount is 0, so this is never
            // asked then.
            return objects.size() == 0 ? EMPTY : ITEM;
        }

        public void update() {
            // The caller has already confirmed the connection. The offline row stays until the
            // load's notifyDataSetChanged.
            isConnected = true;
            loadObjects();
        }

        /**
         * Valid only for post rows; on the empty row the list is empty, so get would throw.
         */
        public ParseObject getItem(int position) {
            return objects.get(position);
        }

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
    }
}
