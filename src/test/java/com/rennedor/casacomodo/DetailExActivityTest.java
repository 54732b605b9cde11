package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.GalleryActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.parse.ParseImageView;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/**
 * DetailExActivity: 記事の表示（トップメニュー1）と、クリップ（Pocket）の保存からClipActivityでの一覧まで
 */
@RunWith(RobolectricTestRunner.class)
public class DetailExActivityTest {

    static AppCompatActivity detail(String className, String objectId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailExActivity.class)
                .putExtra("detailParams", new String[]{className, objectId});
        AppCompatActivity activity = Robolectric.buildActivity(DetailExActivity.class, intent).setup().get();
        TestSupport.await(() -> ((WrapTextView) activity.findViewById(R.id.text)).length() > 0);
        return activity;
    }

    @Test
    public void happinessArticleShowsTitlePictureAndText() {
        AppCompatActivity activity = detail("Article", "article001");
        assertEquals("幸せになる家", activity.getSupportActionBar().getTitle());
        assertEquals("幸せになる家の本文です。", ((WrapTextView) activity.findViewById(R.id.text)).getText().toString());
        TestSupport.await(() -> ((ParseImageView) activity.findViewById(R.id.picture)).getDrawable() != null);
    }

    @Test
    public void clipSavesPocketOfTheUserThatClipActivityLists() throws Exception {
        ParseUser user = TestSupport.user();
        AppCompatActivity activity = detail("Gallery", "gallery006");
        Toolbar toolbar = activity.findViewById(R.id.toolbarDetailEx);
        TestSupport.await(() -> toolbar.getMenu().findItem(R.id.action_clip) != null);
        assertEquals("クリップ", toolbar.getMenu().findItem(R.id.action_clip).getTitle());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_clip));
        TestSupport.await(() -> "クリップしました".equals(ShadowToast.getTextOfLatestToast()));

        String where = URLEncoder.encode("{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}", "UTF-8");
        JSONObject pocket = TestSupport.rest("GET", "/classes/Pocket?order=-createdAt&limit=1&where=" + where, null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals("gallery006", pocket.getJSONArray("document").getJSONObject(0).getString("objectId"));
        // 読み書きは本人だけ
        assertEquals("{\"" + user.getObjectId() + "\":{\"read\":true,\"write\":true}}", pocket.getJSONObject("ACL").toString());

        AppCompatActivity clips = Robolectric.buildActivity(ClipActivity.class).setup().get();
        assertTrue(loadedRows(clips).contains("リフォーム 1"));
        TestSupport.rest("DELETE", "/classes/Pocket/" + pocket.getString("objectId"), null);
    }
}
