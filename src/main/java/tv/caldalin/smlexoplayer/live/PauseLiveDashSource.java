/*
 * Builds each chunk of a pausable live DASH stream by asking the server for the manifest at a time
 * offset, sent as an offset query parameter in seconds. It then checks whether the returned window
 * really lies at that offset. The base PauseLiveSource owns the holders and the timeshift
 * position. This subclass supplies OffsetChunk holders, stores the requested offset on each one in
 * createMediaSource, and reads it back in onHolderTimelineChanged when the delegate's timeline
 * arrives. A holder judged to be at the live edge is marked playingLive and is no longer
 * refreshed, and the first window fixes a correction that later requests add to their offsets.
 */
package tv.caldalin.smlexoplayer.live;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.dash.DashSegmentIndex;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import tv.caldalin.smlexoplayer.time.Clock;

import java.util.Locale;

public class PauseLiveDashSource extends PauseLiveSource {
	private static final boolean DEBUG = false;
	/**
	 * Base manifest URI; each request adds an offset parameter to a copy of it.
	 */
	private final Uri manifestUri;
	/**
	 * Scratch window reused on every timeline change.
	 */
	private final Timeline.Window window;
	private final MediaSourceFactory delegate;
	/**
	 * Window duration minus default position, taken from the first timeline seen. It is
	 * C.TIME_UNSET until then, and createMediaSource uses 20_000 ms in its place.
	 */
	private long offsetCorrectionMs;
	/**
	 * Offset relative to now, negative when behind, at which a returned window was judged live.
	 * Once it is set, holders are compared against it instead of checking their windows.
	 */
	private long knownLiveEdgeMs;

	private PauseLiveDashSource(MediaItem mediaItem, MediaSourceFactory delegate, Clock clock, OffsetDashListener positionListener) {
		super(mediaItem, clock, positionListener);
		this.manifestUri  = mediaItem.playbackProperties.uri;
		this.delegate = delegate;
		window = new Timeline.Window();
		offsetCorrectionMs = C.TIME_UNSET;
		knownLiveEdgeMs = C.TIME_UNSET;
	}

	private static final class OffsetChunk extends MediaSourceHolder {
		/**
		 * shouldRefreshHolder returns false once this is set.
		 */
		public boolean playingLive = false;
		/**
		 * Offset from now requested in createMediaSource; it is capped at 0, so it is zero or
		 * negative.
		 */
		public long requestedOffsetMs = 0;

		public OffsetChunk(Object uid, ShiftedTimeline timeline) {
			super(uid, timeline);
		}
	}

	@Override
	protected MediaSourceHolder createHolder(Object uid, ShiftedTimeline timeline) {
		return new OffsetChunk(uid, timeline);
	}

