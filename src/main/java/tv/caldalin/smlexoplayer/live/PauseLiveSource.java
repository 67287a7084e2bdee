package tv.caldalin.smlexoplayer.live;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.s2.a0;
import com.google.android.exoplayer2.s2.e0;
import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.s2.r;
import com.google.android.exoplayer2.s2.x;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.w2.p0;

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
abstract class PauseLiveSource extends r<PauseLiveSource.MediaSourceHolder> {
  private final static Boolean LOG_ENABLED = Boolean.FALSE;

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
  public final static class ShiftedTimeline extends x {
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

    private ShiftedTimeline(g2 timeline, Object uid) {
      super(timeline);
      realUid = uid;
    }

    /**
     * Create shifted timeline from given timeline,
     * replacing real child's uid by placeholder.
     */
    public static ShiftedTimeline create(g2 timeline, Object uid) {
      return new ShiftedTimeline(timeline, uid);
    }

    // Overriding methods
    @Override public int b(Object uid) {
      // The placeholder is mapped back to the real uid so the lookup succeeds in the child
      // timeline. Any other uid is passed through unchanged.
      return b.b(PLACEHOLDER_UID.equals(uid) ? realUid : uid);
    }

    @Override public b_2 g(int index, b_2 period, boolean setIds) {
      b.g(index, period, setIds);

      // replace real uid by placeholder while querying parent timeline
      if (p0.b(period.b, realUid)) {
        period.b = PLACEHOLDER_UID;
      }
      return period;
    }

    @Override public Object m(int index) {
      Object uid = b.m(index);

      // return placeholder uid instead of the real one, which is hidden in this class
      return p0.b(uid, realUid) ? PLACEHOLDER_UID : uid;
    }
    // end of overriding methods

    /**
     * Allow modifying child's timeline,
     * preserving the placeholder and child's real uid.
     */
    public ShiftedTimeline u(g2 timeline) {
      // The real uid is carried over, so placeholder period ids already handed out still resolve,
      // as long as the new timeline still contains that uid.
      return new ShiftedTimeline(timeline, realUid);
    }

    /**
     * Return actual child's timeline.
     */
    public g2 w() {
      return b;
    }
  }

  /**
   * Single media source holder representation.
   */
  public static class MediaSourceHolder implements Comparable<MediaSourceHolder> {
    // media source of this holder
    public h0 mediaSource;
    public List<a0> periods;

    // start position of the holder's period within the concatenated timeline
    public long startPositionUs;

    // default position of the window the period was created in, or unset
    public long windowDefaultPositionUs;

    // variables for managing the lifecycle
    public boolean timelineReady;
    public boolean prepared;
    public boolean released;

    public final Object uid;
    public ShiftedTimeline timeline;
    private final g2.c_2 window;

    // Constructors
    public MediaSourceHolder(Object uid, ShiftedTimeline timelineWrapper) {
      this.uid = uid;
      timeline = timelineWrapper;
      periods = new ArrayList<>();
      window = new g2.c_2();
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
      // -2000, and the earlier holder sorts first. The order depends on the timeline, so a holder
      // must leave the set before its timeline changes and be added back afterwards.
      long timelineOffsetDiff = timeline.n(0, window).e - holder.timeline.n(0, window).e;
      int result = (int) timelineOffsetDiff;
      return result == 0 ? uid.hashCode() - holder.uid.hashCode() : result;
    }
  }

  /**
   * Collects media source timelines into a single timeline,
   * filling gaps between them with placeholder periods.
   */
  private final class TimelineBuilder {
    private final List<g2> timelines;
    private final List<Object> uids;
    private final List<Integer> periodOffsets;
    private final List<Integer> windowOffsets;
    private final long endPositionUs;

    private final g2.c_2 window;
    private final g2.b_2 period;

    private int windowCount;
    private int periodCount;
    private long lastEndPositionUs;

    // Constructors
    public TimelineBuilder(long endPositionUs) {
      this.endPositionUs = endPositionUs;
      window = new g2.c_2();
      period = new g2.b_2();

      windowCount = 0;
      periodCount = 0;
      timelines = new ArrayList<>();
      uids = new ArrayList<>();
      periodOffsets = new ArrayList<>();
      windowOffsets = new ArrayList<>();

      lastEndPositionUs = 0;
    }

    // Private methods
    private void addTimelineInternal(g2 timeline, Object uid) {
      timelines.add(timeline);
      periodOffsets.add(periodCount);
      windowOffsets.add(windowCount);

      uids.add(uid);
      periodCount += timeline.i();
      windowCount += timeline.p();
    }

