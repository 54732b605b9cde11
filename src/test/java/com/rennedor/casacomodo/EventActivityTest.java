/*
 * Checks that the event list, opened with eventParams and one category code, shows its title and
 * lists events oldest first. A tap on the second row must open the event00002 detail.
 */
package com.rennedor.casacomodo;

import static com.rennedor.casacomodo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * EventActivity: イベントの一覧（Utility.EVENT_ORDERの順）と詳細
 */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    @Test
    public void topMenuEntry3ListsEventsInEventOrderAndOpensTheDetail() {
        Intent intent = new Intent()
                .putExtra("eventParams", new String[]{TRADER, "イベント"})
                .putExtra("categoryCodes", new String[]{"casacomodo_event"});
        AppCompatActivity activity = startScreen(EventActivity.class, intent);
        assertEquals("イベント", activity.getSupportActionBar().getTitle());
        // EVENT_ORDERはAscending: 古い順
        assertEquals(List.of("完成見学会 1", "完成見学会 2"), loadedRows(activity));
        // Row 1 is the newer event, 完成見学会 2, so its detail must be event00002.
        tap(activity.findViewById(R.id.recyclerView), 1);
        assertDetail(next(), "Event", "event00002");
    }
}
