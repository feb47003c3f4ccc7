/*
 * Builds ad-tag URLs for one PlayMedia by appending a channel parameter to Common.AdSenseURL. The
 * channel is chosen from Common.adPosition and, for preroll, Common.playMode.
 */
package com.quarilor.persianonly.adplayer;

import com.quarilor.persianonly.Common;

import org.json.JSONArray;

public class PlayAdManager {
    public int intMidrollDuration = 60;
    public long lngReplacementStart = 0;

    public PlayMedia mMedia = null;

    PlayAdManager(PlayMedia oMedia) {
        mMedia = oMedia;
    }

    public JSONArray glJSONAdUrls = new JSONArray();

    public int glAdCounter = 0;

    public void reset() {
    }

    public boolean isAllAdsError = false;

    /**
     * Preroll uses the VOD channel for TVSeries or Movies and the live one otherwise. Replacement
     * prefers the media's own non-empty channel tag. Any other position, or an exception such as a
     * null adPosition, returns the base URL unchanged.
     */
    public String getAdTagURL() {
        String strAdTTAGURL = Common.AdSenseURL;
        try {
            if (Common.adPosition.equals("preroll")) {
                if (Common.playMode.equals("TVSeries") || Common.playMode.equals("Movies")) {
                    strAdTTAGURL += "&channel=" + Common.vodPreroll;
                } else {
                    strAdTTAGURL += "&channel=" + Common.livePreroll;
                }
            } else if (Common.adPosition.equals("midroll")) {
                strAdTTAGURL += "&channel=" + Common.vodMidroll;
            } else if (Common.adPosition.equals("replacement")) {
                if (mMedia.mChannelTag.length() > 0) {
                    strAdTTAGURL += "&channel=" + mMedia.mChannelTag;
                } else {
                    strAdTTAGURL += "&channel=" + Common.midrollDefault;
                }
            }
        } catch (Exception ex) {
            Common.Log("getAdTagURL", ex.getMessage());
        }
        return strAdTTAGURL;
    }

    public String getMidRollAdTagURL() {
        return Common.AdSenseURL+"channel="+Common.vodMidroll;
    }

}
