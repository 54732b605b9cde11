/*
 * Shows a read-only list of questions and answers fetched from Parse, split into three sections
 * that each open with a header picture. The adapter runs three QuestionAnswer queries at once, one
 * per category code, all limited to one trader. Each result replaces its section's list on the UI
 * thread and redraws. Rows are placed by position arithmetic over the three list sizes, and
 * getItemCount, getItemViewType, onBindViewHolder and getItem all share it. Tapping a question row
 * opens a dialog with its answer, and when offline the list shows a single offline row and loads
 * nothing.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class CasaComodoQAActivity extends AppCompatActivity {

	private String title;
	private ParseObject trader = null;

	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration itemDecoration;
	private CasaComodoQAAdapter recyclerAdapter;

	private Toolbar toolbar;

	private boolean isConnected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_casa_comodo_qa);

		// Connectivity is read once here and handed to the adapter; nothing in this activity
		// checks it again, so coming online later does not load the list.
		isConnected = Utility.isConnected(getBaseContext());

		this.recyclerView = findViewById(R.id.recyclerView);
		this.recyclerView.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// When connected, the adapter starts its queries from its own constructor, so loading
		// begins here, before the adapter is attached to the view.
		this.recyclerAdapter = new CasaComodoQAAdapter(this, this.recyclerView, this.isConnected);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		itemDecoration = new DividerItemDecoration(this);
		this.recyclerView.addItemDecoration(itemDecoration);
		this.recyclerView.setAdapter(this.recyclerAdapter);
		this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				this, this.recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Rows carry the tag set in onCreateViewHolder and only question rows are tagged
				// "item", so taps on headers and on the offline row do nothing, and getItem is
				// only reached for question positions.
				if(!view.getTag().equals("item")) return;
				ParseObject qa = recyclerAdapter.getItem(position);
				// The answer is shown as plain text in a TextView built in code rather than
				// inflated from a layout.
				TextView textView = new TextView(CasaComodoQAActivity.this);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(12);
				textView.setPadding(20, 15, 20, 15);
				textView.setText(qa.getString("answer"));
				// Because the dialog is not cancelable, back and outside taps are ignored; only
				// the positive button, which has no listener, closes it.
				new AlertDialog.Builder(CasaComodoQAActivity.this)
						.setView(textView)
						.setPositiveButton("閉じる", null)
						.setCancelable(false)
						.show();
			}

			@Override
			public void onItemLongClick(View view, int position) {

			}
		}));

		// トップバー生成
		this.toolbar = findViewById(R.id.toolbarCasaComodoQA);
		setSupportActionBar(this.toolbar);
		getSupportActionBar().setTitle("家づくりQ&A");
	}

	/**
	 * Row layout for section sizes n, m and k: position 0 is a header, 1..n the first section, n+1
	 * a header, n+2..n+m+1 the second, n+m+2 a header and the rest the third. For example n=2,
	 * m=1, k=3 gives 9 rows: 0 header, 1-2 first, 3 header, 4 second, 5 header, 6-8 third.
	 */
	private static class CasaComodoQAAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final static int ITEM = 0;
		private final static int HEADER = 1;
		private final static int EMPTY = 2;
		private final static int OFFLINE = 3;
		/**
		 * The adapter keeps a reference to itself so the anonymous continuations in loadObjects
		 * can call notifyDataSetChanged.
		 */
		private CasaComodoQAAdapter qaAdapter = this;
		/**
		 * Fixed at construction; when false, every method short-circuits to a single offline row.
		 */
		private boolean isConnected = true;

		private ViewGroup parseParent;
		/**
		 * Each section list is replaced wholesale by its query result, and the three sizes drive
		 * all position arithmetic.
		 */
		private List<ParseObject> casaComodo = new ArrayList<>();
		private List<ParseObject> reCasaComodo = new ArrayList<>();
		private List<ParseObject> afterService = new ArrayList<>();

		public CasaComodoQAAdapter(final Context context, final ViewGroup parent, boolean connectStatus) {
			super();
			this.parseParent = parent;
			this.isConnected = connectStatus;
			if(connectStatus) loadObjects();
		}

		/**
		 * The three queries finish in any order, and each redraw uses whichever lists have arrived
		 * so far, so the sections can appear in stages.
		 */
		private void loadObjects() {
			// 他カテゴリとのアイテム重複を防ぐため
			this.casaComodo.clear();
			this.reCasaComodo.clear();
			this.afterService.clear();

			// バックグランドで非同期実行するタスクのリスト
			final ArrayList<Task<Void>> tasks = new ArrayList<>();

			// トレーダーを指定
			final ParseQuery<ParseObject> traderQuery = new ParseQuery<>("Trader");
			// Used below as a pointer filter, so only QuestionAnswer objects whose trader matches
			// this object id are returned; no sort order is set, so rows follow the server's
			// order.
			traderQuery.whereEqualTo("objectId", Utility.TRADER_OBJECT_ID);

			// casacomodo Q&A 取得
			final ParseQuery<ParseObject> casaCategoryQuery = new ParseQuery<>("Category");
			casaCategoryQuery.whereEqualTo("code", "casacomodo_qanda_casacomodo");
			final ParseQuery<ParseObject> casaQuery = new ParseQuery<ParseObject>("QuestionAnswer");
			casaQuery.whereMatchesQuery("trader", traderQuery);
			casaQuery.whereMatchesQuery("category", casaCategoryQuery);
			Task<Void> casaTask = casaQuery.findInBackground()
					.onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
						@Override
						public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
							// Replaces the list rather than filling it, so the earlier clear only
							// matters until the result arrives. Each list is replaced on the UI
							// thread and the list is told at once, so rows and sizes agree.
							casaComodo = task.getResult();
							qaAdapter.notifyDataSetChanged();
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
			tasks.add(casaTask);

			// re-casacomodo Q&A 取得
			final ParseQuery<ParseObject> reCategoryQuery = new ParseQuery<>("Category");
			reCategoryQuery.whereEqualTo("code", "casacomodo_qanda_recasacomodo");
			final ParseQuery<ParseObject> reQuery = new ParseQuery<ParseObject>("QuestionAnswer");
			reQuery.whereMatchesQuery("trader", traderQuery);
			reQuery.whereMatchesQuery("category", reCategoryQuery);
			Task<Void> reTask = reQuery.findInBackground()
					.onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
						@Override
						public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
							reCasaComodo = task.getResult();
							qaAdapter.notifyDataSetChanged();
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
			tasks.add(reTask);

			// after-service Q&A 取得
			final ParseQuery<ParseObject> afterCategoryQuery = new ParseQuery<>("Category");
			afterCategoryQuery.whereEqualTo("code", "casacomodo_qanda_afterservice");
			final ParseQuery<ParseObject> afterQuery = new ParseQuery<ParseObject>("QuestionAnswer");
			afterQuery.whereMatchesQuery("trader", traderQuery);
			afterQuery.whereMatchesQuery("category", afterCategoryQuery);
			Task<Void> afterTask = afterQuery.findInBackground()
					.onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
						@Override
						public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
							afterService = task.getResult();
							qaAdapter.notifyDataSetChanged();
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
			tasks.add(afterTask);

			// This redraw waits until all three queries succeed. If any one fails, onSuccess is
			// skipped, and only the lists that arrived have been redrawn above.
			Task.whenAll(tasks)
					.onSuccess(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							qaAdapter.notifyDataSetChanged();
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			// Each view type gets its own layout and a string tag, and it is the tag, not the
			// holder class, that onBindViewHolder and the activity's click handler test.
			if(viewType == EMPTY) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_empty_item, parent ,false);
				view.setTag("empty");
				return new EmptyViewHolder(view);
			}
			if(viewType == OFFLINE) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_offline_item, parent, false);
				view.setTag("offline");
				return new OfflineViewHolder(view);
			}
			if(viewType == HEADER) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_picture_item, parent, false);
				view.setTag("header");
				return new HeaderViewHolder(view);
			}
			View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_text_item, parent, false);
			view.setTag("item");
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The offline row keeps its inflated layout as is, so binding stops here before any
			// list is touched.
			if(!this.isConnected) return;
			View view = holder.itemView;
			if(view.getTag().equals("header")) {
				// Header picture by position: 0 gives qa_header_1, n+1 gives qa_header_2, and the
				// remaining header at n+m+2 gives qa_header_3. The name is looked up as a drawable
				// resource at run time.
				String fileName = position == 0 ? "qa_header_1" : position == casaComodo.size() + 1 ? "qa_header_2" : "qa_header_3";
				ImageView picture = view.findViewById(R.id.picture);
				int resId = view.getResources().getIdentifier(fileName, "drawable", view.getContext().getPackageName());
				picture.setImageResource(resId);
			} else {
				TextView textView = view.findViewById(R.id.text);
				String text = "";
				// First-section positions 1..n map to index position-1, and the size check keeps
				// an empty first section from matching. The second section subtracts n+2 and the
				// third n+m+3; with n=2 and m=1, position 7 lands in the third branch at index 1.
				if(casaComodo.size() != 0 && position <= casaComodo.size()) {
					text = casaComodo.get(position - 1).getString("question");
				} else if(position >= casaComodo.size() + 2 && position <= casaComodo.size() + 1 + reCasaComodo.size()) {
					text = reCasaComodo.get(position - (casaComodo.size() + 2)).getString("question");
				} else {
					text = afterService.get(position - (casaComodo.size() + reCasaComodo.size() + 3)).getString("question");
				}
				textView.setText(text);
			}
		}

		@Override
		public int getItemCount() {
			if(!this.isConnected) return 1;
			// Each section adds its size plus one header, so the total is n+m+k+3, and with all
			// three lists empty the list still shows three headers.
			return (casaComodo.size() + 1) + (reCasaComodo.size() + 1) + (afterService.size() + 1);
		}

		@Override
		public int getItemViewType(int position) {
			if(!this.isConnected) return OFFLINE;
			int casaComodoSize = casaComodo.size();
			int reCasaComodoSize = reCasaComodo.size();
			if(position == 0) return HEADER;
			// Header positions follow the same layout as getItemCount; every other position is a
			// question row.
			if(position == casaComodoSize + 1) return HEADER;
			if(position == casaComodoSize + reCasaComodoSize + 2) return HEADER;
			return ITEM;
		}

		/**
		 * Uses the same mapping as onBindViewHolder and expects a question position, which the
		 * activity ensures by checking the row tag first.
		 */
		public ParseObject getItem(int position) {
			if(casaComodo.size() != 0 && position <= casaComodo.size()) {
				return casaComodo.get(position - 1);
			} else if(position >= casaComodo.size() + 2 && position <= casaComodo.size() + 1 + reCasaComodo.size()) {
				return reCasaComodo.get(position - (casaComodo.size() + 2));
			} else {
				return afterService.get(position - (casaComodo.size() + reCasaComodo.size() + 3));
			}
		}

		/**
		 * The holders only keep the inflated view; binding reads everything through
		 * holder.itemView.
		 */
		private static class HeaderViewHolder extends RecyclerView.ViewHolder {

			public View itemView;

			public HeaderViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}

		private static class ViewHolder extends RecyclerView.ViewHolder {

			public View itemView;

			public ViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}

		private static class EmptyViewHolder extends RecyclerView.ViewHolder {

			public View itemView;

			public EmptyViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}

		private static class OfflineViewHolder extends RecyclerView.ViewHolder {

			public View itemView;

			public OfflineViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}

	}
}
