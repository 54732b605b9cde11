/*
 * Lists the signed-in user's clips, which are Parse "Pocket" objects kept only when their document
 * has a category whose order lies in Utility's category range. The adapter fetches each pocket
 * with its document, office, trader and categories included, so rows and clicks read them without
 * further fetching. Tapping a row opens the detail screen when the document and its office and
 * trader are live and validated. Long-pressing offers deletion, after which the list reloads, and
 * swipe-to-refresh reloads as well. Every tap, press and refresh first rechecks connectivity.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ClipActivity extends AppCompatActivity {

	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration itemDecoration;
	private ClipAdapter recyclerAdapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	private Toolbar toolbar;

	private boolean isConnected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip);


		this.recyclerView = findViewById(R.id.recyclerView);
		this.recyclerView.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		itemDecoration = new DividerItemDecoration(this);
		this.recyclerView.addItemDecoration(itemDecoration);
		// The adapter is told it is connected without a check, so it loads as soon as it is built;
		// connectivity is checked per tap, press and refresh instead.
		this.recyclerAdapter = new ClipAdapter(this, this.recyclerView, true);
		this.recyclerView.setAdapter(this.recyclerAdapter);
		this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				this, this.recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// isConnected() rechecks the network and shows a toast when offline, so a
						// tap while offline gives feedback and does nothing else.
						if(!ClipActivity.this.isConnected()) return;

						if(!view.getTag().equals("item")) return;
						ParseObject clip = recyclerAdapter.getItem(position);

						// A pocket's "document" field is a list with the clipped object as its
						// first element, and its office and trader are already present because
						// loadObjects includes them.
						ParseObject document = (ParseObject) clip.getList("document").get(0);
						// All five checks must pass: the document and its trader not deleted, and
						// the document, its office and its trader validated. Otherwise the tap is
						// ignored, and the row's red status text shows why.
						if(!document.getBoolean("deleted") &&
								!document.getParseObject("office").getParseObject("trader").getBoolean("deleted") &&
								document.getBoolean("validation") &&
								document.getParseObject("office").getBoolean("validation") &&
								document.getParseObject("office").getParseObject("trader").getBoolean("validation")) {
							Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
							// The detail screen receives the class name and object id, which
							// together identify the object to load.
							String[] params = {document.getClassName(), document.getObjectId()};
							intent.putExtra("detailParams", params);
							startActivity(intent);
						}
					}

					@Override
					public void onItemLongClick(View view, final int position) {
						if(!ClipActivity.this.isConnected()) return;

						if(view.getTag().equals("item")) {
							// The clip is taken at long-press time, so a reload while the dialog is
							// open cannot swap it for another row.
							final ParseObject clip = recyclerAdapter.getItem(position);
							AlertDialog.Builder builder = new AlertDialog.Builder(ClipActivity.this);
							builder.setTitle("クリップを削除");
							builder.setMessage("削除してもよろしいですか？");
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After deletion the row, if still listed, is removed and
									// animated out, then the whole list is reloaded from the
									// server.
									final Task<Void> task = clip.deleteInBackground();
									task.onSuccess(new Continuation<Void, Void>() {
										@Override
										public Void then(Task<Void> task) throws Exception {
											int index = recyclerAdapter.clips.indexOf(clip);
											if(index >= 0) {
												recyclerAdapter.clips.remove(index);
												recyclerAdapter.notifyItemRemoved(index);
											}
											recyclerAdapter.update();
											return null;
										}
									}, Task.UI_THREAD_EXECUTOR);
								}
							});
							builder.setNegativeButton("キャンセル", null);
							builder.show();
						}
					}
				}));

		swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshItems();
			}
		});

		this.toolbar = findViewById(R.id.toolbarClip);
		setSupportActionBar(this.toolbar);
		this.getSupportActionBar().setTitle("クリップ");
	}

	/**
	 * The refresh spinner is stopped at once without waiting for the reload, and when offline no
	 * toast is shown and the current list stays as it is.
	 */
	private void refreshItems() {
		this.isConnected = Utility.isConnected(this);
		if(this.isConnected) this.recyclerAdapter.update();
		this.swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Besides returning the state, this stores it in the field and shows a long toast when
	 * offline, so callers need not report it themselves.
	 */
	private boolean isConnected() {
		this.isConnected = Utility.isConnected(this);
		if(!this.isConnected) Toast.makeText(this, "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
		return this.isConnected;
	}

	private static class ClipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int ITEM = 0;
		private static final int EMPTY = 1;
		private static final int OFFLINE = 2;
		/**
		 * Lets the continuation in loadObjects call notifyDataSetChanged on this adapter.
		 */
		private ClipAdapter clipAdapter = this;
		private ViewGroup parseParent;
		private boolean isConnected = true;
		/**
		 * Separates "not loaded yet" from "loaded with no clips", and only the latter shows the
		 * empty row. Once set, it stays true across reloads.
		 */
		private boolean isLoaded = false;
		private List<ParseObject> clips = new ArrayList<>();

		public ClipAdapter(final Context context, final ViewGroup parent, boolean connectStatus) {
			super();
			this.parseParent = parent;
			this.isConnected = connectStatus;
			if(connectStatus) loadObjects();
		}

		private void loadObjects() {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Pocket");
			// Only the current user's pockets are returned, and the include paths make the server
			// fill in the document with its office, trader and categories.
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.include("document.office.trader");
			query.include("document.categories");
			query.findInBackground()
					.continueWith(new Continuation<List<ParseObject>, Void>() {
						@Override
						public Void then(Task<List<ParseObject>> task) throws Exception {
							// A pocket is kept only if its document has a category whose order
							// lies in 11001..12000 inclusive. For example, 11500 is kept and 12001
							// is dropped. The list is cleared here, when the result arrives, so
							// overlapping reloads do not add their clips twice. A failed query
							// leaves it empty.
							clips.clear();
							// continueWith runs on failure too, unlike onSuccess, so a failed load
							// still sets isLoaded and ends with the empty row.
							List<ParseObject> pockets = task.isFaulted() ? new ArrayList<ParseObject>() : task.getResult();
							for(ParseObject pocket : pockets) {
								List<ParseObject> categories = ((ParseObject) pocket.getList("document").get(0)).getList("categories");
								boolean isClip = false;
								for(ParseObject category : categories) {
									int categoryOrder = category.getInt("order");
									if(categoryOrder >= Utility.CATEGORY_START && categoryOrder <= Utility.CATEGORY_END) {
										isClip = true;
										break;
									}
								}
								if(isClip)
									clips.add(pocket);
							}
							isLoaded = true;
							clipAdapter.notifyDataSetChanged();
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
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
			// シンプルなリストアイテム
			View view = LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_2, parent, false);
			view.setTag("item");
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if(!this.isConnected) return;

			// The empty row has nothing to bind, and this guard also keeps clips.get from running
			// on an empty list.
			if(clips.size() != 0) {
				ParseObject clip = clips.get(position);
				View view = holder.itemView;
				TextView item1 = view.findViewById(android.R.id.text1);
				ParseObject document = (ParseObject) clip.getList("document").get(0);
				item1.setText(document.getString("title"));
				TextView item2 = view.findViewById(android.R.id.text2);
				item2.setTextColor(Color.GRAY);
				// The second line shows a type label chosen by whether the class name is "Event".
				// A deleted document or trader turns it red with a deleted notice, and an
				// unvalidated document, office or trader then overrides that with an unpublished
				// notice, so when both hold the unpublished text wins.
				String secondText = document.getClassName().equals("Event") ? "イベント" : "ギャラリー";
				if(document.getBoolean("deleted") || document.getParseObject("office").getParseObject("trader").getBoolean("deleted")) {
					item2.setTextColor(Color.RED);
					secondText = "削除されています";
				}
				if(!document.getBoolean("validation") || !document.getParseObject("office").getBoolean("validation") || !document.getParseObject("office").getParseObject("trader").getBoolean("validation")) {
					item2.setTextColor(Color.RED);
					secondText = "公開停止中です";
				}
				item2.setText(secondText);
			}
		}

		@Override
		public int getItemCount() {
			if(!this.isConnected) return 1;
			// Before the first load, count is 0 and isLoaded is false, so nothing is drawn rather
			// than an early empty message; after a load with zero clips, one empty row appears.
			int count = clips.size();
			// 読み込み後クリップが0件の場合
			if(isLoaded && count == 0) return 1;
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			if(!this.isConnected) return OFFLINE;
			// Matches getItemCount: when clips is empty, its one row is the empty row.
			if(clips.size() == 0) return EMPTY;
			return ITEM;
		}

		/**
		 * This turns the connected state back on and reloads; isLoaded keeps its value, so the old
		 * rows stay until the new result replaces them.
		 */
		public void update() {
			this.isConnected = true;
			this.loadObjects();
		}

		/**
		 * Positions map straight to clips. It is called only for rows tagged "item", which exist
		 * only when clips is non-empty.
		 */
		public ParseObject getItem(int position) {
			return clips.get(position);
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
