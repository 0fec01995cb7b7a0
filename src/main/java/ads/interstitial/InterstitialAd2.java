package ads.interstitial;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.util.StringDecoder;
import app.util.helpers.Encoder;
import app.util.helpers.IdGenerator;
import app.util.helpers.Triple;
import com.app.sdk.log.Logger;
import app.web.JsBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial Ad
 * 
 */
public class InterstitialAd2 implements Serializable
{

    /**
     * unique id
     */
    private String uniqueId;

    /**
     * String html
     */
    private String html;

    /**
     * String mediaUrl
     */
    private String mediaUrl;
    
    /**
     * boolean has media url
     */
    private boolean hasMediaUrl;
    
    /**
     * int cache mode
     */
    private int cacheMode;
    
    /**
     * width
     */
    private int width;

    /**
     * height
     */
    private int height;

    /**
     * position x
     */
    private int positionX;

    /**
     * position y
     */
    private int positionY;

    /**
     * mask alpha
     */
    private float maskAlpha;

    /**
     * boolean fullScreen
     */
    private boolean fullScreen;

    /**
     * allowSkip
     */
    private int allowSkip;
    
    /**
     * orientation
     */
    private int orientation;

    /**
     * autoPlay
     */
    private boolean autoPlay;

    /**
     * keepAspectRatio
     */
    private boolean keepAspectRatio;

    /**
     * backgroundHtml
     */
    private String backgroundHtml;

    /**
     * startingHtml
     */
    private String startingHtml;

    /**
     * overlayHtml
     */
    private String overlayHtml;

    /**
     * endingHtml
     */
    private String endingHtml;

    /**
     * invitationHtml
     */
    private String invitationHtml;

    /**
     * placeholder
     */
    private String placeholder;
    
    /**
     * the start time of the interstitial
     */
    private long startTime;
    
    /**
     * the expiry of the interstitial
     */
    private long expiry = 259200L;

    /**
     * start media urls
     */
    private ArrayList<String> mediaStartUrls;

    /**
     * end media urls
     */
    private ArrayList<String> mediaEndUrls;

    /**
     * skip media urls
     */
    private ArrayList<String> mediaSkipUrls;

    /**
     * replay media urls
     */
    private ArrayList<String> mediaReplayUrls;

    /**
     * mute media urls
     */
    private ArrayList<String> mediaMuteUrls;

    /**
     * unmute media urls
     */
    private ArrayList<String> mediaUnmuteUrls;

    /**
     * pause media urls
     */
    private ArrayList<String> mediaPauseUrls;

    /**
     * resume media urls
     */
    private ArrayList<String> mediaResumeUrls;

    /**
     * fullscreen media urls
     */
    private ArrayList<String> mediaFullscreenUrls;

    /**
     * exit media urls
     */
    private ArrayList<String> mediaExitFullscreenUrls;

    /**
     * acceptInvitation media urls
     */
    private ArrayList<String> mediaAcceptInvitationUrls;

    /**
     * mediaProgress25Urls
     */
    private ArrayList<String> progress25Urls;

    /**
     * mediaProgress50Urls
     */
    private ArrayList<String> progress50Urls;

    /**
     * mediaProgress75Urls
     */
    private ArrayList<String> progress75Urls;

    /**
     * boolean app detected open
     */
    private boolean appDetectedOpen;

    /**
     * appDetectedTime
     */
    private int appDetectedTime;

    /**
     * appDetectedTrackingUrl
     */
    private String appDetectedTrackingUrl;

    /**
     * rewardNotifierPercent
     */
    private int rewardNotifierPercent;

    /**
     * mediaId
     */
    private String mediaId;

    /**
     * long mediaExpiry
     */
    private long mediaExpiry;

    /**
     * boolean displayOnComplete
     */
    private boolean displayOnComplete = false;

    /**
     * market place app id
     */
    private String marketplaceAppId;

    /**
     * boolean clickOpenNative
     */
    private boolean clickOpenNative = false;

    /**
     * resource url
     */
    private String resourceUrl;

    /**
     * closeDelay
     */
    private int closeDelay;
    
    /**
     * closePosition
     */
    private int closePosition;
    
    /**
     * closeSize;
     */
    private int closeSize;
    
    /**
     * closeTrackingUrls
     */
    private ArrayList<String> closeTrackingUrls;
    
    /**
     * clickTrackingUrls
     */
    private ArrayList<String> clickTrackingUrls;

    /**
     * html resources
     */
    private transient List<Triple<URL, String, String>> htmlResources;

    /**
     * impression ulrs
     */
    private List<String> impressionUrls;
    
    /**
     * allow reward notifier
     */
    private int allowRewardNotifier;
    
    /**
     * Default constructor
     */
    public InterstitialAd2()
    {

    }

