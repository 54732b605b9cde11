package com.rennedor.casacomodo;

import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * テスト共通: メインスレッドを回しながら条件を待つ、ローカルのparse-serverをマスターキーで読む
 */
final class TestSupport {

    static final String SERVER = "http://127.0.0.1:1337/parse";

    private TestSupport() {}

    /** bolts / Parse の結果がメインスレッドに届くまで待つ */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** ParseApplicationが匿名ユーザーでログインし終えるまで待つ */
    static ParseUser user() {
        await(() -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);
        return ParseUser.getCurrentUser();
    }

    /** マスターキーでREST APIを呼ぶ（テストデータの用意と読み戻し） */
    static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "casacomodo");
        c.setRequestProperty("X-Parse-Master-Key", "casacomodo-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /**
     * 端末のジオコーダーの代わり（@Config(shadows = TestSupport.DeviceGeocoder.class)）。
     * RobolectricのShadowGeocoderはSDK 35の同期版getFromLocationNameを扱わないため、テストが住所を与える。
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
            return new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size())));
        }
    }
}
