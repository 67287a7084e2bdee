package tv.caldalin.smlexoplayer.live;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ForwardingTimeline;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import tv.caldalin.smlexoplayer.time.Clock;
import tv.caldalin.smlexoplayer.time.TimeUtils;

import java.util.Locale;

/**
 * A {@link PauseLiveSource} for streams that support time shifting.
 * <p>Each new media source requests a window of the stream around the desired position,
 * built by a {@link LiveUrlCreator}.
 */
public class WindowPauseLiveSource extends PauseLiveSource {
    private static final boolean DEBUG = false;
    /**
     * Implementation of {@link MediaSourceFactory} for live sources that support time shifting
     */
    public static final class Factory implements MediaSourceFactory {
        private final MediaSourceFactory wrappedFactory;
        private LiveSourceOptions options;
        private LiveUrlCreator urlCreator;
        private Clock clock;
        private int defaultWindowSeconds;

        public Factory(MediaSourceFactory factory) {
            this.wrappedFactory = factory;
        }

        /**
         * Set the clock to be used on live streams
         * @param clock a signaler for current UTC timestamp e.g. server clock
         * @return the same (modified) factory
         */
        public Factory setClock(final Clock clock) {
            this.clock = clock;
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            wrappedFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            return this;
        }

        @Override
        public Factory setDrmSessionManager(DrmSessionManager drmSessionManager) {
            wrappedFactory.setDrmSessionManager(drmSessionManager);
            return this;
        }

        @Override
        public Factory setDrmHttpDataSourceFactory(HttpDataSource.Factory drmHttpDataSourceFactory) {
            wrappedFactory.setDrmHttpDataSourceFactory(drmHttpDataSourceFactory);
            return this;
        }

        @Override
        public Factory setDrmUserAgent(String userAgent) {
            wrappedFactory.setDrmUserAgent(userAgent);
            return this;
        }

        /**
         * Set the options passed to the created sources
         * @param options the options listener to use
         * @return the same (modified) factory
         */
        public Factory setOptions(LiveSourceOptions options) {
            this.options = options;
            return this;
        }

        @Override
        public MediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadPolicy) {
            setLoadPolicy(loadPolicy);
            return this;
        }

        public Factory setLoadPolicy(LoadErrorHandlingPolicy loadPolicy) {
            wrappedFactory.setLoadErrorHandlingPolicy(loadPolicy);
            return this;
        }

