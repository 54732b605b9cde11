/*
 * Robolectric tests for the business-day list and its editor screen. Helpers start the list with
 * given BusinessDay parcels and read each visible row as a date followed by a time range. The pick
 * helper takes the intent the list started for a result, fills the editor through its pickers,
 * presses decide, and hands the editor's result back to the list. Tests cover date order, one
 * entry per date, edits, deletion by long press, the returned list, and refusal of an incomplete
 * new day.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * BusinessDaysActivity（追加・編集・削除・決定）と BusinessDayAndTimeActivity
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessDaysActivityTest {

    static BusinessDay day(int date, int from, int to) {
        // Calendar months start at 0, so month 3 is April. day(5, 10, 17) is 5 April 2031 from
        // 10:00 to 17:00 local time.
        return new BusinessDay(new GregorianCalendar(2031, 3, date, from, 0).getTime(), new GregorianCalendar(2031, 3, date, to, 0).getTime());
    }

    static BusinessDaysActivity start(BusinessDay... days) {
        // Passes the list under the "businessDays" extra, the same key that decide uses for its
        // result.
        Intent intent = new Intent().putParcelableArrayListExtra("businessDays", new ArrayList<>(List.of(days)));
        return startScreen(BusinessDaysActivity.class, intent);
    }

    /** 一覧の行（日付と時刻） */
    static List<String> rows(BusinessDaysActivity activity) {
        // Runs pending main-looper work so the RecyclerView has laid out the current rows before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < TestSupport.rows(list).size(); i++) {
            // findViewHolderForAdapterPosition returns only views that are laid out, so each row
            // read here must be on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The time range comes from the detail view's hint, not its text.
            rows.add(((TextView) row.findViewById(R.id.value)).getText() + " " + ((TextView) row.findViewById(R.id.detail)).getHint());
        }
        return rows;
    }

    /** 開いた開催日時画面をピッカーで埋めて（0やnullは選ばない）決定し、結果を一覧に返す */
    static BusinessDayAndTimeActivity pick(BusinessDaysActivity activity, int date, String from, String to) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        BusinessDayAndTimeActivity edit = startScreen(BusinessDayAndTimeActivity.class, started);
        // Zero skips the date picker and keeps the date the editor opened with.
        if (date > 0) {
            edit.findViewById(R.id.editTextBusinessDay).performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(2031, 3, date);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        String[] times = {from, to};
        int[] ids = {R.id.editTextStartTime, R.id.editTextEndTime};
        // Stops at the first null, so a null start also skips the end. A null end alone keeps the
        // end time the editor opened with.
        for (int i = 0; i < 2 && times[i] != null; i++) {
            edit.findViewById(ids[i]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Finds the item by its label in the editor's times array. The list row index equals
            // that array index.
            dialog.getListView().performItemClick(null, List.of(edit.times).indexOf(times[i]), 0);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        menu(edit, R.id.toolbarBusinessDayAndTime, R.id.action_businessdayandtime_decide);
        // The editor's result is not delivered to the list automatically here, so its result code
        // and intent are passed to the list directly.
        shadowOf(activity).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return edit;
    }

    static BusinessDayAndTimeActivity plus(BusinessDaysActivity activity, int date, String from, String to) {
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_plus);
        return pick(activity, date, from, to);
    }

    @Test
    public void addKeepsOneDayPerDateInDateOrder() {
        BusinessDaysActivity activity = start(day(10, 10, 17));
        plus(activity, 5, "9:30", "16:00");
        // The new 5 April day is placed before the existing 10 April one, which shows the list is
        // sorted by date.
        assertEquals(List.of("2031年4月5日 9:30 〜 16:00", "2031年4月10日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void editMovesTheDayAndRefusesATakenDate() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        tap(activity.findViewById(R.id.recyclerView), 0);
        // Moves 5 April to 7 April with a 9:00 start. The 17:00 end stays because the end argument
        // is null.
        pick(activity, 7, "9:00", null);
        List<String> edited = List.of("2031年4月7日 9:00 〜 17:00", "2031年4月10日 10:00 〜 17:00");
        assertEquals(edited, rows(activity));
        // 既にある日付は追加されない。編集のあとでも、編集前の日（5日）は戻らない
        plus(activity, 10, "13:00", "14:00");
        // 既にある日付への変更は取り消される
        tap(activity.findViewById(R.id.recyclerView), 0);
        // Changes only the date, to the taken 10 April, with both times left alone, so any change
        // in the rows could come only from the date clash.
        pick(activity, 10, null, null);
        assertEquals(edited, rows(activity));
    }

    @Test
    public void longPressAndOkDeletes() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        // Long-presses row 1, the 10 April day, and then confirms with OK in the dialog.
        longPress(activity.findViewById(R.id.recyclerView), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("2031年4月5日 10:00 〜 17:00"), rows(activity));
    }

    @Test
    public void decideReturnsTheWholeList() {
        BusinessDaysActivity activity = start(day(5, 10, 17), day(10, 10, 17));
        plus(activity, 7, "11:00", "12:00");
        menu(activity, R.id.toolbarBusinessDays, R.id.action_businessdays_decide);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<BusinessDay> days = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("businessDays");
        // The two starting days plus the added one. Index 1 is the 7 April day, placed between 5
        // and 10 April.
        assertEquals(3, days.size());
        assertEquals(day(7, 11, 12).getEnd(), days.get(1).getEnd());
    }

    @Test
    public void newDayWithAMissingValueIsRefused() {
        BusinessDaysActivity activity = start();
        BusinessDayAndTimeActivity edit = plus(activity, 5, "10:00", null);
        // The missing end time gets an error while the chosen start time has none. The editor
        // stays open, so nothing reaches the list.
        assertEquals("終了時刻が選択されていません", ((TextView) edit.findViewById(R.id.editTextEndTime)).getError());
        assertNull(((TextView) edit.findViewById(R.id.editTextStartTime)).getError());
        assertFalse(edit.isFinishing());
        assertTrue(rows(activity).isEmpty());
    }
}
