/*
 * Turns a Player.MediaItem into an ExoPlayer MediaSource. createMediaSource first builds an
 * ExoPlayer MediaItem (URI, DRM options, side-loaded subtitles, live speed limits) and then picks
 * a factory by type. For HLS and DASH with timeshift, that factory is wrapped in a pause-live
 * wrapper. Every factory then gets the same error policy and a lazily built DRM session manager,
 * and subtitle sources are merged on top. HTTP data sources carry the item's user agent and
 * headers, and throttling is added when a limit or speed is set. The last source and the
 * live-offset listener are overwritten by each build and cleared by reset; getLiveOffset reads
 * what the wrappers report into that listener.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.caldalin.smlexoplayer.live.LiveOffsetMediaSource;
import tv.caldalin.smlexoplayer.live.PauseLiveDashSource;
import tv.caldalin.smlexoplayer.live.ThrottlingDataSource;
import tv.caldalin.smlexoplayer.live.UdpDataSource;
import tv.caldalin.smlexoplayer.live.WindowPauseLiveSource;
import tv.caldalin.smlexoplayer.time.Clock;

/**
 * Builds a MediaSource for one Player.MediaItem from a numeric type: 0 DASH, 1 SmoothStreaming, 2 HLS, 3
 * MPEG-TS, 4 progressive. It keeps the last built source and live-offset listener until the next
 * build or reset().
 */
final class MediaSourceBuilder {
    private static final String TAG = "MediaSourceBuilder";
    private final Context context;
    /**
     * Built once in the constructor from the context, handler and event listener;
     * getBandwidthMeter only delegates to it.
     */
    private final BandwidthMeterFactory bandwidthMeterFactory;
    /**
     * Default user agent, used for an item whose own userAgent is empty.
     */
    private final String userAgent;

    /**
     * Non-null only after a timeshift HLS or DASH build, so getLiveOffset can tell whether a
     * wrapper is reporting positions.
     */
    private LiveOffsetListener liveOffsetListener;
    /**
     * Last source built by createMediaSource, before any subtitle merging.
     */
    private MediaSource mediaSource;
    /**
     * Queried for the current maximum bitrate when throttling is driven by playback speed.
     */
    private final TrackSelectionHelper trackSelectionHelper;

    public MediaSourceBuilder(Context context, Handler mainHandler,
                              BandwidthMeter.EventListener listener,
                              String userAgent, TrackSelectionHelper trackSelectionHelper) {
        this.context = context;
        this.bandwidthMeterFactory = new BandwidthMeterFactory(context, mainHandler,
            listener);
        this.userAgent = userAgent;
        this.trackSelectionHelper = trackSelectionHelper;
    }

    /**
     * Returns either a DefaultDataSourceFactory over this item's HTTP factory, or a
     * ThrottlingDataSource.Factory wrapping one. The transfer listener is attached at exactly one
     * layer in either case.
     */
    private com.google.android.exoplayer2.upstream.DataSource.Factory createDataSourceFactory(Player.MediaItem item, TransferListener transferListener) {

        // Throttling is added only when downloadLimit or speed is positive. Otherwise one plain
        // factory carries the transfer listener directly.
        if (item.downloadLimit <= 0 && item.speed <= 0) {
            return new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context,
                transferListener,
                createHttpDataSourceFactory(item, transferListener));
        }

