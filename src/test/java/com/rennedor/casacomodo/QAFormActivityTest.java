package com.rennedor.casacomodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * QAFormActivity: 質問を未承認で保存して閉じる、空の質問は断る
 */
@RunWith(RobolectricTestRunner.class)
public class QAFormActivityTest {

    @Test
    public void sendingSavesAnUnapprovedQuestionAndCloses() throws Exception {
        String userId = TestSupport.user().getObjectId();
        Activity activity = Robolectric.buildActivity(QAFormActivity.class).setup().get();
        String question = "質問 " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.editTextQuestion)).setText("  " + question + " ");
        activity.findViewById(R.id.buttonSend).performClick();
        TestSupport.await(activity::isFinishing);
        assertEquals("質問を送信しました。", ShadowToast.getTextOfLatestToast());

        JSONObject saved = QAListActivityTest.find("QuestionAnswer", "{\"question\":\"" + question + "\"}").getJSONObject(0);
        assertEquals(userId, saved.getJSONObject("user").getString("objectId"));
        assertEquals(Utility.TRADER_OBJECT_ID, saved.getJSONObject("trader").getString("objectId"));
        assertFalse(saved.getBoolean("validation"));
        assertFalse(saved.getBoolean("deleted"));
        TestSupport.rest("DELETE", "/classes/QuestionAnswer/" + saved.getString("objectId"), null);
    }

    @Test
    public void anEmptyQuestionIsRefusedOnTheField() {
        Activity activity = Robolectric.buildActivity(QAFormActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.editTextQuestion);
        field.setText("   ");
        activity.findViewById(R.id.buttonSend).performClick();
        TestSupport.await(() -> true);
        assertEquals("質問が入力されていません", field.getError());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
