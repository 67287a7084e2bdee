/*
 * Plays a live MPEG-TS stream read through one DataSource per period, with no seeking. Preparing
 * the source prepares the DRM manager and publishes a dynamic, non-seekable single-period timeline
 * whose default start lies 1.5 s behind the injected clock. Each seek map change that a
 * MulticastMediaPeriod reports back republishes that timeline from the current clock time. Each
 * period gets a fresh data source, the transfer listener kept from prepare, and a new TsExtractor
 * whose payload reader flags depend on the sideloaded flag and the format list. The nested factory
 * builds instances and passes its chunkless-preparation flag on as the sideloaded flag.
 */
package tv.caldalin.smlexoplayer.live;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import tv.caldalin.smlexoplayer.time.Clock;

import java.util.Collections;
import java.util.List;

public final class LiveOffsetMediaSource extends BaseMediaSource implements
        MulticastMediaPeriod.SeekMapListener {
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final DrmSessionManager drmSessionManager;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final int continueLoadingOffset;
    private final Clock clock;
    private final boolean sideloaded;
    /**
     * Never null after construction: a null list becomes an empty list, which createExtractor
     * checks when choosing flags.
     */
    private final List<Format> formats;

    /**
     * Set by prepareSourceInternal and attached to each data source that createPeriod builds; it
     * is null before preparation.
     */
    private TransferListener transferListener;

    /**
     * Holds the drop counter of the most recent UdpDataSource built by createPeriod; it stays null
     * until then and is not replaced when the data source is of another type.
     */
    private UdpDataSource.DropCounter dropCounter;

    private LiveOffsetMediaSource(MediaItem mediaItem,
            DataSource.Factory dataSourceFactory,
            DrmSessionManager drmSessionManager,
            LoadErrorHandlingPolicy loadErrorHandlingPolicy,
            int continueLoadingOffset,
            Clock clock,
            boolean sideloaded,
            List<Format> formats) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.continueLoadingOffset = continueLoadingOffset;
        this.clock = clock;
        this.sideloaded = sideloaded;
        this.formats = formats == null ? Collections.emptyList() : formats;
    }

    private Extractor createExtractor() {
        // Only FLAG_ALLOW_NON_IDR_KEYFRAMES is used when sideloaded is set and no formats were
        // given. Every other combination adds FLAG_OVERRIDE_CAPTION_DESCRIPTORS.
        int flags = sideloaded && formats.isEmpty()
                ? DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                : DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_OVERRIDE_CAPTION_DESCRIPTORS;
        // The list serves as the closed-caption formats; with FLAG_OVERRIDE_CAPTION_DESCRIPTORS
        // the reader uses this list instead of the caption descriptors found in the stream.
        final DefaultTsPayloadReaderFactory elementaryTsReader = new DefaultTsPayloadReaderFactory(flags, formats);
        // MODE_SINGLE_PMT reads a single program, and a TimestampAdjuster starting at 0 shifts
        // sample timestamps so output begins at zero.
        return new TsExtractor(
                TsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0), elementaryTsReader);
    }

    // Stays null: ExoPlayer 2.14.2's TsExtractor keeps no continuity counters, so none are reported.
    private ContinuityCounters continuityCounters;


    private void refreshTimeline() {
        final long eventTimeMs = clock.now();

        // E.g. clock.now() = 1_000_000 ms gives 998_500 ms, which is 998_500_000 us as the
        // window's default start position, so playback starts 1.5 s behind the clock.
        final long windowDefaultStartPositionUs = C.msToUs(eventTimeMs -
                1_500);
        // Durations are unset and the window is dynamic and not seekable, so the player sees an
        // open-ended live window with no fixed end.
        final SinglePeriodTimeline timeline = new SinglePeriodTimeline(
                0,
                0,
                C.TIME_UNSET,
                C.TIME_UNSET,
                C.TIME_UNSET,
                0,
                windowDefaultStartPositionUs,
                false, /* isSeekable */
                true, /* isDynamic */
                null, /* manifest */
                mediaItem,
                mediaItem.liveConfiguration
        );
        refreshSourceInfo(timeline);
    }

    @Override
    public void prepareSourceInternal(TransferListener transferListener) {
        this.transferListener = transferListener;
        // Prepared here and released in releaseSourceInternal, which keeps the two calls paired
        // over the source's lifetime.
        drmSessionManager.prepare();
        refreshTimeline();
    }

    /**
     * Returns null until createPeriod has built a UdpDataSource.
     */
    public UdpDataSource.DropCounter getOverrunCounter() {
        return dropCounter;
    }

    public ContinuityCounters getContinuityCounters() {
        return continuityCounters;
    }

    /** Continuity counter errors per track type, as the patched TsExtractor counted them. */
    public static final class ContinuityCounters {
        public int video;
        public int audio;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator,
            long startPositionUs) {
        // A new data source is made for every period, so periods never share one.
        final DataSource dataSource = dataSourceFactory.createDataSource();

        // transferListener is null when createPeriod runs before prepareSourceInternal, and the
        // data source is then used without one.
        if (null != transferListener)
            dataSource.addTransferListener(transferListener);

        if (dataSource instanceof UdpDataSource) {
            dropCounter = ((UdpDataSource) dataSource).getDropCounter();
        }

        // Passing this as the listener routes seek map changes back to onSeekMapChanged, which
        // republishes the timeline.
        return new MulticastMediaPeriod(
                mediaItem.playbackProperties.uri,
                dataSource,
                createExtractor(),
                drmSessionManager,
                createDrmEventDispatcher(id),
                loadErrorHandlingPolicy,
                createEventDispatcher(id),
                this,
                allocator,
                mediaItem.playbackProperties.customCacheKey,
                continueLoadingOffset, clock);
    }

    @Override
    public void onSeekMapChanged(long durationUs, boolean isSeekable) {
        // The reported duration and seekability are not used; the timeline keeps its unset
        // durations, and only the default position moves with the clock.
        refreshTimeline();
    }

    @Override
    public void releaseSourceInternal() {
        drmSessionManager.release();
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((MulticastMediaPeriod) mediaPeriod).release();
    }

    /**
     * Collects settings and hands them to each new LiveOffsetMediaSource. The DRM manager comes
     * from the provider for each media item, and a null clock falls back to the system clock.
     */
    public static final class LiveOffsetMediaSourceFactory implements
            MediaSourceFactory {

        private final DataSource.Factory dataSourceFactory;

        private DrmSessionManagerProvider drmSessionManagerProvider;
        private Clock clock;

        private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        private int continueLoadingOffset;
        /**
         * Passed to the source as its sideloaded flag, which chooses the extractor flags; it
         * defaults to true.
         */
        private boolean allowChunklessPreparation;
        /**
         * Null by default, and the source turns null into an empty list.
         */
        private List<Format> formats;

        /**
         * Creates a new factory with the provided data source factory, a default {@link
         * DrmSessionManagerProvider} and the default {@link DefaultLoadErrorHandlingPolicy} used for
         * handling load errors.
         *
         * @param dataSourceFactory The factory from which the DataSource to download the stream will be
         * created.
         */
        public LiveOffsetMediaSourceFactory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
            this.loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            // 10 * 1024 * 1024 = 10_485_760; createMediaSource passes this value as the source's
            // continueLoadingOffset.
            this.continueLoadingOffset = 10 * 1024 * 1024;
            this.allowChunklessPreparation = true;
            this.formats = null;
        }

        /**
         * Sets the {@link DrmSessionManagerProvider} for this media source; {@code null} restores the
         * default one.
         *
         * @param drmSessionManagerProvider The {@link DrmSessionManagerProvider}.
         * @return This factory, for convenience.
         */
        public LiveOffsetMediaSourceFactory setExtractorsFactory(
                DrmSessionManagerProvider drmSessionManagerProvider) {
            this.drmSessionManagerProvider = drmSessionManagerProvider != null ? drmSessionManagerProvider
                    : new DefaultDrmSessionManagerProvider();
            return this;
        }

        public LiveOffsetMediaSourceFactory setAllowChunklessPreparation(
                boolean allowChunklessPreparation) {
            this.allowChunklessPreparation = allowChunklessPreparation;
            return this;
        }

        /**
         * Sets the {@link LoadErrorHandlingPolicy} for this media source.
         *
         * @param loadErrorHandlingPolicy The {@link LoadErrorHandlingPolicy}.
         * @return This factory, for convenience.
         */
        @Override
        public LiveOffsetMediaSourceFactory setLoadErrorHandlingPolicy(
                LoadErrorHandlingPolicy loadErrorHandlingPolicy) {

            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        public LiveOffsetMediaSourceFactory setFormats(List<Format> formats) {
            this.formats = formats;
            return this;
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // Builds a new source on every call, with a DRM manager obtained from
            // drmSessionManagerProvider for this item.
            return new LiveOffsetMediaSource(mediaItem,
                    dataSourceFactory,
                    drmSessionManagerProvider.get(mediaItem),
                    loadErrorHandlingPolicy, continueLoadingOffset,
                    clock != null ? clock : Clock.SYSTEM_CLOCK,
                    allowChunklessPreparation, formats
            );
        }

        @Override
        public int[] getSupportedTypes() {
            // Only TYPE_OTHER is declared, since the source feeds a raw transport stream into a
            // TsExtractor.
            return new int[] {C.TYPE_OTHER};
        }

        @Override
        public MediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            // Delegates to setExtractorsFactory, which stores the provider, or the default one
            // when the argument is null.
            return setExtractorsFactory(drmSessionManagerProvider);
        }

        @Override
        public MediaSourceFactory setDrmSessionManager(DrmSessionManager drmSessionManager) {
            // The given manager is not stored; DRM for created sources comes only from the
            // provider.
            return this;
        }

        @Override
        public MediaSourceFactory setDrmHttpDataSourceFactory(HttpDataSource.Factory drmHttpDataSourceFactory) {
            // Returns this factory without storing the argument.
            return this;
        }

        @Override
        public MediaSourceFactory setDrmUserAgent(String userAgent) {
            // Returns this factory without storing the user agent.
            return this;
        }
    }
}
