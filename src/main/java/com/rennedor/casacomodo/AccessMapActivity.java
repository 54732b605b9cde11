/*
 * Shows one place handed over in the launching Intent and lets the user open it in a map app.
 * onCreate reads the "coordinate" and "title" extras into fields, prints the latitude and
 * longitude, and puts the title on the toolbar. onOpenMapClick later reuses those same fields to
 * build a geo: URI, so it relies on onCreate having filled them first.
 */
package com.rennedor.casacomodo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * アクセス。"coordinate"（緯度, 経度）の場所と"title"を表示し、ボタンで端末の地図アプリを開く。
 */
public class AccessMapActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private double[] coordinate;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_map);

        Intent intent = getIntent();
        // Index 0 is read as latitude and index 1 as longitude, so the array needs at least two
        // entries.
        coordinate = intent.getDoubleArrayExtra("coordinate");
        title = intent.getStringExtra("title");

        // 座標の表示
        ((TextView) findViewById(R.id.textViewCoordinate))
                .setText("緯度 " + coordinate[0] + "\n経度 " + coordinate[1]);

        toolbar = findViewById(R.id.toolbarAccessMap);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }

    /**
     * 地図アプリで開く
     */
    public void onOpenMapClick(View v) {
        String latLng = coordinate[0] + "," + coordinate[1];
        // For example, coordinate {35.0, 139.0} and title "A B" give
        // geo:35.0,139.0?q=35.0,139.0(A%20B). The title is URI-encoded so that characters such as
        // spaces stay inside the label.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(title) + ")"));
        startActivity(intent);
    }
}
