package tv.caldalin.smlexoplayer.live;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MaskingMediaPeriod;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.ForwardingTimeline;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import tv.caldalin.smlexoplayer.time.Clock;
import tv.caldalin.smlexoplayer.time.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pause live media source.
 *
 * This class was made to support pause-live behaviour,
 * based on concatenation of several media sources.
 */
abstract class PauseLiveSource extends CompositeMediaSource<PauseLiveSource.MediaSourceHolder> {
  private final static boolean LOG_ENABLED = false;

  /**
   * Listener interface to track changes in playback position.
   */
  public interface PositionListener {
    void onPositionChanged(long position);
  }

  /**
   * Wrapper for a child timeline, which hides the child's real period uid
   * behind a shared placeholder uid.
   */
  public final static class ShiftedTimeline extends ForwardingTimeline {
    /**
     * One placeholder object is shared by every wrapper. A period is told apart only when the
     * placeholder is paired with its holder uid, as toPlaceholderUid does.
     */
    private final static Object PLACEHOLDER_UID = new Object();

    /**
     * Uid of the child's real timeline,
     * which is changed to {@link #PLACEHOLDER_UID}
     * while inserting into parent's timeline.
     */
    private final Object realUid;

    private ShiftedTimeline(Timeline timeline, Object uid) {
      super(timeline);
      realUid = uid;
    }

    /**
     * Create shifted timeline from given timeline,
     * replacing real child's uid by placeholder.
     */
    public static ShiftedTimeline create(Timeline timeline, Object uid) {
      return new ShiftedTimeline(timeline, uid);
    }

    // Overriding methods
    @Override public int getIndexOfPeriod(Object uid) {
      // The placeholder is mapped back to the real uid so the lookup succeeds in the child
      // timeline. Any other uid is passed through unchanged.
      return timeline.getIndexOfPeriod(PLACEHOLDER_UID.equals(uid) ? realUid : uid);
    }

    @Override public Period getPeriod(int index, Period period, boolean setIds) {
      timeline.getPeriod(index, period, setIds);

      // replace real uid by placeholder while querying parent timeline
      if (Util.areEqual(period.uid, realUid)) {
        period.uid = PLACEHOLDER_UID;
      }
      return period;
    }

    @Override public Object getUidOfPeriod(int index) {
      Object uid = timeline.getUidOfPeriod(index);

      // return placeholder uid instead of the real one, which is hidden in this class
      return Util.areEqual(uid, realUid) ? PLACEHOLDER_UID : uid;
    }
    // end of overriding methods

    /**
     * Allow modifying child's timeline,
     * preserving the placeholder and child's real uid.
     */
    public ShiftedTimeline withTimeline(Timeline timeline) {
      // The real uid is carried over, so placeholder period ids already handed out still resolve,
      // as long as the new timeline still contains that uid.
      return new ShiftedTimeline(timeline, realUid);
    }

    /**
     * Return actual child's timeline.
     */
    public Timeline getChildTimeline() {
      return timeline;
    }
  }

  /**
   * Single media source holder representation.
   */
  public static class MediaSourceHolder implements Comparable<MediaSourceHolder> {
    // media source of this holder
    public MediaSource mediaSource;
    public List<MaskingMediaPeriod> periods;

    // start position of the holder's period within the concatenated timeline
    public long startPositionMs;

    // default position of the window the period was created in, or unset
    public long windowDefaultPositionMs;

    // variables for managing the lifecycle
    public boolean timelineReady;
    public boolean prepared;
    public boolean released;

    public final Object uid;
    public ShiftedTimeline timeline;
    private final Timeline.Window window;

    // Constructors
    public MediaSourceHolder(Object uid, ShiftedTimeline timelineWrapper) {
      this.uid = uid;
      timeline = timelineWrapper;
      periods = new ArrayList<>();
      window = new Timeline.Window();
    }

    @Override
    public int compareTo(MediaSourceHolder holder) {
      // need to compare based on timestamp and unique identifier
      if (timeline == null && holder.timeline == null && uid == holder.uid) {
        return 0;
      } else if (timeline == null) {
        return -1;
      } else if (holder.timeline == null) {
        return 1;
      }

      // TreeSet treats a result of 0 as the same element, so holders whose first windows start at
      // the same value are separated by uid hash codes. For example, starts of 1000 and 3000 give
      // -1, and the earlier holder sorts first. The order depends on the timeline, so a holder
      // must leave the set before its timeline changes and be added back afterwards.
      int result = Long.compare(getFirstWindowStartMs(timeline), getFirstWindowStartMs(holder.timeline));
      return result == 0 ? uid.hashCode() - holder.uid.hashCode() : result;
    }

