package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 開催日時一覧（追加・編集・削除・決定）と、そこから開く開催日時画面
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessDaysActivityTest {

    static BusinessDay day(int date, int from, int to) {
        return new BusinessDay(new GregorianCalendar(2031, 3, date, from, 0).getTime(), new GregorianCalendar(2031, 3, date, to, 0).getTime());
    }

    static BusinessDaysActivity start(BusinessDay... days) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessDaysActivity.class);
        intent.putParcelableArrayListExtra("businessDays", new ArrayList<>(Arrays.asList(days)));
        return Robolectric.buildActivity(BusinessDaysActivity.class, intent).setup().get();
    }

    static void menu(Activity activity, int toolbarId, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId));
    }

    /** 一覧に見えている行 */
    static List<String> rows(BusinessDaysActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, list.getMeasuredHeight());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.value)).getText() + " " + ((TextView) row.findViewById(R.id.detail)).getHint());
        }
        return rows;
    }

    /** 行のタップ（ダブルタップにならないよう時計を進めておく）か長押し */
    static void touch(BusinessDaysActivity activity, int position, boolean longPress) {
        rows(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        float y = list.getChildAt(position).getY() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 2000 : 50));
        if (!longPress) list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** 一覧が開いた開催日時画面をピッカーで埋めて（0やnullは選ばない）決定し、結果を一覧に返す */
    static BusinessDayAndTimeActivity pick(BusinessDaysActivity activity, int date, String from, String to) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        BusinessDayAndTimeActivity edit = Robolectric.buildActivity(BusinessDayAndTimeActivity.class, started).setup().get();
        if (date > 0) {
            edit.findViewById(R.id.editTextBusinessDay).performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(2031, 3, date);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        String[] times = {from, to};
        int[] ids = {R.id.editTextStartTime, R.id.editTextEndTime};
        for (int i = 0; i < 2 && times[i] != null; i++) {
            edit.findViewById(ids[i]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, Arrays.asList(edit.times).indexOf(times[i]), 0);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        menu(edit, R.id.toolbarBusinessDayAndTime, R.id.action_businessdayandtime_decide);
        shadowOf(activity).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return edit;
    }

    static void plus(BusinessDaysActivity activity, int date, String from, String to) {
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        pick(activity, date, from, to);
    }

    @Test
    public void addKeepsOneDayPerDateInDateOrder() {
        BusinessDaysActivity activity = start(day(10, 10, 17));
        plus(activity, 5, "9:30", "16:00");
        plus(activity, 10, "13:00", "14:00"); // 既にある日付は追加されない
        assertEquals(Arrays.asList("2031年4月5日 9:30 〜 16:00", "2031年4月10日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void editMovesTheDayAndRefusesATakenDate() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        touch(activity, 0, false);
        pick(activity, 7, "9:00", null);
        List<String> edited = Arrays.asList("2031年4月7日 9:00 〜 17:00", "2031年4月10日 10:00 〜 17:00");
        assertEquals(edited, rows(activity));
        // 編集のあと既にある日付を追加しても、編集前の日（5日）は戻らない
        plus(activity, 10, "13:00", "14:00");
        // 既にある日付への変更は取り消される
        touch(activity, 0, false);
        pick(activity, 10, null, null);
        assertEquals(edited, rows(activity));
    }

    @Test
    public void longPressAndOkDeletes() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        touch(activity, 1, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("2031年4月5日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void decideReturnsTheWholeList() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        plus(activity, 7, "11:00", "12:00");
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_decide);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<BusinessDay> days = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("businessDays");
        assertEquals(3, days.size());
        assertEquals(day(7, 11, 12).getEnd(), days.get(1).getEnd());
    }

    @Test
    public void newDayWithAMissingValueIsRefused() {
        BusinessDaysActivity activity = start();
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        BusinessDayAndTimeActivity edit = pick(activity, 5, "10:00", null);
        assertEquals("終了時刻が選択されていません", ((TextView) edit.findViewById(R.id.editTextEndTime)).getError());
        assertNull(((TextView) edit.findViewById(R.id.editTextStartTime)).getError());
        assertFalse(edit.isFinishing());
        assertTrue(rows(activity).isEmpty());
    }
}
