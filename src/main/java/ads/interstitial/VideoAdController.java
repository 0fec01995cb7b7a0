/*
 * Runs a full-screen interstitial video ad. initAd stores the configuration and requests the
 * overlay activity; attachActivity, given that activity, builds a black, semi-transparent root
 * layout that stacks a background web view, the video view and a centred container for HTML views.
 * MediaPlayer listeners update the playback flags, push remaining and skip seconds into the
 * overlay web view, and fire tracking URLs at 25, 50 and 75 percent. Web-view callbacks such as
 * controlMedia, onPageShown, onAdClicked and closeAd steer playback and end the ad, and finishAd
 * tears down the views and the activity. The static loadAdAsync downloads the media into the cache
 * and records each download in flight in activeLoads.
 */
package ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.util.StringDecoder;
import app.monitor.AppMonitor;
import app.support.AdLoader;
import app.support.AdLoader.AdLoadCallback;
import app.support.DeviceInfo;
import com.app.sdk.log.Logger;
import app.web.AdWebView;
import app.web.JsBridge;
import app.web.SkippableVideoView;
import app.webview.callback.FlagCallback;
import app.webview.callback.UrlCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoAdController extends AdBaseController
	{
	/**
	 * Static and shared by every instance: downloads in flight, keyed by ad unit id, a decoded
	 * separator and the config's start time. An entry is removed when its download callback runs,
	 * and hasCachedEntry matches keys by prefix.
	 */
	private static HashMap<String, InterstitialAd2>						activeLoads		= new HashMap<String, InterstitialAd2>();
	/**
	 * Stays true unless the non-autoplay path in attachActivity found no starting HTML and fell
	 * back to the formatted default markup.
	 */
	boolean																templateLoaded	= true;

	private boolean														playing;
	private boolean														paused;
	/**
	 * Captured by pauseVideo, rounded to whole seconds, and sent to the overlay again by
	 * resumeVideo; both stay 0 if the video was never paused.
	 */
	int																	remainingSeconds;
	int																	skipRemaining;

	/**
	 * Set when the player reports an error and cleared once it prepares again.
	 */
	private boolean														hasError;

	private SkippableVideoView											videoView;
	private RelativeLayout												rootLayout;
	private RelativeLayout												containerLayout;

	private AdWebView													htmlView;
	private AdWebView													backgroundView;
	private AdWebView													mainWebView;

	private int															adWidth;
	private int															adHeight;

	/**
	 * Set once the overlay activity launch has been requested; finishAd only finishes the overlay
	 * when this is true.
	 */
	private boolean														initialized;
	/**
	 * Guards the 100 percent reward check so it runs only for the first completion of this ad.
	 */
	private boolean														completedOnce;
	private boolean														completed;
	/**
	 * pendingSeek records that the web side asked for progress, prepared marks a ready player, and
	 * positionRestored makes sure sendProgress runs at most once per playback; startVideo resets
	 * all three.
	 */
	private boolean														pendingSeek;
	private boolean														prepared;
	private boolean														positionRestored;

	/**
	 * One-shot milestone flags that keep each progress tracker from firing twice in one playback.
	 */
	private boolean														quarterReported;
	private boolean														midpointReported;
	private boolean														threeQuartersReported;

	/**
	 * Told true when the overlay is launched, false when the ad finishes, and updated once when
	 * the first page is shown.
	 */
	private FlagCallback												flagCallback;
	/**
	 * True while an invitation or ending HTML page covers the video, false while the video plays.
	 */
	private boolean														showingWebView;

	/**
	 * The context is not kept; only the flag listener is stored.
	 */
	public VideoAdController(Context context, FlagCallback listener)
		{
		this.flagCallback = listener;
		}

	@Override
	public void initAd(Context context, String adUnitId, InterstitialAd2 config)
		{
		// Reset every per-ad flag before the new config is used, so a reused controller starts
		// clean.
		requested = false;
		loaded = false;
		finished = false;
		AdBaseController.adUnitId = adUnitId;
		playing = false;
		paused = false;
		initialized = false;
		completedOnce = false;
		quarterReported = false;
		midpointReported = false;
		threeQuartersReported = false;
		rewardGranted = false;
		showingWebView = false;
		if (callbackMuted)
			{
			Logger.info("", StringDecoder.decode(""));
			}
		this.adConfig = config;
		// With a missing argument the method logs and returns before launching anything, although
		// adConfig has already been replaced and the flags reset.
		if (context == null || adUnitId == null || config == null)
			{
			Logger.error("", JsBridge.decode(""));
			return;
			}
		// Cached for orientation layout and for the fallback starting template.
		adHeight = adConfig.getHeight();
		adWidth = adConfig.getWidth();

		// Leads through attachContext and onAttached to showAdActivity, which sets the flag to
		// true and then starts the overlay activity.
		prepareContext(context);
		}

	boolean attachContext(Context context)
		{
		this.onAttached(context);
		return true;
		}

	boolean prepareContext(Context context)
		{
		attachContext(context);

		return true;
		}

	boolean onAttached(Context context)
		{
		this.flagCallback.onFlagChanged(true);
		return showAdActivity(context);
		}

	boolean showAdActivity(Context context)
		{
		OverlayActivity.startFullscreen(context, this, adConfig);
		this.initialized = true;
		return true;
		}

	/**
	 * The activity must be an OverlayActivity because of the cast; with null, the previous
	 * hostContext is reused. The Handler binds to the calling thread's looper.
	 */
	public boolean attachActivity(Activity activity)
		{
		if (activity != null)
			{
			hostContext = (OverlayActivity) activity;
			}
		handler = new Handler();
		rootLayout = new RelativeLayout(hostContext);
		containerLayout = new RelativeLayout(hostContext);

		rootLayout.setBackgroundColor(Color.BLACK);
		// The mask alpha is a fraction scaled to 0 to 255, e.g. 0.5 gives 127 because the int cast
		// truncates 127.5.
		int alpha = (int) (adConfig.getMaskAlpha() * 255);
		rootLayout.getBackground().setAlpha(alpha);

		// The background is added to rootLayout first and containerLayout last, so RelativeLayout
		// draws the background under the video and the HTML container over it.
		loadBackground();

		// With autoplay, the overlay web view is loaded hidden, and playback begins when its page
		// reports shown. Otherwise the starting template is shown in htmlView first.
		if (adConfig.isAutoPlay())
			{
			this.setupVideoView();
			this.loadWebAd();
			this.setWebHidden(true);
			}
		else
			{
			this.setupVideoView();
			this.templateLoaded = loadTemplate(false);
			}
		rootLayout.addView(containerLayout);

		// Applies the current orientation once so the container has its size and margins before
		// the layout is attached.
		int orientation = hostContext.getResources().getConfiguration().orientation;
		onOrientationChanged(orientation);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		hostContext.addContentView(rootLayout, params);

		return true;
		}

	void setupVideoView()
		{
		videoView = new SkippableVideoView(hostContext, adConfig);
		videoView.setOnErrorListener(new OnErrorListener()
			{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
				{
				Logger.warn("", StringDecoder.decode("") + what + StringDecoder.decode("") + extra);
				// Keeps the player so setMuted can reach it later.
				videoView.setMediaPlayer(mp);
				hasError = true;
				// Returning false lets MediaPlayer go on to call the completion listener, so an
				// error ends up in handleCompletion like a normal end.
				return false;
				}
			});
		videoView.setOnPreparedListener(new OnPreparedListener()
			{
			@Override
			public void onPrepared(MediaPlayer mp)
				{
				Logger.info("", StringDecoder.decode(""));
				videoView.setMediaPlayer(mp);
				hasError = false;
				prepared = true;

				// Progress is sent here only if the web side asked for it before the player was
				// ready; if it asks later, controlMedia sends it.
				if (pendingSeek && !positionRestored)
					{
					positionRestored = true;

					int seconds = adConfig.getAllowSkip();
					int maxSeconds = videoView.getDuration() / 1000;
					sendProgress(seconds, maxSeconds);
					}

				// Remaining time from the saved position, e.g. a 30000 ms duration paused at 12500
				// ms gives 17, since integer division drops the half second.
				int remaining = (videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
				sendRemainingTime(remaining);

				// e.g. 5 s skip time with 2000 ms played gives (5000 - 2000) / 1000 = 3. Far past
				// the skip point the value is negative and not sent, but a gap under one second
				// such as -500 ms truncates to 0 and is sent.
				int skipRemaining = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
				if (skipRemaining >= 0)
					{
					sendSkipTime(skipRemaining);
					}
				// Reports the 25/50/75% milestones, polling every 500 ms until all are sent
				videoView.post(new Runnable()
					{
					@Override
					public void run()
						{
						if (videoView != null)
							{
							// Fraction of the video played, from 0 to 1.
							float ratio = (float) videoView.getCurrentPosition() / videoView.getDuration();

							// When the reward notifier is enabled (value 1) and the percent is not
							// -1, the reward is granted once the played percent reaches it, e.g.
							// 60 percent at 18 s of 30 s.
							if (!rewardGranted && adConfig.getAllowRewardNotifier() == 1 && adConfig.getRewardNotifierPercent() != -1)
								{
								if (100 * ratio >= adConfig.getRewardNotifierPercent())
									{
									rewardGranted = true;
									}
								}

							// Each milestone's URLs fire only once per playback. A failing URL is
							// logged and the loop goes on to the next one.
							if (!quarterReported && ratio >= 0.25)
								{
								Logger.debug("", StringDecoder.decode(""));
								quarterReported = true;

								ArrayList<String> strings = adConfig.getProgress25Urls();
								if (strings != null && strings.size() > 0)
									{
									for (int i = 0; i < strings.size(); i++)
										{
										try
											{
											String url = strings.get(i);

											Logger.debug("", StringDecoder.decode("") + url);
											AdBaseController.fireTrackingUrl(url);
											}
										catch (Exception e)
											{
											Logger.error("", StringDecoder.decode("") + e.getMessage());
											}
										}
									}
								else
									{
									Logger.debug("", StringDecoder.decode(""));
									}
								}

							if (!midpointReported && ratio >= 0.5)
								{
								Logger.debug("", StringDecoder.decode(""));
								midpointReported = true;
								ArrayList<String> strings = adConfig.getProgress50Urls();
								if (strings != null && strings.size() > 0)
									{
									for (int i = 0; i < strings.size(); i++)
										{
										try
											{
											String url = strings.get(i);
											Logger.debug("", StringDecoder.decode("") + url);
											AdBaseController.fireTrackingUrl(url);
											}
										catch (Exception e)
											{
											Logger.error("", StringDecoder.decode("") + e.getMessage());
											}
										}
									}
								else
									{
									Logger.debug("", StringDecoder.decode(""));
									}
								}

							if (!threeQuartersReported && ratio >= 0.75)
								{
								Logger.debug("", StringDecoder.decode(""));
								threeQuartersReported = true;
								ArrayList<String> strings = adConfig.getProgress75Urls();
								if (strings != null && strings.size() > 0)
									{
									for (int i = 0; i < strings.size(); i++)
										{
										try
											{
											String url = strings.get(i);
											Logger.debug("", StringDecoder.decode("") + url);
											AdBaseController.fireTrackingUrl(url);
											}
										catch (Exception e)
											{
											}
										}
									}
								}

							// The runnable reschedules itself every 500 ms until all three
							// milestones are reported, and it stops early once destroyViews has
							// nulled videoView.
							if (quarterReported && midpointReported && threeQuartersReported)
								{
								}
							else
								{
								videoView.postDelayed(this, 500);
								}
							}
						}
					});
				}
			});
		// The info listener is registered only on API 17 and above, and it only logs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
			videoView.setOnInfoListener(new OnInfoListener()
				{
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra)
					{
					Logger.warn("", InterstitialAd2.xorDecode("") + what + JsBridge.decode("") + extra);
					return false;
					}
				});
			}
		videoView.setOnCompletionListener(new OnCompletionListener()
			{
			@Override
			public void onCompletion(MediaPlayer mp)
				{
				Logger.info("", StringDecoder.decode(""));

				// A natural end counts as not skipped, so end trackers fire and the 100 percent
				// reward can apply.
				completed = true;
				handleCompletion(false);
				}
			});
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// With keepAspectRatio the view is centred at its own size; otherwise it is pinned to all
		// four parent edges and stretches.
		if (adConfig.isKeepAspectRatio())
			{
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
		else
			{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		rootLayout.addView(videoView, params);
		// The placeholder holds the local media path that loadAdAsync stores after a successful
		// download.
		videoView.setVideoPath(adConfig.getPlaceholder());
		}

	@Override
	public void controlMedia(WebView webview, String media)
		{
		Logger.debug("", StringDecoder.decode("") + media);
		if (media.equalsIgnoreCase(""))
			{
			// Hides the invitation page and reloads the overlay web view, leaving it hidden until
			// its page is shown.
			this.setHtmlHidden(true);
			this.loadWebAd();
			this.setWebHidden(true);
			}
		else if (media.equalsIgnoreCase(""))
			{
			// Ends playback as a skip, so skip trackers fire and no full-completion reward is
			// granted.
			this.handleCompletion(true);
			}
		else if (media.equalsIgnoreCase(""))
			{
			this.stopVideo(true);
			}
		else if (media.equalsIgnoreCase(""))
			{
			this.setMuted(true);
			}
		else if (media.equalsIgnoreCase(""))
			{
			this.setMuted(false);
			}
		else if (media.equalsIgnoreCase(""))
			{
			this.startVideo();
			this.setHtmlHidden(true);

			}
		else if (media.equalsIgnoreCase(""))
			{
			// If the player is already prepared, progress is sent now; otherwise onPrepared sends
			// it once the player is ready.
			pendingSeek = true;
			if (!this.positionRestored && prepared && videoView != null)
				{
				positionRestored = true;
				int seconds = videoView.getDuration() / 1000;
				this.sendProgress(adConfig.getAllowSkip(), seconds);
				}
			}
		else if (media.equalsIgnoreCase(""))
			{
			Logger.info("", JsBridge.decode(""));
			pauseVideo();
			}
		else if (media.equalsIgnoreCase(""))
			{
			Logger.info("", StringDecoder.decode(""));
			resumeVideo();
			}
		else if (media.equalsIgnoreCase(""))
			{
			}
		else if (media.equalsIgnoreCase(""))
			{
			}
		else if (media.equalsIgnoreCase(""))
			{
			loadAdContent();
			}
		}

	/**
	 * GONE rather than INVISIBLE, so the hidden view takes no layout space; a null overlay is
	 * ignored.
	 */
	void setWebHidden(boolean hidden)
		{
		JsBridge.decode("");
		new StringBuilder().insert(0, StringDecoder.decode("")).append(hidden).toString();
		int visibility = View.VISIBLE;

		if (hidden)
			{
			visibility = View.GONE;
			}
		if (mainWebView != null)
			{
			mainWebView.setVisibility(visibility);
			}
		}

	/**
	 * The overlay web view is hidden whichever value is passed; it becomes visible again only
	 * through showPage or a later setWebHidden(false).
	 */
	void setVideoHidden(boolean hidden)
		{
		int visibility = View.VISIBLE;

		if (hidden)
			{
			visibility = View.GONE;
			}
		videoView.setVisibility(visibility);

		setWebHidden(true);
		}

	@Override
	public boolean isLoaded()
		{
		return this.loaded;
		}

	@Override
	public boolean isDisplayOnComplete()
		{
		return adConfig.isDisplayOnComplete();
		}

	/**
	 * True only when the cached file for this ad unit exists and is valid; any exception while
	 * checking gives false.
	 */
	@Override
	public boolean isAdReady()
		{
		File destFile;
		try
			{
			destFile = AdFileUtil.cacheFile(adUnitId, adConfig, "");
			if (AdFileUtil.isValidFile(destFile))
				{
				return true;
				}
			}
		catch (Exception e)
			{
			}
		return false;
		}

	/**
	 * callbackMuted makes this run once; the ad closes without firing close trackers.
	 */
	@Override
	public void closeUntracked()
		{
		if (!callbackMuted)
			{
			callbackMuted = true;
			closeAd(htmlView, false);
			}
		}

	public boolean isShowingWebView()
		{
		return showingWebView;
		}

	public boolean isPlaying()
		{
		return playing;
		}

	/**
	 * Replays from the start. The overlay HTML is reloaded to reset its state, the milestone flags
	 * are cleared, and the replay trackers fire.
	 */
	boolean startVideo()
		{
		setVideoHidden(false);
		videoView.seekTo(0);
		videoView.start();
		pendingSeek = false;
		prepared = false;
		positionRestored = false;
		if (mainWebView != null)
			{
			String html = adConfig.getOverlayHtml();
			if (html != null && html.length() > 0)
				{
				mainWebView.setLoadingURL(null);
				loadHtml(mainWebView, html);
				}
			}

		playing = true;
		showingWebView = false;
		quarterReported = false;
		midpointReported = false;
		threeQuartersReported = false;
		ArrayList<String> strings = adConfig.getMediaReplayUrls();
		Logger.info("", JsBridge.decode("") + String.valueOf(strings));
		if (strings != null && strings.size() > 0)
			{
			for (int i = 0; i < strings.size(); i++)
				{
				Logger.info("", StringDecoder.decode("") + strings.get(i));
				AdBaseController.fireTrackingUrl(strings.get(i));
				}
			}
		return true;
		}

	/**
	 * Used when the overlay page is shown: fires the start trackers, starts the view from its
	 * saved position, and sends the same remaining and skip seconds as onPrepared.
	 */
	boolean showVideo()
		{
		runTrackingUrls();
		videoView.start();
		playing = true;
		showingWebView = false;
		int remaining = (videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
		sendRemainingTime(remaining);

		int skipRemaining = videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition();
		skipRemaining = skipRemaining / 1000;
		if (skipRemaining >= 0)
			{
			sendSkipTime(skipRemaining);
			}
		return true;
		}

	/**
	 * Clears the saved position so the next start begins at 0; dispose also hides the video and
	 * the overlay.
	 */
	void stopVideo(boolean dispose)
		{
		videoView.setLastPausedPosition(0);
		if (dispose)
			{
			setVideoHidden(true);
			}

		videoView.stopPlayback();
		playing = false;
		}

	/**
	 * Acts only while playing. Rounding to the nearest second, e.g. 30000 ms duration at 12400 ms
	 * gives 18 remaining; with a 5 s skip time the skip value is -7, which resumeVideo then does
	 * not send.
	 */
	public void pauseVideo()
		{
		if (videoView != null && playing)
			{
			paused = true;
			videoView.pauseSavingPosition();
			remainingSeconds = Math.round((videoView.getDuration() - videoView.getCurrentPosition()) / 1000.0f);
			skipRemaining = Math.round((videoView.getSkipAllowTime() * 1000 - videoView.getCurrentPosition()) / 1000.0f);
			Logger.info("", StringDecoder.decode("") + remainingSeconds);

			ArrayList<String> trackurls = adConfig.getMediaPauseUrls();
			Logger.info("", JsBridge.decode("") + String.valueOf(trackurls));
			if (trackurls != null && trackurls.size() > 0)
				{
				for (int i = 0; i < trackurls.size(); i++)
					{
					try
						{
						String url = trackurls.get(i);
						AdBaseController.fireTrackingUrl(url);
						}
					catch (Exception e)
						{
						}
					}
				}
			}
		}

	/**
	 * The saved times are sent even when nothing was paused; in that case they are the values from
	 * the last pause, or 0.
	 */
	public void resumeVideo()
		{
		if (videoView != null && paused)
			{
			paused = false;
			videoView.resumeFromSaved();
			ArrayList<String> trackurls = adConfig.getMediaResumeUrls();
			Logger.info("", JsBridge.decode("") + String.valueOf(trackurls));
			if (trackurls != null && trackurls.size() > 0)
				{
				for (int i = 0; i < trackurls.size(); i++)
					{
					try
						{
						String url = trackurls.get(i);
						AdBaseController.fireTrackingUrl(url);
						}
					catch (Exception e)
						{
						}
					}
				}
			}
		sendRemainingTime(remainingSeconds);
		if (skipRemaining >= 0)
			{
			sendSkipTime(skipRemaining);
			}
		}

	/**
	 * Creates a new invitation view on every call; returns false without changing any view when
	 * the config has no invitation HTML.
	 */
	boolean loadHtmlAd()
		{
		if (htmlView != null)
			{
			containerLayout.removeView(htmlView);
			htmlView = null;
			}
		String html = adConfig.getInvitationHtml();
		if (html != null && !"".equals(html))
			{
			if (this.htmlView == null)
				{
				this.htmlView = new AdWebView(hostContext, this);

				htmlView.setBackgroundColor(Color.TRANSPARENT);
				this.htmlView.setVisibilityControl(false);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				ViewGroup vg = (ViewGroup) htmlView.getParent();
				if (vg != null)
					{
					vg.removeView(htmlView);
					}
				containerLayout.addView(htmlView, params);
				htmlView.requestFocus();
				}

			setHtmlHidden(false);
			htmlView.setLoadingURL(null);
			loadHtml(htmlView, html);
			showingWebView = true;
			if (this.mainWebView != null)
				{
				// Blanks the overlay so its countdown no longer shows behind the invitation.
				mainWebView.clearView();
				}

			return true;
			}

		return false;
		}

	void setHtmlHidden(boolean hidden)
		{
		int visibility = View.VISIBLE;
		if (hidden)
			{
			visibility = View.GONE;
			}
		if (htmlView != null)
			{
			htmlView.setVisibility(visibility);
			}
		}

	/**
	 * Reuses an existing overlay web view but detaches it from any old parent first, since addView
	 * throws when the child already has a parent. The overlay is always left hidden.
	 */
	boolean loadWebAd()
		{
		String html = adConfig.getOverlayHtml();
		if (html != null && html.length() != 0)
			{
			if (mainWebView == null)
				{
				mainWebView = new AdWebView(hostContext, this);

				mainWebView.setVisibilityControl(false);
				mainWebView.setBackgroundColor(Color.TRANSPARENT);
				}
			ViewGroup vg = (ViewGroup) mainWebView.getParent();
			if (vg != null)
				{
				vg.removeView(mainWebView);
				}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			containerLayout.addView(mainWebView, params);
			mainWebView.setLoadingURL(null);
			loadHtml(mainWebView, html);

			setWebHidden(true);
			return true;
			}

		return false;
		}

	/**
	 * Stops and hides the video first. Offline, it shows a toast and closes without close
	 * tracking. Without invitation HTML, it reports a click and finishes. The accept trackers fire
	 * in every path except the offline one.
	 */
	void loadAdContent()
		{
		Logger.info("", StringDecoder.decode(""));

		stopVideo(true);

		if (!AppMonitor.isOnline(this.hostContext.getApplicationContext()))
			{
			AdWebView.showToast(this.hostContext.getApplicationContext());
			closeUntracked();
			return;
			}

		if (!loadHtmlAd())
			{
			try
				{
				reportClick(listener, adUnitId, null);
				finishAd();
				}
			catch (Exception e)
				{
				Logger.info("", e);
				}
			}

		ArrayList<String> strings = adConfig.getMediaAcceptInvitationUrls();
		Logger.info("", JsBridge.decode("") + String.valueOf(strings));
		if (strings != null && strings.size() > 0)
			{
			for (int i = 0; i < strings.size(); i++)
				{
				try
					{
					String url = strings.get(i);
					Logger.debug("", StringDecoder.decode("") + url);
					AdBaseController.fireTrackingUrl(url);
					}
				catch (Exception e)
					{
					}
				}
			}
		}

	/**
	 * <p>
	 * Handling the video end or skip event.
	 * </p>
	 *
	 */
	void handleCompletion(boolean skipped)
		{
		// Stops and hides the video before anything else, so the ending page or the store launch
		// never overlaps playback.
		stopVideo(true);

		if (!AppMonitor.isOnline(this.hostContext.getApplicationContext()))
			{
			AdWebView.showToast(this.hostContext.getApplicationContext());
			closeUntracked();
			return;
			}

		// loadTemplate(true) returns false only when the config has no ending HTML; the click is
		// then reported and the store opened directly.
		boolean hasTemplate = loadTemplate(true);
		if (!hasTemplate)
			{
			try
				{
				reportClick(listener, adUnitId, null);
				String marketId = adConfig.getMarketplaceAppId();
				if (marketId == null || "".equals(marketId))
					{
					this.finishAd();
					}
				else
					{
					String appId = marketId;
					try
						{
						// The store intent is tried first; if no activity can handle it, a second
						// intent with the same app id is started, and click trackers fire only
						// after a successful start.
						Intent marketIntent = new Intent(JsBridge.decode(""), Uri.parse(StringDecoder.decode("") + appId));
						hostContext.startActivity(marketIntent);
						}
					catch (ActivityNotFoundException exception)
						{
						Intent httpIntent = new Intent(JsBridge.decode(""), Uri.parse(StringDecoder.decode("") + appId));
						this.hostContext.startActivity(httpIntent);
						}
					runClickTrackers();
					}
				}
			catch (Exception e)
				{
				Logger.info("", e);
				}
			}

		// Skipped and natural ends fire different tracker lists.
		if (skipped)
			{
			ArrayList<String> strings = adConfig.getMediaSkipUrls();
			if (strings != null && strings.size() > 0)
				{
				for (int i = 0; i < strings.size(); i++)
					{
					try
						{
						String url = strings.get(i);
						Logger.debug("", JsBridge.decode("") + url);
						AdBaseController.fireTrackingUrl(url);
						}
					catch (Exception e)
						{
						}
					}
				}
			}
		else
			{
			ArrayList<String> strings = adConfig.getMediaEndUrls();
			if (strings != null && strings.size() > 0)
				{
				for (int i = 0; i < strings.size(); i++)
					{
					try
						{
						String url = strings.get(i);
						Logger.debug("", StringDecoder.decode("") + url);
						fireTrackingUrl(url);
						}
					catch (Exception e)
						{
						}
					}
				}
			}
		if (!completedOnce)
			{
			// On the first non-skipped completion, a reward notifier set to exactly 100 percent
			// grants the reward the progress poller could not reach.
			if (adConfig.getAllowRewardNotifier() == 1 && adConfig.getRewardNotifierPercent() == 100 && !rewardGranted && !skipped)
				{
				rewardGranted = true;
				}
			}

		completedOnce = true;
		}

	/**
	 * The base URL is built from the cache base and the ad unit id, so relative references in the
	 * HTML resolve against that ad unit.
	 */
	void loadHtml(WebView webView, String html)
		{
		String responseBaseUrl = JsBridge.decode("") + AdFileUtil.getBaseUrl() + StringDecoder.decode("") + adUnitId + JsBridge.decode("");
		webView.loadDataWithBaseURL(responseBaseUrl, html, StringDecoder.decode(""), JsBridge.decode(""), null);
		}

	/**
	 *
	 * @param seconds the remaining seconds
	 */
	void sendRemainingTime(int seconds)
		{
		// Without an overlay web view nothing is sent.
		if (mainWebView != null)
			{
			mainWebView.loadUrl(StringDecoder.decode("") + seconds + JsBridge.decode(""));
			}
		}

	void sendSkipTime(int seconds)
		{
		if (mainWebView != null)
			{
			mainWebView.loadUrl(JsBridge.decode("") + seconds + StringDecoder.decode(""));
			}
		}

	/**
	 *
	 * @param playedSeconds seconds to skip
	 * @param totalSeconds maximum seconds
	 */
	boolean sendProgress(int playedSeconds, int totalSeconds)
		{
		// Both values must be non-negative and the overlay must exist; otherwise the values are
		// logged and false is returned.
		if (mainWebView != null && playedSeconds >= 0 && totalSeconds >= 0)
			{
			String jsString = new StringBuilder(JsBridge.decode("")).append(playedSeconds).append(StringDecoder.decode("")).append(totalSeconds).append(JsBridge.decode("")).toString();
			mainWebView.loadUrl(jsString);
			return true;
			}
		Logger.error("", JsBridge.decode("") + playedSeconds + StringDecoder.decode("") + totalSeconds);
		return false;
		}

	@Override
	public void endAd(WebView webview)
		{
		Logger.debug("", JsBridge.decode(""));
		finishAd();
		}

	/**
	 * Views are destroyed and cached files cleared first. The overlay is finished only if it was
	 * launched, and the closed callback fires only if a page was ever shown.
	 */
	public void finishAd()
		{
		destroyViews();
		this.isAdReady();
		AdFileUtil.clearFiles();
		if (flagCallback != null)
			{
			flagCallback.onFlagChanged(false);
			}
		if (hostContext != null && this.initialized)
			{
			hostContext.finishOverlay();
			}

		if (loaded)
			{
			reportClosed(listener, adUnitId);
			}
		}

	void destroyViews()
		{
		// Children are removed right away; the web views and the player are destroyed on the UI
		// thread, where the fields are also nulled, which stops the milestone poller.
		try
			{
			if (containerLayout != null)
				{
				containerLayout.removeAllViews();
				}
			if (rootLayout != null)
				{
				rootLayout.removeAllViews();
				}
			}
		catch (Exception e)
			{
			Logger.error("", JsBridge.decode("") + e.getMessage());
			}

		try
			{
			hostContext.runOnUiThread(new Runnable()
				{
				@Override
				public void run()
					{
					if (htmlView != null)
						{
						htmlView.destroy();
						htmlView = null;
						}
					if (backgroundView != null)
						{
						backgroundView.destroy();
						backgroundView = null;
						}

					if (mainWebView != null)
						{
						mainWebView.destroy();
						mainWebView = null;
						}
					if (videoView != null)
						{
						videoView.stopPlayback();
						videoView = null;
						}
					}
				});
			}
		catch (Exception e)
			{
			Logger.error("", StringDecoder.decode("") + e.getMessage());
			}
		}

	/**
	 * The background goes into rootLayout rather than the container, so orientation changes that
	 * resize the container do not affect it.
	 */
	boolean loadBackground()
		{
		String html = adConfig.getBackgroundHtml();
		if (html != null && html.length() != 0)
			{
			if (backgroundView == null)
				{
				backgroundView = new AdWebView(hostContext, this);
				backgroundView.setVisibilityControl(false);
				}
			ViewGroup vg = (ViewGroup) backgroundView.getParent();
			if (vg != null)
				{
				vg.removeView(backgroundView);
				}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			rootLayout.addView(backgroundView, params);
			backgroundView.setLoadingURL(null);
			loadHtml(backgroundView, html);

			return true;
			}

		return false;
		}

	void runTrackingUrls()
		{
		ArrayList<String> strings = adConfig.getMediaStartUrls();
		Logger.info("", StringDecoder.decode("") + String.valueOf(strings));
		if (strings != null && strings.size() > 0)
			{
			for (int i = 0; i < strings.size(); i++)
				{
				try
					{
					AdBaseController.fireTrackingUrl(strings.get(i));
					}
				catch (Exception e)
					{
					}
				}
			}
		}

	/**
	 * Replaces htmlView with a new view. For an ending with no HTML it returns false after
	 * removing the old view. For a start without HTML it shows the default markup formatted with
	 * height and width, and returns false.
	 */
	boolean loadTemplate(boolean ending)
		{
		Logger.info("", JsBridge.decode("") + ending);
		if (htmlView != null)
			{
			containerLayout.removeView(htmlView);
			htmlView = null;
			}

		String html;
		boolean loadTemplate = true;
		if (ending)
			{
			html = adConfig.getEndingHtml();
			if (html == null || "".equals(html))
				{
				return false;
				}
			}
		else
			{
			html = adConfig.getStartingHtml();
			if (html == null || "".equals(html))
				{
				html = String.format(StringDecoder.decode(""), adHeight, adWidth);
				loadTemplate = false;
				}
			}

		Logger.info("", JsBridge.decode(""));
		if (htmlView == null)
			{
			htmlView = new AdWebView(hostContext, this);

			htmlView.setBackgroundColor(Color.TRANSPARENT);
			this.htmlView.setVisibilityControl(false);
			htmlView.setOpenNative(adConfig.isClickOpenNative());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			ViewGroup vg = (ViewGroup) htmlView.getParent();
			if (vg != null)
				{
				vg.removeView(htmlView);
				}
			containerLayout.addView(htmlView, params);

			htmlView.requestFocus();
			}

		setHtmlHidden(false);
		// The close button is attached to the new template view in the configured position.
		addCloseButton(adConfig.getClosePosition(), htmlView, containerLayout);

		htmlView.setLoadingURL(null);
		loadHtml(htmlView, html);
		// Only the ending page counts as covering the video; the starting page leaves
		// showingWebView unchanged.
		if (ending)
			{
			showingWebView = true;

			Logger.info("", StringDecoder.decode(""));
			if (mainWebView != null)
				{
				mainWebView.clearView();
				}
			}
		return loadTemplate;
		}

	/**
	 * Click trackers fire for any web view. An overlay click stops the video without hiding it and
	 * reports the URL; a template or invitation click reports it and also runs trackAppDetected.
	 */
	@Override
	public void onAdClicked(WebView webview, String url)
		{
		Logger.info("", StringDecoder.decode("") + url);
		runClickTrackers();

		if (webview == mainWebView)
			{
			stopVideo(false);
			UrlCallback callback = listener;
			if (callback != null)
				{
				reportClick(callback, adUnitId, url);
				}
			return;
			}
		if (webview == htmlView)
			{
			this.reportClick(listener, adUnitId, url);
			trackAppDetected();
			}
		}

	@Override
	public void onPageShown(WebView webview)
		{
		// The first page shown by any web view marks the ad loaded, fires the impression URLs and
		// reports shown, once per initAd.
		if (!this.loaded)
			{
			this.loaded = true;

			flagCallback.onFlagsUpdated("", dismissed, false);
			if (adConfig.getImpressionUrls() != null && adConfig.getImpressionUrls().size() > 0)
				{
				for (String str : adConfig.getImpressionUrls())
					{
					AdBaseController.fireTrackingUrl(str);
					}
				}
			reportShown(listener, adUnitId);
			this.isAdReady();

			}
		// A shown overlay page starts playback through showVideo.
		if (webview == mainWebView)
			{
			Logger.info("", StringDecoder.decode(""));
			showVideo();
			}
		}

	boolean setMuted(boolean mute)
		{
		// Returns false before the player has been stored, i.e. before prepare or an error.
		if (videoView == null)
			{
			return false;
			}
		MediaPlayer player = videoView.getMediaPlayer();
		if (player == null)
			{
			return false;
			}
		// Volume goes to 0 or 1 on both channels; the mute or unmute trackers fire even if
		// setVolume threw.
		float left = 1, right = 1;
		if (mute)
			{
			left = 0;
			right = 0;
			}
		else
			{
			left = 1;
			right = 1;
			}
		try
			{
			player.setVolume(left, right);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			Logger.info("", e);
			}
		if (mute)
			{
			ArrayList<String> trackurls = adConfig.getMediaMuteUrls();
			Logger.info("", JsBridge.decode("") + String.valueOf(trackurls));
			if (trackurls != null && trackurls.size() > 0)
				{
				for (int i = 0; i < trackurls.size(); i++)
					{
					AdBaseController.fireTrackingUrl(trackurls.get(i));
					}
				}
			}
		else
			{
			ArrayList<String> trackurls = adConfig.getMediaUnmuteUrls();
			Logger.info("", StringDecoder.decode("") + String.valueOf(trackurls));
			if (trackurls != null && trackurls.size() > 0)
				{
				for (int i = 0; i < trackurls.size(); i++)
					{
					AdBaseController.fireTrackingUrl(trackurls.get(i));
					}
				}
			}
		return true;
		}

	@Override
	public void noteUrlHandled(WebView webview, boolean urlHandled)
		{
		}

	@Override
	public void hidePage(WebView webview)
		{
		if (webview != null)
			{
			webview.setVisibility(View.GONE);
			}
		// The whole container is hidden as well, not just the given view.
		this.containerLayout.setVisibility(View.GONE);
		}

	@Override
	public void closeAd(WebView webview, boolean trackClose)
		{
		Logger.info("", JsBridge.decode(""));
		// Close trackers fire only when requested; closeUntracked passes false.
		if (trackClose)
			{
			ArrayList<String> trackurls = adConfig.getCloseTrackingUrls();
			Logger.info("", StringDecoder.decode("") + String.valueOf(trackurls));
			if (trackurls != null && trackurls.size() > 0)
				{
				for (int i = 0; i < trackurls.size(); i++)
					{
					try
						{
						Logger.info("", JsBridge.decode("") + trackurls.get(i));
						AdBaseController.fireTrackingUrl(trackurls.get(i));
						}
					catch (Exception e)
						{
						}
					}
				}
			}
		this.finishAd();
		}

	/**
	 *
	 * @param webview - May be NULL
	 */
	@Override
	public void showPage(WebView webview)
		{
		// The container is shown again even when webview is null.
		if (webview != null)
			{
			webview.setVisibility(View.VISIBLE);
			}

		this.containerLayout.setVisibility(View.VISIBLE);
		}

	@Override
	public void attachListener(UrlCallback callback)
		{
		listener = callback;
		}

	public void onOrientationChanged(int orientation)
		{
		try
			{
			int[] screen = DeviceInfo.getScreenSize(hostContext);
			int screenWidth = screen[0];
			int screenHeight = screen[1];

			// The ad size is swapped when the ad's shape disagrees with the screen. E.g. a 320x480
			// ad on a 1280x720 landscape screen becomes 480x320 with margins (1280 - 480) / 2 =
			// 400 and (720 - 320) / 2 = 200.
			if ((orientation == Configuration.ORIENTATION_PORTRAIT && this.adWidth > this.adHeight) || orientation == Configuration.ORIENTATION_LANDSCAPE && this.adWidth < this.adHeight)
				{
				// Swap the ad size so the container stays centred in the rotated screen
				MarginLayoutParams lp = new MarginLayoutParams(adHeight, adWidth);
				lp.setMargins((screenWidth - adHeight) / 2, (screenHeight - adWidth) / 2, 0, 0);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lp);

				// The layout is updated only once the container is attached to the root; the first
				// call from attachActivity happens before that.
				if (containerLayout.getParent() == rootLayout)
					{
					rootLayout.updateViewLayout(containerLayout, params);
					}
				}
			else
				{
				MarginLayoutParams lp = new MarginLayoutParams(this.adWidth, this.adHeight);
				lp.setMargins((screenWidth - adWidth) / 2, (screenHeight - adHeight) / 2, 0, 0);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lp);

				if (containerLayout.getParent() == rootLayout)
					{
					rootLayout.updateViewLayout(containerLayout, params);
					}
				}

			// While playing, portrait fires the fullscreen trackers and any other orientation
			// fires the exit-fullscreen trackers.
			if (playing)
				{
				if (orientation == Configuration.ORIENTATION_PORTRAIT)
					{
					ArrayList<String> trackurls = this.adConfig.getMediaFullscreenUrls();
					Logger.info("", JsBridge.decode("") + String.valueOf(trackurls));
					if (trackurls != null && trackurls.size() > 0)
						{
						for (int i = 0; i < trackurls.size(); i++)
							{
							Logger.info("", StringDecoder.decode("") + trackurls.get(i));
							AdBaseController.fireTrackingUrl(trackurls.get(i));
							}
						}
					}
				else
					{
					ArrayList<String> trackurls = this.adConfig.getMediaExitFullscreenUrls();
					Logger.info("", JsBridge.decode("") + String.valueOf(trackurls));
					if (trackurls != null && trackurls.size() > 0)
						{
						for (int i = 0; i < trackurls.size(); i++)
							{
							Logger.info("", StringDecoder.decode("") + trackurls.get(i));
							AdBaseController.fireTrackingUrl(trackurls.get(i));
							}
						}
					}
				}
			}
		catch (Exception e)
			{
			Logger.info("", e);
			}
		}

	public void runClickTrackers()
		{
		ArrayList<String> trackurls = adConfig.getClickTrackingUrls();
		Logger.info("", StringDecoder.decode("") + String.valueOf(trackurls));
		if (trackurls != null && trackurls.size() > 0)
			{
			for (int i = 0; i < trackurls.size(); i++)
				{
				try
					{
					Logger.info("", JsBridge.decode("")
							+ trackurls.get(i));
					AdBaseController.fireTrackingUrl(trackurls.get(i));
					}
				catch (Exception e)
					{
					}
				}
			}
		}

	/**
	 * Downloads only when the config has a non-zero start time; with 0 nothing starts and the
	 * listener is never called. It returns false in every case.
	 */
	public static boolean loadAdAsync(final InterstitialAd2 config, final String adUnitId, final AdStateListener stateListener, final boolean useCache, final boolean changeRequested)
		{
		AdLoadCallback listener = new AdLoadCallback()
			{
			@Override
			public void onResult(String path)
				{
				// The callback first drops its in-flight entry. On success it stores the
				// downloaded path as the placeholder and saves the config to its cache file; the
				// state listener is told in both cases.
				if (activeLoads.get(adUnitId + StringDecoder.decode("") + config.getStartTime()) != null)
					{
					activeLoads.remove(adUnitId + StringDecoder.decode("") + config.getStartTime());
					}
				if (path == null)
					{
					Logger.error("", StringDecoder.decode(""));
					if (stateListener != null)
						{
						stateListener.onStateChanged("", useCache, changeRequested);
						}
					}
				else
					{
					config.setPlaceholder(path);
					AdFileUtil.save(AdFileUtil.cacheFile(adUnitId, config, ""), config);
					if (stateListener != null)
						{
						stateListener.onStateChanged("", useCache, changeRequested);
						}
					}
				}
			};
		if (config.getStartTime() != 0)
			{
			File file = AdFileUtil.cacheFile(adUnitId, config, "");
			AdLoader.getDownloader().download(config.getMediaUrl(), file.getParent(), file.getName(), listener);
			activeLoads.put(adUnitId + JsBridge.decode("") + config.getStartTime(), config);
			}
		return false;
		}

	/**
	 * True when any in-flight key begins with the ad unit id followed by the separator, i.e. a
	 * download for that unit is still running.
	 */
	public static boolean hasCachedEntry(String adUnitId)
		{
		Iterator<Map.Entry<String, InterstitialAd2>> iterator = activeLoads.entrySet().iterator();
		while (iterator.hasNext())
			{
			Map.Entry<String, InterstitialAd2> entry = iterator.next();
			if (entry.getKey().indexOf(adUnitId + JsBridge.decode("")) == 0)
				{
				return true;
				}
			}
		return false;
		}

	}
