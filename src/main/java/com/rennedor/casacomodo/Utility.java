/*
 * Collects app-wide settings (contact strings, screen and menu resources, category range and lists
 * of post codes and push channels) together with static helpers used across screens. Zipcode
 * checks run the Android Geocoder on a seven-character numeric string; the Task variants do the
 * same lookup on the caller's thread and hand back an already completed bolts Task. The relation
 * helpers bring the "areas" relation of a Parse object in line with a given list by comparing
 * integer "code" values. Other helpers build the user's category menu from the "menus" field, link
 * or unlink the user's Profile on the installation, validate EditText input by setting field
 * errors, check connectivity and call a cloud function to send mail.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.EditText;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 雑多なメソッドをまとめたクラス
 */
public final class Utility {
	
	// アプリ情報
	public static final String APP_ID = "com.rennedor.casacomodo";
	public static final String APP_NAME = "casacomodo";
	public static final String COMMON_MAIL = "info@builder.example";
	public static final String COMMON_TEL = "0000000000";
	public static final String COMMON_URL = "http://www.builder.example";
	/**
	 * Used by getCurrentTrader together with the current user, so that query only matches this one
	 * Trader row when it also belongs to the logged-in user.
	 */
	public static final String TRADER_OBJECT_ID = "ZHzVFlDUkp"; // Trader.objectId
	
	// お知らせの保持月数
	public static final int EVENT_RETENSION_PERIOD_MONTHS = 0;
	public static final EventOrder EVENT_ORDER = EventOrder.Ascending;
	
	// Top画面設定
	public static final int TOP_VIEW_LAYOUT = R.layout.activity_top_view_ex;
	/**
	 * Paired with TOP_VIEW_LAYOUT above; the two are set together when the top screen is switched.
	 */
	public static final Class<?> TOP_VIEW_CLASS = TopViewExActivity.class;
	
	// 詳細画面設定
	public static final int DETAIL_MENU_ID = R.menu.menu_detail_ex;
	public static final int GRID_CONTENTS_MENU_COUNT = 9;
	public static final int CONTENTS_MENU_COUNT = 9;
	
	// カテゴリー仕分け条件
	public static final int CATEGORY_START = 11001;
	/**
	 * categoryQuery uses CATEGORY_START and CATEGORY_END as an inclusive range on the Category
	 * "order" column, so orders 11001 and 12000 are both included.
	 */
	public static final int CATEGORY_END = 12000;
	
	// 現場見学会に関するメッセージ
	public static final String EXHIBITION_BUSINESDAY_STRING = "定休日";
	public static final boolean EXHIBITION_BUSINESSDAY_IS_HOLIDAY = true;
	
	// 保存可能な写真枚数
	public static final int PICTURE_COUNT = 4;
	
	// ハッシュタグ
	public static final String HASH_TAG = "#casacomodo #サンプル工務店 #幸せのなる家";
	
	////////////////////////////////////////////////////////////
	// イベントコード
	////////////////////////////////////////////////////////////
	public static List<String> eventCodes = Arrays.asList(
			"casacomodo_event"
			);
	/**
	 * Holds the same value as the single entry of traderPostHouseNaviCodes, and landNaviCode and
	 * accessCode likewise match traderPostLandNaviCodes and traderPostExhibitionCodes; these are
	 * separate fields, so changing one does not update the other.
	 */
	public static String houseNaviCode = "pockehousing_navi_house";
	public static String landNaviCode = "pockehousing_navi_land";
	public static String accessCode = "pockehousing_access";
	
	////////////////////////////////////////////////////////////
	// プッシュ通知チャンネル
	////////////////////////////////////////////////////////////
	public static List<String> notifyChannels = Arrays.asList(
			"casacomodo_event",
			"casacomodo_column",
			"casacomodo_newhouse",
			"casacomodo_reform",
			"casacomodo_voice"
			);
	
