package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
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
 * 開催日時一覧: 追加・編集・削除・決定と、開催日時画面の未入力チェック
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessDaysActivityTest {

    static BusinessDay day(int date, int from, int to) {
        return new BusinessDay(new GregorianCalendar(2031, 3, date, from, 0).getTime(),
                new GregorianCalendar(2031, 3, date, to, 0).getTime());
    }

    static BusinessDaysActivity start(BusinessDay... days) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessDaysActivity.class);
        intent.putParcelableArrayListExtra("businessDays", new ArrayList<>(Arrays.asList(days)));
        return Robolectric.buildActivity(BusinessDaysActivity.class, intent).setup().get();
    }

    static void menu(Activity activity, int toolbarId, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(toolbarId);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
    }

    /** 一覧に見えている行（日付と時間帯） */
    static List<String> rows(BusinessDaysActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.value)).getText() + " "
                    + ((TextView) row.findViewById(R.id.detail)).getHint());
        }
        return rows;
    }

    /** 行をタップ（前のタップとダブルタップにならないよう時計を進めておく）。長押しはタイムアウトまで押し続ける */
    static void touch(BusinessDaysActivity activity, int position, boolean longPress) {
        rows(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        View row = recyclerView.getChildAt(position);
        float x = row.getX() + 10, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } else {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** 一覧が開いた開催日時画面をピッカーで埋める（dateが0なら日付はそのまま、時刻がnullなら選ばない） */
    static BusinessDayAndTimeActivity pick(BusinessDaysActivity activity, int date, String from, String to) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        BusinessDayAndTimeActivity edit = Robolectric.buildActivity(BusinessDayAndTimeActivity.class, started).setup().get();
        if (date > 0) {
            edit.findViewById(R.id.editTextBusinessDay).performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(2031, 3, date);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        choose(edit, R.id.editTextStartTime, from);
        choose(edit, R.id.editTextEndTime, to);
        return edit;
    }

    static void choose(BusinessDayAndTimeActivity edit, int id, String time) {
        if (time == null) return;
        edit.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, Arrays.asList(edit.times).indexOf(time), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** 開催日時画面で決定し、その結果を一覧に返す */
    static void decide(BusinessDaysActivity activity, BusinessDayAndTimeActivity edit) {
        menu(edit, R.id.toolbarBusinessDayAndTime, R.id.action_businessdayandtime_decide);
        assertTrue(edit.isFinishing());
        shadowOf(activity).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void addKeepsOneDayPerDateInDateOrder() {
        BusinessDaysActivity activity = start(day(10, 10, 17));
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        decide(activity, pick(activity, 5, "9:30", "16:00"));
        assertEquals(Arrays.asList("2031年4月5日 9:30 〜 16:00", "2031年4月10日 10:00 〜 17:00"), rows(activity));

        // 既にある日付は追加されない
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        decide(activity, pick(activity, 10, "13:00", "14:00"));
        assertEquals(Arrays.asList("2031年4月5日 9:30 〜 16:00", "2031年4月10日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void editMovesTheDayAndRefusesATakenDate() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        touch(activity, 0, false);
        BusinessDayAndTimeActivity edit = pick(activity, 7, "9:00", null);
        assertEquals("17:00", ((TextView) edit.findViewById(R.id.editTextEndTime)).getText().toString());
        decide(activity, edit);
        assertEquals(Arrays.asList("2031年4月7日 9:00 〜 17:00", "2031年4月10日 10:00 〜 17:00"), rows(activity));

        // 編集の後の、既にある日付への追加で、編集前の日が戻ってこない
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        decide(activity, pick(activity, 10, "13:00", "14:00"));
        // 既にある日付への変更は取り消される
        touch(activity, 0, false);
        decide(activity, pick(activity, 10, null, null));
        assertEquals(Arrays.asList("2031年4月7日 9:00 〜 17:00", "2031年4月10日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void longPressAndOkDeletes() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        touch(activity, 1, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("2031年4月5日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void decideReturnsTheWholeList() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        decide(activity, pick(activity, 7, "11:00", "12:30"));
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_decide);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<BusinessDay> days = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("businessDays");
        assertEquals(3, days.size());
        assertEquals(day(7, 11, 12).getStart(), days.get(1).getStart());
        assertEquals(new GregorianCalendar(2031, 3, 7, 12, 30).getTime(), days.get(1).getEnd());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newDayWithAMissingValueIsRefused() {
        BusinessDaysActivity activity = start();
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        BusinessDayAndTimeActivity edit = pick(activity, 5, "10:00", null);
        menu(edit, R.id.toolbarBusinessDayAndTime, R.id.action_businessdayandtime_decide);

        assertEquals("終了時刻が選択されていません", ((TextView) edit.findViewById(R.id.editTextEndTime)).getError());
        assertEquals(null, ((TextView) edit.findViewById(R.id.editTextStartTime)).getError());
        assertTrue(!edit.isFinishing());
    }
}
