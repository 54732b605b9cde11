/*
 * Lets the signed-in user request a home visit. The form is prefilled from their Profile record, a
 * day within the next month and one of four fixed time slots are picked in dialogs, and a postal
 * code can be turned into an address. onCreate starts background loads of one fixed Trader record
 * and of the profile, and their UI-thread callbacks store the trader and fill the form.
 * selectedDate is shared: the date dialog sets its day, the slot dialog sets its hour and minute,
 * and a restored profile may set both. On submit the fields are checked, a mail is composed and
 * handed to Utility, and an Appointment object is saved that both the user and the trader's user
 * can read and write; a successful save closes the screen.
 */
package com.rennedor.casacomodo;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AppointmentExActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ParseObject appointed = null;
    private ParseObject trader = null;
    private Date selectedDate = null;

    /**
     * Object id of the one Trader record that onCreate looks up.
     */
    private String traderObjectId = Utility.TRADER_OBJECT_ID;

    /**
     * Recipient and subject passed to Utility.sendMail on submit.
     */
    String mailTo  = "info@mail.example";
    String mailTitle = "訪問予約";

    /**
     * Slot labels for the time dialog. The entry at the same index in hourAndMinuteArray gives
     * that slot's hour and minute, so both arrays must keep the same order and length.
     */
    final String[] timezone = {"10:00〜", "11:30〜", "13:30〜", "15:00〜",};
    final int[][] hourAndMinuteArray = {{10, 0}, {11, 30}, {13, 30}, {15, 0}};
    /**
     * Index of the slot preselected in the time dialog. It becomes the last confirmed slot after
     * OK.
     */
    int defaultTimezone = 0;
    /**
     * Holds exactly one slot index. Every write clears the list before adding, so get(0) in the OK
     * handler has an element.
     */
    final List<Integer> checkedTimezone = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_ex);

        // Looks up the trader by objectId; getFirstInBackground yields one record or faults.
        ParseQuery queryTrader = new ParseQuery("Trader");
        queryTrader.whereEqualTo("objectId", traderObjectId);

        // Fetches the pointed headquarter record in the same query as the trader.
        queryTrader.include("headquarter");
        // onAppointmentClick refuses to submit while trader is still null. A failed load is told
        // to the user.
        queryTrader.getFirstInBackground().continueWith(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                if (task.isFaulted()) {
                    makeToast("データを読み込めませんでした。");
                    return null;
                }
                trader = task.getResult();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // Runs alongside the trader query. Both results are applied on the UI thread, in whichever
        // order they arrive.
        loadProfile();
        toolbar = findViewById(R.id.toolbarReserve);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("訪問予約");


        // Seeds checkedTimezone with the default slot so it is not empty before any dialog opens.
        checkedTimezone.add(defaultTimezone);
    }

    /**
     * Opens a date picker on today, limited to the range from today to one month ahead. The picked
     * day is written to the day field and merged into selectedDate.
     */
    public void onDateClick(View v) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dialog = new DatePickerDialog(this,  new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                EditText editText = findViewById(R.id.editTextReserveDay);
                // DatePicker months are zero-based, so month 0 is shown as 1月.
                editText.setText(year + "年" + (month + 1) + "月" + day + "日");

                // The first date starts at local midnight and the time dialog applies the hour and
                // minute. A later date keeps the hour and minute already chosen, e.g. 13:30.
                Calendar selected = new GregorianCalendar(year, month, day);
                if (selectedDate != null) {
                    selected.setTime(selectedDate);
                    selected.set(year, month, day);
                }
                selectedDate = selected.getTime();
            }
        }, year, month, day);

        Calendar max = Calendar.getInstance();
        // Calendar.add clamps the day, so starting from the 31st the limit becomes the last day of
        // the next month.
        max.add(Calendar.MONTH, 1);

        // The minimum is the current instant, which still leaves today selectable.
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        dialog.show();
    }

    /**
     * Offers the slots only after a day is shown. By then selectedDate has been set by the date
     * dialog or by a restored profile, and the OK handler needs it.
     */
    public void onTimeClick(View v) {
        if (((EditText)findViewById(R.id.editTextReserveDay)).getText().toString().equals("")) {
            return;
        }
        // The dialog opens on defaultTimezone, so a slot tapped in a cancelled dialog is dropped.
        checkedTimezone.clear();
        checkedTimezone.add(defaultTimezone);

        new AlertDialog.Builder(this)
                .setTitle("")
                .setSingleChoiceItems(timezone, defaultTimezone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedTimezone.clear();
                        checkedTimezone.add(which);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks up the chosen slot; for example, index 2 gives {13, 30}.
                        int[] hourAndMinute = hourAndMinuteArray[checkedTimezone.get(0)];
                        // Remembered so that the next dialog opens on this slot.
                        defaultTimezone = checkedTimezone.get(0);
                        EditText editText = findViewById(R.id.editTextReserveTime);
                        // %02d pads the minute, so {10, 0} shows 10時00分〜 and {13, 30} shows
                        // 13時30分〜.
                        editText.setText(String.format("%d時%02d分〜", hourAndMinute[0], hourAndMinute[1]));

                        // Only the hour and minute are replaced. The day and any seconds already
                        // in selectedDate are kept.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(selectedDate);
                        calendar.set(Calendar.HOUR_OF_DAY, hourAndMinute[0]);
                        calendar.set(Calendar.MINUTE, hourAndMinute[1]);
                        selectedDate = calendar.getTime();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    public void onSearchClick(View v) {
        EditText editTextZip1 = findViewById(R.id.editTextZip1);
        EditText editTextZip2 = findViewById(R.id.editTextZip2);

        editTextZip1.setError(null);
        editTextZip2.setError(null);

        List<Address> result = Utility.addressListFromZipcode(AppointmentExActivity.this, textOf(editTextZip1) + textOf(editTextZip2), 1);
        if (!result.isEmpty()) {
            Address address = result.get(0);
            // Builds the text from the administrative area onward. Each finer part is appended
            // only when the geocoder supplied it, with no separators.
            String readAddress = address.getAdminArea();
            if (address.getSubAdminArea() != null) {
                readAddress += address.getSubAdminArea();
            }

            if (address.getLocality() != null) {
                readAddress += address.getLocality();
            }

            if (address.getThoroughfare() != null) {
                readAddress += address.getThoroughfare();
            }

            EditText editTextAddress1 = findViewById(R.id.editTextAddress1);
            editTextAddress1.setText(readAddress);
        } else {
            editTextZip1.setError("不正な郵便番号です");
            editTextZip2.setError("不正な郵便番号です");
        }
    }

    /**
     * Checks the joined code through Utility and marks both fields when it is rejected. validation
     * calls it.
     */
    private boolean isCorrectZipcode() {
        EditText editTextZip1 = findViewById(R.id.editTextZip1);
        EditText editTextZip2 = findViewById(R.id.editTextZip2);

        if (!Utility.isCorrectZipcode(AppointmentExActivity.this, textOf(editTextZip1) + textOf(editTextZip2))) {
            editTextZip1.setError("不正な郵便番号です");
            editTextZip2.setError("不正な郵便番号です");
            return false;
        }

        return true;
    }

    /**
     * Submits only when every field passes and the trader has loaded. The same field values go
     * into the mail body and into the Appointment object.
     */
    public void onAppointmentClick(View v) {
        if (!validation()) {
            return;
        }

        if (trader == null) {
            makeToast("データ読み込み中です、しばらくお待ちください。");
            return;
        }

        // The checked button maps to sex: the male button gives 0 and 男性, and any other id gives 1
        // and 女性.
        int id = ((RadioGroup)findViewById(R.id.radioGroupSex)).getCheckedRadioButtonId();

        String mailBody = "";

        // selectedDate carries both parts. The day prints without zero padding, and a time of
        // 13:30 prints as 13時30分.
        mailBody += "訪問日 : " + (new SimpleDateFormat("yyyy年M月d日")).format(selectedDate) + "\n";
        mailBody += "訪問時間 : " + (new SimpleDateFormat("H時mm分")).format(selectedDate) + "\n";
        mailBody += "お名前 : " + textOf(R.id.editTextName) + "\n";
        mailBody += "生年月日 : " + textOf(R.id.editTextBirthYear) + "年" + textOf(R.id.editTextBirthMonth) + "月" + textOf(R.id.editTextBirthDay) + "日" + "\n";
        mailBody += "性別 : " + (id == R.id.radioButtonSexMale ? "男性" : "女性") + "\n";
        mailBody += "メールアドレス : " + textOf(R.id.editTextMailAddress) + "\n";
        mailBody += "お電話 : " + textOf(R.id.editTextTel) + "\n";
        mailBody += "おところ : 〒" + textOf(R.id.editTextZip1) + "-" + textOf(R.id.editTextZip2) + " " + textOf(R.id.editTextAddress1) + textOf(R.id.editTextAddress2) + "\n";
        mailBody += "その他 :" + "\n";

        mailBody += textOf(R.id.editTextRemarks);

        Utility.sendMail(mailTo, mailTitle, mailBody);

        // The constructor gives the current user read and write access as owner. The trader's
        // linked user is granted the same, so both sides can read and update the appointment.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        ParseUser user = trader.getParseUser("user");
        acl.setReadAccess(user, true);
        acl.setWriteAccess(user, true);

        ParseObject appointed = this.appointed != null ? this.appointed : new ParseObject("Appointment");
        appointed.put("user", ParseUser.getCurrentUser());
        appointed.put("trader", trader);
        appointed.put("dateTime", selectedDate);
        // New appointments are saved with status 0.
        appointed.put("status", 0);
        appointed.put("username", textOf(R.id.editTextName));
        appointed.put("birthYear", textOf(R.id.editTextBirthYear));
        appointed.put("birthMonth", textOf(R.id.editTextBirthMonth));
        appointed.put("birthDay", textOf(R.id.editTextBirthDay));
        appointed.put("sex", id == R.id.radioButtonSexMale ? 0 : 1);
        appointed.put("mailAddress", textOf(R.id.editTextMailAddress));
        appointed.put("tel", textOf(R.id.editTextTel));
        appointed.put("zip1", textOf(R.id.editTextZip1));
        appointed.put("zip2", textOf(R.id.editTextZip2));
        appointed.put("address1", textOf(R.id.editTextAddress1));
        appointed.put("address2", textOf(R.id.editTextAddress2));
        appointed.put("remarks", textOf(R.id.editTextRemarks));
        appointed.setACL(acl);

        // The toast and finish run on the UI thread only when the save succeeds. On failure the
        // form stays open and says so.
        appointed.saveInBackground()
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            makeToast("訪問予約を保存できませんでした。");
                            return null;
                        }
                        makeToast("訪問予約を受け付けました。");
                        finish();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }


    /**
     * Fills the form from the current user's Profile record. onSuccess skips the callback when the
     * query fails, leaving the form unchanged.
     */
    private void loadProfile() {
        ParseQuery query = new ParseQuery("Profile");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.getFirstInBackground()
                .onSuccess(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        ParseObject profile = task.getResult();
                        if (profile != null) {
                            applyForm(profile);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Clears old errors first, then runs each field check; each check sets its own error text on
     * the field it checks.
     */
    private boolean validation() {
        resetError();

        // Every check runs so that each invalid field shows its error.
        boolean isCorrect = true;
        isCorrect &= isCorrectZipcode();

        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextReserveDay), "日付が選択されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextReserveTime), "時間が選択されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextName), "名前が入力されていません");
        isCorrect &= Utility.isCorrectBirthDay(idToEditText(R.id.editTextBirthYear),idToEditText(R.id.editTextBirthMonth),idToEditText(R.id.editTextBirthDay), true);
        isCorrect &= Utility.isCorrectMailAddressFormat(findViewById(R.id.editTextMailAddress), true);
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextZip1), "郵便番号が入力されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextZip2), "郵便番号が入力されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextAddress1), "住所1が入力されていません");

        return isCorrect;
    }

    private EditText idToEditText(int id) {
        return findViewById(id);
    }

    private void resetError() {
        int[] ids = {
                R.id.editTextReserveDay, R.id.editTextReserveTime,
                R.id.editTextName, R.id.editTextBirthYear, R.id.editTextBirthMonth,
                R.id.editTextBirthDay, R.id.editTextMailAddress, R.id.editTextTel,
                R.id.editTextZip1, R.id.editTextZip2, R.id.editTextAddress1,
        };

        for (int id : ids) {
            EditText editText = findViewById(id);
            editText.setError(null);
        }
    }

    /**
     * Copies the profile into the form. A key missing for getString yields null, and setText(null)
     * leaves that field empty.
     */
    private void applyForm(ParseObject profile) {
        ((EditText)findViewById(R.id.editTextName)).setText(profile.getString("username"));
        ((EditText)findViewById(R.id.editTextBirthYear)).setText(profile.getString("birthYear"));
        ((EditText)findViewById(R.id.editTextBirthMonth)).setText(profile.getString("birthMonth"));
        ((EditText)findViewById(R.id.editTextBirthDay)).setText(profile.getString("birthDay"));

        RadioGroup radioGroup = findViewById(R.id.radioGroupSex);
        // A stored sex of 0 selects the male button; any other value selects the female one.
        int id = profile.getInt("sex") == 0 ? R.id.radioButtonSexMale : R.id.radioButtonSexFemale;
        radioGroup.check(id);

        ((EditText)findViewById(R.id.editTextMailAddress)).setText(profile.getString("mailAddress"));
        ((EditText)findViewById(R.id.editTextZip1)).setText(profile.getString("zip1"));
        ((EditText)findViewById(R.id.editTextZip2)).setText(profile.getString("zip2"));
        ((EditText)findViewById(R.id.editTextAddress1)).setText(profile.getString("address1"));
        ((EditText)findViewById(R.id.editTextAddress2)).setText(profile.getString("address2"));

        // Tel and remarks are written only when the key is present, so an absent key leaves
        // whatever the field already holds.
        if (profile.containsKey("tel")) {
            ((EditText)findViewById(R.id.editTextTel)).setText(profile.getString("tel"));
        }

        // A stored dateTime fills both the day and time fields and seeds selectedDate. This lets
        // the time dialog open and lets a newly picked day keep this time. The slot preselected in
        // that dialog is still defaultTimezone.
        if (profile.containsKey("dateTime")) {
            Date date = profile.getDate("dateTime");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
            ((EditText)findViewById(R.id.editTextReserveDay)).setText(simpleDateFormat.format(date));

            // Reuses the formatter with the time pattern, so 15:00 prints as 15時00分.
            simpleDateFormat.applyPattern("H時mm分");
            ((EditText)findViewById(R.id.editTextReserveTime)).setText(simpleDateFormat.format(date));

            selectedDate = date;
        }

        if (profile.containsKey("remarks")) {
            ((EditText)findViewById(R.id.editTextRemarks)).setText(profile.getString("remarks"));
        }
    }

    /**
     * Reads a field's text by id; an empty field gives an empty string.
     */
    private String textOf(int id) {
        return textOf((EditText)findViewById(id));
    }

    private String textOf(EditText et) {
        return et.getText().toString();
    }

    /**
     * Short toast. Callers reach it from view clicks or from continuations run on
     * Task.UI_THREAD_EXECUTOR, so it is shown from the UI thread.
     */
    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