	////////////////////////////////////////////////////////////
	// TraderPost表示用
	////////////////////////////////////////////////////////////
	public static List<String> traderPostEventCodes = Arrays.asList(
			"casacomodo_event"
			);
	/**
	 * Like the other code lists, this comes from Arrays.asList: an element can be replaced with
	 * set, but add or remove throws UnsupportedOperationException. The field is not final, so the
	 * whole list can be reassigned.
	 */
	public static List<String> traderPostEventExCodes = Arrays.asList(
			"pockehousing_event_tour",
			"pockehousing_event_campus",
			"pockehousing_event_kurasuclass",
			"pockehousing_event_homeowner"
			);
	// 施工事例一覧
	public static List<String> traderPostGalleryRennedorCodes = Arrays.asList(
			"custom_house",
			"reform"
			);
	public static List<String> traderPostGalleryCodes = Arrays.asList(
			"casacomodo_column",
			"casacomodo_newhouse",
			"casacomodo_reform",
			"casacomodo_voice"
			);
	public static List<String> traderPostArticleCodes = Arrays.asList(
			"pockehousing_design_site",
			"pockehousing_design_weather",
			"pockehousing_design_living"
			);
	public static List<String> traderPostExhibitionCodes = Arrays.asList(
			"pockehousing_access"
			);
	public static List<String> traderPostHouseNaviCodes = Arrays.asList(
			"pockehousing_navi_house"
			);
	public static List<String> traderPostLandNaviCodes = Arrays.asList(
			"pockehousing_navi_land"
			);
	public static List<String> traderPostStaffIntroductionCodes = Arrays.asList(
			"pockehousing_staff"
			);
	public static List<String> traderPostQandACodes = Arrays.asList(
			"pockehousing_qanda_building",
			"pockehousing_qanda_fund",
			"pockehousing_qanda_realestate",
			"pockehousing_qanda_shop",
			"pockehousing_qanda_reinnovation",
			"pockehousing_qanda_etc"
			);
	public static List<String> traderPostCouponCodes = Arrays.asList(
			"pockehousing_coupon"
			);
	// 会社概要のコード
	public static List<String> companyProfileCodes = Arrays.asList(
			"casacomodo_companyprofile"
			);
	
