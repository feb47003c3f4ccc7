/*
 * Holds a media URL and its type together with flags read by the player and ad code. isVOD is
 * derived once in the constructor and is true only for VODHLS.
 */
package com.quarilor.persianonly.adplayer;

public class PlayMedia {

    public String mPlayMode = "LiveTV";
    public boolean mSkipAds = false;
    public boolean hasPreroll = true;
    public String finalURL;
    private final MediaType mediaType;
    public String mChannelTag = "";
    public boolean isRadio = false;
    public boolean isVOD = false;
    public enum MediaType {
        ZIXI,
        MP4,
        HLS,
        VODHLS,
        RadioHLS,
        RadioMP3,
        YTContent,
        PDF
    }

    public PlayMedia(String url, MediaType type) {
        finalURL = url;
        mediaType = type;
        if (mediaType == MediaType.VODHLS) {
            isVOD = true;
        } else {
            isVOD = false;
        }
    }

    public String getUrl() {
        return finalURL;
    }

    public void setURL(String s) {
        // Changes only the URL; mediaType and isVOD keep the values set by the constructor.
        finalURL = s;
    }
}
