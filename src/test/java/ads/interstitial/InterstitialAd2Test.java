/*
 * Checks InterstitialAd2.fromJson: which keys it requires, which defaults it fills in, and how
 * optional top-level keys and the nested video object are read. It also checks that fromJson
 * returns null, rather than throwing, when a required key is missing. Every test builds its JSON
 * from the shared REQUIRED fragment plus extra keys.
 */
package ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAd2Test {
    /**
     * No braces, so tests can wrap it alone or append more keys after a comma. These five keys are
     * the ones the last test removes one at a time.
     */
    private static final String REQUIRED = "\"positionX\": 10, \"positionY\": 20, \"fullScreen\": 1,"
            + " \"closeTrackingUrls\": [\"http://track.example/close\"], \"clickTrackingUrls\": []";

    @Test
    public void requiredKeysAloneGiveAnAdWithTheDefaults() throws Exception {
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{" + REQUIRED + "}"));

        assertEquals(10, ad.getPositionX());
        assertEquals(20, ad.getPositionY());
        assertTrue(ad.isFullScreen());
        assertEquals(Collections.singletonList("http://track.example/close"), ad.getCloseTrackingUrls());
        assertTrue(ad.getClickTrackingUrls().isEmpty());
        // This and the asserts below check the defaults fromJson yields when their keys are
        // absent.
        assertEquals("", ad.getHtml());
        assertEquals(0.5f, ad.getMaskAlpha(), 0);
        assertEquals(30, ad.getCloseSize());
        assertEquals(259200L, ad.getExpiry());
        assertEquals(2592000, ad.getAppDetectedTime());
        assertTrue(ad.isAutoPlay());
        assertEquals(100, ad.getRewardNotifierPercent());
        assertFalse(ad.hasMediaUrl());
        // An absent impressionUrls gives null, while the clickTrackingUrls given as an empty array
        // gives an empty list.
        assertNull(ad.getImpressionUrls());
    }

    @Test
    public void optionalKeysAndTheVideoAreRead() throws Exception {
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{" + REQUIRED + ", \"html\": \"<p>ad</p>\","
                + " \"orientation\": 2, \"maskAlpha\": \"0.8\", \"closeDelay\": 5, \"closePosition\": 3,"
                + " \"closeSize\": 40, \"displayOnComplete\": 1, \"marketplaceAppId\": \"com.shop\","
                + " \"impressionUrls\": [\"http://track.example/seen\"], \"allowRewardNotifier\": 1,"
                + " \"video\": {\"mediaUrl\": \"http://media.example/clip.mp4\", \"allowSkip\": 5, \"autoPlay\": 0,"
                + " \"overlayHtml\": \"<p>5</p>\", \"rewardNotifierPercent\": 50,"
                + " \"mediaProgress50Urls\": [\"http://track.example/50\"]}}"));

        assertEquals("<p>ad</p>", ad.getHtml());
        assertEquals(2, ad.getOrientation());
        // maskAlpha arrives as the string 0.8 and comes back as the float 0.8.
        assertEquals(0.8f, ad.getMaskAlpha(), 0);
        assertEquals(5, ad.getCloseDelay());
        assertEquals(3, ad.getClosePosition());
        assertEquals(40, ad.getCloseSize());
        assertTrue(ad.isDisplayOnComplete());
        assertEquals("com.shop", ad.getMarketplaceAppId());
        assertEquals(Arrays.asList("http://track.example/seen"), ad.getImpressionUrls());
        assertEquals(1, ad.getAllowRewardNotifier());
        assertEquals("http://media.example/clip.mp4", ad.getMediaUrl());
        assertTrue(ad.hasMediaUrl());
        // No mediaId is in the JSON, yet one is set once a mediaUrl is given.
        assertNotNull(ad.getMediaId());
        assertEquals(5, ad.getAllowSkip());
        // An autoPlay of 0 in the video object turns off the default of true seen in the first
        // test.
        assertFalse(ad.isAutoPlay());
        assertEquals("<p>5</p>", ad.getOverlayHtml());
        assertEquals(50, ad.getRewardNotifierPercent());
        assertEquals(Arrays.asList("http://track.example/50"), ad.getProgress50Urls());
        // Unlike the top-level impressionUrls, an absent progress list inside the video object
        // gives an empty list, not null.
        assertTrue(ad.getProgress25Urls().isEmpty());
    }

    @Test
    public void aVideoWithNeitherMediaIdNorMediaUrlIsRead() throws Exception {
        // A video object holding only overlayHtml is still accepted and read.
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{" + REQUIRED + ", \"video\": {\"overlayHtml\": \"<p>5</p>\"}}"));

        assertEquals("<p>5</p>", ad.getOverlayHtml());
        assertFalse(ad.hasMediaUrl());
    }

    @Test
    public void anAdMissingARequiredKeyIsRefused() throws Exception {
        for (String key : new String[] {"positionX", "positionY", "fullScreen", "closeTrackingUrls", "clickTrackingUrls"}) {
            // A fresh object each round, so exactly one key is missing at a time; the key is the
            // assertion message that names the failing case.
            JSONObject json = new JSONObject("{" + REQUIRED + "}");
            json.remove(key);
            assertNull(key, InterstitialAd2.fromJson(json));
        }
    }
}