    /**
     * Create interstitial from JSONObject
     * 
     * @param jsonAd json object
     * @return interstitial
     */
    public static InterstitialAd2 fromJson(JSONObject jsonAd)
    {
        // A null input is logged and yields null, the same result callers get for any
        // JSONException below, so a null return covers both a missing object and a malformed one.
        if (jsonAd == null)
        {
            Logger.error("", JsBridge.decode(""));
            return null;
        }

        // init vars
        int adWidth = 0;
        // Defaults used when an optional key is absent; each one is overwritten inside the try
        // only when its key is present, and all of them reach the setters at the end either way.
        int adHeight = 0;
        boolean adDisplayOnComplete = false;
        String adHtml = "";
        String adResourceUrl = null;
        int adOrientation = 0;
        int adXpos = 0;
        int adYpos = 0;
        // Stays 0.5 unless maskAlpha is present as a string that parses as a float.
        float adMaskAlpha = 0.5f;
        boolean adClickOpenNative = false;
        int adCloseDelay = 0;
        int adClosePosition = 0;
        // The close button size falls back to 30 when the JSON gives none, while a
        // default-constructed object keeps the field's own 0.
        int adCloseSize = 30;
        String adMarketplaceAppId = null;
        String appDetectedTrackingUrl = "";
        boolean appDetectedOpen = false;
        // Used as appDetectedTime whenever the JSON does not supply one.
        int appDetectedTime = 2592000;
        // resources and impressionUrls stay null when their keys are absent, so unlike the
        // tracking lists these two fields can be null on an ad built here.
        List<Triple<URL, String, String>> resources = null;
        List<String> impressionUrls = null;
        int allowRewardNotifier = 0;
        
        JSONArray htmlResourceUrls;

        // expiry is read in its own try so that a missing or non-numeric value keeps 259200
        // instead of failing the whole parse; the field initializer carries the same value.
        long expiry = 259200l;
        try
        {
            expiry = jsonAd.getLong("expiry");
        }
        catch (Exception e)
        {

        }

        // Any JSONException thrown in this block, including one from the required keys, discards
        // the whole ad and leads to the catch at the end, which returns null.
        try
        {
            // Parse the ad
            if (jsonAd.has("html"))
            {
                // Only set when present, so an ad without this key gets an empty string, not null,
                // from getHtml.
                adHtml = (String) jsonAd.get("html");
            }
            
            // This pair of optional integer reads fills adHeight and then adWidth; when either key
            // is absent that dimension stays 0.
            if (jsonAd.has(""))
            {
                adHeight = jsonAd.getInt("");
            }
                
            if (jsonAd.has(""))
            {
                adWidth = jsonAd.getInt("");
            }
            
            // Only the integer 1 turns the flag on: 0, 2 or a missing key all leave it false,
            // while a present value that getInt cannot convert throws JSONException and fails the
            // parse.
            if (jsonAd.has("displayOnComplete") && jsonAd.getInt("displayOnComplete") == 1)
            {
                adDisplayOnComplete = true;
            }
            
            if (jsonAd.has("orientation"))
            {
                adOrientation = jsonAd.getInt("orientation");
            }
            
            // positionX and positionY use getInt without a has check, so both are required; if
            // either is missing, JSONException is thrown and the ad is discarded.
            adXpos = jsonAd.getInt("positionX");
            adYpos = jsonAd.getInt("positionY");
            
            // The close and click tracking arrays are required in the same way: a missing array
            // aborts the parse, while an empty array later becomes an empty list through
            // parseStringArray.
            JSONArray ctUrls = jsonAd.getJSONArray("closeTrackingUrls");
            JSONArray cUrls = jsonAd.getJSONArray("clickTrackingUrls");
            
            // fullScreen is required as well, and it becomes true only when it equals 1.
            boolean adFullScreen = jsonAd.getInt("fullScreen") == 1 ? true : false;

            // Background overlay opacity
            try
            {
                // The value must be a JSON string such as "0.7", which gives 0.7f. A numeric 0.7
                // fails the String cast and text like "abc" fails parseFloat; in both cases the
                // empty catch keeps 0.5.
                adMaskAlpha = Float.parseFloat((String) jsonAd.get("maskAlpha"));
            }
            catch (Exception ex)
            {

            }

            // default null if tag missing
            if (jsonAd.has("resourceUrl"))
            {
                adResourceUrl = jsonAd.getString("resourceUrl");
            }

            // default false if tag missing
            if (jsonAd.has("clickOpenNative") && jsonAd.getInt("clickOpenNative") == 1)
            {
                adClickOpenNative = true;
            }

            // default zero if tag missing
            if (jsonAd.has("closeDelay"))
            {
                adCloseDelay = jsonAd.getInt("closeDelay");
            }

            if (jsonAd.has("closePosition"))
            {
                // closePosition follows the same rule as closeDelay and stays 0 when absent.
                adClosePosition = jsonAd.getInt("closePosition");
            }

            // default 30 if tag missing
            if (jsonAd.has("closeSize"))
            {
                adCloseSize = jsonAd.getInt("closeSize");
            }

            // default null if tag missing
            if (jsonAd.has("marketplaceAppId"))
            {
                adMarketplaceAppId = jsonAd.getString("marketplaceAppId");
            }

            // default empty String if tag missing
            if (jsonAd.has("appDetectedTrackingUrl"))
            {
                appDetectedTrackingUrl = jsonAd.getString("appDetectedTrackingUrl");
            }

            // default false if tag missing
            if (jsonAd.has("appDetectedOpen") && jsonAd.getInt("appDetectedOpen") == 1)
            {
                appDetectedOpen = true;
            }

            // default 2592000 if tag missing
            if (jsonAd.has("appDetectedTime"))
            {
                appDetectedTime = jsonAd.getInt("appDetectedTime");
            }
            
            // default null if tag missing
            if (jsonAd.has("htmlResourceUrls"))
            {
                htmlResourceUrls = jsonAd.getJSONArray("htmlResourceUrls");
                // A present key always produces a list, which is empty if every entry is skipped;
                // an absent key leaves resources null.
                resources = new ArrayList<Triple<URL, String, String>>();

                for (int j = 0; j < htmlResourceUrls.length(); j++)
                {
                    // getJSONObject sits outside the per-entry try blocks, so an element that is
                    // not a JSON object throws JSONException and discards the whole ad, not just
                    // this entry.
                    JSONObject htmlResourceUrl = htmlResourceUrls.getJSONObject(j);

                    boolean isPrimaryFormat;
                    try
                    {
                        // Compares the entry's value under one key with a constant, both produced
                        // by decode calls, to pick which of the two layouts below the entry is
                        // read with; if that key cannot be read, continue skips the entry before
                        // either layout is tried.
                        isPrimaryFormat = StringDecoder.decode("").equals(htmlResourceUrl.getString(JsBridge.decode("")));
                    }
                    catch (Exception e)
                    {
                        // skip malformed entries
                        continue;
                    }

                    if (isPrimaryFormat)
                    {
                        try
                        {                 
                            // First layout: builds a Triple of a URL and two strings read from the
                            // entry. A malformed URL or a missing key lands in the empty catch, so
                            // the entry is dropped without logging and the loop goes on.
                            resources.add(new Triple<URL, String, String>(new URL(htmlResourceUrl.getString(StringDecoder.decode(""))),
                              htmlResourceUrl.getString(JsBridge.decode("")), htmlResourceUrl.getString(StringDecoder.decode(""))));
                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                    else
                    {
                        try
                        {
                            // Other entries are kept only when a second field matches another
                            // decoded constant. Entries that do not match, or that fail while the
                            // Triple is built, are dropped silently, as in the first layout.
                            if (JsBridge.decode("").equals(htmlResourceUrl.getString(StringDecoder.decode(""))))
                            {
                                resources.add(new Triple<URL, String, String>(new URL(htmlResourceUrl.getString(JsBridge.decode(""))),
                                  htmlResourceUrl.getString(StringDecoder.decode("")), htmlResourceUrl.getString(JsBridge.decode(""))));
                            }
                        }
                        catch (Exception e)
                        {
                            
                        }
            
                    }
                }
            }
            
            // default null if tag missing
            if (jsonAd.has("impressionUrls"))
            {
                // Set only when the key is present; parseStringArray then gives a non-null list
                // that may be empty.
                impressionUrls = parseStringArray(jsonAd.getJSONArray("impressionUrls"));
            }
            
            // default zero if tag missing
            if (jsonAd.has("allowRewardNotifier"))
            {
                allowRewardNotifier = jsonAd.getInt("allowRewardNotifier");
            }                                        

            
            // parse media elements
            boolean autoPlay = true;
            // Media defaults apply both when the video object is absent and when single keys
            // inside it are missing: autoPlay and keepAspectRatio default to true, cache mode to
            // 2, rewardNotifierPercent to 100 and allowSkip to 0.
            JSONArray mediaStartUrls = null;
            JSONArray mediaEndUrls = null;
            JSONArray mediaSkipUrls = null;
            JSONArray mediaReplayUrls = null;
            String mediaUrl = null;
            int videoCache = 2;
            long mediaExpiry = 0l;
            int allowSkip = 0;
            JSONArray adProgress25Urls = null;
            JSONArray adProgress50Urls = null;
            JSONArray adProgress75Urls = null;
            int rewardNotifierPercent = 100;
            String mediaId = null;
            boolean keepAspectRatio = true;
            String backgroundHtml = null;
            String startingHtml = null;
            String overlayHtml = null;
            String invitationHtml = null;
            String endingHtml = null;
            JSONArray mediaMuteUrls = null;
            JSONArray mediaUnmuteUrls = null;
            JSONArray mediaPauseUrls = null;
            JSONArray mediaResumeUrls = null;
            JSONArray mediaFullscreenUrls = null;
            JSONArray mediaExitFullscreenUrls = null;
            JSONArray mediaAcceptInvitationUrls = null;
            /*********************
             * Video attributes
             */
            if(jsonAd.has("video"))
            {
                // If video is present but is not an object, getJSONObject throws and the ad is
                // discarded.
                JSONObject jsonVideo = jsonAd.getJSONObject("video");
                
                if (jsonVideo.has("cache"))
                {
                    // Replaces the default cache mode of 2 with the server's value, without any
                    // check on its range.
                    videoCache = jsonVideo.getInt("cache");
                }

                // default 0 if tag missing
                if (jsonVideo.has("allowSkip"))
                {
                    allowSkip = jsonVideo.getInt("allowSkip");
                }

                // boolean adAutoPlay, default true if tag missing
                if (jsonVideo.has("autoPlay") && jsonVideo.getInt("autoPlay") != 1)
                {
                    // Only an explicit value other than 1 turns autoplay off, for example 0 or 3;
                    // a missing key or 1 keeps it on. This is the reverse default of
                    // displayOnComplete above, where only 1 turns the flag on.
                    autoPlay =  false;
                }
                else
                {
                    autoPlay =  true;
                }
                
                // boolean keepAspectRatio, default true if tag missing
                if (jsonVideo.has("keepAspectRatio") && jsonVideo.getInt("keepAspectRatio") != 1)
                {
                    // keepAspectRatio uses the same rule as autoPlay: only a present value other
                    // than 1 turns it off.
                    keepAspectRatio = false;
                }
                else
                {
                    keepAspectRatio = true;
                }
                
                // default null if tag missing
                if (jsonVideo.has("mediaStartUrls"))
                {
                    mediaStartUrls = jsonVideo.getJSONArray("mediaStartUrls");
                }
    
                // default null if tag missing
                if (jsonVideo.has("mediaEndUrls"))
                {
                    mediaEndUrls = jsonVideo.getJSONArray("mediaEndUrls");
                }
                
                // default null if tag missing
                if (jsonVideo.has("mediaSkipUrls"))
                {
                    mediaSkipUrls = jsonVideo.getJSONArray("mediaSkipUrls");
                }
                
                // default null if tag missing
                if (jsonVideo.has("mediaReplayUrls"))
                {
                    mediaReplayUrls = jsonVideo.getJSONArray("mediaReplayUrls");
                }
                
                if (jsonVideo.has("mediaUrl"))
                {
                    // mediaUrl is the only source for hasMediaUrl below and for the fallback
                    // mediaId, so leaving it out changes both.
                    mediaUrl = jsonVideo.getString("mediaUrl");
                }
    
                // Endgame html.
                if (jsonVideo.has("backgroundHtml"))
                {
                    // Each phase HTML string is optional and independent, and any that is absent
                    // stays null on the ad.
                    backgroundHtml = jsonVideo.getString("backgroundHtml");
                }
                
                if (jsonVideo.has("startingHtml"))
                {
                    startingHtml = jsonVideo.getString("startingHtml");
                }
                
                if (jsonVideo.has("overlayHtml"))
                {
                    overlayHtml = jsonVideo.getString("overlayHtml");
                }
                
                if (jsonVideo.has("endingHtml"))
                {
                    endingHtml = jsonVideo.getString("endingHtml");
                }
                
                if (jsonVideo.has("invitationHtml"))
                {
                    invitationHtml = jsonVideo.getString("invitationHtml");
                }
    
                // progress tracking urls
                if (jsonVideo.has("mediaProgress25Urls"))
                {
                    adProgress25Urls = jsonVideo.getJSONArray("mediaProgress25Urls");
                }
    
                if (jsonVideo.has("mediaProgress50Urls"))
                {
                    adProgress50Urls = jsonVideo.getJSONArray("mediaProgress50Urls");
                }
    
                if (jsonVideo.has("mediaProgress75Urls"))
                {
                    adProgress75Urls = jsonVideo.getJSONArray("mediaProgress75Urls");
                }
    
                // default 100% if tag missing
                if (jsonVideo.has("rewardNotifierPercent"))
                {
                    // Stored without clamping, so any integer the server sends, even one outside 0
                    // to 100, is kept as it is.
                    rewardNotifierPercent = jsonVideo.getInt("rewardNotifierPercent");
                }
    
                //Mute/Unmute
                if (jsonVideo.has("mediaMuteUrls"))
                {
                    mediaMuteUrls = jsonVideo.getJSONArray("mediaMuteUrls");
                }
                
                if (jsonVideo.has("mediaUnmuteUrls"))
                {
                    mediaUnmuteUrls = jsonVideo.getJSONArray("mediaUnmuteUrls");
                }
                
                //Pause/Resume 
                if (jsonVideo.has("mediaPauseUrls"))
                {
                    mediaPauseUrls = jsonVideo.getJSONArray("mediaPauseUrls");
                }
                
                if (jsonVideo.has("mediaResumeUrls"))
                {
                    mediaResumeUrls = jsonVideo.getJSONArray("mediaResumeUrls");
                }
                
                //Fullscreen / Exit Fullscreen
                if (jsonVideo.has("mediaFullscreenUrls"))
                {
                    mediaFullscreenUrls = jsonVideo.getJSONArray("mediaFullscreenUrls");
                }
                
                if (jsonVideo.has("mediaExitFullscreenUrls"))
                {
                    mediaExitFullscreenUrls = jsonVideo.getJSONArray("mediaExitFullscreenUrls");
                }
                
                //Accept Invitation
                if (jsonVideo.has("mediaAcceptInvitationUrls"))
                {
                    mediaAcceptInvitationUrls = jsonVideo.getJSONArray("mediaAcceptInvitationUrls");
                }
                
                // default derived from mediaUrl if tag missing
                if (jsonVideo.has("mediaId"))
                {
                    // An explicit mediaId wins. Otherwise the id is Encoder.encode of mediaUrl's
                    // bytes, which getBytes produces in the platform default charset. With neither
                    // key, mediaId stays null.
                    mediaId = jsonVideo.getString("mediaId");
                }
                else if (mediaUrl != null)
                {
                    mediaId = Encoder.encode(mediaUrl.getBytes());
                }
                
                // default zero if tag missing
                if (jsonVideo.has("mediaExpiry"))
                {
                    // Read with getInt and widened to long; stays 0 when absent.
                    mediaExpiry = jsonVideo.getInt("mediaExpiry");
                }

                // Logs the three progress arrays; a present JSONArray prints its JSON text and an
                // absent one prints null.
                Logger.debug("", JsBridge.decode("") + adProgress25Urls + StringDecoder.decode("") + adProgress50Urls + JsBridge.decode("") + adProgress75Urls);
            }

            // return
            boolean hasMediaUrl = mediaUrl != null;
            // hasMediaUrl, computed just above, is true only when the video object carried
            // mediaUrl, so an ad without a video object always has it false.
            InterstitialAd2 interstitialAd = new InterstitialAd2();
            
            // From here on each parsed local is copied into the new instance through its setter,
            // in no required order, since the setters only assign fields.
            interstitialAd.setWidth(adWidth);
            interstitialAd.setHeight(adHeight);
            interstitialAd.setFullScreen(adFullScreen);
            interstitialAd.setPositionX(adXpos);
            interstitialAd.setPositionY(adYpos);
            interstitialAd.setMaskAlpha(adMaskAlpha);
            
            // parseStringArray converts every JSONArray and turns the null locals of absent arrays
            // into empty lists, so the getters for these lists return non-null values for an ad
            // built here.
            interstitialAd.setCloseTrackingUrls(parseStringArray(ctUrls));
            interstitialAd.setClickTrackingUrls(parseStringArray(cUrls));
            
            interstitialAd.setHtml(adHtml);
            interstitialAd.setHasMediaUrl(hasMediaUrl);
            interstitialAd.setCacheMode(videoCache);
            
            interstitialAd.setExpiry(expiry);
            interstitialAd.setAllowSkip(allowSkip);
            interstitialAd.setAutoPlay(autoPlay);
            interstitialAd.setKeepAspectRatio(keepAspectRatio);
            
            interstitialAd.setOrientation(adOrientation);
            interstitialAd.setMediaUrl(mediaUrl);
            // placeholder and startTime are reset to null and 0, because no JSON key feeds them.
            interstitialAd.setPlaceholder(null);
            interstitialAd.setBackgroundHtml(backgroundHtml);
            interstitialAd.setStartingHtml(startingHtml);
            interstitialAd.setOverlayHtml(overlayHtml);
            interstitialAd.setEndingHtml(endingHtml);
            interstitialAd.setInvitationHtml(invitationHtml);
            interstitialAd.setStartTime(0);
            
            // The video event lists pass through parseStringArray too, so an ad without a video
            // object still gets empty, non-null lists for each event.
            interstitialAd.setMediaStartUrls(parseStringArray(mediaStartUrls));
            interstitialAd.setMediaEndUrls(parseStringArray(mediaEndUrls));
            interstitialAd.setMediaSkipUrls(parseStringArray(mediaSkipUrls));
            interstitialAd.setMediaReplayUrls(parseStringArray(mediaReplayUrls));
            
            interstitialAd.setMediaMuteUrls(parseStringArray(mediaMuteUrls));
            interstitialAd.setMediaUnmuteUrls(parseStringArray(mediaUnmuteUrls));
            
            interstitialAd.setMediaPauseUrls(parseStringArray(mediaPauseUrls));
            interstitialAd.setMediaResumeUrls(parseStringArray(mediaResumeUrls));
            
            interstitialAd.setMediaFullscreenUrls(parseStringArray(mediaFullscreenUrls));
            interstitialAd.setMediaExitFullscreenUrls(parseStringArray(mediaExitFullscreenUrls));
            
            interstitialAd.setMediaAcceptInvitationUrls(parseStringArray(mediaAcceptInvitationUrls));
            
            interstitialAd.setProgress25Urls(parseStringArray(adProgress25Urls));
            interstitialAd.setProgress50Urls(parseStringArray(adProgress50Urls));
            interstitialAd.setProgress75Urls(parseStringArray(adProgress75Urls));
            interstitialAd.setRewardNotifierPercent(rewardNotifierPercent);
            interstitialAd.setMediaId(mediaId);
            interstitialAd.setMediaExpiry(mediaExpiry);
            interstitialAd.setDisplayOnComplete(adDisplayOnComplete);
            interstitialAd.setMarketplaceAppId(adMarketplaceAppId);
            interstitialAd.setClickOpenNative(adClickOpenNative);
            interstitialAd.setResourceUrl(adResourceUrl);
            interstitialAd.setCloseDelay(adCloseDelay);
            interstitialAd.setClosePosition(adClosePosition);
            interstitialAd.setCloseSize(adCloseSize);
            interstitialAd.setAppDetectedOpen(appDetectedOpen);
            interstitialAd.setAppDetectedTime(appDetectedTime);
            interstitialAd.setAppDetectedTrackingUrl(appDetectedTrackingUrl);
            // Stored in the transient field, so these resources do not survive serialization.
            interstitialAd.setHtmlResources(resources);
            interstitialAd.setImpressionUrls(impressionUrls);
            // Each parsed ad gets a fresh id from IdGenerator that does not depend on any JSON
            // value.
            interstitialAd.setUniqueId(IdGenerator.newUniqueId());
            interstitialAd.setAllowRewardNotifier(allowRewardNotifier);
            return interstitialAd;
        }
        catch (JSONException e)
        {
            // Logs the exception text and returns null; all values parsed so far are discarded
            // along with the locals.
            Logger.error("", StringDecoder.decode("") + e);
            return null;
        }
    }
    
    /**
     * parse a JSONArray to String ArrayList
     * 
     * @param array JSON Array
     * @return ArrayList
     */
    public static ArrayList<String> parseStringArray(JSONArray array)
    {
        // Always returns a new, non-null ArrayList. Null or empty input gives an empty list;
        // otherwise each element that getString can read is appended in order, and an unreadable
        // one is skipped. For example, three elements where the second cannot be read give a
        // two-element list holding the first and third.
        ArrayList<String> strList = new ArrayList<String>();

        // The early return handles null, which array.length() in the loop could not, and avoids
        // looping over an empty array.
        if (array == null || array.length() == 0)
        {
            return strList;
        }

        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                strList.add(array.getString(i));
            }
            catch (Exception e)
            {
                // skip entries that cannot be read
            }
        }

        return strList;
    }