        public Factory setUrlCreator(LiveUrlCreator urlCreator) {
            this.urlCreator = urlCreator;
            return this;
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // If no creator is set, the current one is a QueryUrlCreator of an earlier item, or it
            // rejects this item's uri, a new QueryUrlCreator replaces it on the factory, so each
            // item keeps its own uri until setUrlCreator is called again.
            if (urlCreator == null || urlCreator instanceof QueryUrlCreator
                    || !urlCreator.acceptUri(mediaItem.playbackProperties.uri)) {
                final QueryUrlCreator qUrlCreator = new QueryUrlCreator();
                qUrlCreator.acceptUri(mediaItem.playbackProperties.uri);
                this.urlCreator = qUrlCreator;
            }
            // A non-positive window length falls back to 2 * 60 * 60 = 7200 seconds, and a null
            // clock falls back to the system clock.
            return new WindowPauseLiveSource(mediaItem, wrappedFactory, clock == null ? Clock.SYSTEM_CLOCK : clock,
                    defaultWindowSeconds > 0 ? defaultWindowSeconds : 2 * 60 * 60, urlCreator, options);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[]{C.TYPE_DASH, C.TYPE_HLS, C.TYPE_SS};
        }
    }

    /**
     * Builds window urls from the uri of the last accepted item. acceptUri must run before
     * buildUrl, because lastUri starts out null.
     */
    private static final class QueryUrlCreator implements LiveUrlCreator {
        private Uri lastUri;
        @Override
        public boolean acceptUri(Uri lastUri) {
            this.lastUri = lastUri;
            return true; // always accept
        }

        @Override
        public Uri buildUrl(long fromTimestamp, long toTimestamp) {
            final Uri.Builder builder = lastUri.buildUpon();
            // Timestamps are sent as seconds with three decimals, e.g. 1500 ms becomes "1.500".
            // Locale.US keeps '.' as the separator. appendQueryParameter adds parameters and never
            // replaces them, so any already in the uri are repeated.
            return builder
                    .appendQueryParameter("utcstart", String.format(Locale.US, "%.3f", fromTimestamp / 1000.0d))
                    .appendQueryParameter("utcend", String.format(Locale.US, "%.3f", toTimestamp / 1000.0d))
                    .appendQueryParameter("reason", "PLAY")
                    .appendQueryParameter("closefull", "")
                    .build();
        }
    }

    /**
     * Timeline that overrides values of its first window
     */
    public static final class ClippedTimeline extends ForwardingTimeline {
        private final long startOverrideUs;
        private final long windowStartOverrideMs;

        public ClippedTimeline(Timeline timeline, long startOverrideUs, long windowStartOverrideMs) {
            super(timeline);
            this.startOverrideUs = startOverrideUs;
            this.windowStartOverrideMs = windowStartOverrideMs;
        }

        @Override
        public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
            // The caller's default position projection is ignored; the wrapped timeline is always
            // queried with 0.
            final Timeline.Window ret = super.getWindow(windowIndex, window, 0);
            if (windowIndex == 0 && startOverrideUs != C.TIME_UNSET) {
                ret.defaultPositionUs = startOverrideUs;
            }
            // The window start override only fills field windowStartTimeMs when the wrapped window left it unset; a known
            // value is kept.
            if (windowIndex == 0 && windowStartOverrideMs != C.TIME_UNSET && ret.windowStartTimeMs == C.TIME_UNSET) {
                ret.windowStartTimeMs = windowStartOverrideMs;
            }
            return ret;
        }

        /**
         * Keeps both overrides while swapping the wrapped timeline.
         */
        public ClippedTimeline withTimeline(Timeline timeline) {
            return new ClippedTimeline(timeline, startOverrideUs, windowStartOverrideMs);
        }
    }

    /**
     * Returns the last path segment without query, fragment or extension, e.g. "seg/12345.ts?x=1"
     * gives "12345". A url with no slash starts from index 0.
     */
    private static final String extractFileName(String url) {
        final int queryIndex = url.indexOf('?');
        final int hashIndex = url.indexOf('#');
        final int endIndex = url.length();
        int endPartIx = queryIndex == -1 ? endIndex : queryIndex;
        if (hashIndex != -1 && hashIndex < endPartIx) {
            endPartIx = hashIndex;
        }
        final int slashIndex = url.lastIndexOf('/', endPartIx);
        final String sub = url.substring(slashIndex + 1, endPartIx);
        final int dotIndex = url.lastIndexOf('.', endPartIx);
        // no extension in the last path segment
        if (dotIndex <= slashIndex) {
            return sub;
        }
        return url.substring(slashIndex + 1, dotIndex);
    }

    private final LiveUrlCreator urlCreator;
    private final Uri fallbackUri;
    private final MediaSourceFactory mediaSourceFactory;
    private final int windowSeconds;

    /**
     * Creates a new source that will use the specified {@code url creator} for each new period window creation request.
     * @param initialMediaItem the initial media item; its uri is used when no window url can be built
     * @param mediaSourceFactory the original base factory used to create media sources
     * @param clock clock to use on live streams
     * @param defaultWindowSeconds the duration of each requested window
     * @param urlCreator url builder to use for requesting new sources
     * @param options the options passed to {@link PauseLiveSource}
     */
    private WindowPauseLiveSource(
            final MediaItem initialMediaItem, final MediaSourceFactory mediaSourceFactory,
            final Clock clock, final int defaultWindowSeconds,
            final LiveUrlCreator urlCreator, final LiveSourceOptions options) {
        super(initialMediaItem, clock, options);
        this.fallbackUri = initialMediaItem.playbackProperties.uri;
        // Sources are created by the wrapped factory, so the drm provider and load policy
        // forwarded by Factory apply to them.
        this.mediaSourceFactory = mediaSourceFactory;
        this.windowSeconds = defaultWindowSeconds;
        this.urlCreator = urlCreator;
    }

    @Override
    protected Timeline mergeTimeline(Timeline mergeToTimeline, Timeline timelineToMerge) {
        // Assumes mergeToTimeline came from applyTimeShift, which always returns a
        // ClippedTimeline; any other timeline throws ClassCastException.
        return ((ClippedTimeline) mergeToTimeline).withTimeline(timelineToMerge);
    }

    @Override
    protected MediaSource createMediaSource(MediaSourceHolder holder, long desiredPeriodStartUtcMs, long preparePositionMs) {
        if (DEBUG) Log.i("WindowPauseLive", "create a new mediasource for desiredPeriodStartUtcMs=" + TimeUtils.formatMillisWithDate(desiredPeriodStartUtcMs) + " preparePositionMs=" + TimeUtils.formatMillisWithDate(preparePositionMs));
        LiveSourceHolder lsHolder = (LiveSourceHolder) holder;
        final long duration = windowSeconds * 1000;
        // The window is centred on the desired position. With 7200 s the duration is 7,200,000 ms,
        // from is start + position - 3,600,000 and to is from + 7,200,000.
        final long fromMs = desiredPeriodStartUtcMs + preparePositionMs - duration / 2;
        final long toMs = fromMs + duration;
        // This is recorded before the url is built. It stays the holder offset unless the playlist
        // later gives a better start in onHolderTimelineChanged.
        lsHolder.windowStartMs = fromMs;
        Uri nextUri = urlCreator.buildUrl(fromMs, toMs);
        if (nextUri == null) {
            Log.e("WindowPauseLive", "url creator returned empty next url");
            // The fallback still keeps windowStartMs at the requested fromMs.
            nextUri = fallbackUri;
        }
        if (DEBUG) Log.i("WindowPauseLive", "Next uri to request: " + nextUri);
        return mediaSourceFactory.createMediaSource(this.getMediaItem().buildUpon().setUri(nextUri).build());
    }

    @Override
    protected MediaSourceHolder createHolder(Object id, ShiftedTimeline timeline) {
        // Every holder is a LiveSourceHolder, which the casts in getHolderOffset and
        // onHolderTimelineChanged depend on.
        return new LiveSourceHolder(id, timeline);
    }

    @Override
    protected long getHolderOffset(MediaSourceHolder holder) {
        // Unset until createMediaSource or the playlist sets it.
        return ((LiveSourceHolder) holder).windowStartMs;
    }

    @Override
    protected boolean shouldRefreshHolder(boolean windowIsDynamic, MediaSourceHolder holder) {
        return true;
    }

    @Override
    protected void onHolderTimelineChanged(MediaSourceHolder holder, Timeline timeline) {
        super.onHolderTimelineChanged(holder, timeline);
        final Timeline.Window firstWindow = timeline.getWindow(0, new Timeline.Window());
        if (firstWindow.manifest instanceof HlsManifest) {
            final HlsManifest manifest = (HlsManifest) firstWindow.manifest;
            final long correctStartTimestamp;
            if (manifest.mediaPlaylist.hasProgramDateTime) {
                correctStartTimestamp = C.usToMs(manifest.mediaPlaylist.startTimeUs);
            } else {
                long newStartTimestamp = C.TIME_UNSET;
                if (!manifest.mediaPlaylist.segments.isEmpty()) {
                    // The first segment's file name must be a plain integer; otherwise, or with no
                    // segments, windowStartMs keeps the requested start.
                    final long probFileStartTime = parseLongOrUnset(extractFileName(manifest.mediaPlaylist.segments.get(0).url));
                    if (probFileStartTime != C.TIME_UNSET) {
                        final long nowMs = getCurrentTimeMs();
                        // read the first segment's file name as milliseconds, seconds or 90 kHz ticks
                        for (int i = 0; i < 3 && newStartTimestamp == C.TIME_UNSET; ++i) {
                            // The first scale whose result lies within 30 days of now wins, so the
                            // order of the scale pairs matters.
                            newStartTimestamp = scaleTimestampIfValid(probFileStartTime, MULTIPLIERS_FROM[i], MULTIPLIERS_TO[i], nowMs);
                        }
                    }
                }
                correctStartTimestamp = newStartTimestamp;
            }
            if (correctStartTimestamp != C.TIME_UNSET) {
                if (DEBUG)
                    Log.d("WindowPauseLive", "Guess window start time to be " + TimeUtils.formatMillisWithDate(correctStartTimestamp) + " ms from playlist");
                ((LiveSourceHolder)holder).windowStartMs = correctStartTimestamp;
            }
        }
        // The timeshift position is set only while still unset. It uses the holder offset, or
        // field windowStartTimeMs of the first window when the offset is unset; nothing happens if both are unset.
        if (firstWindow.isLive() && getTimeshiftPosition() == C.TIME_UNSET) {
            long holderOffset = getHolderOffset(holder);
            if (holderOffset == C.TIME_UNSET) holderOffset = firstWindow.windowStartTimeMs;
            if (holderOffset != C.TIME_UNSET) {
                setTimeshiftPosition(holderOffset + firstWindow.getDefaultPositionMs());
            }
        }
    }

    /**
     * Empty, non-numeric or out-of-range text gives the unset value.
     */
    private static long parseLongOrUnset(final String num) {
        try {
            return Long.parseLong(num);
        } catch (NumberFormatException ignored) {}
        return C.TIME_UNSET;
    }

    private static long scaleTimestampIfValid(long input, long multiplier, long divisor, long nowTimestamp) {
        final long result = Util.scaleLargeTimestamp(input, divisor, multiplier);
        // 30L forces long arithmetic: 30 days is 2,592,000,000 ms, above the int range.
        if (Math.abs(nowTimestamp - result) < 30L * 24 * 60 * 60 * 1000) {
            return result;
        }
        return C.TIME_UNSET;
    }

    /**
     * Paired by index with MULTIPLIERS_TO. Both must keep three entries, the count hard-coded in
     * the loop of onHolderTimelineChanged.
     */
    private static final long[] MULTIPLIERS_FROM = new long[] {
            1, 1,      90
    };
    private static final long[] MULTIPLIERS_TO = new long[] {
            1, 1000,      1
    };

    @Override
    protected Timeline applyTimeShift(Timeline source, MediaSourceHolder holder, long startOverrideUs) {
        // Without a holder only the start override applies.
        final long windowStartOverrideMs = holder == null ? C.TIME_UNSET : getHolderOffset(holder);
        return new ClippedTimeline(
                source, startOverrideUs, windowStartOverrideMs);
    }

    private static final class LiveSourceHolder extends MediaSourceHolder {
        /**
         * Unset until a window is requested for this holder.
         */
        public long windowStartMs = C.TIME_UNSET;

        public LiveSourceHolder(final Object id, final ShiftedTimeline liveTimeline) {
            super(id, liveTimeline);
        }
    }

    /**
     * Controller interface responsible for providing url requests for next window periods
     */
    public interface LiveUrlCreator {
        /**
         * Called when a source is created for a media item, with the uri of that item.
         * @param currentUri the uri of the media item
         * @return true if this is a correct implementation of the controller for this stream
         */
        boolean acceptUri(final Uri currentUri);

        /**
         * A method for creating url with specific start and end position for new media source
         * @param fromMs the start position of the window to be loaded
         * @param toMs the end position of the window to be loaded
         * @return the url used for requesting the window, or null to use the media item's uri
         */
        Uri buildUrl(final long fromMs, final long toMs);
    }

    /**
     * Listener passed to {@link PauseLiveSource}.
     */
    public interface LiveSourceOptions extends PauseLiveSource.PositionListener {
    }
}
