/*
 * A form for one event date with start and end times, reached either for a new day or with an
 * existing BusinessDay to edit. The date comes from a DatePickerDialog as "yyyy年M月d日" text, and
 * each time comes from a single-choice dialog over the times list. Choosing the menu's decide
 * action runs businessDayDecide. It flags empty fields, parses date plus time into two Dates, and
 * returns them with RESULT_OK. In edit mode the original day is returned as well, so the caller
 * can tell which entry to replace.
 */
package com.rennedor.casacomodo;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * 開催日と開始・終了時刻を1件選ぶ画面。"businessDay"があればその日の編集になる。
 * 決定で"businessDay"（編集時は元の日を"dayBeforeEdit"にも）を返す。
 */
public class BusinessDayAndTimeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    // 編集前の開催日（新規のときはnull）
    private BusinessDay dayBeforeEdit = null;

    /**
     * 選べる時刻（30分刻み）。一覧の表示と同じ"H:mm"の形なので、そのまま日付と合わせて読める。
     */
    final String[] times = {
            "9:00", "9:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30",
            "13:00", "13:30", "14:00", "14:30", "15:00", "15:30", "16:00", "16:30",
            "17:00", "17:30", "18:00", "18:30", "19:00", "19:30", "20:00",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_day_and_time);

        // 編集の場合は渡された日時を入れておく
        Intent intent = getIntent();
        if (intent.hasExtra("businessDay")) {
            dayBeforeEdit = intent.getParcelableExtra("businessDay");
            // These patterns produce the same text that the pickers write. That lets
            // businessDayDecide parse a prefilled form exactly as it parses a freshly picked one.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
            idToEditText(R.id.editTextBusinessDay).setText(dateFormat.format(dayBeforeEdit.getStart()));
            idToEditText(R.id.editTextStartTime).setText(timeFormat.format(dayBeforeEdit.getStart()));
            idToEditText(R.id.editTextEndTime).setText(timeFormat.format(dayBeforeEdit.getEnd()));
        }

        toolbar = findViewById(R.id.toolbarBusinessDayAndTime);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("開催日時");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_businessdayandtime, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, and this one too after deciding, falls through to the default handling.
        if (item.getItemId() == R.id.action_businessdayandtime_decide) {
            businessDayDecide();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog always opens on today's date, even when the field already holds a date.
     */
    public void onDateClick(View v) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, so April arrives as 3 and is written as "4月".
                idToEditText(R.id.editTextBusinessDay).setText(year + "年" + (month + 1) + "月" + day + "日");
            }
        }, year, month, day);
        dialog.show();
    }

    public void onStartTimeClick(View v) {
        showTimeDialog(idToEditText(R.id.editTextStartTime));
    }

    public void onEndTimeClick(View v) {
        showTimeDialog(idToEditText(R.id.editTextEndTime));
    }

    private void showTimeDialog(final EditText editText) {
        // 入力済みの時刻に印を付けて開く（未入力なら-1で印なし）
        final int[] checked = {Arrays.asList(times).indexOf(editText.getText().toString())};

        new AlertDialog.Builder(this)
                .setTitle("")
                .setSingleChoiceItems(times, checked[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何も選ばずにOKした場合は変えない
                        if (checked[0] >= 0) {
                            editText.setText(times[checked[0]]);
                        }
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    private void businessDayDecide() {
        EditText editTextDay = idToEditText(R.id.editTextBusinessDay);
        EditText editTextStart = idToEditText(R.id.editTextStartTime);
        EditText editTextEnd = idToEditText(R.id.editTextEndTime);
        // Clears errors from an earlier attempt so only the current problems are shown.
        editTextDay.setError(null);
        editTextStart.setError(null);
        editTextEnd.setError(null);

        // 未入力の項目すべてにエラーを出す
        boolean isCorrect = true;
        // Uses &= rather than && so every check runs and each empty field gets its own error at
        // once.
        isCorrect &= !Utility.isEmpty(editTextDay, "日付が選択されていません");
        isCorrect &= !Utility.isEmpty(editTextStart, "開始時刻が選択されていません");
        isCorrect &= !Utility.isEmpty(editTextEnd, "終了時刻が選択されていません");
        if (!isCorrect) {
            return;
        }

        // 日付と時刻の文字列をつないで日時にする（例: "2025年4月5日 9:30"）
        SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日 H:mm");
        // The trailing space joins date and time to fit the pattern. For example, "2025年4月5日 " +
        // "9:30" parses to that morning in the default time zone.
        String day = editTextDay.getText().toString() + " ";
        BusinessDay businessDay;
        try {
            // Both Dates share the same day, so a day spans only from start to end on that date.
            businessDay = new BusinessDay(format.parse(day + editTextStart.getText().toString()),
                    format.parse(day + editTextEnd.getText().toString()));
        } catch (ParseException e) {
            // ピッカーで入れた値なので起きない
            return;
        }

        // A result Intent carrying the new day, plus the original one in edit mode.
        Intent intent = new Intent();
        intent.putExtra("businessDay", businessDay);
        if (dayBeforeEdit != null) {
            intent.putExtra("dayBeforeEdit", dayBeforeEdit);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Saves the cast at each lookup; the ids used here are all EditTexts in this layout.
     */
    private EditText idToEditText(int id) {
        return findViewById(id);
    }
}