    /**
     * @return the placeholder
     */
    public String getPlaceholder()
    {
        // Always null for ads built by fromJson, which clears it; only setPlaceholder changes it.
        return placeholder;
    }

    /**
     * @return the mediaMuteUrls
     */
    public ArrayList<String> getMediaMuteUrls()
    {
        // Returns the stored list itself, not a copy, so changes a caller makes to it alter this
        // ad's state.
        return mediaMuteUrls;
    }

    /**
     * @return the mediaPauseUrls
     */
    public ArrayList<String> getMediaPauseUrls()
    {
        return mediaPauseUrls;
    }

    /**
     * @return the progress25Urls
     */
    public ArrayList<String> getProgress25Urls()
    {
        // Non-null for ads from fromJson, even without a video object; null on a
        // default-constructed object until the setter is called.
        return progress25Urls;
    }

    /**
     * @return the progress50Urls
     */
    public ArrayList<String> getProgress50Urls()
    {
        return progress50Urls;
    }

    /**
     * @return the progress75Urls
     */
    public ArrayList<String> getProgress75Urls()
    {
        return progress75Urls;
    }

    /**
     * @return the mediaReplayUrls
     */
    public ArrayList<String> getMediaReplayUrls()
    {
        return mediaReplayUrls;
    }

    /**
     * @return the mediaResumeUrls
     */
    public ArrayList<String> getMediaResumeUrls()
    {
        return mediaResumeUrls;
    }

