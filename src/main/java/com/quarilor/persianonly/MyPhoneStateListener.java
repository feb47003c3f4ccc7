/*
 * Abstract PhoneStateListener whose onCallStateChanged ignores every call state change.
 */
package com.quarilor.persianonly;

import android.telephony.PhoneStateListener;

public abstract class MyPhoneStateListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
    }
};
