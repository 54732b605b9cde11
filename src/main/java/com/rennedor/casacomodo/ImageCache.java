/*
 * A plain holder that carries one image between photo screens, both as a Bitmap for display and as
 * a ParseFile for saving.
 */
package com.rennedor.casacomodo;

import android.graphics.Bitmap;

import com.parse.ParseFile;

/**
 * 写真画面間で受け渡す画像（表示用のBitmapと保存用のParseFile）
 */
public class ImageCache {
    public Bitmap bitmap = null;
    public ParseFile file = null;
}
