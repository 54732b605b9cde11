/*
 * Reuses the gallery layout and GalleryFragment to list a trader's Events. It forwards the trader
 * objectId with the first category code, and sets className to "Event" and the order to
 * Utility.EVENT_ORDER. The title comes from "eventParams".
 */
package com.rennedor.casacomodo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * The trader's Events in the first of "categoryCodes", ordered by Utility.EVENT_ORDER: a
 * GalleryFragment for class "Event". "eventParams" is {trader objectId, title}.
 */
public class EventActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面はギャラリーと共通
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        String[] params = intent.getStringArrayExtra("eventParams");
        String[] categoryCodes = intent.getStringArrayExtra("categoryCodes");

        toolbar = findViewById(R.id.toolbarGallery);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(params[1]);

        Fragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        // Only the first category code is used; any others are ignored.
        args.putStringArray("galleryParams", new String[]{params[0], categoryCodes[0]});
        args.putString("className", "Event");
        // The enum goes over by name, and GalleryFragment turns it back with valueOf.
        args.putString("order", Utility.EVENT_ORDER.name());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
