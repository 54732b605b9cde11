/*
 * Checks the detail screen opened with a class name and objectId. An article shows its title in
 * the action bar, its body text and its picture. The clip menu item saves one Pocket for the
 * current user, which the clip list then shows.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * DetailExActivity: 記事の表示と、クリップの保存
 */
@RunWith(RobolectricTestRunner.class)
public class DetailExActivityTest {

    /**
     * Starts the screen with the detailParams pair and waits until the body text is non-empty,
     * since the content is filled in after the screen starts.
     */
    static AppCompatActivity detail(String className, String objectId) {
        Intent intent = new Intent()
                .putExtra("detailParams", new String[]{className, objectId});
        AppCompatActivity activity = startScreen(DetailExActivity.class, intent);
        await(() -> ((WrapTextView) activity.findViewById(R.id.text)).length() > 0);
        return activity;
    }

    @Test
    public void happinessArticleShowsTitlePictureAndText() {
        AppCompatActivity activity = detail("Article", "article001");
        assertEquals("幸せになる家", activity.getSupportActionBar().getTitle());
        assertEquals("幸せになる家の本文です。", ((WrapTextView) activity.findViewById(R.id.text)).getText().toString());
        await(() -> ((ParseImageView) activity.findViewById(R.id.picture)).getDrawable() != null);
    }

    @Test
    public void clipSavesPocketOfTheUserThatClipActivityLists() throws Exception {
        // Clearing first is what makes the later count of exactly one Pocket meaningful.
        clearMine("Pocket");
        AppCompatActivity activity = detail("Gallery", "gallery006");
        menu(activity, R.id.toolbarDetailEx, R.id.action_clip);
        await(() -> "クリップしました".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray pockets = find("Pocket", "{\"user\":" + userPointer() + "}");
        assertEquals(1, pockets.length());
        assertEquals("gallery006", pockets.getJSONObject(0).getJSONArray("document").getJSONObject(0).getString("objectId"));
        assertAcl(pockets.getJSONObject(0), user().getObjectId());

        // The clip list shows the gallery006 clip by its title, which ties this screen's save to
        // what ClipActivity queries.
        assertEquals(List.of("リフォーム 1"), loadedRows(startScreen(ClipActivity.class)));
    }
}