    // A timeline without windows has the unset start, as in TimelineBuilder, and sorts first.
    private long getFirstWindowStartMs(Timeline timeline) {
      return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, window).windowStartTimeMs;
    }
  }

  /**
   * Collects media source timelines into a single timeline,
   * filling gaps between them with placeholder periods.
   */
  private final class TimelineBuilder {
    private final List<Timeline> timelines;
    private final List<Object> uids;
    private final List<Integer> periodOffsets;
    private final List<Integer> windowOffsets;
    private final long endPositionUs;

    private final Timeline.Window window;
    private final Timeline.Period period;

    private int windowCount;
    private int periodCount;
    private long lastEndPositionUs;

    // Constructors
    public TimelineBuilder(long endPositionUs) {
      this.endPositionUs = endPositionUs;
      window = new Timeline.Window();
      period = new Timeline.Period();

      windowCount = 0;
      periodCount = 0;
      timelines = new ArrayList<>();
      uids = new ArrayList<>();
      periodOffsets = new ArrayList<>();
      windowOffsets = new ArrayList<>();

      lastEndPositionUs = 0;
    }

    // Private methods
    private void addTimelineInternal(Timeline timeline, Object uid) {
      timelines.add(timeline);
      periodOffsets.add(periodCount);
      windowOffsets.add(windowCount);

      uids.add(uid);
      periodCount += timeline.getPeriodCount();
      windowCount += timeline.getWindowCount();
    }

    /**
     * End is the first window's start plus the value read from each window. getStartPositionUs
     * leaves window filled with window 0, so the first term comes from that call and the loop
     * starts at index 1. A timeline with no windows gives the sentinel.
     */
    private long computeEndPositionUs(Timeline timeline, Timeline.Window window) {
      if (timeline.getWindowCount() <= 0) {
        return C.TIME_UNSET;
      }

      long endPositionUs = getStartPositionUs(timeline, window) + window.getDurationUs();
      for (int i = 1; i < timeline.getWindowCount(); i++) {
        endPositionUs += timeline.getWindow(i, window).getDurationUs();
      }
      return endPositionUs;
    }

    private long getStartPositionUs(Timeline timeline, Timeline.Window window) {
      return timeline.getWindowCount() > 0 ? C.msToUs(timeline.getWindow(0, window).windowStartTimeMs) : C.TIME_UNSET;
    }

    // Exposed methods
    public TimelineBuilder add(Timeline timeline, Object uid) {
      long startPositionUs = getStartPositionUs(timeline, window);
      // A gap between the previous end and this start is filled with a non-dynamic placeholder
      // period. A timeline without windows has the sentinel start, which is never greater, so no
      // gap is added before it.
      if (lastEndPositionUs < startPositionUs) {
        ShiftedTimeline placeholderTimeline =
            createPeriodTimeline(lastEndPositionUs, startPositionUs, false, period);
        // Each gap gets a fresh uid that matches no entry in holdersByUid, so a period requested
        // inside a gap makes createPeriod() create a new holder for it.
        addTimelineInternal(placeholderTimeline, new Object());
      }
      addTimelineInternal(timeline, uid);
      lastEndPositionUs = computeEndPositionUs(timeline, window);
      return this;
    }

    public ConcatenatedTimeline build() {
      // create period from last media source to desired end position
      if (lastEndPositionUs < endPositionUs) {
        ShiftedTimeline placeholderTimeline =
            createPeriodTimeline(lastEndPositionUs, endPositionUs, false, period);
        addTimelineInternal(placeholderTimeline, new Object());
        lastEndPositionUs = endPositionUs;
      }
      return new ConcatenatedTimeline(windowCount, periodCount,
          timelines, uids, periodOffsets, windowOffsets);
    }
  }

  private final MediaItem mediaItem;
  private final Clock clock;
  private final PositionListener listener;

  private final Set<MediaSourceHolder> holders;
  private final Map<MediaPeriod, MediaSourceHolder> periodHolders;
  private final Map<Object, MediaSourceHolder> holdersByUid;
  private final Timeline.Window window;
  private final Timeline.Period period;

  private ConcatenatedTimeline timeline;
  private boolean started;
  private long timeshiftPosition;

  private Handler handler;

  protected PauseLiveSource(MediaItem mediaItem, Clock clock, PositionListener listener) {
    super();
    this.mediaItem = mediaItem;
    this.clock = clock;
    this.listener = listener;

    // holders are kept sorted by the start of their first window
    holders = new TreeSet<>();
    periodHolders = new IdentityHashMap<>();
    holdersByUid = new HashMap<>();
    window = new Timeline.Window();
    period = new Timeline.Period();

    timeshiftPosition = C.TIME_UNSET;
  }

  // Helper static methods
  /**
   * Creates a wrapped single-period timeline covering the range
   * from the given start position to the given end position.
   */
  private ShiftedTimeline createPeriodTimeline(long startPositionUs, long endPositionUs,
                                               boolean isDynamic, Timeline.Period period) {
    long durationUs = endPositionUs - startPositionUs;

    ForwardingTimeline periodTimeline = new SinglePeriodEventTimeline(
        startPositionUs,
        durationUs,
        isDynamic ? Math.max(0, durationUs - 30000L) : 0,
        mediaItem);

    // The period is fetched with ids set so that its uid can become the wrapper's real uid.
    Object uid = periodTimeline.getPeriod(0, period, true).uid;
    return ShiftedTimeline.create(wrapTimeline(periodTimeline), uid);
  }

  private ConcatenatedTimeline buildTimeline(Collection<MediaSourceHolder> holders,
                                             long endPositionMs) {
    TimelineBuilder builder = new TimelineBuilder(C.msToUs(endPositionMs));
    for (MediaSourceHolder holder: holders) {
      builder.add(holder.timeline, holder.uid);
    }
    return builder.build();
  }

  private static Object toPeriodUid(MediaSourceHolder holder, Object periodUid) {
    Object childPeriodUid = ConcatenatedTimeline.getPeriodUid(periodUid);

    // replace placeholder period uid by the real one of the child
    if (childPeriodUid.equals(ShiftedTimeline.PLACEHOLDER_UID)) {
      childPeriodUid = holder.timeline.realUid;
    }

    return childPeriodUid;
  }

  private static Object toPlaceholderUid(MediaSourceHolder holder, Object childPeriodUid) {
    Object placeholderUid =
        holder.timeline.realUid.equals(childPeriodUid)
            ? ShiftedTimeline.PLACEHOLDER_UID
            : childPeriodUid;
    // The holder uid is combined into the period uid so that createPeriod() can find the owning holder again
    // through getChildUid. toPeriodUid is the reverse step.
    return ConcatenatedTimeline.createUid(holder.uid, placeholderUid);
  }

  // Helper methods
  protected final long getCurrentTimeMs() {
    return clock.now();
  }

  protected long getTimeshiftPosition() {
    return timeshiftPosition;
  }

  protected long adjustChildPosition(MediaSourceHolder holder, long positionUs) {
    super.getMediaTimeForChildMediaTime(holder, positionUs);
    return positionUs;
  }

  private boolean hasDynamicWindow() {
    for (MediaSourceHolder holder: holders) {
      for (int i = 0; i < holder.timeline.getWindowCount(); i++) {
        if (holder.timeline.getWindow(i, window).isDynamic) {
          return true;
        }
      }
    }
    return false;
  }

  private void refreshTimeline() {
    refreshTimelineAt(getCurrentTimeMs());
  }

  private void refreshTimelineAt(long endPositionMs) {
    // remove released holders (i.e. without open periods) from map and update timeline
    removeReleasedHolders();

    // if nothing to show, then stop scheduled refreshes
    if (holders.isEmpty()) {
      // handler is created in prepareSourceInternal, so no refresh may run before prepareSourceInternal.
      cancelScheduledRefresh();
    }

    timeline = buildTimeline(holders, endPositionMs);

    if (LOG_ENABLED) {
      Log.v("PauseLive", "timeline { periods {");
      for (int i = 0; i < timeline.getPeriodCount(); ++i) {
        timeline.getPeriod(i, period, true);
        Log.v("PauseLive", "\t" + ConcatenatedTimeline.describeUid(period.uid) +
            " id: " + period.id +
            ", pos: " + period.getPositionInWindowMs() +
            ", dur: " + period.getDurationMs());
      }
      Log.v("PauseLive", "}");

      Log.v("PauseLive", "windows {");
      for (int i = 0; i < timeline.getWindowCount(); i++) {
        timeline.getWindow(i, window);
        Log.v("PauseLive", "\t[" + i + "] pos: " + window.windowStartTimeMs +
            ", dur: " + window.getDurationMs() +
            ", def: " + window.getDefaultPositionMs() +
            ", dyn: " + window.isDynamic);
      }
      Log.v("PauseLive", "} }");
    }

    // update source with concatenated timeline
    refreshSourceInfo(timeline);
  }

  private void removeReleasedHolders() {
    Iterator<MediaSourceHolder> iterator = holders.iterator();
    while (iterator.hasNext()) {
      MediaSourceHolder holder = iterator.next();

      // remove from map if no periods are active
      if (holder.released) {
        if (LOG_ENABLED) {
          Log.i("PauseLive", "remove media source with uid: " + holder.uid);
        }
        releaseChildSource(holder);
        holdersByUid.remove(holder.uid);
        iterator.remove();
      }
    }
  }

  private void cancelScheduledRefresh() {
    // This clears every callback and message on this handler, not only the refresh.
    handler.removeCallbacksAndMessages(null);
  }

  private void scheduleRefresh() {
    // refresh timeline once per 5 seconds while there are holders
    handler.postDelayed(() -> {
      refreshTimeline();
      if (!holders.isEmpty()) {
        scheduleRefresh();
      }
    }, 5000);
  }

  protected abstract boolean shouldRefreshHolder(boolean windowIsDynamic, MediaSourceHolder holder);

  private boolean isWithinLiveEdge(MediaSourceHolder holder, long startPositionUs) {
    long windowDefaultPositionMs = holder.windowDefaultPositionMs;
    // A sentinel default position is never within the live edge. Otherwise the converted position
    // must be less than 10000 away, so a default of 50000 against 45000 passes.
    return windowDefaultPositionMs != C.TIME_UNSET
        && Math.abs(windowDefaultPositionMs - C.usToMs(startPositionUs)) < 10000L;
  }

  private Timeline wrapTimeline(Timeline timeline) {
    return applyTimeShift(timeline, null, C.TIME_UNSET);
  }

  // exposed methods

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  public void prepareSourceInternal(TransferListener mediaTransferListener) {
    super.prepareSourceInternal(mediaTransferListener);
    // The no-argument Handler binds to the calling thread's Looper, so prepareSourceInternal must run on a Looper
    // thread and refreshes run there.
    handler = new Handler();

    // create dynamic placeholder timeline up to the current time
    long endPositionMs = getCurrentTimeMs();
    ShiftedTimeline placeholderTimeline =
        createPeriodTimeline(0, C.msToUs(endPositionMs), true, period);

    MediaSourceHolder holder = createHolder(new Object(), placeholderTimeline);
    holders.add(holder);
    holdersByUid.put(holder.uid, holder);
    // While started is true, createPeriod() records the window default position. updateHolderTimeline clears
    // it, so holders created later keep the sentinel and never count as within the live edge.
    started = true;

    refreshTimelineAt(endPositionMs);
  }

  @Override
  public void releaseSourceInternal() {
    super.releaseSourceInternal();
    holders.clear();
    holdersByUid.clear();
    cancelScheduledRefresh();
  }

  protected abstract MediaSourceHolder createHolder(Object uid, ShiftedTimeline windowedTimeline);

  protected abstract MediaSource createMediaSource(MediaSourceHolder holder,
                                          long desiredPeriodStartUtcMs, long preparePositionMs);

  protected long getHolderOffset(MediaSourceHolder holder) {
    return C.TIME_UNSET;
  }

  protected int getChildWindowIndexForHolder(MediaSourceHolder holder, int windowIndex) {
    return windowIndex;
  }

  protected Timeline mergeTimeline(Timeline oldTimeline, Timeline newTimeline) {
    return newTimeline;
  }

  /**
   * Additional creation steps or substituting period.
   */
  protected MaskingMediaPeriod createChildMediaPeriod(MediaSource childMediaSource,
                                      MediaSource.MediaPeriodId id, com.google.android.exoplayer2.upstream.Allocator allocator, long startPositionUs) {
    MaskingMediaPeriod mediaPeriod = new MaskingMediaPeriod(id, allocator, startPositionUs);
    mediaPeriod.setMediaSource(childMediaSource);
    return mediaPeriod;
  }

  protected Timeline applyTimeShift(Timeline timeline, MediaSourceHolder holder,
                              long startPositionUs) {
    return timeline;
  }

  protected void setTimeshiftPosition(long timeshiftPositionMs) {
    timeshiftPosition = timeshiftPositionMs;
    if (timeshiftPositionMs != C.TIME_UNSET && listener != null) {
      listener.onPositionChanged(timeshiftPositionMs);
    }
  }

  protected void onHolderTimelineChanged(MediaSourceHolder holder, Timeline timeline) {
  }

  protected void updateHolderTimeline(MediaSourceHolder holder, Timeline newTimeline) {
    // ignore the same timeline reported again by the child source
    ShiftedTimeline holderTimeline = holder.timeline;
    // The identical timeline object reported again changes nothing, and started is left as it is.
    if (holderTimeline.getChildTimeline() == newTimeline) {
      return;
    }
    // we need to reinsert media source into sorted set of holders
    // according to new parameters of its timeline
    holders.remove(holder);
    if (holder.timelineReady) {
      newTimeline = mergeTimeline(holderTimeline.getChildTimeline(), newTimeline);
      holder.timeline = holderTimeline.withTimeline(newTimeline);
    } else if (!newTimeline.isEmpty()) {
      // support only one period inside child media source
      com.google.android.exoplayer2.util.Assertions.checkState(holder.periods.size() <= 1);

      MaskingMediaPeriod periodHolder = holder.periods.isEmpty() ? null : holder.periods.get(0);

      int windowIndex = newTimeline.getFirstWindowIndex(false);
      Timeline.Window window = newTimeline.getWindow(windowIndex, new Timeline.Window());
      long defaultPositionUs = window.getDefaultPositionUs();
      long startPositionUs;
      if (periodHolder != null) {
        onHolderTimelineChanged(holder, newTimeline);
        long positionUs = periodHolder.getPreparePositionUs();
        // if not within live edge then compute position from holder offsets
        if (!window.isDynamic || !isWithinLiveEdge(holder, positionUs)) {
          long startOffsetMs;
          // if window start is not set, then use holder offset
          long windowStartTimeMs = window.windowStartTimeMs;
          if (windowStartTimeMs == C.TIME_UNSET) {
            startOffsetMs = getHolderOffset(holder);
          } else {
            startOffsetMs = windowStartTimeMs;
          }
          // The period position is shifted by the difference between the holder start and the
          // window start. For example, a position of 500 with a converted difference of 2000 gives
          // 2500.
          startPositionUs = positionUs + C.msToUs(holder.startPositionMs)
              - C.msToUs(startOffsetMs);
          // do not start beyond the default position of the window
          if (!shouldRefreshHolder(window.isDynamic, holder) && defaultPositionUs < startPositionUs) {
            startPositionUs = defaultPositionUs;
          }
        } else {
          startPositionUs = defaultPositionUs;
        }
      } else {
        startPositionUs = defaultPositionUs;
      }

      // The window position is turned into a child period uid and an in-period position. That uid
      // becomes the real uid of the new wrapper.
      Pair<Object, Long> periodPosition =
          newTimeline.getPeriodPosition(window, new Timeline.Period(), 0, startPositionUs);

      Object periodUid = periodPosition.first;
      long startPeriodPositionUs = periodPosition.second;

      // The time shift is applied after the start position has been computed from the unshifted
      // timeline.
      newTimeline = applyTimeShift(newTimeline, holder, startPositionUs);
      holder.timeline = ShiftedTimeline.create(newTimeline, periodUid);

      if (periodHolder != null) {
        // update start position for new period
        periodHolder.overridePreparePositionUs(startPeriodPositionUs);

        // replace period uid by the child's one
        MediaSource.MediaPeriodId newId = periodHolder.id;
        Object childPeriodUid = toPeriodUid(holder, newId.periodUid);
        newId = newId.copyWithPeriodUid(childPeriodUid);
        periodHolder.createPeriod(newId);
      }
    } else {
      // empty timeline is wrapped with the placeholder uid
      holder.timeline = ShiftedTimeline.create(wrapTimeline(newTimeline),
          ShiftedTimeline.PLACEHOLDER_UID);
    }
    // insert back on offset to refresh order
    holders.add(holder);
    // From now on, later timelines take the mergeTimeline branch and keep the real uid chosen
    // here.
    holder.timelineReady = true;

    started = false;
    refreshTimeline();
  }

  @Override
  protected void onChildSourceInfoRefreshed(MediaSourceHolder holder,
                   MediaSource source, Timeline newTimeline) {
    updateHolderTimeline(holder, newTimeline);

    // refresh periodically only while there is no dynamic window
    cancelScheduledRefresh();
    if (!hasDynamicWindow()) {
      scheduleRefresh();
    }
  }

  @Override
  protected MediaSource.MediaPeriodId getMediaPeriodIdForChildMediaPeriodId(MediaSourceHolder holder, MediaSource.MediaPeriodId mediaPeriodId) {
    for (int i = 0; i < holder.periods.size(); i++) {
      // Only ids whose windowSequenceNumber field matches one of this holder's periods are translated. Any other id
      // yields null.
      if (holder.periods.get(i).id.windowSequenceNumber == mediaPeriodId.windowSequenceNumber) {
        Object periodUid = toPlaceholderUid(holder, mediaPeriodId.periodUid);
        return mediaPeriodId.copyWithPeriodUid(periodUid);
      }
    }
    return null;
  }

  @Override
  protected long getMediaTimeForChildMediaTime(MediaSourceHolder holder, long offsetPositionUs) {
    adjustChildPosition(holder, offsetPositionUs);
    return offsetPositionUs;
  }

  @Override
  protected int getWindowIndexForChildWindowIndex(MediaSourceHolder holder, int windowIndex) {
    getChildWindowIndexForHolder(holder, windowIndex);
    return windowIndex;
  }

  @Override
  public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, com.google.android.exoplayer2.upstream.Allocator allocator, long startPositionUs) {
    if (LOG_ENABLED) {
      Log.i("PauseLive", "Create period with uid " + ConcatenatedTimeline.describeUid(id.periodUid) +
          " and start position " + TimeUtils.formatMillisWithDate(C.usToMs(startPositionUs)));
    }

    // get right media source holder, containing requested period
    Object uid = ConcatenatedTimeline.getChildUid(id.periodUid);
    MediaSourceHolder holder = holdersByUid.get(uid);
    if (holder == null) {
      // Every child of the concatenated timeline is a ShiftedTimeline, because the builder adds
      // only holder wrappers and placeholders, so the cast holds.
      holder = createHolder(uid, (ShiftedTimeline) timeline.getTimelineForUid(uid));
      holders.add(holder);
      holdersByUid.put(holder.uid, holder);
    }
    // A holder marked released but not yet removed by a refresh is revived here.
    holder.released = false;

    // create media source on first period request
    if (holder.mediaSource == null) {
      timeline.getPeriodByUid(id.periodUid, period);
      timeline.getWindow(period.windowIndex, window);
      holder.startPositionMs = period.getPositionInWindowMs() + window.windowStartTimeMs;
      holder.windowDefaultPositionMs = started
          ? window.getDefaultPositionMs() : C.TIME_UNSET;
      holder.mediaSource = createMediaSource(holder, holder.startPositionMs, C.usToMs(startPositionUs));
    }

    MaskingMediaPeriod periodHolder =
        createChildMediaPeriod(holder.mediaSource, id, allocator, startPositionUs);
    periodHolders.put(periodHolder, holder);
    holder.periods.add(periodHolder);

    // prepare child source if not prepared yet
    if (!holder.prepared) {
      holder.prepared = true;
      prepareChildSource(holder, holder.mediaSource);
    } else if (holder.timelineReady) {
      Object childPeriodUid = toPeriodUid(holder, id.periodUid);
      id = id.copyWithPeriodUid(childPeriodUid);
      periodHolder.createPeriod(id);
    }
    return periodHolder;
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    if (LOG_ENABLED) {
      Log.v("PauseLive", "release period with uid " +
          ConcatenatedTimeline.describeUid(((MaskingMediaPeriod) mediaPeriod).id.periodUid));
    }

    MediaSourceHolder holder = periodHolders.remove(mediaPeriod);
    // Only periods created by createPeriod() are registered in periodHolders.
    com.google.android.exoplayer2.util.Assertions.checkNotNull(holder);
    ((MaskingMediaPeriod) mediaPeriod).releasePeriod();
    holder.periods.remove(mediaPeriod);

    // mark holder as released if no active periods
    if (holder.prepared && holder.periods.isEmpty()) {
      holder.released = true;
    }
  }
}
