package com.quarilor.persianonly;

import android.graphics.Bitmap;

// on Load Bitmap callback interface
public interface OnGetBitImage {
    /**
     * May receive null. MediaPlayerService then uses the launcher icon.
     */
    public void OnGetBitImage(Bitmap bitImage);
}
