/*
 * Checks the question form. A filled question is saved trimmed, unapproved and not deleted for the
 * current user and trader, and the screen closes with a toast. A blank question sets an error on
 * the field, shows no toast, and keeps the screen open.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * QAFormActivity: 質問を未承認で保存、空の質問は断る
 */
@RunWith(RobolectricTestRunner.class)
public class QAFormActivityTest {

    @Test
    public void sendingSavesAnUnapprovedQuestionAndCloses() throws Exception {
        user();
        Activity activity = startScreen(QAFormActivity.class);
        String question = "質問 " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.editTextQuestion)).setText("  " + question + " ");
        // The spaces around the question set above must be trimmed, since the query below matches
        // the exact text.
        activity.findViewById(R.id.buttonSend).performClick();
        await(activity::isFinishing);
        assertEquals("質問を送信しました。", ShadowToast.getTextOfLatestToast());

        JSONArray saved = find("QuestionAnswer", "{\"question\":\"" + question + "\",\"user\":" + userPointer()
                + ",\"trader\":" + pointer("Trader", TRADER) + ",\"validation\":false,\"deleted\":false}");
        assertEquals(1, saved.length());
        // The saved record is deleted so that repeated runs leave no questions behind.
        rest("DELETE", "/classes/QuestionAnswer/" + saved.getJSONObject(0).getString("objectId"), null);
    }

    @Test
    public void anEmptyQuestionIsRefusedOnTheField() {
        Activity activity = startScreen(QAFormActivity.class);
        EditText field = activity.findViewById(R.id.editTextQuestion);
        field.setText("   ");
        activity.findViewById(R.id.buttonSend).performClick();
        // A condition that is already true is passed, so this only gives pending work a turn
        // before the checks.
        await(() -> true);
        assertEquals("質問が入力されていません", field.getError());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
