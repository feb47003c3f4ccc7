/*
 * Receives jsonPost's result text together with the params it sent.
 */
package com.quarilor.persianonly;

public interface onPostSuccess {
    public abstract void onPostSuccess(String sResult, jsonPostParams oParams);
}