	////////////////////////////////////////////////////////////
	// 事業所のobjectId
	////////////////////////////////////////////////////////////
	public static List<String> officeObjectIds = Arrays.asList(
			"ei2ZnjG0jY"
			);
	
	
	//////////////////////////////////////
	///////// Addressに関するメソッド群 ///////
	//////////////////////////////////////
	/**
	 * 指定した郵便番号が実在するかチェック
	 * パブリックメソッド　メインスレッド呼び出し可
	 */
	public static boolean isCorrectZipcode(Context context, String zipcode) {
		// 正しい形式の郵便番号か？
		if(7 != zipcode.length() || !isNumber(zipcode)) {
			// Reached without contacting the geocoder when the string is not exactly seven
			// characters or not parseable as an int, e.g. "100-0001" (eight characters). Any
			// seven-digit string fits in an int, because 9999999 is well below Integer.MAX_VALUE.
			return false;
		}
		else {
			// Geocoderクラスを生成
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			// Only one result is requested, since a single match is enough to accept the zipcode;
			// an empty result list gives false.
			try {
				// 郵便番号から該当住所を取得
				List<Address> addressList = geocoder.getFromLocationName(zipcode, 1);
				return !addressList.isEmpty();
			} catch (Exception e) {
				return false;
			} catch (Throwable t) {
				return true;
			}
		}
	}
	/**
	 * 指定した郵便番号が実在するかどうかチェックするタスク
	 */
	public static Task<Boolean> isCorrectZipcodeTask(Context context, String zipcode) {
		// The lookup runs right here on the calling thread, and the returned task is already
		// finished. Wrapping the result in a Task does not move the geocoder call off the main
		// thread.
		final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
		// zipcodeの形式が正しいかを調査
		if(7 != zipcode.length() || !isNumber(zipcode)) {
			// A badly formed zipcode fails the task with a message-less Exception instead of
			// resolving to false, so callers must handle both the error path and a false result.
			tcs.setError(new Exception());
		}
		else {
			// 指定された情報から住所を取得
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			try {
				// 郵便番号から該当住所を取得
				List<Address> addressList = geocoder.getFromLocationName(zipcode, 1);
				// Resolves to true when the geocoder returns at least one address and false when
				// it returns none; an exception from the geocoder fails the task instead.
				tcs.setResult(!addressList.isEmpty());
			} catch (Exception e) {
				tcs.setError(e);
			}
		}
		return tcs.getTask();
	}
	/**
	 * 郵便番号から住所を取得するタスク
	 * 住所は複数ある可能性があるので複数の住所（総数guideCount）をリストに詰めて返す。
	 */
	public static List<Address> addressListFromZipcode(Context context, String zipcode, int guideCount) {
		// リスト初期化
		List<Address> res = new ArrayList<Address>();
		// 正しい形式の郵便番号か？
		if(7 != zipcode.length() || !isNumber(zipcode)) {
			// The same empty list is returned for a malformed zipcode and, below, for any failed
			// lookup, so callers cannot tell "bad input" from "lookup failed".
			return res;
		}
		else {
			// Geocoderクラスを生成
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			// guideCount is passed as the geocoder's maximum number of results, so the list may be
			// shorter than guideCount but not longer.
			try {
				// 郵便番号から該当住所を取得
				return geocoder.getFromLocationName(zipcode, guideCount);
			} catch (Throwable t) {
				return res;
			}
		}
	}
	/**
	 * 郵便番号から該当住所を取得するタスク
	 * 住所は複数ある可能性があるので複数の住所（総数guideCount）をリストに詰めて返す。
	 */
	public static Task<List<Address>> addressListFromZipcodeTask(Context context, String zipcode, int guideCount) {
		final TaskCompletionSource<List<Address>> tcs = new TaskCompletionSource<>();
		// 正しい形式の郵便番号か？
		if(7 != zipcode.length() || !isNumber(zipcode)) {
			tcs.setError(new Exception());
		}
		else {
			// Geocoderクラスを生成
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			try {
				// 郵便番号から該当住所を取得
				List<Address> addressList = geocoder.getFromLocationName(zipcode, guideCount);
				tcs.setResult(addressList);
			} catch (Exception e) {
				tcs.setError(e);
			}
		}
		return tcs.getTask();
	}
	/**
	 * 入力された住所から位置座標を取得する
	 * （Geocoding）
	 * タスク
	 */
	public static Task<List<Address>> reverseGeocodingTask(Context context, String location, int guideCount) {
		final TaskCompletionSource<List<Address>> tcs = new TaskCompletionSource<>();
		// Unlike the zipcode helpers, no format check is done: any free text in location is passed
		// to getFromLocationName, and the finished task holds up to guideCount matches.
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> addressList = geocoder.getFromLocationName(location, guideCount);
			tcs.setResult(addressList);
		} catch (Exception e) {
			tcs.setError(e);
		}
		return tcs.getTask();
	}
	// 数値判定
	public static boolean isNumber(String arg) {
		// Integer.parseInt also accepts a leading '+' or '-', so "+123456" passes the
		// seven-character zipcode checks. An empty string or a value outside the int range gives
		// false.
		try {
			Integer.parseInt(arg);
		}
		catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}
	
	
	/////////////////////////////////////
	///////// Relationに関するメソッド群 ///////
	/////////////////////////////////////
	public static Task<ParseObject> getCurrentTrader() {
		final ParseUser user = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> query = new ParseQuery<>("Trader");
		query.whereEqualTo("objectId", TRADER_OBJECT_ID);
		query.whereEqualTo("user", user);
		// getFirstInBackground fails the task when no row matches, so callers see an error rather
		// than a null result when the user does not own this Trader.
		return query.getFirstInBackground();
	}
	/**
	 * 引数のリストとterm内のリストにある項目を照らし合わせて、差分をrelationに反映する。
	 */
	public static Task<Void> updateRelationTask(final ParseObject term, final List<ParseObject> list) {
		// Changes made through rel are only staged on term and are not saved here; the caller must
		// save term for the additions and removals to reach the server.
		final ParseRelation<ParseObject> rel = term.getRelation("areas");
		return rel.getQuery().findInBackground().continueWithTask(new Continuation<List<ParseObject>, Task<Void>>() {
			public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
				// 現在のtermが持つrelationに登録済みのデータを取得
				List<ParseObject> areaList;
				// A failed fetch of the current members is handled like an empty relation, so
				// every object in list is added.
				if (task.isFaulted()) {
					areaList = null;
				} else {
					areaList = task.getResult();
				}
				if (areaList == null || areaList.isEmpty()) {
					for (ParseObject obj : list) {
						rel.add(obj);
					}
				} else {
					// キーコード一致処理
					Map<Integer,ParseObject> areaExistMap = new HashMap<>();
					Map<Integer,ParseObject> savingMap = new HashMap<>();
					for(ParseObject obj: areaList) {
						// Objects are matched only by their integer "code"; when two objects share
						// a code, the one later in the list replaces the earlier one in the map.
						areaExistMap.put(obj.getInt("code"), obj);
					}
					for(ParseObject obj: list) {
						savingMap.put(obj.getInt("code"), obj);
					}
					// 一致しない場合、差分を追加・削除する
					// SavingMap中に存在しないキーがあるかを判定
					boolean hasDifference = false;
					// Example: existing codes {1,2,3} and new codes {2,3,4}. The sizes match, but
					// key 1 is missing from savingMap, so hasDifference is true; below, 4 is added
					// and 1 is removed.
					if(areaList.size() != list.size()) {
						hasDifference = true;
					}
					else {
						for(int key: areaExistMap.keySet()) {
							if(!savingMap.containsKey(key)) {
								hasDifference = true;
								break;
							}
						}
					}
					// Only entries present on one side are touched; objects whose code is in both
					// maps stay in the relation unchanged.
					if(hasDifference) {
						List<ParseObject> additionObjects = new ArrayList<>();
						for(Map.Entry<Integer, ParseObject> entry: savingMap.entrySet()) {
							if(!areaExistMap.containsKey(entry.getKey())) additionObjects.add(entry.getValue());
						}
						List<ParseObject> removeObjects = new ArrayList<>();
						for(Map.Entry<Integer, ParseObject> entry: areaExistMap.entrySet()) {
							if(!savingMap.containsKey(entry.getKey())) removeObjects.add(entry.getValue());
						}
						for(ParseObject obj: additionObjects) {
							rel.add(obj);
						}
						for(ParseObject obj: removeObjects) {
							rel.remove(obj);
						}
					}
				}
				return null;
			}
		});
	}
	// 子スレッドで実行する為の同期処理版
	public static void updateRelation(ParseObject term, List<ParseObject> list) {
		final ParseRelation<ParseObject> rel = term.getRelation("areas");
		ParseQuery<ParseObject> query = rel.getQuery();
		List<ParseObject> areaList = null;
		try {
			// find() blocks until the server answers, which is why this version must run off the
			// main thread. Any exception is swallowed and leaves areaList null, which adds every
			// object in list.
			areaList = query.find();
		} catch (Exception ex) {
		}
		if (areaList == null || areaList.isEmpty()) {
			for (ParseObject obj : list) {
				rel.add(obj);
			}
		} else {// キーコード一致処理
			Map<Integer,ParseObject> areaExistMap = new HashMap<>();
			Map<Integer,ParseObject> savingMap = new HashMap<>();
			for(ParseObject obj: areaList) {
				areaExistMap.put(obj.getInt("code"), obj);
			}
			for(ParseObject obj: list) {
				savingMap.put(obj.getInt("code"), obj);
			}
			// 一致しない場合、差分を追加・削除する
			// SavingMap中に存在しないキーがあるかを判定
			boolean hasDifference = false;
			if(areaList.size() != list.size()) {
				hasDifference = true;
			}
			else {
				for(int key: areaExistMap.keySet()) {
					if(!savingMap.containsKey(key)) {
						hasDifference = true;
						break;
					}
				}
			}
			if(hasDifference) {
				List<ParseObject> additionObjects = new ArrayList<>();
				for(Map.Entry<Integer, ParseObject> entry: savingMap.entrySet()) {
					if(!areaExistMap.containsKey(entry.getKey())) additionObjects.add(entry.getValue());
				}
				List<ParseObject> removeObjects = new ArrayList<>();
				for(Map.Entry<Integer, ParseObject> entry: areaExistMap.entrySet()) {
					if(!savingMap.containsKey(entry.getKey())) removeObjects.add(entry.getValue());
				}
				for(ParseObject obj: additionObjects) {
					rel.add(obj);
				}
				for(ParseObject obj: removeObjects) {
					rel.remove(obj);
				}
			}
		}
	}
	
	
	////////////////////////////////////////////////////
	///////// カテゴリーのプッシュメニューに関する項目 /////////////
	////////////////////////////////////////////////////
	public static ParseQuery<ParseObject> categoryQuery() {
		// Categoryテーブルクエリ
		ParseQuery<ParseObject> query = new ParseQuery<>("Category");
		query.whereGreaterThanOrEqualTo("order", CATEGORY_START);
		query.whereLessThanOrEqualTo("order", CATEGORY_END);
		return query;
	}
	public static List<ParseObject> categories() {
		List<ParseObject> idList = new ArrayList<>();
		List<ParseObject> categories = new ArrayList<>();
		// "menus" maps a category's order (as a string) to a map from display position (as a
		// string) to a shown flag. A user with no such field gets every category in ascending
		// order.
		HashMap<String, HashMap<String, Boolean>> menus = (HashMap<String, HashMap<String, Boolean>>)ParseUser.getCurrentUser().get("menus");
		// query作成
		ParseQuery<ParseObject> query = categoryQuery();
		query.orderByAscending("order");
		try {
			// find() blocks, so categories() must not be called on the main thread. A
			// ParseException returns an empty list.
			idList = query.find();
			// ユーザー情報が存在する場合、内容を反映する
			if(menus == null) {
				categories = idList;
			}
			else {
				// 記録情報のパーズ
				Map<Integer, HashMap<Integer,Boolean>> tempMap = new HashMap<>();
				for(Map.Entry<String, HashMap<String, Boolean>> entry: menus.entrySet()) {
					HashMap<String, Boolean> valueMap = entry.getValue();
					for(Map.Entry<String, Boolean> valueEntry: valueMap.entrySet()) {
						int key = Integer.parseInt(entry.getKey());
						int order = Integer.parseInt(valueEntry.getKey());
						boolean isUse = valueEntry.getValue();
						HashMap<Integer, Boolean> valMap = new HashMap<>();
						valMap.put(key, isUse);
						// 登録
						tempMap.put(order,  valMap);
					}
				}
				// 表示順にカテゴリーを登録
				TreeSet<Integer> orderSet = new TreeSet<>(tempMap.keySet());
				// Example: menus {"11002":{"1":true}, "11001":{"2":false}} with categories 11001,
				// 11002 and 11003 puts 11002 first (position 1) and skips 11001 because its flag
				// is false. The loop below then appends 11003, which has no entry in menus.
				for(int order: orderSet) {
					for(Map.Entry<Integer, HashMap<Integer,Boolean>> entry: tempMap.entrySet()) {
						HashMap<Integer, Boolean> flagMap = entry.getValue();
						for(Map.Entry<Integer, Boolean> flagEntry: flagMap.entrySet()) {
							int entryOrder = entry.getKey();
							int categoryOrder = flagEntry.getKey();
							boolean use = flagEntry.getValue();
							if(order == entryOrder) {
								for(ParseObject obj: idList) {
									if(categoryOrder == obj.getInt("order") && use) categories.add(obj);
								}
							}
						}
					}
				}
				// ユーザーデータ中に無いカテゴリーデータを登録する
				Set<String> menuKeySet = menus.keySet();
				// Categories with no entry in menus are appended after the positioned ones,
				// keeping the ascending "order" of the query; categories that have an entry but a
				// false flag are left out.
				for(ParseObject obj: idList) {
					boolean register = true;
					for(String key: menuKeySet) {
						if(String.valueOf(obj.getInt("order")).equals(key)) {
							register = false;
							break;
						}
					}
					if(register) categories.add(obj);
				}
			}
			
		} catch (ParseException e) {
			categories = new ArrayList<>();
		}
		return categories;
	}
	
	// プロファイル情報をInstallationに保存
	public static void setProfileToInstallation(final ParseUser user) {
		ParseQuery<ParseObject> query = new ParseQuery<>("Profile");
		query.whereEqualTo("user", user);
		query.findInBackground(new FindCallback<ParseObject>(){

			@Override
			public void done(List<ParseObject> listObj, ParseException e) {
				// The installation is updated only when exactly one Profile belongs to the user;
				// no match, several matches or an error leave it unchanged.
				if(e == null && listObj.size() == 1) {
					ParseObject profile = listObj.get(0);
					saveInstallation(profile);
				}
			}
			
		});
	}
	private static void saveInstallation(ParseObject profile) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("profile", profile);
		// saveInBackground is not awaited, and its result is not checked.
		installation.saveInBackground();
	}	
	
	public static void logOut() {
		// The profile link on this device's installation is cleared first, then the session ends;
		// the installation save runs in the background and is not awaited.
		removeProfileFromInstallation();
		ParseUser.logOut();
	}
	private static void removeProfileFromInstallation() {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.remove("profile");
		installation.saveInBackground();
	}
	
	
	public static Task<ParseObject> userProfile() {
		ParseUser user = ParseUser.getCurrentUser();
		if(user != null) {
			ParseQuery<ParseObject> query = new ParseQuery<>("Profile");
			query.whereEqualTo("user", user);
			// With a user, the task fails when that user has no Profile row, because
			// getFirstInBackground treats no match as an error.
			return query.getFirstInBackground();
		}
		else return Task.forError(new Exception("current user not found."));
	}
	
	
	//////////////////////////////////////////////
	///////// テキスト検証系メソッド郡 ///////////
	//////////////////////////////////////////////
	public static boolean textValidator(String text) { return text != null && text.length() != 0 && !text.trim().equals(""); }
	/**
	 * Besides validating, this writes the trimmed text back into the field, so surrounding spaces
	 * are removed from the input even when the result is then rejected as empty.
	 */
	public static boolean textValidator(EditText editText) {
		String text = editText.getText().toString();
		if(text == null || text.length() == 0) return false;
		text = text.trim();
		editText.setText(text);
		return !text.equals("");
	}
	public static boolean accountValidator(EditText account, EditText password, boolean checkAddress) {
		String a = account.getText().toString();
		String p = password.getText().toString();
		int count = 0;
		// All checks run and each failure adds to count, so every invalid field shows its error at
		// once rather than stopping at the first.
		if (a.length() == 0) { account.setError(checkAddress? "メールアドレスが入力されていません": "アカウント名が入力されていません"); count++; }
		else {
			// The email pattern is enforced only when checkAddress is true; with false, any
			// non-empty account name passes.
			if(!Patterns.EMAIL_ADDRESS.matcher(a).matches() && checkAddress) { account.setError("メールアドレス形式ではありません"); count++; }
		}
		if (p.length() == 0) { password.setError("パスワードが入力されていません"); count++; }
		// An empty password also matches this check, so this message replaces "not entered" in the
		// field; the result only needs count to be non-zero.
		if (p.length() < 8) { password.setError("パスワードが8文字未満です"); count++; }
		return count == 0;
	}
	/**
	 * Returns true when the field is empty, the reverse sense of the validators above, and only
	 * then sets message as the field error.
	 */
	public static boolean isEmpty(EditText text, String message) { if(text.getText().toString().length() == 0) { text.setError(message); return true;} else return false; }
	// 入力値の生年月日が有効かチェックする
	public static boolean isCorrectBirthDay(EditText yearText, EditText monthText, EditText dayText, boolean needToBeInput) {
		String year  = yearText.getText().toString();
		String month = monthText.getText().toString();
		String day   = dayText.getText().toString();
		
		if(needToBeInput && (year.isEmpty() || month.isEmpty() || day.isEmpty())) {
			yearText.setError("不完全な日付です");
			monthText.setError("不完全な日付です");
			dayText.setError("不完全な日付です");
			return false;
		}
		// Fields that are all empty are accepted when needToBeInput is false; if only some are
		// filled, the joined string such as "1990--" fails to parse and is reported as an invalid
		// date.
		if(!year.isEmpty() || !month.isEmpty() || !day.isEmpty()) {
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try{
				// Non-lenient parsing rejects dates that do not exist, e.g. "1990-2-30", instead
				// of rolling over to 2 March. Single-digit months and days such as "1990-2-3" are
				// still accepted.
				formatter.setLenient(false);
				date = formatter.parse(year + "-" + month + "-" + day);
			}catch (java.text.ParseException e) {
				yearText.setError("不正な日付です");
				monthText.setError("不正な日付です");
				dayText.setError("不正な日付です");
				return false;
			}
			// The parsed date is midnight in the default time zone, so today's date is not after
			// the current time and is accepted.
			if(date.compareTo(new Date()) > 0) {//未来の日付のケース
				yearText.setError("未来の日付です");
				monthText.setError("未来の日付です");
				dayText.setError("未来の日付です"); 
				return false;
			}
		}
		return true;
	}
	// メールアドレスの形式が適切かを調べる
	public static boolean isCorrectMailAddressFormat(EditText mail, boolean err) {
		String mailAddress = mail.getText().toString();
		// An empty address is reported only when err is true; otherwise empty input is accepted
		// and only a non-empty address is checked against the pattern.
		if(err && mailAddress.length() == 0) {
			mail.setError("メールアドレスが入力されていません");
			return false;
		}
		if(mailAddress.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches()) {
			mail.setError("メールアドレス形式ではありません");
			return false;
		}
		return true;
	}
	// エリアが選択されているかの検査
	public static boolean checkAreaSelect(List<ParseObject> selectedAreas, EditText errText) {
		if(selectedAreas.size() == 0) {
			// The error is shown on errText, a field chosen by the caller to display it, since the
			// area list itself has no view to mark.
			errText.setError("地域が選択されていません");
			return false;
		}
		return true;
	}
	
	//////////////////////////////////////
	///////// インターネット関連 ///////////
	//////////////////////////////////////
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // No active network, for example in airplane mode, gives null and is reported as not
	    // connected.
	    if (ni != null) return ni.isConnected();
	    else return false;
	}
	
	
	//////////////////////////////////////
	///////// メール関連 ///////////
	//////////////////////////////////////
	// CloudCodeの関数でメールを送信
	public static Task<Object> sendMail(String toAddress, String subject, String text)
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("to", toAddress);
		params.put("title", subject);
		params.put("body", text);
		// The cloud function "sendMail" receives the keys "to", "title" and "body"; the task holds
		// whatever the function returns, and a failure in the function fails the task.
		return ParseCloud.callFunctionInBackground("sendMail", params);
	}
}