    /**
     * @return the mediaSkipUrls
     */
    public ArrayList<String> getMediaSkipUrls()
    {
        return mediaSkipUrls;
    }

    /**
     * @return the mediaStartUrls
     */
    public ArrayList<String> getMediaStartUrls()
    {
        // Returns the stored list reference; ads from fromJson have at least an empty list here.
        return mediaStartUrls;
    }

    /**
     * @return the mediaUnmuteUrls
     */
    public ArrayList<String> getMediaUnmuteUrls()
    {
        return mediaUnmuteUrls;
    }
    
    /**
     * @return the mediaUrl
     */
    public String getMediaUrl()
    {
        // Null when the JSON had no video object, or had one without mediaUrl.
        return mediaUrl;
    }

    /**
     * @return the orientation
     */
    public int getOrientation()
    {
        // 0 unless the JSON supplied orientation; the value is passed through without
        // interpretation.
        return orientation;
    }

    /**
     * @return the overlayHtml
     */
    public String getOverlayHtml()
    {
        return overlayHtml;
    }

    /**
     * @return the positionX
     */
    public int getPositionX()
    {
        return positionX;
    }

    /**
     * @return the positionY
     */
    public int getPositionY()
    {
        return positionY;
    }

    /**
     * @return the resourceUrl
     */
    public String getResourceUrl()
    {
        // Null when the JSON had no resourceUrl key.
        return resourceUrl;
    }