        // The inner factories get a null listener; transfer events are wired only through
        // setListener on the throttling layer.
        ThrottlingDataSource.Factory factory = new ThrottlingDataSource.Factory(
            new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, null,
                createHttpDataSourceFactory(item, null)));
        factory.setListener(transferListener);
        // The estimator calls getDownloadLimit each time it runs, so the current max bitrate is
        // used. Example: a limit of 6_000_000 bit/s gives 750_000 bytes/s, logged as 6000 kbit/s
        // (732 KiB/s).
        factory.setBitrateEstimator(() -> {
            long limit = getDownloadLimit(item);
            if (limit > 0) {
                long bytesPerSecond = limit / C.BITS_PER_BYTE;
                Log.i(TAG, "Creating a limiter. Download speed is limited to " + limit / 1000 + " kbit/s (" + bytesPerSecond / 1024 + " KiB/s)");
                return bytesPerSecond;
            }

            // Reached, for example, when speed is positive, no max bitrate is known yet and
            // downloadLimit is 0.
            return -1L;
        });
        return factory;
    }

    /**
     * Returns DrmSessionManager.DRM_UNSUPPORTED without building any callback when the MediaItem has no DRM configuration or Util.SDK_INT is
     * below 18.
     */
    private DrmSessionManager createDrmSessionManager(Player.MediaItem item, MediaItem mediaItem) {
        MediaItem.DrmConfiguration drmConfiguration = mediaItem.playbackProperties.drmConfiguration;
        if (drmConfiguration == null || Util.SDK_INT < 18) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }
        MediaDrmCallback drmCallback;
        // A drmCallback on the item takes precedence. The configuration's request headers are
        // copied only onto the URL-based HttpMediaDrmCallback callback.
        if (item.drmCallback != null) {
            // The item's own callback is wrapped, so the configuration's license URI and request
            // headers are not applied to it.
            drmCallback = new WrappingDrmCallback(item.drmCallback);
        } else {
            // A null license URI gives the callback no default URL. forceDefaultLicenseUri decides
            // whether that URL replaces one carried in the key request. License requests use the
            // item's user agent and headers but no transfer listener.
            HttpMediaDrmCallback httpMediaDrmCallback = new HttpMediaDrmCallback(drmConfiguration.licenseUri == null ? null : drmConfiguration.licenseUri.toString(),
                    drmConfiguration.forceDefaultLicenseUri,
                    createHttpDataSourceFactory(item, null));
            for (Map.Entry<String, String> entry :
                    drmConfiguration.requestHeaders.entrySet()) {
                httpMediaDrmCallback.setKeyRequestProperty(entry.getKey(), entry.getValue());
            }

            drmCallback = httpMediaDrmCallback;
        }

        com.google.android.exoplayer2.drm.DefaultDrmSessionManager.Builder builder = new com.google.android.exoplayer2.drm.DefaultDrmSessionManager.Builder();
        builder.setUuidAndExoMediaDrmProvider(drmConfiguration.uuid, FrameworkMediaDrm.DEFAULT_PROVIDER);
        builder.setMultiSession(drmConfiguration.multiSession);
        builder.setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey);
        // sessionForClearTypes is a List of Integer; Guava's Ints.toArray converts it to the int[]
        // the builder takes.
        builder.setUseDrmSessionsForClearContent(com.google.common.primitives.Ints.toArray(drmConfiguration.sessionForClearTypes));

        com.google.android.exoplayer2.drm.DefaultDrmSessionManager drmSessionManager = builder.build(drmCallback);
        // The key set id from the configuration is handed over with MODE_PLAYBACK, so stored
        // offline keys can be used when it is non-null.
        drmSessionManager.setMode(com.google.android.exoplayer2.drm.DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.getKeySetId());
        return drmSessionManager;
    }

    /**
     * With adjustment off, min and max live speed are both pinned to 1.0, so the player does not
     * change speed to reach its target live offset. Otherwise the builder's defaults are left
     * alone.
     */
    private void applyDefaultPlaybackParameters(MediaItem.Builder mediaItemBuilder, Player.MediaItem mediaItem) {
        if (!mediaItem.liveSpeedAdjustmentEnabled) {
            mediaItemBuilder.setLiveMinPlaybackSpeed(1.0f);
            mediaItemBuilder.setLiveMaxPlaybackSpeed(1.0f);
        }
    }

    /**
     * Converts the item's subtitle entries into MediaItem.Subtitle entries; addSubtitleSources
     * later turns them into side-loaded sources. A null or empty list leaves the builder
     * untouched.
     */
    private void addSubtitles(MediaItem.Builder mediaItemBuilder, Player.MediaItem mediaItem) {
        if (mediaItem.subtitles == null || mediaItem.subtitles.isEmpty()) {
            return;
        }

        List<MediaItem.Subtitle> subtitles = new ArrayList<>();
        // Each entry needs a non-empty uri and mime type; other entries are logged and
        // skipped. Nothing is set when every entry is dropped.
        for (Player.MediaItem.Credentials subtitle: mediaItem.subtitles) {
            if (TextUtils.isEmpty(subtitle.uri) ||
                    TextUtils.isEmpty(subtitle.mimeType)) {
                Log.w(TAG, "Drop incorrect subtitle. Uri: " + subtitle.uri +
                        " type:" + subtitle.mimeType + "  lang: " + subtitle.language);
                continue;
            }
            subtitles.add(new MediaItem.Subtitle(Uri.parse(subtitle.uri),
                    subtitle.mimeType, subtitle.language));
        }

        if (!subtitles.isEmpty())
            mediaItemBuilder.setSubtitles(subtitles);
    }

    private BufferedDataSourceFactory createBufferedDataSourceFactory(TransferListener listener) {
        return new BufferedDataSourceFactory(listener);
    }

    private long getDownloadLimit(Player.MediaItem mediaItem) {
        // With a positive speed and known max bitrate, the limit scales that bitrate. Example:
        // 4_000_000 * 1.5 = 6_000_000. Otherwise downloadLimit is returned unchanged as the limit.
        if (mediaItem.speed > 0) {
            // Read on every call, so a throttler estimate follows the helper's current maximum.
            long bitrate = trackSelectionHelper.getMaxBitrate();
            if (bitrate > 0) {
                return (long) (bitrate * mediaItem.speed);
            }
        }
        return mediaItem.downloadLimit;
    }

    /**
     * Reads the subtitles that addSubtitles put on the built MediaItem. If there are none, the
     * main source is returned unmerged.
     */
    private MediaSource addSubtitleSources(MediaItem mediaItem,
                                             MediaSource mediaSource,
                                             com.google.android.exoplayer2.upstream.DataSource.Factory factory,
                                             LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        List<MediaItem.Subtitle> subtitles = Util.castNonNull(mediaItem.playbackProperties).subtitles;
        if (subtitles.isEmpty()) {
            return mediaSource;

        }
        // Slot 0 holds the main source and subtitle i goes in slot i + 1. For example, two
        // subtitles give an array of length 3.
        MediaSource[] mediaSources = new MediaSource[ subtitles.size() + 1];
        mediaSources[0] = mediaSource;
        SingleSampleMediaSource.Factory singleSampleMediaSourceFactory = new SingleSampleMediaSource.Factory(factory);
        singleSampleMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        for (int i = 0; i < subtitles.size(); i++) {
            // Each subtitle is loaded through the same data source factory as the main media, with
            // an unset duration.
            mediaSources[i + 1] = singleSampleMediaSourceFactory
                    .createMediaSource(subtitles.get(i), C.TIME_UNSET);
        }
        return new MergingMediaSource(mediaSources);
    }

    /**
     * Also used with a null listener for DRM license requests and for the SmoothStreaming and DASH
     * manifest factories, so that traffic is not reported to the transfer listener.
     */
    public HttpDataSource.Factory createHttpDataSourceFactory(Player.MediaItem item, TransferListener listener) {
        // A non-empty item.userAgent replaces the builder's userAgent for this item's requests.
        String userAgent = TextUtils.isEmpty(item.userAgent)  ?
                this.userAgent : item.userAgent;
        com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory httpDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent(userAgent);
        httpDataSourceFactory.setTransferListener(listener);

        // The headers become default request properties, sent with every request made by this
        // factory.
        if (item.requestHeaders != null) {
            httpDataSourceFactory.setDefaultRequestProperties(item.requestHeaders);
        }

        return httpDataSourceFactory;
    }

    /**
     * Only "widevine" and "playready" set a DRM scheme. A null map, a missing or empty type, or
     * any other type returns early, so createDrmSessionManager later sees no DRM configuration and
     * returns DRM_UNSUPPORTED.
     */
    public void configureDrm(MediaItem.Builder mediaItemBuilder, Player.MediaItem mediaItem) {
        if (mediaItem.drmOptions == null) return;

        String drmName = mediaItem.drmOptions.get("type");
        if (TextUtils.isEmpty(drmName)) return;

        UUID drmScheme;
        switch (drmName) {
            case "widevine":
                drmScheme = C.WIDEVINE_UUID;
                break;
            case "playready":
                drmScheme = C.PLAYREADY_UUID;
                break;
            default:
                return;
        }

        mediaItemBuilder.setDrmUuid(drmScheme);
        // A missing "server-url" key sets a null license URI.
        mediaItemBuilder.setDrmLicenseUri(mediaItem.drmOptions.get("server-url"));
        // Only the presence of the "multi-session" key matters; its value is ignored.
        mediaItemBuilder.setDrmMultiSession(mediaItem.drmOptions.containsKey("multi-session"));

        // The token goes out as an X-UDRM-Token header, which createDrmSessionManager copies onto
        // the HttpMediaDrmCallback.
        if (mediaItem.drmOptions.containsKey("token")) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-UDRM-Token", mediaItem.drmOptions.get("token"));
            mediaItemBuilder.setDrmLicenseRequestHeaders(headers);
        }
    }

    /**
     * Builds the ExoPlayer MediaItem before choosing the factory, so the DRM, subtitle and live
     * speed settings reach every type. An unsupported type throws IllegalStateException after the
     * live-offset listener has been cleared, while the mediaSource field still holds the previous
     * source.
     */
    public MediaSource createMediaSource(
            Player.MediaItem mediaItem,
            int type,
            Clock clock,
            com.google.android.exoplayer2.upstream.DataSource.Factory encryptionDataSourceFactory,
            LoadErrorHandlingPolicy loadErrorHandlingPolicy,
            TransferListener listener) {
        liveOffsetListener = null;

        boolean timeshift = mediaItem.pauseLive;
        // A negative offset forces timeshift even when pauseLive is false. The sentinel
        // C.TIME_UNSET does not count as negative here.
        if (mediaItem.offset != C.TIME_UNSET && mediaItem.offset < 0) {
            timeshift = true;
        }

        // Carries the transfer listener and is used for SmoothStreaming chunks, DASH chunks, all
        // HLS loads, progressive media and subtitles. MPEG-TS does not use it.
        com.google.android.exoplayer2.upstream.DataSource.Factory dataSourcesFactory = createDataSourceFactory(mediaItem, listener);

        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(mediaItem.url);
        configureDrm(builder, mediaItem);
        addSubtitles(builder, mediaItem);
        applyDefaultPlaybackParameters(builder, mediaItem);
        MediaItem exoMediaItem = builder.build();
        com.google.android.exoplayer2.source.MediaSourceFactory factory;
        switch (type) {
            // Chunks load through the listener-carrying factory, while the manifest gets its own
            // factory without a listener.
            case 1 : // SmoothStreaming
                factory = new SsMediaSource.Factory(
                    new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(dataSourcesFactory),
                    createDataSourceFactory(mediaItem, null));
                break;
            case 2 : { // HLS
                HlsMediaSource.Factory hlsFactory
                    = new HlsMediaSource.Factory((dataType) -> {
                    // Only C.DATA_TYPE_DRM uses the encryption factory, and only when one was passed.
                    // Every other type uses the main factory.
                    if (encryptionDataSourceFactory != null && dataType == C.DATA_TYPE_DRM) {
                        return encryptionDataSourceFactory.createDataSource();
                    }
                    return dataSourcesFactory.createDataSource();
                });
                // Created once and shared by every extractor this HLS source requests.
                com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory extractorFactory
                        = new com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory(0, false);
                // Caption formats given on the item replace the muxed caption formats of the playlist.
                hlsFactory.setExtractorFactory((uri, format, muxedCaptionFormats, timestampAdjuster,
                        responseHeaders, input) -> extractorFactory.createExtractor(uri, format,
                        mediaItem.formats != null ? mediaItem.formats : muxedCaptionFormats,
                        timestampAdjuster, responseHeaders, input));

                // Timeshift wraps the HLS factory; the wrapper reports positions into
                // liveOffsetListener through setOptions. Without a urlPolicy the wrapper gets a
                // null URL creator.
                if (timeshift) {
                    liveOffsetListener = new LiveOffsetListener();
                    WindowPauseLiveSource.Factory pauseLiveHlsFactory =
                            new WindowPauseLiveSource.Factory(hlsFactory);
                    pauseLiveHlsFactory.setClock(clock);
                    pauseLiveHlsFactory.setUrlCreator(
                            mediaItem.urlPolicy != null ?
                                new LiveUrlResolver(mediaItem.urlPolicy) : null);
                    pauseLiveHlsFactory.setOptions(liveOffsetListener);
                    factory = pauseLiveHlsFactory;
                } else {
                    factory = hlsFactory;
                }
                break;
            }
            case 0 : { // DASH
                com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory chunkSourceFactory
                        = new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourcesFactory);
                // Caption formats given on the item replace the closed-caption formats of the manifest.
                DashMediaSource.Factory dashFactory = new DashMediaSource.Factory
                    ((errorThrower, manifest, periodIndex, adaptationSetIndices, trackSelection, trackType,
                            elapsedRealtimeOffsetMs, enableEventMessageTrack, closedCaptionFormats,
                            playerEmsgHandler, transferListener) -> chunkSourceFactory.createDashChunkSource(
                            errorThrower, manifest, periodIndex, adaptationSetIndices, trackSelection,
                            trackType, elapsedRealtimeOffsetMs, enableEventMessageTrack,
                            mediaItem.formats != null ? mediaItem.formats : closedCaptionFormats,
                            playerEmsgHandler, transferListener),
                    createDataSourceFactory(mediaItem, null));
                // 20000 ms is used as the target live offset when the manifest does not provide
                // one.
                dashFactory.setFallbackTargetLiveOffsetMs(20000L);
                if (mediaItem.settings.window.enabled) {
                    // Defaults to 7_200_000 (two hours in ms). A positive window.durationMs replaces
                    // it, used as given.
                    long maxFragmentDurationMs = 2 * 60 * 60 * 1_000;
                    if (mediaItem.settings.window.durationMs > 0) {
                        maxFragmentDurationMs = mediaItem.settings.window.durationMs;
                    }
                    // Not applied: 2.14.2 has no accumulate-dynamic-manifest mode (no setter for this
                    // duration, no DashManifestParser(window.thresholdUs)).
                }

                // Timeshift wraps the DASH factory, which reports positions to liveOffsetListener
                // through setPositionListener.
                if (timeshift) {
                    liveOffsetListener = new LiveOffsetListener();
                    PauseLiveDashSource.PauseLiveDashSourceFactory pauseLiveDashFactory =
                            new PauseLiveDashSource.PauseLiveDashSourceFactory(dashFactory);
                    pauseLiveDashFactory.setClock(clock);
                    pauseLiveDashFactory.setPositionListener(liveOffsetListener);
                    factory = pauseLiveDashFactory;
                }else {
                    factory = dashFactory;
                }
                break;
            }
            case 3 : { // MPEG-TS
                // Reads through the UDP-backed BufferedDataSourceFactory, so no throttling, user
                // agent or HTTP headers apply here; the transfer listener is attached directly.
                LiveOffsetMediaSource.LiveOffsetMediaSourceFactory mpegtsFactory =
                        new LiveOffsetMediaSource.LiveOffsetMediaSourceFactory(
                                createBufferedDataSourceFactory(listener));
                // Chunkless preparation is allowed only when the item supplies no formats.
                mpegtsFactory.setAllowChunklessPreparation(mediaItem.formats == null);
                mpegtsFactory.setFormats(mediaItem.formats);
                factory = mpegtsFactory;
                break;
            }
            case 4: { // progressive
                // CaptionExtractorsFactory passes the item's caption formats into the TS
                // extractor.
                factory = new ProgressiveMediaSource.Factory(dataSourcesFactory,
                        new CaptionExtractorsFactory(mediaItem.formats));
                break;
            }
            default :
                throw new IllegalStateException("Unsupported type: " + type);
        }
        // Applied after the switch so every type, including the timeshift wrappers, gets the same
        // error policy and DRM session manager.
        factory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        // The DRM session manager is built from the MediaItem the factory passes in, while callback and headers
        // come from the Player.MediaItem.
        factory.setDrmSessionManagerProvider((exoItem) -> createDrmSessionManager(mediaItem, exoItem));
        // The field keeps the source without subtitle sources, so getMediaSource never returns the
        // merged MergingMediaSource.
        mediaSource = factory
                .createMediaSource(exoMediaItem);
        return addSubtitleSources(exoMediaItem, mediaSource, dataSourcesFactory,
            loadErrorHandlingPolicy);
    }

    /**
     * The bandwidth meter is looked up by the item's URL and seeded with its initial bitrate.
     */
    public com.google.android.exoplayer2.upstream.DefaultBandwidthMeter getBandwidthMeter(Player.MediaItem mediaItem) {
        return bandwidthMeterFactory.getBandwidthMeterForUrl(
                mediaItem.url, mediaItem.initialBitrate);
    }

    public long getLiveOffset() {
        // Returns C.TIME_UNSET until a timeshift source reports a position, and again
        // after reset() or a non-timeshift build.
        return  liveOffsetListener == null ? C.TIME_UNSET
            : liveOffsetListener.position;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    /**
     * Afterwards getMediaSource returns null and getLiveOffset returns C.TIME_UNSET until the next
     * build.
     */
    public void reset() {
        liveOffsetListener = null;
        mediaSource = null;
    }

    /**
     * Extractor factory for progressive playback that carries an optional list of caption formats
     * into TS parsing; the list may be null.
     */
    private static final class CaptionExtractorsFactory implements com.google.android.exoplayer2.extractor.ExtractorsFactory {
        private final List<Format> formats;

        public CaptionExtractorsFactory(List<Format> formats) {
            this.formats = formats;
        }

        /**
         * Copies the default extractor list and swaps every TsExtractor entry for one built with the
         * caption flags and formats. Other extractors are left unchanged.
         */
        @Override
        public com.google.android.exoplayer2.extractor.Extractor[] createExtractors() {
            com.google.android.exoplayer2.extractor.Extractor[] extractors
                    = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory().createExtractors();
            // Without formats, the flags stay 0 and the list is empty, so TS extractors are still
            // replaced, but with a default payload reader.
            List<Format> formats = Collections.emptyList();
            int flags = 0;
            if (this.formats != null) {
                // payload reader flag for the supplied caption formats
                flags |= com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_OVERRIDE_CAPTION_DESCRIPTORS;
                formats = this.formats;
            }
            for (int i = 0; i < extractors.length; i++) {
                if (extractors[i] instanceof com.google.android.exoplayer2.extractor.ts.TsExtractor) {
                    extractors[i]
                            = new com.google.android.exoplayer2.extractor.ts.TsExtractor(com.google.android.exoplayer2.extractor.ts.TsExtractor.MODE_SINGLE_PMT,
                            new com.google.android.exoplayer2.util.TimestampAdjuster(0L),
                            new com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory(flags, formats));
                }
            }
            return extractors;
        }

        /**
         * Delegates to the interface default, which falls back to createExtractors(), so URI-aware
         * callers also get the swapped TsExtractor.
         */
        @Override
        public com.google.android.exoplayer2.extractor.Extractor[] createExtractors(Uri uri, Map<String, List<String>> headers) {
            return com.google.android.exoplayer2.extractor.ExtractorsFactory.super.createExtractors(uri, headers);
        }
    }

    /**
     * Receives position updates from both the HLS and DASH live wrappers. The position stays at
     * the C.TIME_UNSET sentinel until the first update.
     */
    private static final class LiveOffsetListener implements WindowPauseLiveSource.LiveSourceOptions,
        PauseLiveDashSource.OffsetDashListener {

        /**
         * Written by the live wrappers through onPositionChanged and read by getLiveOffset.
         */
        private long position = C.TIME_UNSET;

        public LiveOffsetListener() {
        }

        @Override
        public void onPositionChanged(long position) {
            this.position = position;
        }
    }

    /**
     * Creates a new UdpDataSource for each request, with a 4 MiB buffer and a 4000 ms buffer
     * duration, and attaches the same transfer listener to each.
     */
    private static final class BufferedDataSourceFactory implements com.google.android.exoplayer2.upstream.DataSource.Factory {

        private final TransferListener transferListener;

        private final int bufferSizeBytes;
        private final int bufferDurationMs;

        public BufferedDataSourceFactory(TransferListener listener) {
            transferListener = listener;
            bufferSizeBytes = 4 * 1024 * 1024;
            bufferDurationMs = 4 * 1000;
        }

        @Override
        public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
            com.google.android.exoplayer2.upstream.BaseDataSource dataSource = new UdpDataSource(bufferSizeBytes, bufferDurationMs);
            dataSource.addTransferListener(transferListener);
            return dataSource;
        }
    }
}
