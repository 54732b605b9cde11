/*
 * Lets the current user type a question and saves it to the Parse QuestionAnswer class, linked to
 * the user and to the fixed trader id from Utility, marked not deleted and not yet validated. The
 * screen shows a toast and closes only after the save succeeds. On failure it stays open, with no
 * message.
 */
package com.rennedor.casacomodo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Question form opened from QAListActivity. A question is saved unapproved and shows in the list
 * only after the builder approves it.
 */
public class QAFormActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qaform);

        toolbar = findViewById(R.id.toolbarQAForm);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("質問する");
    }

    public void onSendClick(View v) {
        EditText editTextQuestion = findViewById(R.id.editTextQuestion);
        // Clears any earlier error first, so an old message does not stay after the user corrects
        // the text.
        editTextQuestion.setError(null);

        // 空白だけの質問は受け付けない
        if (!Utility.textValidator(editTextQuestion)) {
            editTextQuestion.setError("質問が入力されていません");
            return;
        }

        // 承認(validation)されるまで一覧には表示されない
        ParseObject questionAnswer = new ParseObject("QuestionAnswer");
        questionAnswer.put("user", ParseUser.getCurrentUser());
        // A pointer built from the id alone, so the Trader does not have to be fetched to save the
        // relation.
        questionAnswer.put("trader", ParseObject.createWithoutData("Trader", Utility.TRADER_OBJECT_ID));
        questionAnswer.put("question", editTextQuestion.getText().toString());
        questionAnswer.put("deleted", false);
        questionAnswer.put("validation", false);

        // 保存できた時だけ閉じる
        questionAnswer.saveInBackground()
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        makeToast("質問を送信しました。");
                        finish();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