    /**
     * @return the rewardNotifierPercent
     */
    public int getRewardNotifierPercent()
    {
        // 100 unless the video object supplied a value.
        return rewardNotifierPercent;
    }

    /**
     * @return the unique id
     */
    public String getUniqueId()
    {
        // Set by fromJson from IdGenerator; null on a default-constructed object until setUniqueId
        // is called.
        return uniqueId;
    }
    
    /**
     * @return the startingHtml
     */
    public String getStartingHtml()
    {
        return startingHtml;
    }

    /**
     * @return the start time
     */
    public long getStartTime()
    {
        // fromJson always sets this to 0, so any other value comes from a later setStartTime call.
        return startTime;
    }
    
    /**
     * @return the width
     */
    public int getWidth()
    {
        // Taken from the second of the two optional integer reads near the start of fromJson, and
        // 0 when that key is absent.
        return width;
    }

    /**
     * @return the appDetectedOpen
     */
    public boolean isAppDetectedOpen()
    {
        // True only when the JSON had appDetectedOpen equal to 1.
        return appDetectedOpen;
    }

    /**
     * @return boolean adAutoPlay
     */
    public boolean isAutoPlay()
    {
        // True unless the video object carried autoPlay with a value other than 1.
        return autoPlay;
    }

    /**
     * @return boolean displayOnComplete
     */
    public boolean isDisplayOnComplete()
    {
        // True only when the JSON had displayOnComplete equal to 1; any other value or a missing
        // key gives false.
        return displayOnComplete;
    }
    
