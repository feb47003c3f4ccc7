/*
 * Checks how PlayAdManager builds the ad tag URL from the static ad settings in Common. The ad
 * position and play mode pick the channel value appended as &channel=, a channel tag on the media
 * overrides the default for replacement, and postroll gets the bare URL.
 */
package com.quarilor.persianonly.adplayer;

import static org.junit.Assert.assertEquals;

import com.quarilor.persianonly.Common;

import org.junit.Test;

public class PlayAdManagerTest {

    @Test
    public void adTagUrlNamesTheChannelOfThePositionAndPlayMode() {
        // These are static fields on Common, so their values stay in place for later tests in the
        // same process.
        Common.AdSenseURL = "https://ads.example/v?x=1";
        Common.vodPreroll = "vodpre";
        Common.livePreroll = "livepre";
        Common.vodMidroll = "vodmid";
        Common.midrollDefault = "middefault";
        PlayMedia media = new PlayMedia("u", PlayMedia.MediaType.HLS);
        PlayAdManager manager = new PlayAdManager(media);

        Common.adPosition = "preroll";
        Common.playMode = "Movies";
        assertEquals("https://ads.example/v?x=1&channel=vodpre", manager.getAdTagURL());
        // Radio takes the live preroll, so its channel is livepre.
        Common.playMode = "Radio";
        assertEquals("https://ads.example/v?x=1&channel=livepre", manager.getAdTagURL());
        // Midroll yields vodmid even while the play mode is Radio.
        Common.adPosition = "midroll";
        assertEquals("https://ads.example/v?x=1&channel=vodmid", manager.getAdTagURL());
        Common.adPosition = "replacement";
        assertEquals("https://ads.example/v?x=1&channel=middefault", manager.getAdTagURL());
        // A channel tag on the media replaces middefault for the replacement position.
        media.mChannelTag = "tv1";
        assertEquals("https://ads.example/v?x=1&channel=tv1", manager.getAdTagURL());
        Common.adPosition = "postroll";
        // Postroll adds no channel, even with the tag set.
        assertEquals("https://ads.example/v?x=1", manager.getAdTagURL());
    }
}
