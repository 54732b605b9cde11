/*
 * A message thread between the current user and the trader whose id is Utility.TRADER_OBJECT_ID.
 * onCreate fetches the Trader and then, chained on it, the thread's Messages oldest first into the
 * adapter. onSendClick needs that Trader for the new Message's pointer and ACL, so sending is
 * refused until the fetch sets the field. Successfully saved messages are appended at the end and
 * scrolled into view.
 */
package com.rennedor.casacomodo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 工務店とのメッセージ。現在のユーザーとトレーダーのMessageを古い順に並べ、
 * 入力欄の文を新しいMessageとして送る。
 */
public class MsgRoomsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private MessageAdapter recyclerAdapter;
    private EditText editTextMessage;
    /**
     * Stays null until the Trader fetch succeeds; onSendClick refuses to send while it is null.
     */
    private ParseObject trader = null;

    private String traderObjectId = Utility.TRADER_OBJECT_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_rooms);

        editTextMessage = findViewById(R.id.editTextMessage);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerAdapter = new MessageAdapter();
        recyclerView.setAdapter(recyclerAdapter);

        toolbar = findViewById(R.id.toolbarMsgRooms);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("メッセージ");

        // トレーダーを読み込んでからメッセージを読み込む
        ParseQuery<ParseObject> queryTrader = new ParseQuery<ParseObject>("Trader");
        queryTrader.whereEqualTo("objectId", traderObjectId);
        // onSuccessTask starts the Message query only after the Trader is found. A failure in
        // either step skips the final continuation, so the list stays empty.
        queryTrader.getFirstInBackground().onSuccessTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
            @Override
            public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                trader = task.getResult();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Message");
                query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.whereEqualTo("trader", trader);
                // Oldest first, so appending new sends at the end keeps the order.
                query.orderByAscending("createdAt");
                return query.findInBackground();
            }
        }).onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                // Appends rather than replacing, because this load runs only once, from onCreate.
                recyclerAdapter.messages.addAll(task.getResult());
                recyclerAdapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 送信ボタン
     */
    public void onSendClick(View v) {
        if (!Utility.textValidator(editTextMessage)) {
            editTextMessage.setError("メッセージが入力されていません");
            return;
        }
        // ACLとポインタにトレーダーが必要
        if (trader == null) {
            Toast.makeText(this, "データ読み込み中です、しばらくお待ちください。", Toast.LENGTH_LONG).show();
            return;
        }

        // 読み書きは現在のユーザーとトレーダーのユーザー
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        ParseUser user = trader.getParseUser("user");
        acl.setReadAccess(user, true);
        acl.setWriteAccess(user, true);

        // final so the save callback can append this same object to the list.
        final ParseObject message = new ParseObject("Message");
        message.put("user", ParseUser.getCurrentUser());
        message.put("trader", trader);
        message.put("text", editTextMessage.getText().toString());
        message.setACL(acl);

        // The input is cleared and the row added only when the save succeeds, so a failed send
        // keeps the typed text.
        message.saveInBackground().onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                editTextMessage.setText("");
                recyclerAdapter.messages.add(message);
                // The new row's index is the last one; for example, with 3 earlier messages it is
                // inserted at index 3.
                recyclerAdapter.notifyItemInserted(recyclerAdapter.messages.size() - 1);
                recyclerView.scrollToPosition(recyclerAdapter.messages.size() - 1);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private static class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The activity adds to this list directly, which Java permits for a private field of a
         * nested class, and then notifies the adapter itself.
         */
        private List<ParseObject> messages = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            view.setTag("item");
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ParseObject message = messages.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(message.getString("text"));
            TextView date = holder.itemView.findViewById(android.R.id.text2);
            date.setTextColor(Color.GRAY);
            // getCreatedAt is set once a message is saved, and only saved messages reach this
            // list.
            date.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(message.getCreatedAt()));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View v) {
                super(v);
            }
        }
    }
}
