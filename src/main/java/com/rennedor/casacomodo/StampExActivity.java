/*
 * Shows the current user's Stamp records from Parse in a RecyclerView, newest date first, each row
 * giving the stamp name and a yyyy/MM/dd date. Connectivity is checked once, when the adapter is
 * built. Offline, the list shows one offline row and no query runs. Online, the adapter queries in
 * the background and refreshes itself on the UI thread when results arrive, showing one empty row
 * if none came back.
 */
package com.rennedor.casacomodo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * スタンプ。現在のユーザーのStamp（名前と日付）を新しい順に並べる。
 */
public class StampExActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private StampAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_ex);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        // Connectivity is checked only here. A connection gained later does not start a load until
        // the activity is created again.
        recyclerAdapter = new StampAdapter(Utility.isConnected(this));
        recyclerView.setAdapter(recyclerAdapter);

        toolbar = findViewById(R.id.toolbarStamp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("スタンプ");
    }

    /**
     * Decides what to show from three fields: isConnected, isLoaded and stamps. getItemCount and
     * getItemViewType must agree, so that a lone OFFLINE or EMPTY row sits at position 0 and ITEM
     * rows appear only when stamps has entries.
     */
    private static class StampAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;
        /**
         * Lets the anonymous Continuation call notifyDataSetChanged on this adapter without a
         * qualified this.
         */
        private StampAdapter stampAdapter = this;
        private boolean isConnected = true;
        /**
         * Stays false until the query answers, so before that an online list has zero rows rather
         * than the empty placeholder.
         */
        private boolean isLoaded = false;
        private List<ParseObject> stamps = new ArrayList<>();

        public StampAdapter(boolean connectStatus) {
            super();
            this.isConnected = connectStatus;
            // オフライン時は読み込まない
            if (connectStatus) loadObjects();
        }

        private void loadObjects() {
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Stamp");
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.orderByDescending("date");
            query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    // Swaps in the whole result list on the UI thread. A failed query never
                    // reaches this point, so the list stays at zero rows.
                    stamps = task.getResult();
                    isLoaded = true;
                    stampAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type gets its own layout and a tag naming its kind. The final branch
            // covers ITEM.
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                return new ViewHolder(view);
            }
            if (viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                return new ViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            view.setTag("item");
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // 空・オフラインの行には内容なし
            if (getItemViewType(position) != ITEM) return;
            // The position can index stamps directly, because ITEM is returned only when stamps is
            // non-empty, and the count then equals stamps.size().
            ParseObject stamp = stamps.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(stamp.getString("name"));
            TextView date = holder.itemView.findViewById(android.R.id.text2);
            date.setTextColor(Color.GRAY);
            // Uses the device's default time zone, so a date stored as 3 April 2031 shows as
            // 2031/04/03 when the local day matches.
            date.setText(new SimpleDateFormat("yyyy/MM/dd").format(stamp.getDate("date")));
        }

        @Override
        public int getItemCount() {
            // Offline takes precedence over everything else: one row, which getItemViewType
            // reports as OFFLINE.
            if (!isConnected) return 1;
            // 読み込み後0件の場合は空の行
            if (isLoaded && stamps.size() == 0) return 1;
            // Also covers the online case before loading, where stamps is still the initial empty
            // list and the count is 0.
            return stamps.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) return OFFLINE;
            // An empty list reaches this line only for the single placeholder row after loading.
            // Before loading, the count is 0, so no position is asked for.
            if (stamps.size() == 0) return EMPTY;
            return ITEM;
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View v) {
                super(v);
            }
        }
    }
}
