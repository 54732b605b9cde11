/*
 * Shows a fixed four-row menu of introductory pages and opens the matching screen when a row is
 * tapped. At creation it starts a background fetch of one Trader object, which is stored in trader
 * once it arrives and is needed only by the company-profile row. The first and third rows start
 * local activities directly. The second and fourth first run Parse queries for an article or
 * company profile, then open DetailExActivity with that object's class name and id. Rows come from
 * a nested adapter that draws each title with a drawable chosen by its position.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.List;

public class CasaComodoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private CasaComodoRecyclerAdapter recyclerAdapter;

    private String title;
    /**
     * Null until the background fetch in onCreate succeeds, and it stays null if that fetch fails.
     */
    private ParseObject trader = null;

    private boolean needReload = false;
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casa_comodo);

        ParseQuery<ParseObject> query = new ParseQuery<>("Trader");
        // The trader is fetched in the background by a fixed object id. Until that finishes,
        // trader stays null and companyProfile() does nothing. A failed fetch is told to the user.
        query.getInBackground(Utility.TRADER_OBJECT_ID).continueWith(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                if (task.isFaulted()) {
                    Toast.makeText(CasaComodoActivity.this, "データを読み込めませんでした。", Toast.LENGTH_SHORT).show();
                    return null;
                }
                trader = task.getResult();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerAdapter = new CasaComodoRecyclerAdapter(this, recyclerView, isConnected);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Only rows tagged "item" by onCreateViewHolder react; the adapter's other
                        // tags are "empty" and "offline".
                        if(!view.getTag().equals("item")){
                            return;
                        }
                        // Positions follow the order of the adapter's titles list, so reordering
                        // that list requires reordering these cases.
                        switch (position){
                            case 0:
                                Intent intent = new Intent(getBaseContext(), ParticularAboutActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                aboutUsFlow();
                                break;
                            case 2:
                                // intent is declared under case 0 but is in scope for the whole
                                // switch block; it is assigned here because case 0's initializer
                                // does not run when the switch jumps straight to this case.
                                intent = new Intent(getBaseContext(), CasaComodoQAActivity.class);
                                startActivity(intent);
                                break;
                            case 3:
                                companyProfile();
                                break;
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        toolbar = findViewById(R.id.toolbarCasaComodo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("まず初めに");
    }

    /**
     * Serves four hard-coded titles; getItemViewType reports ITEM for every position, so each row
     * uses article_item and gets the "item" tag.
     */
    private static class CasaComodoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private ViewGroup parseParent;

        private boolean isLoaded = false;

        private boolean isConnected = true;

        /**
         * Arrays.asList gives a fixed-size list, and its order decides both the click targets in
         * onCreate and the drawable names in onBindViewHolder.
         */
        private List<String> titles = Arrays.asList("家づくりのこだわり", "家づくりの流れ", "家づくりQ&A", "会社概要");

        /**
         * View type values checked in onCreateViewHolder; getItemViewType here returns only ITEM.
         */
        private final static int ITEM = 0x00;
        private final static int EMPTY = 0x01;
        private final static int OFFLINE = 0x02;

        public CasaComodoRecyclerAdapter(Context context, ViewGroup parseParent, boolean isConnected){
            this.parseParent = parseParent;
            this.isConnected = isConnected;
        }

        @Override
        public int getItemCount(){
            return titles.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                holder = new EmptyViewHolder(view);
            }  else if(viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                holder = new OfflineViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item, parent, false);
                view.setTag("item");
                holder = new ViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
            // When isConnected is false, the row keeps the inflated layout's contents unchanged;
            // this activity always passes true.
            if (!isConnected){
                return ;
            }

            View view = viewHolder.itemView;
            String title = titles.get(position);
            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(title);

            ImageView imageView = view.findViewById(R.id.picture);
            // Looks up a drawable by name at runtime: position 0 gives "aboutus1" and position 3
            // gives "aboutus4", so each title needs a matching drawable. getIdentifier returns 0
            // when no resource has that name.
            int resId = view.getResources().getIdentifier("aboutus" + (position + 1), "drawable", view.getContext().getPackageName());
            imageView.setImageResource(resId);
        }

        @Override
        public int getItemViewType(int position){
            return ITEM;
        }

        public String getItem(int position){
            return titles.get(position);
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public EmptyViewHolder(View itemView){
                super(itemView);
                this.itemView = itemView;
            }
        }

        private static class ViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public ViewHolder(View itemView){
                super(itemView);
                this.itemView = itemView;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public OfflineViewHolder(View itemView){
                super(itemView);
                this.itemView = itemView;
            }
        }
    }

    /**
     * Finds the first Article whose categories include the Category with the code given here, by
     * nesting the category query as a matching condition. The included pictures and office.trader
     * are fetched with the article, but only its class name and object id are passed to
     * DetailExActivity.
     */
    private void aboutUsFlow(){
        ParseQuery<ParseObject> categoryQuery = new ParseQuery<>("Category");
        categoryQuery.whereEqualTo("code", "casacomodo_aboutus_flow");
        ParseQuery<ParseObject> articleQuery = new ParseQuery<>("Article");
        articleQuery.whereMatchesQuery("categories", categoryQuery);
        articleQuery.include("pictures");
        articleQuery.include("office.trader");
        articleQuery.getFirstInBackground()
                .onSuccess(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        ParseObject object = task.getResult();
                        Intent intent = new Intent(getBaseContext(), DetailExActivity.class);
                        // DetailExActivity receives the object as a two-element array: the class
                        // name first, then the object id.
                        intent.putExtra("detailParams", new String[]{object.getClassName(), object.getObjectId()});
                        startActivity(intent);
                        return null;
                    }
                });
    }

    /**
     * Does nothing while trader is still loading or failed to load, so an early tap on the fourth
     * row is silently ignored. Otherwise it finds the first CompanyProfile whose office equals the
     * trader's headquarter pointer and opens it in DetailExActivity the same way aboutUsFlow does.
     */
    private void companyProfile(){
        if(trader == null){
            return ;
        }
        ParseQuery<ParseObject> profileQuery = new ParseQuery<>("CompanyProfile");
        profileQuery.whereEqualTo("office", trader.getParseObject("headquarter"));
        profileQuery.include("office.trader");
        profileQuery.getFirstInBackground()
                .onSuccess(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        ParseObject profile = task.getResult();
                        Intent intent = new Intent(getBaseContext(), DetailExActivity.class);
                        String[] params = {profile.getClassName(), profile.getObjectId()};
                        intent.putExtra("detailParams", params);
                        startActivity(intent);
                        return null;
                    }
                });
    }

}