    /**
     * End is the first window's start plus the value read from each window. getStartPositionUs
     * leaves window filled with window 0, so the first term comes from that call and the loop
     * starts at index 1. A timeline with no windows gives the sentinel.
     */
    private long computeEndPositionUs(g2 timeline, g2.c_2 window) {
      if (timeline.p() <= 0) {
        return -9223372036854775807L;
      }

      long endPositionUs = getStartPositionUs(timeline, window) + window.e();
      for (int i = 1; i < timeline.p(); i++) {
        endPositionUs += timeline.n(i, window).e();
      }
      return endPositionUs;
    }

    private long getStartPositionUs(g2 timeline, g2.c_2 window) {
      return timeline.p() > 0 ? s0.c(timeline.n(0, window).e) : -9223372036854775807L;
    }

    // Exposed methods
    public TimelineBuilder add(g2 timeline, Object uid) {
      long startPositionUs = getStartPositionUs(timeline, window);
      // A gap between the previous end and this start is filled with a non-dynamic placeholder
      // period. A timeline without windows has the sentinel start, which is never greater, so no
      // gap is added before it.
      if (lastEndPositionUs < startPositionUs) {
        ShiftedTimeline placeholderTimeline =
            createPeriodTimeline(lastEndPositionUs, startPositionUs, false, period);
        // Each gap gets a fresh uid that matches no entry in holdersByUid, so a period requested
        // inside a gap makes h() create a new holder for it.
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

  private final h1 player;
  private final Clock clock;
  private final PositionListener listener;

  private final Set<MediaSourceHolder> holders;
  private final Map<e0, MediaSourceHolder> periodHolders;
  private final Map<Object, MediaSourceHolder> holdersByUid;
  private final g2.c_2 window;
  private final g2.b_2 period;

  private ConcatenatedTimeline timeline;
  private boolean started;
  private long timeshiftPosition;

  private Handler handler;

  protected PauseLiveSource(h1 player, Clock clock, PositionListener listener) {
    super();
    this.player = player;
    this.clock = clock;
    this.listener = listener;

    // holders are kept sorted by the start of their first window
    holders = new TreeSet<>();
    periodHolders = new IdentityHashMap<>();
    holdersByUid = new HashMap<>();
    window = new g2.c_2();
    period = new g2.b_2();

    timeshiftPosition = -9223372036854775807L;
  }

  // Helper static methods
  /**
   * Creates a wrapped single-period timeline covering the range
   * from the given start position to the given end position.
   */
  private ShiftedTimeline createPeriodTimeline(long startPositionUs, long endPositionUs,
                                               boolean isDynamic, g2.b_2 period) {
    long durationUs = endPositionUs - startPositionUs;

    x periodTimeline = new SinglePeriodEventTimeline(
        startPositionUs,
        durationUs,
        isDynamic ? Math.max(0, durationUs - 30000L) : 0,
        player);

    // The period is fetched with ids set so that its uid can become the wrapper's real uid.
    g2.b_2 firstPeriod =
        periodTimeline
            .g(0, period, true);
    Object uid = firstPeriod.b;
    ShiftedTimeline timeline =
        ShiftedTimeline.create(
            wrapTimeline(periodTimeline),
            uid);
    return timeline;
  }

  private ConcatenatedTimeline buildTimeline(Collection<MediaSourceHolder> holders,
                                             long endPositionMs) {
    TimelineBuilder builder = new TimelineBuilder(s0.c(endPositionMs));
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
    // The holder uid is combined into the period uid so that h() can find the owning holder again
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
    super.G(holder, positionUs);
    return positionUs;
  }

  private boolean hasDynamicWindow() {
    for (MediaSourceHolder holder: holders) {
      for (int i = 0; i < holder.timeline.p(); i++) {
        if (holder.timeline.n(i, window).h) {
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
      // handler is created in C, so no refresh may run before C.
      cancelScheduledRefresh();
    }

    timeline = buildTimeline(holders, endPositionMs);

    if (LOG_ENABLED) {
      Log.v("PauseLive", "timeline { periods {");
      for (int i = 0; i < timeline.i(); ++i) {
        timeline.g(i, period, true);
        Log.v("PauseLive", "\t" + ConcatenatedTimeline.describeUid(period.b) +
            " id: " + period.a +
            ", pos: " + period.k() +
            ", dur: " + period.g());
      }
      Log.v("PauseLive", "}");

      Log.v("PauseLive", "windows {");
      for (int i = 0; i < timeline.p(); i++) {
        timeline.n(i, window);
        Log.v("PauseLive", "\t[" + i + "] pos: " + window.e +
            ", dur: " + window.d() +
            ", def: " + window.b() +
            ", dyn: " + window.h);
      }
      Log.v("PauseLive", "} }");
    }

    // update source with concatenated timeline
    D(timeline);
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
        L(holder);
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
    long windowPositionUs = holder.windowDefaultPositionUs;
    // A sentinel default position is never within the live edge. Otherwise the converted position
    // must be less than 10000 away, so a default of 50000 against 45000 passes.
    return windowPositionUs != -9223372036854775807L
        && Math.abs(windowPositionUs - s0.d(startPositionUs)) < 10000L;
  }

  private g2 wrapTimeline(g2 timeline) {
    return applyTimeShift(timeline, null, -9223372036854775807L);
  }

  // exposed methods

  @Override
  public h1 a() {
    return player;
  }

  @Override
  public void C(i0 mediaTransferListener) {
    super.C(mediaTransferListener);
    // The no-argument Handler binds to the calling thread's Looper, so C must run on a Looper
    // thread and refreshes run there.
    handler = new Handler();

    // create dynamic placeholder timeline up to the current time
    long endPositionMs = getCurrentTimeMs();
    ShiftedTimeline mediaPeriod =
        createPeriodTimeline(0, s0.c(endPositionMs), true, period);

    MediaSourceHolder holder = createHolder(new Object(), mediaPeriod);
    holders.add(holder);
    holdersByUid.put(holder.uid, holder);
    // While started is true, h() records the window default position. updateHolderTimeline clears
    // it, so holders created later keep the sentinel and never count as within the live edge.
    started = true;

    refreshTimelineAt(endPositionMs);
  }

  @Override
  public void E() {
    super.E();
    holdersByUid.clear();
    cancelScheduledRefresh();
  }

  protected abstract MediaSourceHolder createHolder(Object uid, ShiftedTimeline windowedTimeline);

  protected abstract h0 createMediaSource(MediaSourceHolder holder,
                                          long startPositionUs, long offsetPositionUs);

  protected long getHolderOffset(MediaSourceHolder holder) {
    return -9223372036854775807L;
  }

  protected int getChildWindowIndexForHolder(MediaSourceHolder holder, int windowIndex) {
    return windowIndex;
  }

  protected g2 mergeTimeline(g2 oldTimeline, g2 newTimeline) {
    return newTimeline;
  }

  /**
   * Additional creation steps or substituting period.
   */
  protected a0 createChildMediaPeriod(h0 childMediaSource,
                                      h0.a_2 id, com.google.android.exoplayer2.v2.e_2 allocator, long startPositionUs) {
    a0 mediaPeriod = new a0(id, allocator, startPositionUs, true);
    mediaPeriod.z(childMediaSource);
    return mediaPeriod;
  }

  protected g2 applyTimeShift(g2 timeline, MediaSourceHolder holder,
                              long holderOffsetUs) {
    return timeline;
  }

  protected void setTimeshiftPosition(long timeshiftPositionUs) {
    timeshiftPosition = timeshiftPositionUs;
    if (timeshiftPositionUs != -9223372036854775807L && listener != null) {
      listener.onPositionChanged(timeshiftPositionUs);
    }
  }

  protected void onHolderTimelineChanged(MediaSourceHolder holder, g2 timeline) {
  }

  protected void updateHolderTimeline(MediaSourceHolder holder, g2 newTimeline) {
    // ignore the same timeline reported again by the child source
    ShiftedTimeline holderTimeline = holder.timeline;
    // The identical timeline object reported again changes nothing, and started is left as it is.
    if (holderTimeline.w() == newTimeline) {
      return;
    }
    // we need to reinsert media source into sorted set of holders
    // according to new parameters of its timeline
    holders.remove(holder);
    if (holder.timelineReady) {
      newTimeline = mergeTimeline(holderTimeline.w(), newTimeline);
      holder.timeline = holderTimeline.u(newTimeline);
    } else if (!newTimeline.q()) {
      // support only one period inside child media source
      com.google.android.exoplayer2.w2.g.g(holder.periods.size() <= 1);

      a0 periodHolder = holder.periods.isEmpty() ? null : holder.periods.get(0);

      int windowIndex = newTimeline.a(false);
      g2.c_2 window = newTimeline.n(windowIndex, new g2.c_2());
      long defaultPositionUs = window.c();
      long startPositionUs;
      if (periodHolder != null) {
        onHolderTimelineChanged(holder, newTimeline);
        long positionUs = periodHolder.p();
        // if not within live edge then compute position from holder offsets
        if (!window.h || !isWithinLiveEdge(holder, positionUs)) {
          long startOffsetUs;
          // if window start is not set, then use holder offset
          long windowPositionUs = window.e;
          if (windowPositionUs == -9223372036854775807L) {
            startOffsetUs = getHolderOffset(holder);
          } else {
            startOffsetUs = windowPositionUs;
          }
          // The period position is shifted by the difference between the holder start and the
          // window start. For example, a position of 500 with a converted difference of 2000 gives
          // 2500.
          startPositionUs = positionUs + s0.c(holder.startPositionUs)
              - s0.c(startOffsetUs);
          // do not start beyond the default position of the window
          if (!shouldRefreshHolder(window.h, holder) && defaultPositionUs < startPositionUs) {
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
          newTimeline.j(window, new g2.b_2(), 0, startPositionUs);

      Object periodUid = periodPosition.first;
      long startPeriodPositionUs = periodPosition.second;

      // The time shift is applied after the start position has been computed from the unshifted
      // timeline.
      newTimeline = applyTimeShift(newTimeline, holder, startPositionUs);
      holder.timeline = ShiftedTimeline.create(newTimeline, periodUid);

      if (periodHolder != null) {
        // update start position for new period
        periodHolder.x(startPeriodPositionUs);

        // replace period uid by the child's one
        h0.a_2 newId = periodHolder.b;
        Object childPeriodUid = toPeriodUid(holder, newId.a);
        newId = newId.c(childPeriodUid);
        periodHolder.c(newId);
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
  protected void J(MediaSourceHolder holder,
                   h0 source, g2 newTimeline) {
    updateHolderTimeline(holder, newTimeline);

    // refresh periodically only while there is no dynamic window
    cancelScheduledRefresh();
    if (!hasDynamicWindow()) {
      scheduleRefresh();
    }
  }

  @Override
  protected h0.a_2 F(MediaSourceHolder holder, h0.a_2 mediaPeriodId) {
    for (int i = 0; i < holder.periods.size(); i++) {
      // Only ids whose d field matches one of this holder's periods are translated. Any other id
      // yields null.
      if (holder.periods.get(i).b.d == mediaPeriodId.d) {
        Object periodUid = toPlaceholderUid(holder, mediaPeriodId.a);
        return mediaPeriodId.c(periodUid);
      }
    }
    return null;
  }

  @Override
  protected long G(MediaSourceHolder holder, long offsetPositionUs) {
    adjustChildPosition(holder, offsetPositionUs);
    return offsetPositionUs;
  }

  @Override
  protected int H(MediaSourceHolder holder, int windowIndex) {
    getChildWindowIndexForHolder(holder, windowIndex);
    return windowIndex;
  }

  @Override
  public e0 h(h0.a_2 id, com.google.android.exoplayer2.v2.e_2 allocator, long startPositionUs) {
    if (LOG_ENABLED) {
      Log.i("PauseLive", "Create period with uid " + ConcatenatedTimeline.describeUid(id.a) +
          " and start position " + TimeUtils.formatMillisWithDate(s0.d(startPositionUs)));
    }

    // get right media source holder, containing requested period
    Object uid = ConcatenatedTimeline.getChildUid(id.a);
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
      timeline.h(id.a, period);
      timeline.n(period.c, window);
      holder.startPositionUs = period.k() + window.e;
      holder.windowDefaultPositionUs = started
          ? window.b() : -9223372036854775807L;
      holder.mediaSource = createMediaSource(holder, holder.startPositionUs, s0.d(startPositionUs));
    }

    a0 periodHolder =
        createChildMediaPeriod(holder.mediaSource, id, allocator, startPositionUs);
    periodHolders.put(periodHolder, holder);
    holder.periods.add(periodHolder);

    // prepare child source if not prepared yet
    if (!holder.prepared) {
      holder.prepared = true;
      K(holder, holder.mediaSource);
    } else if (holder.timelineReady) {
      Object wrappedPeriodUid = toPeriodUid(holder, id.a);
      id = id.c(wrappedPeriodUid);
      h0.a_2 newPeriodID = id;
      periodHolder.c(newPeriodID);
    }
    return periodHolder;
  }

  @Override
  public void n(e0 mediaPeriod) {
    if (LOG_ENABLED) {
      Log.v("PauseLive", "release period with uid " +
          ConcatenatedTimeline.describeUid(((a0) mediaPeriod).b.a));
    }

    Object holderObject = periodHolders.remove(mediaPeriod);
    // Only periods created by h() are registered in periodHolders.
    com.google.android.exoplayer2.w2.g.e(holderObject);
    MediaSourceHolder holder = (MediaSourceHolder) holderObject;
    ((a0) mediaPeriod).y();
    holder.periods.remove(mediaPeriod);

    // mark holder as released if no active periods
    if (holder.prepared && holder.periods.isEmpty()) {
      holder.released = true;
    }
  }
}