    /**
     * @return boolean fullScreen
     */
    public boolean isFullScreen()
    {
        return fullScreen;
    }

    /**
     * @return boolean keepAspectRatio
     */
    public boolean isKeepAspectRatio()
    {
        // Like autoPlay, this is false only when the video object set keepAspectRatio to a value
        // other than 1.
        return keepAspectRatio;
    }

    /**
     * @return the allowSkip
     */
    public int getAllowSkip()
    {
        // 0 unless the video object supplied allowSkip; the integer is returned unchanged.
        return allowSkip;
    }
    
    /**
     * @return the clickOpenNative
     */
    public boolean isClickOpenNative()
    {
        // True only when clickOpenNative was present and equal to 1.
        return clickOpenNative;
    }

    /**
     * @return the appDetectedTime
     */
    public int getAppDetectedTime()
    {
        // 2592000 when fromJson found no appDetectedTime; a default-constructed object starts at 0
        // instead.
        return appDetectedTime;
    }

    /**
     * @return the hasMediaUrl
     */
    public boolean hasMediaUrl()
    {
        // Kept separately from mediaUrl: fromJson sets it to whether mediaUrl was non-null, but a
        // later setMediaUrl call does not update it.
        return hasMediaUrl;
    }

    /**
     * @return the appDetectedTrackingUrl
     */
    public String getAppDetectedTrackingUrl()
    {
        // An empty string, not null, when fromJson found no appDetectedTrackingUrl.
        return appDetectedTrackingUrl;
    }

    /**
     * @return the backgroundHtml
     */
    public String getBackgroundHtml()
    {
        return backgroundHtml;
    }
    
    /**
     * @return the cacheMode
     */
    public int getCacheMode()
    {
        // 2 when fromJson saw no video object or no cache key inside it.
        return cacheMode;
    }
    
    /**
     * @return the expiry
     */
    public long getExpiry()
    {
        // 259200 unless fromJson read a numeric expiry; a default-constructed object gets the same
        // value from the field initializer.
        return expiry;
    }
    
    /**
     * @return the clickTrackingUrls
     */
    public ArrayList<String> getClickTrackingUrls()
    {
        // Non-null for ads from fromJson, because the required array always goes through
        // parseStringArray.
        return clickTrackingUrls;
    }

    /**
     * @return the closeDelay
     */
    public int getCloseDelay()
    {
        return closeDelay;
    }
    
    /**
     * @return the closePosition
     */
    public int getClosePosition()
    {
        return closePosition;
    }
    
    /**
     * @return the closeSize
     */
    public int getCloseSize()
    {
        // 30 when the JSON had no closeSize, but 0 on a default-constructed object.
        return closeSize;
    }
    
    /**
     * @return the closeTrackingUrls
     */
    public ArrayList<String> getCloseTrackingUrls()
    {
        return closeTrackingUrls;
    }
    
    /**
     * @return the endingHtml
     */
    public String getEndingHtml()
    {
        return endingHtml;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @return the html
     */
    public String getHtml()
    {
        // An empty string when the JSON had no html key.
        return html;
    }
    
    /**
     * @return the html resources
     */
    public List<Triple<URL, String, String>> getHtmlResources()
    {
        // Null after deserialization because the field is transient, null when the JSON had no
        // htmlResourceUrls key, and otherwise the list built in fromJson's resource loop.
        return htmlResources;
    }
    
    /**
     * @return the impressionUrls
     */
    public List<String> getImpressionUrls()
    {
        // Null when the JSON had no impressionUrls key, unlike the other URL lists, which fromJson
        // never leaves null.
        return impressionUrls;
    }

    /**
     * @return the invitationHtml
     */
    public String getInvitationHtml()
    {
        return invitationHtml;
    }
    
    /**
     * @return the marketplaceAppId
     */
    public String getMarketplaceAppId()
    {
        // Null when the JSON had no marketplaceAppId key.
        return marketplaceAppId;
    }

    /**
     * @return the maskAlpha
     */
    public float getMaskAlpha()
    {
        // 0.5 unless maskAlpha was a string that parsed as a float.
        return maskAlpha;
    }
    
    /**
     * @return the mediaAcceptInvitationUrls
     */
    public ArrayList<String> getMediaAcceptInvitationUrls()
    {
        return mediaAcceptInvitationUrls;
    }

    /**
     * @return the mediaEndUrls
     */
    public ArrayList<String> getMediaEndUrls()
    {
        return mediaEndUrls;
    }

    /**
     * @return the mediaExitFullscreenUrls
     */
    public ArrayList<String> getMediaExitFullscreenUrls()
    {
        return mediaExitFullscreenUrls;
    }

    /**
     * @return the mediaExpiry
     */
    public long getMediaExpiry()
    {
        // 0 when the video object had no mediaExpiry, or when there was no video object.
        return mediaExpiry;
    }

    /**
     * @return the mediaFullscreenUrls
     */
    public ArrayList<String> getMediaFullscreenUrls()
    {
        return mediaFullscreenUrls;
    }

    /**
     * @return the mediaId
     */
    public String getMediaId()
    {
        // The explicit mediaId if given, else the value encoded from mediaUrl, else null.
        return mediaId;
    }

    /**
     * @return the toString
     */
    @Override
    public String toString()
    {
        // Joins layout, timing, the tracking lists and the html, each value preceded by a label
        // from a decode call. It calls toString directly on the progress, mute, unmute,
        // fullscreen, exit-fullscreen, accept-invitation, pause and resume lists, so those must be
        // non-null. Ads from fromJson meet this; a default-constructed object whose lists were
        // never set throws NullPointerException.
        return JsBridge.decode("") + width + StringDecoder.decode("") + height + JsBridge.decode("") + positionX 
              + StringDecoder.decode("") + positionY + JsBridge.decode("") + fullScreen 
              + StringDecoder.decode("") + maskAlpha + JsBridge.decode("") + expiry
              + StringDecoder.decode("") + closeTrackingUrls + JsBridge.decode("") + clickTrackingUrls
              + StringDecoder.decode("") + expiry
              + JsBridge.decode("") + startTime
              + StringDecoder.decode("") + html + JsBridge.decode("") + progress25Urls.toString()
              + StringDecoder.decode("") + progress50Urls.toString() + JsBridge.decode("") + progress75Urls.toString()
              + StringDecoder.decode("") + mediaMuteUrls.toString() + JsBridge.decode("") + mediaUnmuteUrls.toString()
              + StringDecoder.decode("") + mediaFullscreenUrls.toString() + JsBridge.decode("") + mediaExitFullscreenUrls.toString()
              + StringDecoder.decode("") + mediaAcceptInvitationUrls.toString() + JsBridge.decode("") + mediaPauseUrls.toString()
              + StringDecoder.decode("") + mediaResumeUrls.toString();
    }

    /**
     * @param displayOnComplete the displayOnComplete to set
     */
    public void setDisplayOnComplete(boolean displayOnComplete)
    {
        this.displayOnComplete = displayOnComplete;
    }

    /**
     * @param mediaEndUrls the mediaEndUrls to set
     */
    public void setMediaEndUrls(ArrayList<String> mediaEndUrls)
    {
        // Stores the given reference; no copy is made, so the caller and this ad share the list.
        this.mediaEndUrls = mediaEndUrls;
    }

    /**
     * @param keepAspectRatio the keepAspectRatio to set
     */
    public void setKeepAspectRatio(boolean keepAspectRatio)
    {
        this.keepAspectRatio = keepAspectRatio;
    }

    /**
     * @param mediaPauseUrls the mediaPauseUrls to set
     */
    public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls)
    {
        this.mediaPauseUrls = mediaPauseUrls;
    }

