package com.quarilor.persianonly;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the image at a URL on a background thread and hands the Bitmap to the listener on the
 * main thread; null when the URL is empty or the image can't be had.
 */
public class BitMapGetter extends AsyncTask<String, Void, Bitmap> {

    private OnGetBitImage listener;

    public BitMapGetter(OnGetBitImage l) {
        listener = l;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitImage = null;
        try {
            if (params[0].length() > 0) {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                InputStream in = urlConnection.getInputStream();
                bitImage = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            Common.Log("BitMapGetter", "" + e.getMessage());
        }
        return bitImage;
    }

    @Override
    protected void onPostExecute(Bitmap bitImage) {
        listener.OnGetBitImage(bitImage);
    }
}
