/*
 * Shows a tabbed pager of construction galleries, one tab per category whose code is in the
 * "categoryCodes" extra, ordered by the category's "order". The tab list comes from a background
 * query started in the adapter's constructor. Each tab builds a GalleryFragment that receives the
 * trader id and that category's code, and the toolbar title and trader id come from the
 * "constructionGalleryParams" extra.
 */
package com.rennedor.casacomodo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bolts.Continuation;
import bolts.Task;

import com.astuetz.PagerSlidingTabStrip;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstructionGalleryActivity extends AppCompatActivity {

	private String[] categoryCodes = null;
	private String traderObjectId;
	private String title;

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_construction_gallery);

		final Intent intent = getIntent();
		// The params array holds the trader object id first and then the title; without the extra,
		// both stay null.
		if(intent != null && intent.hasExtra("constructionGalleryParams")) {
			String[] params = intent.getStringArrayExtra("constructionGalleryParams");
			this.traderObjectId = params[0];
			this.title = params[1];
		}
		if(intent != null && intent.hasExtra("categoryCodes")) {
			this.categoryCodes = intent.getStringArrayExtra("categoryCodes");
		}
		ViewPager pager = findViewById(R.id.pager);
		// The adapter reads categoryCodes in its constructor, so the extras above must be read
		// before this line.
		pager.setAdapter(new ConstructionGalleryAdapter(getSupportFragmentManager()));
		PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
		tabs.setViewPager(pager);

		// トップバー生成
		this.toolbar = findViewById(R.id.toolbarConstructionGallery);
		setSupportActionBar(this.toolbar);
		this.getSupportActionBar().setTitle(this.title);
	}

	private class ConstructionGalleryAdapter extends FragmentPagerAdapter {

		List<ParseObject> categories = new ArrayList<>();

		public ConstructionGalleryAdapter(FragmentManager fm) {
			super(fm);

			// Starts from the query Utility.categoryQuery returns and narrows it to the requested
			// codes, sorted so tabs follow each category's "order".
			List<String> codes = Arrays.asList(ConstructionGalleryActivity.this.categoryCodes);
			ParseQuery<ParseObject> query = Utility.categoryQuery();
			query.whereContainedIn("code", codes);
			query.addAscendingOrder("order");
			// The query runs in the background, and the tabs are added on the UI thread when it
			// returns. If it fails, the pager shows no tabs.
			query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
				@Override
				public Void then(Task<List<ParseObject>> task) throws Exception {
					if (!task.isFaulted()) categories = task.getResult();
					// The tabs are made first, as the pager reports its scroll to the tab strip.
					((PagerSlidingTabStrip) findViewById(R.id.tabs)).notifyDataSetChanged();
					notifyDataSetChanged();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}

		@Override
		public Fragment getItem(int position) {
			// カテゴリコードを配列に格納
			String code = this.categories.get(position).getString("code");
			// The fragment receives the trader id and the category code, in that order, under
			// "galleryParams".
			String[] galleryParams = {ConstructionGalleryActivity.this.traderObjectId, code};
			// ギャラリーフラグメント生成
			Fragment fragment = new GalleryFragment();
			Bundle args = new Bundle();
			args.putStringArray("galleryParams", galleryParams);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return this.categories.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The tab strip labels each tab with the category's "name".
			return this.categories.get(position).getString("name");
		}
	}
}
