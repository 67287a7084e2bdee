/*
 * Connects an ExoPlayer-based Player to native code and to a host PlaybackView. Calls from the
 * native side store request state in fields and hand player work to a private HandlerThread.
 * Setters post that work and return at once. Getters go through BlockingResult.getResult with an
 * executor that runs the task directly when already on that thread and otherwise posts it there.
 * Player events come back through the listener methods. They tag each event with the current
 * sessionId, forward it to native methods, and drive the host's shutter, keep-screen-on and video
 * layout. The fields player, sessionId, prepareNeeded and recovering are shared between the start
 * path, the error path and the event handlers.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.util.Util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.caldalin.smlexoplayer.Player;
import tv.caldalin.smlexoplayer.PlayerSettings;
import tv.caldalin.smlexoplayer.StreamStatistics;

import static com.google.android.exoplayer2.Player.STATE_BUFFERING;
import static com.google.android.exoplayer2.Player.STATE_ENDED;
import static com.google.android.exoplayer2.Player.STATE_IDLE;
import static com.google.android.exoplayer2.Player.STATE_READY;

/*package*/ class QtvPlayerProxy implements Player.CueListener, Player.EventListener
{
	private final static String TAG = "QtvPlayerProxy";

	/**
	 * Callbacks into the hosting view. The UI methods (bringSurfaceToBack, applyVideoAspectRatio,
	 * setKeepScreenOn, showShutter) are always wrapped by this class in runActionOnUiThread.
	 * getVerbosityLevel and isAudioPassThroughAllowed are called directly, each time a player is
	 * prepared.
	 */
	public interface PlaybackView {
		int getVerbosityLevel();

		void runActionOnUiThread(Runnable f);
		void bringSurfaceToBack();

		void applyVideoAspectRatio(float videoAspect, int aspectRatioMode, Rect output);

		void setKeepScreenOn(boolean keep_screen_on);
		void showShutter(boolean shown);

		boolean isAudioPassThroughAllowed();
	}

	/**
	 * Describes one start request. A pid of -1 means no preferred index, because
	 * createPlayerParams copies only values of 0 or more into the MediaItem.
	 */
	static class PlayArgs {
		public String url;
		public long offsetMs;
		public int audioPid;
		public int videoPid;
		public int subtitlesPid;
		public boolean pauseLive;
		public boolean freezeVideo;
		public String mimeType;
		public Map<String, String> httpRequestHeaders;
		public String[] preferredAudioLanguages;
		public String[] preferredSubtitlesLanguages;
		public Format[] closedCaptionFormatDefinitions;
		// dash settings
		public boolean dashSettingsSet;
		public boolean dashAccumulateDynamicManifest;
		public long dashAccumulateDynamicManifestDurationMs;
		public long dashAccumulateDynamicManifestThresholdUs;

		public PlayArgs(String url) {
			this(url, 0);
		}

		public PlayArgs(String url, long offset) {
			this(url, offset, -1);
		}

		public PlayArgs(String url, long offset, int audio) {
			this(url, offset, audio, -1, -1, false, false, null);
		}

		/**
		 * The parameter order is audio, subtitles, video, which differs from the field order, so
		 * callers must pass the subtitles pid before the video pid.
		 */
		public PlayArgs(String url, long offset, int audio, int subtitles, int video, boolean pause_live, boolean freeze_video, String mime_type) {
			this(url, offset, audio, subtitles, video, pause_live, freeze_video, mime_type, null, null, null, null);
		}

		public PlayArgs(String url, long offset, int audio, int subtitles, int video, boolean pause_live, boolean freeze_video, String mime_type, String http_request_headers[], String preferred_audio_languages[], String preferred_subtitles_languages[], Format[] closed_caption_format_definitions) {
			this.url = url;
			offsetMs = offset;
			audioPid = audio;
			subtitlesPid = subtitles;
			videoPid = video;
			pauseLive = pause_live;
			freezeVideo = freeze_video;
			mimeType = mime_type;
			closedCaptionFormatDefinitions = closed_caption_format_definitions;

			// headers come as name/value pairs
			if (http_request_headers != null && http_request_headers.length > 1) {
				httpRequestHeaders = new HashMap<>();

				for(int i = 0; i < (http_request_headers.length / 2); ++i)
					httpRequestHeaders.put(http_request_headers[i * 2], http_request_headers[i * 2 + 1]);
			}
			preferredAudioLanguages = preferred_audio_languages;
			preferredSubtitlesLanguages = preferred_subtitles_languages;
		}

		/**
		 * Sets dashSettingsSet so that createPlayerParams overwrites the MediaItem's window
		 * settings. Without this call those settings keep whatever the MediaItem starts with.
		 */
		public void setDashSettings(boolean dash_accumulate_dynamic_manifest, long dash_accumulate_dynamic_manifest_duration_ms, long dash_accumulate_dynamic_manifest_threshold_us) {
			dashSettingsSet = true;
			dashAccumulateDynamicManifest = dash_accumulate_dynamic_manifest;
			dashAccumulateDynamicManifestDurationMs = dash_accumulate_dynamic_manifest_duration_ms;
			dashAccumulateDynamicManifestThresholdUs = dash_accumulate_dynamic_manifest_threshold_us;
		}
	}

    private final Context context;
	private final PlaybackView host;

	/**
	 * Created lazily in startPlayback and set to null in releasePlayer. Calls on it are made from
	 * tasks on the handler thread or from player callbacks.
	 */
	private Player player;
	/**
	 * When true, the next startPlayback re-prepares the player. It is set by internalStart and by
	 * each reported error, and cleared after prepare.
	 */
	private boolean prepareNeeded;
	/**
	 * True from a behind-live-window restart until the next STATE_BUFFERING. While it is set,
	 * shutter, state and first-frame notifications are held back.
	 */
	private boolean recovering;
	private boolean stateSeen;
	private PlayArgs playArgs;
	/**
	 * Id of the session the player was last prepared for. Every native callback and the
	 * authenticator pass this value, not the id most recently handed out.
	 */
	private int sessionId;
	private int lastSessionId; // the last id handed out by nextSessionId
	private final String userAgent;
	private Surface surface;
	private Rect outputBounds;
	private float videoAspect;
	private int aspectRatioMode;

	private final SubtitleView subtitleView;
	private boolean subtitlesEnabled;
    private int errorCode;

	private final HandlerThread handlerThread;
	private final Handler handler;
    private final BlockingResult.TaskExecutor executor;
    private final UrlCreatorProxy urlProvider;
    /**
     * Analytics listener for the current session. It is replaced at each prepare, so statistics
     * start fresh per session.
     */
    private PlayerSettings playerSettings;

	/*package*/ QtvPlayerProxy(Context context, PlaybackView host, Rect subtitle_area_rect) {
		this.context = context;
		this.host = host;
		player = null;

		prepareNeeded = true;
		recovering = false;
		stateSeen = false;
		playArgs = null;
		sessionId = 0;
        // Fallback user agent, built from the application label. It is used only when the
        // framework supplies an empty one.
        userAgent =  Util.getUserAgent(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        errorCode = 0;

		outputBounds = null;
		surface = null;
		// The initial mode is passed unchanged to the host's applyVideoAspectRatio until
		// setAspectRatio changes it.
		aspectRatioMode = 1;
		videoAspect = 1.0f;

		subtitleView = new SubtitleView(context, subtitle_area_rect);

		subtitlesEnabled = true;

		// Player work runs on this single looper, so tasks posted from setters and getters execute
		// in the order they were posted.
		handlerThread = new HandlerThread("QtvPlayerProxyThread");
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper());

        // shouldRunDirectly lets code already on the handler thread, such as a player callback
        // calling a getter, run its task inline instead of posting it to its own queue.
        executor = new BlockingResult.TaskExecutor() {
            @Override
            public boolean shouldRunDirectly() {
                return handler.getLooper().isCurrentThread();
            }

            @Override
            public void execute(Runnable r) {
                handler.post(r);
            }
        };

        urlProvider = new UrlCreatorProxy();

        // Replaces the process-wide default Authenticator. Credential requests go to native code
        // tagged with the current sessionId. A request without a URL gets null, meaning no
        // credentials are offered.
        Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				URL url = getRequestingURL();
				if (url != null) {
					return onPlayerGetAuthentication(sessionId, url.toString());
				} else {
					return null;
				}
			}

		});
	}

	/**
	 * Builds the MediaItem for prepare from playArgs, and returns null when no start was
	 * requested. It runs from startPlayback, so it reads whatever playArgs the last internalStart
	 * stored.
	 */
	private Player.MediaItem createPlayerParams() {
	    if (playArgs == null) {
	        return null;
        }
        // zero offset means an unset start position
        Player.MediaItem res = new Player.MediaItem(playArgs.url, (playArgs.offsetMs == 0) ? C.TIME_UNSET : playArgs.offsetMs);

        res.mimeType = playArgs.mimeType;
        // The framework-wide user agent takes precedence; the constructor's label-based one fills
        // in only when it is null or empty.
        res.userAgent = QtvFrameworkStb.getUserAgent();
        if(TextUtils.isEmpty(res.userAgent))
            res.userAgent = userAgent;
        res.requestHeaders = playArgs.httpRequestHeaders;
        res.pauseLive = playArgs.pauseLive;

        // Negative pids leave the MediaItem's own preferred indexes untouched.
        if (playArgs.audioPid >= 0)
            res.preferredAudioIndex = playArgs.audioPid;

        if (playArgs.videoPid >= 0)
            res.preferredVideoIndex = playArgs.videoPid;

        if (playArgs.subtitlesPid >= 0)
            res.preferredTextIndex = playArgs.subtitlesPid;

        if (playArgs.preferredAudioLanguages != null && playArgs.preferredAudioLanguages.length > 0) {
            res.preferredAudioLanguages = Arrays.asList(playArgs.preferredAudioLanguages);
			// When preferred audio languages are given, a -2 left in preferredAudioIndex becomes -1. Any other
			// value is kept.
			if (res.preferredAudioIndex == -2)
				res.preferredAudioIndex = -1;
        }

        if (playArgs.preferredSubtitlesLanguages != null && playArgs.preferredSubtitlesLanguages.length > 0) {
            res.preferredSubtitleLanguages = Arrays.asList(playArgs.preferredSubtitlesLanguages);
			// The same rule as for audio: preferred subtitle languages turn a leftover -2 text
			// index into -1.
			if (res.preferredTextIndex == -2)
				res.preferredTextIndex = -1;
        }

        // Resets and then fills the DRM options and callback, so a previous session's DRM setup
        // never carries over.
        configureDrm(playArgs, res);
        res.urlPolicy = urlProvider;

        res.audioPassThroughAllowed = host.isAudioPassThroughAllowed();
        // Passed to the player as a fixed fraction of 0.9.
        res.bandwidthFraction = 0.9f;

        // The closed-caption formats are exposed to the player as a read-only list view over the
        // caller's array.
        if (playArgs.closedCaptionFormatDefinitions != null) {
            res.formats = Collections.unmodifiableList(Arrays.asList(playArgs.closedCaptionFormatDefinitions));
        }

        if (playArgs.dashSettingsSet) {
            res.settings.window.enabled = playArgs.dashAccumulateDynamicManifest;
            res.settings.window.durationMs = playArgs.dashAccumulateDynamicManifestDurationMs;
            res.settings.window.thresholdUs = playArgs.dashAccumulateDynamicManifestThresholdUs;
        }
        Log.i(TAG, "use following dash extra settings: accumulateDynamicManifest=" + res.settings.window.enabled +
                ", accumulateDynamicManifestDurationMs=" + res.settings.window.durationMs +
                ", accumulateDynamicManifestThresholdUs=" + res.settings.window.thresholdUs);

        return res;
    }

    /**
     * There are three outcomes. No active CAS (-1) leaves the DRM fields null. A CAS with a
     * delegate gets a callback bound to the stream URL. Otherwise the options come from the
     * framework's active CAS settings, and the item stays without DRM if there are none.
     */
    private static void configureDrm(PlayArgs args, Player.MediaItem res) {
        res.drmOptions = null;
        res.drmCallback = null;

        int cas_type = QtvFrameworkStb.getActiveCasType();
        if (cas_type == -1)
            return;

        if (QtvFrameworkStb.hasCasDelegate(cas_type)) {
            Map<String, String> drm_options = new HashMap<>();
            // Widevine
            if (cas_type == 1) {
                drm_options.put("type", "widevine");
                drm_options.put("multi-session", "true");
            }
            res.drmOptions = drm_options;
            res.drmCallback = new QtvFrameworkMediaDrmCallback(cas_type, args.url);
            return;
        }

        Map<String, String> cas_options = QtvFrameworkStb.getActiveCasOptions();
        if (cas_options == null)
            return;

        Map<String, String> drm_options = new HashMap<>();
        // Widevine
        if (cas_type == 1) {
            drm_options.put("type", "widevine");
            // Keys in the CAS option map carry a leading dash; only -url and -token are copied,
            // and missing keys are simply skipped.
            if (cas_options.containsKey("-url"))
                drm_options.put("server-url", cas_options.get("-url"));
            if (cas_options.containsKey("-token"))
                drm_options.put("token", cas_options.get("-token"));
            drm_options.put("multi-session", "true");
        }
        res.drmOptions = drm_options;
    }

	/*package*/ void destroy() {
		// The player is released first, while the handler thread is still running, so the release
		// task posted through the executor has a looper to run on.
		releasePlayer();
		// The process-wide authenticator set in the constructor would keep calling this proxy.
		Authenticator.setDefault(null);

		// quitSafely lets tasks already due on the queue finish before the thread stops.
		handlerThread.quitSafely();
	}

	/*package*/ void reset() {
		releasePlayer();

		showShutterIfNotFrozen();
	}

	private void showShutterIfNotFrozen() {
		// A null playArgs counts as not frozen, so the shutter is shown. Only a start that asked
		// for freezeVideo keeps the last frame visible.
		if (playArgs == null || !playArgs.freezeVideo) {
			host.runActionOnUiThread(() -> host.showShutter(true));
		}
	}

	/*package*/ void setSurface(Surface new_surface) {
		// The field is stored as well as posted, because startPlayback reapplies it. A surface set
		// before any start is picked up when the player is created.
		surface = new_surface;

		handler.post(() -> {
            if (player != null)
                player.setVideoSurface(surface);
        });
	}

	/*package*/ void clearSurface() {
        surface = null;

        // Unlike setSurface, this goes through BlockingResult.getResult instead of a plain post.
        new BlockingResult<>(() -> {
            if (player != null)
                player.clearVideoSurface();
            return null;
        }).getResult(executor);
	}

	/**
	 * Stores the request and resets the flags on the caller's thread. It returns the new id at
	 * once, while prepare happens later on the handler thread. Events keep carrying the old
	 * sessionId until that prepare runs.
	 */
	public int internalStart(PlayArgs p) {
		playArgs = p;
		prepareNeeded = true;
		recovering = false;

		final int new_session_id = nextSessionId();

		handler.post(() -> {
            startPlayback(new_session_id);
        });

		return new_session_id;
	}

	public void internalStop() {
		// stop(true) is the player's stop with reset. The player object is kept, so a later start
		// reuses it.
		handler.post(() -> {
            if (player != null)
                player.stop(true);
        });
    }

	public void setSubtitlesEnabled(boolean enabled)
	{
		subtitlesEnabled = enabled;
	}

	/**
	 * Builds a caption style that keeps the default colours and edges and changes only the
	 * typeface. An empty or null family uses the default typeface of the chosen style.
	 */
	public void setSubtitlesFont(String font_family, int character_size, boolean bold_font, boolean italic_font)
	{
		if (subtitleView == null)
			return;

		int font_style;

		if (bold_font && italic_font)
			font_style = Typeface.BOLD_ITALIC;
		else if (bold_font)
			font_style = Typeface.BOLD;
		else if (italic_font)
			font_style = Typeface.ITALIC;
		else
			font_style = Typeface.NORMAL;

		Typeface typeface;

		if (font_family != null && !font_family.isEmpty())
			typeface = Typeface.create(font_family, font_style);
		else
			typeface = Typeface.defaultFromStyle(font_style);

        CaptionStyleCompat captionStyle = new CaptionStyleCompat(CaptionStyleCompat.DEFAULT.foregroundColor,
                CaptionStyleCompat.DEFAULT.backgroundColor, CaptionStyleCompat.DEFAULT.windowColor,
                CaptionStyleCompat.DEFAULT.edgeType, CaptionStyleCompat.DEFAULT.edgeColor, typeface);

        subtitleView.setStyle(captionStyle);

        // A size of -1 switches to a size relative to the view, 0.0533; any other value is used as
        // a fixed pixel size.
        if (character_size != -1)
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, character_size);
        else
            subtitleView.setFractionalTextSize(0.0533f);
	}

	public void setSubtitlesCharset(String subtitles_charset_name)
	{
		if (subtitleView == null)
			return;

		subtitleView.setCharset(subtitles_charset_name);
	}

	/*package*/ void setSubtitleArea(Rect subtitle_area)
	{
		subtitleView.setArea(subtitle_area);
	}

    private void releasePlayer() {
        // The release runs on the handler thread through the executor. The field is cleared
        // afterwards on the caller's thread, and the inner null check covers a player already gone
        // by then.
        if (player != null) {
			Log.i(TAG, "Releasing player");

			new BlockingResult<Void> (() -> {
				if (player != null) {
					player.release ();
				}

				return null;
			}).getResult(executor);
			player = null;
		}

		// The native side is told of the release even when no player existed.
		onPlayerDestroy ();
    }

    /**
     * Runs on the handler thread (posted by internalStart), or directly from onPlayerError when a
     * recovery restarts the same session.
     */
    private void startPlayback(int new_session_id) {

        if (player == null) {
            Log.i(TAG, "Creating Player");
            player = new Player(context);
            player.addEventListener(this);
            player.addCueListener(this);
            prepareNeeded = true;
        }

        // A newly created player, or a start with a new session id, always goes through prepare,
        // even if prepareNeeded was already false.
        if (prepareNeeded || new_session_id != sessionId) {
            Log.i(TAG, "Preparing player");
            errorCode = 0;
            // The previous session's analytics listener is removed first so that only one
            // PlayerSettings listens at a time.
            if (playerSettings != null)
                player.removeAnalyticsListener(playerSettings);
            playerSettings = new PlayerSettings();
            // This must follow the creation of playerSettings, because applyVerbosity does nothing
            // while it is null.
            applyVerbosity(host.getVerbosityLevel());
            player.addAnalyticsListener(playerSettings);
            // sessionId changes before prepare, so events raised by the new preparation already
            // carry the new id.
            sessionId = new_session_id;
            player.prepare(createPlayerParams());
            prepareNeeded = false;
        }

        Log.i(TAG, "setting surface");
        host.runActionOnUiThread(() -> host.bringSurfaceToBack());

        // The surface and play-when-ready are applied on every call, also when no prepare was
        // needed.
        player.setVideoSurface(surface);
        player.setPlayWhenReady(true);
    }

    /**
     * Sets the analytics verbosity, and turns the player's debug logging on from level 2 upward.
     */
    private void applyVerbosity(int verbosity_level) {
        if (playerSettings == null)
            return;

        playerSettings.setVerbosityLevel(verbosity_level);
        if (player != null)
            player.setDebugLogging(verbosity_level >= 2);
    }

	/**
	 * Layout is applied on the UI thread from the current field values, so the aspect, mode and
	 * output rect always reach the host together.
	 */
	private void applyVideoLayout() {
		host.runActionOnUiThread(() -> host.applyVideoAspectRatio(videoAspect, aspectRatioMode, outputBounds));
	}

    // only source errors caused by falling behind the live window are recovered
    private static boolean isRecoverableError(ExoPlaybackException exception) {
        // The whole cause chain is walked, so a BehindLiveWindowException wrapped inside another
        // exception still counts.
        if (exception.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = exception.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

	/**
	 * Every native callback except onPlayerDestroy takes the session id, so the native side can
	 * drop events from an older session.
	 */
	private native void onPlayerSubtitles (int session_id, SubtitlePacket subtitle_packet);
	private native void onPlayerDestroy ();
	private native void onPlayerStateChanged (int session_id, int state, boolean play_when_ready);
	private native void onPlayerError (int session_id, int code, String what);
	private native PasswordAuthentication onPlayerGetAuthentication (int session_id, String url);
	private native void onPlayerTimelineChanged (int session_id);
	private native void onPlayerTracksUpdated (int session_id);
	private native void onPlayerFirstFrameDisplayed(int session_id);
	private native void onPlayerAdRegionsChanged(int session_id, Player.AdRegion[] ad_regions);

	// Player.EventListener and Player.CueListener implementation
	@Override
	public void onAdRegionsChanged () {
		// An empty array is turned into null, so the native side sees null both when there is no
		// player and when there are no regions.
		Player.AdRegion[] ad_regions = (player != null) ? player.getAdRegions () : null;
		if (ad_regions != null && ad_regions.length == 0)
			ad_regions = null;

		onPlayerAdRegionsChanged (sessionId, ad_regions);
	}

	@Override
	public void onCues(List<Cue> cues) {
		// Cues are turned into a packet only while subtitles are enabled; otherwise they are
		// discarded.
		if (subtitlesEnabled && subtitleView != null) {
			final SubtitlePacket subtitle_packet = subtitleView.createPacket(cues);
			onPlayerSubtitles (sessionId, subtitle_packet);
		}
	}

	@Override
	public void onDrmSessionManagerError(Exception e) {
        if (e instanceof UnsupportedDrmException) {
            UnsupportedDrmException drm_e = (UnsupportedDrmException) e;

            String msg;
            if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                msg = "not_supported";
            else if (drm_e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                msg = "unsupported_scheme";
            else
                msg = "error_unknown";

            Log.e(TAG, "onDrmSessionManagerError: " + msg);
            errorCode = 9;
        }

        if (errorCode == 0)
            errorCode = 8;

        Log.e(TAG, "onDrmSessionManagerError", e);
        onPlayerError (sessionId, errorCode, e.toString());
        prepareNeeded = true;
    }

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            if (e.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) e.getCause();
                String msg = "onError decoder: ";
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        msg += "error querying decoders";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        msg += "error_no_secure_decoder " + decoderInitializationException.mimeType;
                    } else {
                        msg += "error_no_decoder " + decoderInitializationException.mimeType;
                    }
                } else {
                    msg += "error_instantiating_decoder " + decoderInitializationException.codecInfo.name;
                }
                Log.e(TAG, msg);
            }
        } else if (isRecoverableError(e)) {
            prepareNeeded = true;
            recovering = true;
            // prepareNeeded was just set, so startPlayback re-prepares with the current playArgs
            // and keeps the same sessionId.
            startPlayback(sessionId);
            return;
        }

        if (errorCode == 0)
            errorCode = 10;

        Log.e(TAG, "onError: " + e.toString());
        onPlayerError (sessionId, errorCode, e.toString());
        prepareNeeded = true;
    }

	@Override
	public void onPlayerStateChanged(boolean play_when_ready, int state) {
		boolean drop_first_idle = false;

		switch(state)
		{
			// STATE_IDLE and STATE_ENDED cover the video unless a recovery is in progress.
			// STATE_BUFFERING ends the recovery.
			case STATE_IDLE:
			case STATE_ENDED:
				if (!recovering)
					showShutterIfNotFrozen();
				break;
			case STATE_BUFFERING:
				recovering = false;
		}

		// Only the very first STATE_IDLE this proxy ever sees is dropped. stateSeen is never
		// cleared, so later sessions forward every STATE_IDLE.
		drop_first_idle = (!stateSeen && state == STATE_IDLE);
		stateSeen = true;

		if (drop_first_idle)
			return;

		// While recovering, no state reaches the host or native side. The recovery ends at the
		// next STATE_BUFFERING, which has already cleared the flag above and is therefore
		// forwarded.
		if (recovering)
			return;

		host.runActionOnUiThread(() -> {
            host.bringSurfaceToBack();
            // The screen is kept on only in STATE_READY while playback is wanted.
            host.setKeepScreenOn(state == STATE_READY && play_when_ready);
        });

		onPlayerStateChanged (sessionId, state, play_when_ready);
	}

	@Override
	public void onPositionDiscontinuity(int reason) {
	}

	@Override
	public void onRenderedFirstFrame() {
        host.runActionOnUiThread(() -> {
			host.showShutter(false);
		});

		if (!recovering)
			onPlayerFirstFrameDisplayed (sessionId);
	}

	public void onSeekProcessed() {
	}

	@Override
	public void onTimelineChanged(int reason) {
		onPlayerTimelineChanged (sessionId);
	}

	@Override
	public void onTracksChanged(Player.TrackInfo[][] trackGroups, int[] selectedTrackIndices) {
        if (player != null) {
            int video_track_id = player.getSelectedTrackIndex(1);
            if (video_track_id == -2)
                showShutterIfNotFrozen();
        }

        onPlayerTracksUpdated (sessionId);
	}

	@Override
	public void onVideoSizeChanged(int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		Log.i(TAG, "onVideoSizeChanged: " + Integer.toString(w) + "x" + Integer.toString(h) + " AR=" + Float.toString(pixelWidthHeightRatio));

		// The pixel ratio is applied to the width. For example, 720x576 with a ratio of 1.4222
		// gives 720*1.4222/576 ≈ 1.78, and 1920x1080 with 1.0 gives the same. A height of 0 falls
		// back to 1.0.
		videoAspect = (h == 0) ? 1.0f : ((float) w) * pixelWidthHeightRatio / ((float) h);
		applyVideoLayout();
	}

	/**
	 * The URL policy handed to the player in every MediaItem. All of its behaviour is implemented
	 * in native code.
	 */
	private static class UrlCreatorProxy implements Player.UrlPolicy {
        @Override
        public native String waitForUrl(int timeoutMillis);

        @Override
        public native boolean isUrlAccepted();

        @Override
        public native int defaultTimeout();

        @Override
        public native void setUrl(String url);

        public native boolean isPauseLive();

        public native void modifyUrl(double gpsStart, double gpsEnd);

        @Override
        public native void modifyUrl(Date start, Date end);

        public native double getStartTimeS(String manifest);
    }

    public void setVolumeLevel (final float volume) {
        handler.post(() -> {
            if (player != null)
                player.setVolume(volume);
        });
	}

	/**
	 * Returns -1 when no player exists, which is distinct from any real volume.
	 */
	public float getVolumeLevel() {
		return new BlockingResult<>(() -> (player != null) ?
                player.getVolume() : -1.0f).getResult(executor);
	}

    public void setMute (final boolean mute) {
        handler.post(() -> {
            if (player != null)
                player.setMuted(mute);
        });
	}

	public boolean isMuted() {
        return new BlockingResult<>(() ->
                player != null && player.isMuted()).getResult(executor);
	}

	/**
	 * Any non-zero speed means play and 0 means pause; no rate is applied. The request is ignored
	 * while the player is idle, such as before prepare.
	 */
	public void setSpeed(int speed) {
        handler.post(() -> {
            if (player != null) {
                int playback_state = player.getPlaybackState();
                if (playback_state != STATE_IDLE)
                    player.setPlayWhenReady(speed != 0);
            }
        });
	}

	public int getSpeed() {
		// This gives 1 only when a ready player is set to play when ready, and 0 otherwise.
		return new BlockingResult<>(() ->
                player != null && player.getPlaybackState() == STATE_READY && player.getPlayWhenReady()).getResult(executor) ? 1 : 0;
	}

	public int getAspectRatio() {
		return aspectRatioMode;
	}

	public void setAspectRatio(int new_aspect_ratio_mode) {
		aspectRatioMode = new_aspect_ratio_mode;
		applyVideoLayout();
	}

	/**
	 * A null rect resets the output bounds. The host receives null and decides the layout.
	 */
	public void setOutputRect(Rect new_output_rect) {
		Log.i(TAG, (new_output_rect != null) ?
                "Set output rect to " + new_output_rect.left + "," + new_output_rect.top + " " + new_output_rect.right + "," + new_output_rect.bottom : "Reset output rect");
		outputBounds = new_output_rect;
		applyVideoLayout();
	}

	public Rect getOutputRect() {
		return outputBounds;
	}

	public void setPosition(final long position) {
        // The seek is posted, so it runs after any start already queued on the handler thread.
        handler.post(() -> {
            if (player != null) {
                player.seekTo(position);
                Log.i(TAG, "Seeking to " + position);
            }
        });
	}

	/**
	 * Without a player, position and buffered position are 0, duration is -1 and media type is -1.
	 */
	public long getCurrentPosition() {
		return new BlockingResult<>(() ->
                (player != null) ? player.getCurrentPosition() : 0L).getResult(executor);
	}

	public long getLiveLag() {
        return new BlockingResult<>(() -> {
            if (player != null ) {
                long liveLag = player.getLiveOffset();
                // An unset time is reported as 0.
                return (liveLag != C.TIME_UNSET) ? liveLag : 0;
            } else {
                return 0L;
            }
        }).getResult(executor);
	}

	public long getDuration() {
		return new BlockingResult<>(() ->
                (player != null) ? player.getDuration() : -1L).getResult(executor);
	}

	public long getBufferedPosition() {
		return new BlockingResult<>(() ->
                (player != null) ? player.getBufferedPosition() : 0L).getResult(executor);
	}

	/**
	 * The content type codes are the ones getContainerName maps to names; -1 means no player.
	 */
	public int getCurrentMediaType() {
        return new BlockingResult<>(() ->
                (player != null) ? player.getContentType() : -1).getResult(executor);
	}

	/**
	 * Both limits negative selects the adaptive track, found by its adaptive_track id, or else the
	 * index -1. Otherwise the highest bitrate not above max_bps is chosen, with a negative max
	 * meaning no cap. For example, bitrates 500k, 1.5M and 3M with a max of 2M pick 1.5M. min_bps
	 * plays no part in that choice. If nothing qualifies, index 0 stays selected. With fewer than
	 * two tracks nothing changes, yet the method still returns true.
	 */
	public boolean limitAdaptiveStreamingBitrates(final int min_bps, final int max_bps) {
		return new BlockingResult<>(() -> {
            if (player == null)
                return false;

            int bestVariant = 0;

            // video tracks
            final Format[] availableFormats = buildFormats(1);

            if (availableFormats == null)
                return false;

            final int tracksCount = availableFormats.length;
            if (tracksCount < 2) {
                Log.v (TAG, "For limits [" + min_bps + ", " + max_bps + "] noone track will be selected from " + tracksCount);
            } else if (min_bps < 0 && max_bps < 0) {
                Log.i(TAG, "For limits [-1,-1] select default video track (auto)");

                int index = 0;
                for(Format fmt: availableFormats) {
                    if("adaptive_track".equals(fmt.id)) {
                        player.setTrackSelection(1, index);
                        return true;
                    }
                    ++index;
                }

                player.setTrackSelection(1, -1);
            } else {
                int bestVariantBitrate = 0;

                for (int i = 0; i < tracksCount; i++) {
                    int bitrate = availableFormats[i].bitrate;
                    if (bitrate > bestVariantBitrate && (max_bps < 0 || bitrate <= max_bps)) {
                        bestVariant = i;
                        bestVariantBitrate = bitrate;
                    }
                }

                Log.i(TAG, "For limits [" + min_bps + ", " + max_bps + "] manually select track " + availableFormats[bestVariant]);

                player.setTrackSelection(1, bestVariant);
            }

            return true;
        }).getResult(executor);
    }

	public void setSubtitlesTrack(int id)
	{
        // The track type codes are 0 for audio, 1 for video and 2 for subtitles. A track id of -1
        // turns the track off.
        selectTrack (2, id);
	}

	public void setAudioTrack(int id)
	{
        selectTrack (0, id);
	}

	public StreamStatistics getStreamStatistics()
	{
		// Statistics are read on the handler thread; null means there is no player.
		return new BlockingResult<> (() -> {
			 Player player_ref = player; // make thread safe reference

			 return (player_ref != null) ? player_ref.getStatistics() : null;
		}).getResult(executor);
	}

	public String getContainerName()
	{
		String result;

		switch(getCurrentMediaType())
		{		
			case 0:
				result = "dash";
				break;
			case 1:
				result = "smoothstreaming";
				break;
			case 2:
				result = "hls";
				break;
			case 3:
				result = "multicast";
				break;
			case 4:
				result = "extractor";
				break;
			default:
				result = null;
				break;
		}

		return result;
	}

	// track types: 0 - audio, 1 - video, 2 - subtitles
	public Format[] getAudioTracks() {
        return getTrackFormats(0);
    }

	public Format[] getSubtitlesTracks() {
	    return getTrackFormats(2);
    }

	public Format getCurrentAudioTrack()
	{
		return getTrackFormat(0);
	}

	public int getCurrentAudioTrackId()
	{
		return getTrackId(0);
	}

	public Format getCurrentSubtitlesTrack()
	{
		return getTrackFormat(2);
	}

	public int getCurrentSubtitlesTrackId()
	{
		return getTrackId(2);
	}

	public Format getVideoTrack()
	{
		return getTrackFormat(1);
	}

	public int getVideoTrackId()
	{
		return getTrackId(1);
	}

    /**
     * The range check happens inside the posted task, against the track count at the time it runs,
     * so an id that is valid now may be rejected later.
     */
    private void selectTrack (final int type, final int new_track_id) {
        handler.post(() -> {
            if (player != null)
                applyTrackSelection(type, new_track_id);
        });
    }

    private void applyTrackSelection(int type, int new_track_id) {
        int tracks_count = player.getTrackCount(type);
        // Valid ids run from -1 to count-1. With 3 tracks, 3 is logged and ignored, while -1 is
        // sent to the player as -2.
        if (new_track_id < -1 || new_track_id >= tracks_count) {
            Log.e(TAG, "Can't select track (type " + type + ") " + new_track_id + ". Total tracks count: " + tracks_count);
            return;
        }

        int new_track_index = (new_track_id == -1) ? -2 : new_track_id;

        player.setTrackSelection(type, new_track_index);
    }

    /**
     * For video and audio, the player's active format is preferred because it reflects the variant
     * actually playing. Subtitles, or a null active format, fall back to the selected track's
     * info. Returns null when nothing valid is selected.
     */
    private Format getTrackFormat(final int type) {
        return new BlockingResult<Format>(() -> {
            if (player == null)
                return null;

            Format fmt = null;
            int tracks_count = player.getTrackCount(type);
            if (tracks_count > 0) {
                int track_id = player.getSelectedTrackIndex(type);
                if (track_id >= 0 && track_id < tracks_count) {
                    switch (type) {
                        case 1:
                            fmt = player.getVideoFormat();
                            break;
                        case 0:
                            fmt = player.getAudioFormat();
                            break;

                    }
                    if (fmt == null)
                        fmt = getFormat(type, track_id);
                }
            }

            return fmt;
        }).getResult(executor);
    }

    /**
     * The player's -2 "none" index and an empty track list both come back as -1, matching the -1
     * that setAudioTrack and setSubtitlesTrack accept.
     */
    private int getTrackId(final int type) {
        return new BlockingResult<Integer>(() -> {
            if (player == null)
                return -1;
            int track_id = -1;

            if (player.getTrackCount(type) > 0)
                track_id = player.getSelectedTrackIndex(type);

            if (track_id == -2)
                track_id = -1;

            return track_id;
        }).getResult(executor);
    }

    private int nextSessionId() {
		// Counts on from the last id handed out, as sessionId changes only at prepare. Wraps from
		// Integer.MAX_VALUE to 0, so ids are never negative.
		lastSessionId = (lastSessionId == Integer.MAX_VALUE) ? 0 : (lastSessionId + 1);
		return lastSessionId;
	}

    /**
     * A track without a format gets a placeholder with the id adaptive_track, which
     * limitAdaptiveStreamingBitrates looks for to restore automatic selection.
     */
    private Format getFormat(int type, int track) {
        Format format = player.getTrackInfo(type, track).format;
        if (format == null) {
            format = new Format.Builder()
                    .setId("adaptive_track")
                    .build();
        }
        return format;
    }

    private Format[] getTrackFormats(final int type) {
		// The array is wrapped in an ArrayHolder to pass through BlockingResult, then unwrapped.
		// It is null when there is no player or no tracks.
		return new BlockingResult<BlockingResult.ArrayHolder<Format>>(() ->
                new BlockingResult.ArrayHolder<Format>(
                        (player != null) ? buildFormats(type) : null)).getResult(executor).items;
	}

    /**
     * Calls the player directly, so it must run on the handler thread inside a BlockingResult
     * task. It returns null for zero tracks rather than an empty array.
     */
    private Format[] buildFormats(int type) {
        int groups_count = player.getTrackCount(type);
        if (groups_count <= 0)
            return null;

        Format[] tracks = new Format[groups_count];
        for (int i = 0; i < groups_count; ++i) {
            tracks[i] = getFormat(type, i);
        }
        return tracks;
    }
}
