/*
 * Lets the user view and edit a list of business days, each with a start and end time, and hands
 * the finished list back to the activity that opened it. The list arrives in the "businessDays"
 * extra and is shown through the nested adapter. A long press deletes a row after a confirmation
 * dialog. A tap sends that day to BusinessDayAndTimeActivity for editing, and the add menu item
 * opens the same screen empty. Edited or new days come back through onActivityResult, which
 * removes the old version and merges in the new one, keeping at most one day per calendar date,
 * sorted by date.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessDaysActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private BusinessDaysRecyclerAdapter recyclerAdapter;

    private boolean isConnected = true;
    /**
     * Once passed to setBusinessDays, this same list object is the adapter's data, so every change
     * to it must be followed by update() to redraw the rows.
     */
    private List<BusinessDay> days = new ArrayList<BusinessDay>();
    /**
     * Set by deleteBusinessDayAndTime to the day removed during an edit, so addBusinessDayAndTime
     * can put it back when the edited day collides with another date.
     */
    private BusinessDay deletedDay = null;

    /**
     * Both codes are handled the same way in onActivityResult; whether a result is an edit depends
     * only on the "dayBeforeEdit" extra.
     */
    private static final int REQUESTCODE_PLUS = 1050;
    private static final int REQUESTCODE_EDIT = 1051;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_days);

        Intent intent = getIntent();
        if(intent != null){
            // Without the extra, days stays empty and the adapter keeps its own empty list until
            // the first result links them.
            if(intent.hasExtra("businessDays"))
                days = intent.getParcelableArrayListExtra("businessDays");
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerAdapter = new BusinessDaysRecyclerAdapter(this, recyclerView, isConnected);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
                recyclerView,
                new RecyclerItemClickListener.OnItemClickListener(){
                    @Override
                    public void onItemClick(View view, final int position) {
                        // The tapped day goes out as "businessDay"; onActivityResult reads the
                        // edit back from that extra and replaces the old entry only when
                        // "dayBeforeEdit" is also present.
                        final BusinessDay day = recyclerAdapter.getItem(position);
                        Intent intent = new Intent(getBaseContext(), BusinessDayAndTimeActivity.class);
                        intent.putExtra("businessDay", day);
                        startActivityForResult(intent, REQUESTCODE_EDIT);
                    }
                    @Override
                    public void onItemLongClick(View view, final int position){
                        new AlertDialog.Builder(BusinessDaysActivity.this)
                                .setTitle("削除")
                                .setMessage("削除してもよろしいですか？")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes by the position captured at the long press;
                                        // because the list is shared with the adapter, the rows
                                        // reload from it.
                                        days.remove(position);
                                        recyclerAdapter.setBusinessDays(days);
                                        recyclerAdapter.update();
                                    }
                                })
                                .setNegativeButton("キャンセル", null)
                                .show();
                    }
                } // OnItemClickListener()
        )); // addOnItemTouchListener()

        // Links the adapter to days only when there is something to show; otherwise the first
        // accepted result in onActivityResult makes the link.
        if(!days.isEmpty()){
            recyclerAdapter.setBusinessDays(days);
            recyclerAdapter.update();
        }

        toolbar = findViewById(R.id.toolbarBusinessDays);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("開催日時一覧");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_businessdays, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();
        if (id == R.id.action_businessdays_plus) {
            businessDaysPlus();
        }

        if (id == R.id.action_businessdays_decide) {
            businessDaysDecide();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        // A result without data, such as a cancel that sets none, is ignored.
        if(intent == null) return;

        switch (requestCode){
            case REQUESTCODE_EDIT:
            case REQUESTCODE_PLUS:
                if(resultCode == RESULT_OK){
                    BusinessDay day = intent.getParcelableExtra("businessDay");
                    // Cleared so that addBusinessDayAndTime only restores a day removed for this
                    // particular result.
                    deletedDay = null;
                    if(intent.hasExtra("dayBeforeEdit")){
                        BusinessDay dayBeforeEdit = intent.getParcelableExtra("dayBeforeEdit");
                        // Deleting before adding means an edit that keeps its date (for example,
                        // only the end time changes) finds that date free and is accepted.
                        deleteBusinessDayAndTime(dayBeforeEdit);
                    }
                    addBusinessDayAndTime(day);
                    recyclerAdapter.setBusinessDays(days);
                    recyclerAdapter.update();
                }
                break;
        }
    }

    private void businessDaysPlus(){
        Intent intent = new Intent(this, BusinessDayAndTimeActivity.class);
        startActivityForResult(intent, REQUESTCODE_PLUS);
    }

    private void businessDaysDecide(){
        Intent intent = new Intent();
        // The cast holds because days is only ever assigned an ArrayList, either by its
        // initializer or by getParcelableArrayListExtra.
        intent.putParcelableArrayListExtra("businessDays", (ArrayList)days);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Matches on equal start and end rather than object identity, because the day comes back as a
     * new parcelled object. Only the first match is removed, and the break leaves the loop right
     * after removal, so the iterator is not used on the changed list. deletedDay records the
     * argument, not the list entry.
     */
    private void deleteBusinessDayAndTime(BusinessDay day){
        for(BusinessDay containedDay : days){
            if(containedDay.getStart().compareTo(day.getStart()) == 0 && containedDay.getEnd().compareTo(day.getEnd()) == 0){
                days.remove(containedDay);
                deletedDay = day;
                break;
            }
        }
    }

    /**
     * Merges day into days, keeping at most one entry per calendar date of its start. Existing
     * entries are keyed by yyyy-MM-dd, so if two already share a date, only the later one in list
     * order survives. If the new day's date is taken, a plain add (deletedDay null) returns and
     * leaves the list untouched, while an edit drops the new day and restores deletedDay.
     * Otherwise the new day is stored.
     */
    private void addBusinessDayAndTime(BusinessDay day){
        HashMap<String, BusinessDay> hashMap = new HashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        for(BusinessDay oldDay : days){
            hashMap.put(format.format(oldDay.getStart()), oldDay);
        }

        // Example: with days A and B on different dates, moving A onto B's date removes A, finds
        // B's date taken and restores A, so the edit is dropped without a message.
        if(hashMap.containsKey(format.format(day.getStart()))){
            if(deletedDay == null) return;
            hashMap.put(format.format(deletedDay.getStart()), deletedDay);
        } else {
            hashMap.put(format.format(day.getStart()), day);
        }

        List<Map.Entry<String, BusinessDay>> list = new ArrayList<>(hashMap.entrySet());
        // HashMap iteration has no defined order, so the entries are sorted by key; for this
        // zero-padded format, string order matches date order.
        Collections.sort(list, new Comparator<Map.Entry<String, BusinessDay>>() {
            @Override
            public int compare(Map.Entry<String, BusinessDay> o1, Map.Entry<String, BusinessDay> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        // days is refilled in place rather than replaced, so the adapter, which holds this same
        // list, sees the new contents.
        days.clear();
        for(Map.Entry<String, BusinessDay> entry : list){
            days.add(entry.getValue());
        }
    }

    /**
     * Shows each business day as a date line plus a time span, reading directly from the list
     * given to setBusinessDays without copying it.
     */
    private static class BusinessDaysRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private ViewGroup parseParent;

        private BusinessDaysRecyclerAdapter adapter = this;
        private List<BusinessDay> businessDays = new ArrayList<>();

        public BusinessDaysRecyclerAdapter(Context context, ViewGroup parseParent, boolean isConnected){
            this.context = context;
            this.parseParent = parseParent;
        }

        public void setBusinessDays(List<BusinessDay> days){
            this.businessDays = days;
        }

        public List<BusinessDay> getBusinessDays(){
            return businessDays;
        }

        /**
         * Redraws every row, because callers remove and re-sort entries in ways single-item
         * notifications would not describe.
         */
        public void update(){
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return businessDays.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_value_detail_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            BusinessDay day = businessDays.get(position);
            ViewHolder holder = (ViewHolder) viewHolder;

            TextView date = holder.itemView.findViewById(R.id.value);
            // Only the start is formatted as a date, in year, month and day form without zero
            // padding; the end contributes only its time below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
            date.setText(dateFormat.format(day.getStart()));

            TextView timeSpan = holder.itemView.findViewById(R.id.detail);
            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
            StringBuilder builder = new StringBuilder();
            // For a start of 9:05 and an end of 17:30, this builds "9:05 〜 17:30", which is set as
            // the detail view's hint rather than its text.
            builder.append(timeFormat.format(day.getStart())).append(" 〜 ").append(timeFormat.format(day.getEnd()));
            timeSpan.setHint(builder.toString());
        }

        public BusinessDay getItem(int position){
            return businessDays.get(position);
        }

        private static class ViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public ViewHolder(View itemView){
                super(itemView);
                this.itemView = itemView;
            }
        }
    }

}
