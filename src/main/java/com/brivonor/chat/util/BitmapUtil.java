/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null on any failure instead
 * of throwing. The String overload parses the address and delegates to the URL overload, which
 * does blocking network work, so it must be called off the UI thread.
 */
package com.brivonor.chat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapUtil {

    public static Bitmap getImage(URL url){
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.connect();

            // Only a 200 response is decoded; any other status code leaves bitmap null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            }
        } catch (Exception ex) {
            bitmap = null;
        } finally {
            // Runs on every path, so the connection is released even when decoding fails.
            if (conn != null) conn.disconnect();
        }

        return bitmap;
    }

    public static Bitmap getImage(String url) {
        URL aURL;
        try {
            aURL = new URL(url);
            return getImage(aURL);
        } catch (MalformedURLException ex) {
            return null;
        }
    }
}