    /**
     * @param orientation the orientation to set
     */
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    /**
     * @param progress50Urls the progress50Urls to set
     */
    public void setProgress50Urls(ArrayList<String> progress50Urls)
    {
        this.progress50Urls = progress50Urls;
    }

    /**
     * @param progress75Urls the progress75Urls to set
     */
    public void setProgress75Urls(ArrayList<String> progress75Urls)
    {
        this.progress75Urls = progress75Urls;
    }

    /**
     * @param mediaReplayUrls the mediaReplayUrls to set
     */
    public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls)
    {
        this.mediaReplayUrls = mediaReplayUrls;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width)
    {
        // Plain assignment with no check, so negative or zero sizes pass through unchanged.
        this.width = width;
    }

    /**
     * @param mediaSkipUrls the mediaSkipUrls to set
     */
    public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls)
    {
        this.mediaSkipUrls = mediaSkipUrls;
    }

    /**
     * @param mediaStartUrls the mediaStartUrls to set
     */
    public void setMediaStartUrls(ArrayList<String> mediaStartUrls)
    {
        this.mediaStartUrls = mediaStartUrls;
    }

    /**
     * @param mediaUnmuteUrls the mediaUnmuteUrls to set
     */
    public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls)
    {
        this.mediaUnmuteUrls = mediaUnmuteUrls;
    }

    /**
     * @param allowSkip the allowSkip to set
     */
    public void setAllowSkip(int allowSkip)
    {
        this.allowSkip = allowSkip;
    }
        
    /**
     * @param endingHtml the endingHtml to set
     */
    public void setEndingHtml(String endingHtml)
    {
        this.endingHtml = endingHtml;
    }

    /**
     * @param cacheMode the cacheMode to set
     */
    public void setCacheMode(int cacheMode)
    {
        // Accepts any integer; fromJson passes 2 or the video object's cache value.
        this.cacheMode = cacheMode;
    }

    /**
     * @param clickOpenNative to set 
     */
    public void setClickOpenNative(boolean clickOpenNative)
    {
        this.clickOpenNative = clickOpenNative;
    }

    /**
     * @param hasMediaUrl the hasMediaUrl to set
     */
    public void setHasMediaUrl(boolean hasMediaUrl)
    {
        // Not derived from mediaUrl here; callers must keep it consistent with setMediaUrl
        // themselves, as fromJson does.
        this.hasMediaUrl = hasMediaUrl;
    }

    /**
     * @param placeholder the placeholder to set
     */
    public void setPlaceholder(String placeholder)
    {
        // The only way placeholder becomes non-null, since fromJson always sets it to null.
        this.placeholder = placeholder;
    }

    /**
     * @param progress25Urls the progress25Urls to set
     */
    public void setProgress25Urls(ArrayList<String> progress25Urls)
    {
        this.progress25Urls = progress25Urls;
    }

    /**
     * @param mediaUrl the mediaUrl to set
     */
    public void setMediaUrl(String mediaUrl)
    {
        // Does not update hasMediaUrl, which still reflects the value set separately.
        this.mediaUrl = mediaUrl;
    }

    /**
     * @param overlayHtml the overlayHtml to set
     */
    public void setOverlayHtml(String overlayHtml)
    {
        this.overlayHtml = overlayHtml;
    }
    /**
     * @param positionX the positionX to set
     */
    public void setPositionX(int positionX)
    {
        this.positionX = positionX;
    }

    /**
     * @param positionY the positionY to set
     */
    public void setPositionY(int positionY)
    {
        this.positionY = positionY;
    }

    /**
     * @param mediaResumeUrls the mediaResumeUrls to set
     */
    public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls)
    {
        this.mediaResumeUrls = mediaResumeUrls;
    }

    /**
     * @param rewardNotifierPercent the rewardNotifierPercent to set
     */
    public void setRewardNotifierPercent(int rewardNotifierPercent)
    {
        // Stored without clamping, as in fromJson.
        this.rewardNotifierPercent = rewardNotifierPercent;
    }
    
    /**
     * @param startingHtml the startingHtml to set
     */
    public void setStartingHtml(String startingHtml)
    {
        this.startingHtml = startingHtml;
    }
    
    /**
     * @param autoPlay the autoPlay to set
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }
    
    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(long startTime)
    {
        // fromJson passes 0; nothing shown here sets any other start time.
        this.startTime = startTime;
    }
    
    /**
     * @param html the html to set
     */
    public void setHtml(String html)
    {
        this.html = html;
    }
    
    /**
     * @param invitationHtml the invitationHtml to set
     */
    public void setInvitationHtml(String invitationHtml)
    {
        this.invitationHtml = invitationHtml;
    }

    /**
     * @param marketplaceAppId the marketplaceAppId to set
     */
    public void setMarketplaceAppId(String marketplaceAppId)
    {
        this.marketplaceAppId = marketplaceAppId;
    }

    /**
     * @param mediaId the mediaId to set
     */
    public void setMediaId(String mediaId)
    {
        // Replaces either an explicit or an encoded id; nothing here recomputes it from mediaUrl
        // afterwards.
        this.mediaId = mediaId;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height)
    {
        this.height = height;
    }

    /**
     * @param resourceUrl the resourceUrl to set
     */
    public void setResourceUrl(String resourceUrl)
    {
        this.resourceUrl = resourceUrl;
    }

    /**
     * @param uniqueId the unique id to set
     */
    public void setUniqueId(String uniqueId)
    {
        // Overwrites the id that fromJson took from IdGenerator.
        this.uniqueId = uniqueId;
    }

    /**
     * @param mediaExpiry the mediaExpiry to set
     */
    public void setMediaExpiry(long mediaExpiry)
    {
        // Takes a long, although fromJson reads the source value with getInt.
        this.mediaExpiry = mediaExpiry;
    }

    /**
     * @param closeDelay the closeDelay to set
     */
    public void setCloseDelay(int closeDelay)
    {
        this.closeDelay = closeDelay;
    }
        
    /**
     * @param closePosition the closePosition to set
     */
    public void setClosePosition(int closePosition)
    {
        this.closePosition = closePosition;
    }
        
    /**
     * @param closeSize the closeSize to set
     */
    public void setCloseSize(int closeSize)
    {
        this.closeSize = closeSize;
    }
    
    /**
     * @param backgroundHtml the backgroundHtml to set
     */
    public void setBackgroundHtml(String backgroundHtml)
    {
        this.backgroundHtml = backgroundHtml;
    }

    /**
     * @param appDetectedTime the appDetectedTime to set
     */
    public void setAppDetectedTime(int appDetectedTime)
    {
        this.appDetectedTime = appDetectedTime;
    }

    /**
     * @param impressionUrls the impressionUrls to set
     */
    public void setImpressionUrls(List<String> impressionUrls)
    {
        // Accepts null, which getImpressionUrls then returns unchanged.
        this.impressionUrls = impressionUrls;
    }
    
    public void setMaskAlpha(float maskAlpha)
    {
        // No range check; fromJson passes 0.5 or the value parsed from the JSON string.
        this.maskAlpha = maskAlpha;
    }
    
    public void setExpiry(long expiry)
    {
        // Overrides the 259200 from the field initializer.
        this.expiry = expiry;
    }

    public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls)
    {
        this.clickTrackingUrls = clickTrackingUrls;
    }

    public int getAllowRewardNotifier()
    {
        // 0 unless the JSON had allowRewardNotifier.
        return allowRewardNotifier;
    }

    public void setAllowRewardNotifier(int allowRewardNotifier)
    {
        this.allowRewardNotifier = allowRewardNotifier;
    }

    public void setAppDetectedTrackingUrl(String appDetectedTrackingUrl)
    {
        // fromJson passes an empty string rather than null when the key is missing.
        this.appDetectedTrackingUrl = appDetectedTrackingUrl;
    }

    public void setHtmlResources(List<Triple<URL, String, String>> resources)
    {
        // Assigns the transient field, so the list is lost when the object is serialized and read
        // back, which leaves null.
        htmlResources = resources;
    }

    public void setAppDetectedOpen(boolean appDetectedOpen)
    {
        this.appDetectedOpen = appDetectedOpen;
    }

    /**
     * @param fullScreen the fullScreen to set
     */
    public void setFullScreen(boolean fullScreen)
    {
        this.fullScreen = fullScreen;
    }

    /**
     * @param closeTrackingUrls the closeTrackingUrls to set
     */
    public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls)
    {
        // Stores the reference; fromJson always passes a list from parseStringArray, never null.
        this.closeTrackingUrls = closeTrackingUrls;
    }

    /**
     * @param mediaMuteUrls the mediaMuteUrls to set
     */
    public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls)
    {
        this.mediaMuteUrls = mediaMuteUrls;
    }

    /**
     * @param mediaFullscreenUrls the mediaFullscreenUrls to set
     */
    public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls)
    {
        this.mediaFullscreenUrls = mediaFullscreenUrls;
    }

    /**
     * @param mediaExitFullscreenUrls the mediaExitFullscreenUrls to set
     */
    public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls)
    {
        this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
    }

    /**
     * @param mediaAcceptInvitationUrls the mediaAcceptInvitationUrls to set
     */
    public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls)
    {
        this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
    }

    /**
     * XOR decode, alternating keys from the end of the string
     */
    public static String xorDecode(String encoded)
    {
        // Walks from the last character toward the first, two positions per pass: the last
        // character is XORed with 74, the one before it with 123, and so on alternately. The key a
        // position gets therefore depends on its distance from the end. For length 4, indices 3,
        // 2, 1, 0 use 74, 123, 74, 123; for length 5, index 0 uses 74. An empty string gives an
        // empty string, and a null argument throws NullPointerException at length().
        int len = encoded.length();
        char[] decoded = new char[len];
        for (int i = len - 1; i >= 0; i--)
        {
            char c = encoded.charAt(i);
            // The cast back to char keeps the low 16 bits, and XOR with a constant below 128
            // changes only the low 7 bits of each character.
            decoded[i] = (char) (c ^ 74);
            // This extra decrement, together with the loop's own, moves two positions per pass,
            // one for each key.
            i--;
            // For an odd length, the 74 step at index 0 is the last one, and this break stops
            // charAt from being called with -1.
            if (i < 0) {
                break;
            }
            c = encoded.charAt(i);
            decoded[i] = (char) (c ^ 123);
        }
        // Every index from 0 to len - 1 is written exactly once, so the result has the input's
        // length.
        return new String(decoded);
    }
    
}
