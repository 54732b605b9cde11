/*
 * Initializes the Parse client once per process from string resources and signs in an anonymous
 * user when there is no current user. It also holds image data that screens pass to each other
 * through the application object. The holders are plain fields with get, set and clear methods, so
 * every screen sees the same reference until it is replaced or cleared.
 */
package com.rennedor.casacomodo;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.util.List;

/**
 * Parseの初期化と、写真画面間の画像受け渡しを持つアプリケーションクラス
 */
public class ParseApplication extends Application {

    /**
     * A single image passed between screens, where null means nothing is waiting. It lives as long
     * as the process, so a value left here outlives the activity that set it.
     */
    private ImageCache imageCache = null;
    private List<ImageCache> imageCacheList = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // 接続先はres/valuesの設定から読む
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // ログイン画面は無いので、ユーザーが居なければ匿名ユーザーでログインする
        if (ParseUser.getCurrentUser() == null) {
            // The login runs asynchronously, so code that runs right after onCreate can still see
            // a null current user until it finishes.
            ParseAnonymousUtils.logInInBackground();
        }
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void clearImageCache() {
        this.imageCache = null;
    }

    public List<ImageCache> getImageCacheList() {
        return imageCacheList;
    }

    public void setImageCacheList(List<ImageCache> imageCacheList) {
        this.imageCacheList = imageCacheList;
    }

    public void clearImageCacheList() {
        this.imageCacheList = null;
    }
}