	/**
	 * Takes the last period and prefers its video adaptation set, then audio, then the first set.
	 * It reads the duration of the last segment of that set's first representation. It returns
	 * C.TIME_UNSET for a non-DASH manifest, a period without adaptation sets, or a set without
	 * representations.
	 */
	private long computeLastSegmentDurationMs(Object manifest) {
		if (manifest instanceof DashManifest) {
			final DashManifest dashManifest = (DashManifest) manifest;
			final int periodIndex = dashManifest.getPeriodCount() - 1;
			final Period period = dashManifest.getPeriod(periodIndex);
			int adaptationSetIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
			if (adaptationSetIndex == C.INDEX_UNSET) {
				adaptationSetIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_AUDIO);
			}
			if (adaptationSetIndex == C.INDEX_UNSET && !period.adaptationSets.isEmpty()) {
				adaptationSetIndex = 0;
			}
			if (adaptationSetIndex == C.INDEX_UNSET) {
				return C.TIME_UNSET; // Empty Period.
			}
			AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
			if (adaptationSet.representations.isEmpty()) {
				return C.TIME_UNSET; // AdaptationSet has no representations.
			}
			final DashSegmentIndex segmentIndex = adaptationSet.representations.get(0).getIndex();
			// With getFirstSegmentNum() = 100 and getSegmentCount(...) = 5 this is 100 + 5 - 1 = 104.
			final long lastSegmentNumber = segmentIndex.getFirstSegmentNum()
					+ segmentIndex.getSegmentCount(dashManifest.getPeriodDurationUs(periodIndex))
					- 1;
			final long lastSegmentDurationUs = segmentIndex.getDurationUs(lastSegmentNumber, dashManifest.getPeriodDurationUs(periodIndex));
			return C.usToMs(lastSegmentDurationUs);
		}
		return C.TIME_UNSET;
	}

	@Override
	protected void onHolderTimelineChanged(MediaSourceHolder mediaSourceHolder, Timeline timeline) {
		// The base class handles the new timeline first. This method then only updates the
		// holder's live flag, the known edge and possibly the timeshift position.
		super.onHolderTimelineChanged(mediaSourceHolder, timeline);

		final OffsetChunk offsetHolder = (OffsetChunk) mediaSourceHolder;

		final long now = getCurrentTimeMs();

		timeline.getWindow(0, window);

		if (offsetCorrectionMs == C.TIME_UNSET)
		{
			// E.g. a 30_000 ms window with default position 25_000 ms gives 5_000 ms, which is
			// kept for all later requests.
			offsetCorrectionMs = window.getDurationMs() - window.getDefaultPositionMs();
			if (DEBUG) Log.d("OffsetPauseLive", "Set offset correction to " + offsetCorrectionMs + " ms");
		}

		if (knownLiveEdgeMs != C.TIME_UNSET)
		{
			// Offsets are zero or negative, so a request at or nearer to now than the known edge
			// (e.g. -3_000 against -5_000) is marked live without looking at the window.
			if (offsetHolder.requestedOffsetMs >= knownLiveEdgeMs)
			{
				if (DEBUG) Log.d("OffsetPauseLive", "We're playing live because requested offset " + offsetHolder.requestedOffsetMs + " ms is larger than known " + knownLiveEdgeMs + " ms");
				offsetHolder.playingLive = true;
			}
		}
		else if (window.windowStartTimeMs != C.TIME_UNSET) // we have reference time point
		{
			// E.g. windowStartTimeMs = 1_000_000, getDurationMs() = 5_000, now = 1_010_000 gives -5_000. A negative error
			// means the result lies further back than requested.
			long resultOffsetMs = window.windowStartTimeMs + window.getDurationMs() - now;

			final long resultErrorMs = resultOffsetMs - offsetHolder.requestedOffsetMs;
			if (resultErrorMs < 0)
			{

				// With requested -2_000, result -5_000 and error -3_000, a 4_000 ms last segment
				// fails both checks and nothing changes. A 2_000 ms segment marks the holder live
				// and records -5_000 as the edge, and an unknown segment duration always marks it
				// live.
				final long lastSegmentDurationMs = computeLastSegmentDurationMs(window.manifest);
				if (lastSegmentDurationMs == C.TIME_UNSET
						|| -resultOffsetMs < lastSegmentDurationMs
						|| -resultErrorMs > lastSegmentDurationMs)
				{
					if (DEBUG) Log.d("OffsetPauseLive", "We're playing live because result offset is " + resultOffsetMs + " ms, instead of requested " + offsetHolder.requestedOffsetMs + " ms");
					offsetHolder.playingLive = true;
					knownLiveEdgeMs = resultOffsetMs;

					// Only a detection made while no timeshift position exists sets one, at the
					// window's default position in wall-clock time.
					if (getTimeshiftPosition() == C.TIME_UNSET) {
						setTimeshiftPosition(window.windowStartTimeMs + window.getDefaultPositionMs());
					}
				}
			}

		}
	}

	@Override
	protected boolean shouldRefreshHolder(boolean windowIsDynamic, MediaSourceHolder mediaSourceHolder) {
		// Refreshes only holders not yet judged live, whatever windowIsDynamic says.
		return ! ((OffsetChunk)mediaSourceHolder).playingLive;
	}

	@Override
	protected MediaSource createMediaSource(
			MediaSourceHolder holder,
			long desiredPeriodStartUtcMs,
			long preparePositionMs) {
		final OffsetChunk offsetHolder = (OffsetChunk) holder;

		// E.g. period start 920_000, prepare position 10_000 and now 1_000_000 give -70_000. Adding the
		// correction (20_000 if unset) gives -50_000, and the result is capped at 0 so it never
		// points ahead of now.
		final long currentOffsetMs = desiredPeriodStartUtcMs - getCurrentTimeMs() + preparePositionMs;
		offsetHolder.requestedOffsetMs = Math.min(currentOffsetMs + (offsetCorrectionMs != C.TIME_UNSET ? offsetCorrectionMs : 20_000), 0);

		// The offset goes out in seconds with three decimals, and Locale.US keeps the decimal
		// point, so -50_000 ms becomes -50.000.
		final Uri uri = manifestUri.buildUpon()
				.appendQueryParameter("offset",
						String.format(Locale.US, "%.3f", (offsetHolder.requestedOffsetMs / 1000.0))
				)
				.build();

		if (DEBUG) Log.i("OffsetPauseLive", "Next uri to request: " + uri);

		// The media item keeps its other properties and only its URI changes, so the delegate
		// builds the source for the offset manifest.
		final MediaItem.Builder builder = getMediaItem().buildUpon();
		builder.setUri(uri);

		return delegate.createMediaSource(builder.build());
	}

	/**
	 * Wraps a delegate factory that builds the actual sources. The DRM and error-policy setters
	 * forward to the delegate and return this factory.
	 */
	public static final class PauseLiveDashSourceFactory implements MediaSourceFactory {

		private final MediaSourceFactory delegate;
		private OffsetDashListener listener;
		private Clock clock;

		public PauseLiveDashSourceFactory(MediaSourceFactory delegate) {
			this.delegate = delegate;
		}

		@Override
		public MediaSource createMediaSource(MediaItem mediaItem) {
			// A null clock falls back to the system clock, and the listener may stay null.
			return new PauseLiveDashSource(mediaItem, delegate, clock != null ? clock : Clock.SYSTEM_CLOCK, listener);
		}

		public PauseLiveDashSourceFactory setPositionListener(OffsetDashListener positionListener) {
			this.listener = positionListener;
			return this;
		}

		public PauseLiveDashSourceFactory setClock(Clock clock) {
			this.clock = clock;
			return this;
		}

		@Override
		public int[] getSupportedTypes() {
			// DASH, HLS and SmoothStreaming are declared, but computeLastSegmentDurationMs yields
			// a duration only for DASH manifests.
			return new int[] { C.TYPE_DASH, C.TYPE_HLS, C.TYPE_SS };
		}


		@Override
		public PauseLiveDashSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
			delegate.setDrmSessionManagerProvider(drmSessionManagerProvider);
			return this;
		}

		@Override
		public PauseLiveDashSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
			delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
			return this;
		}

		@Override
		public PauseLiveDashSourceFactory setDrmSessionManager(DrmSessionManager sessionManager) {
			delegate.setDrmSessionManager(sessionManager);
			return this;
		}

		@Override
		public PauseLiveDashSourceFactory setDrmHttpDataSourceFactory(HttpDataSource.Factory drmHttpDataSourceFactory) {
			delegate.setDrmHttpDataSourceFactory(drmHttpDataSourceFactory);
			return this;
		}

		@Override
		public PauseLiveDashSourceFactory setDrmUserAgent(String userAgent) {
			delegate.setDrmUserAgent(userAgent);
			return this;
		}
	}

	/**
	 * Adds no members to PositionListener; it is the type the factory accepts and passes on to the
	 * base class.
	 */
	public interface OffsetDashListener extends PositionListener {
	}

}
