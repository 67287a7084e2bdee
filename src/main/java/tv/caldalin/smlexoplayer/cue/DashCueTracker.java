package tv.caldalin.smlexoplayer.cue;

import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.source.dash.l.e_2;

import java.util.List;

/**
 * Collects SCTE-35 cues from the event streams of the DASH manifests in a timeline.
 */
public final class DashCueTracker extends CueTracker {
    private g2      timeline;
    /**
     * These two holders are refilled for each window and period, so cues copy the values out
     * instead of keeping references.
     */
    private final g2.c_2 window;
    private final g2.b_2  period;

    public DashCueTracker(CueListener listener) {
        super(listener);

        window = new g2.c_2();
        period = new g2.b_2();
    }

    /**
     * Only the first stream with the SCTE-35 scheme is used; returns null when none matches. The
     * constant comes first in equals, so a null scheme just fails to match.
     */
    private e_2 findScte35Event(List<e_2> eventStreams) {
        for (int eventStreamIndex = 0; eventStreamIndex < eventStreams.size(); eventStreamIndex++) {
            e_2 eventStream = eventStreams.get(eventStreamIndex);

            if ("urn:scte:scte35:2013:bin".equals(eventStream.c)) {
                return eventStream;
            }
        }

        return null;
    }

    /**
     * startTimeUs is the periodStartMs value converted by s0.d plus positionInWindowUs; durationUs
     * is taken from the event unchanged.
     */
    private Cue createCue(long periodStartMs, com.google.android.exoplayer2.q2.j.a_2 event, int periodIndex,
                          long positionInWindowUs, long windowDefaultPositionUs) {
        long startTimeUs = s0.d(periodStartMs) + positionInWindowUs;
        long durationUs  = event.d;

        return new Cue(startTimeUs, durationUs, periodIndex);
    }

    private void processPeriod(com.google.android.exoplayer2.source.dash.l.b_2 dashPeriod, g2.c_2 window,
                               int periodIndex) {
        for (int adaptationSetIndex = 0; adaptationSetIndex < dashPeriod.e(); adaptationSetIndex++) {
            e_2 eventStream = findScte35Event(dashPeriod.d(adaptationSetIndex).d);

            if (eventStream != null) {
                timeline.f(window.n + adaptationSetIndex, period);

                // Entries of a and b are read in step, so b must have at least as many entries as
                // a.
                for (int eventIndex = 0; eventIndex < eventStream.a.length; eventIndex++) {
                    Cue cue = createCue(eventStream.b[eventIndex], eventStream.a[eventIndex],
                                        periodIndex, period.k(), window.d());

                    if (cue != null) {
                        addCue(cue);
                    }
                }
            }
        }
    }

    /**
     * Only windows whose c is the DASH manifest type produce cues; the window index is stored as
     * the cue's periodIndex.
     */
    private void processWindow(g2.c_2 window, int windowIndex) {
        if (window.c instanceof com.google.android.exoplayer2.source.dash.l.b_2) {
            processPeriod((com.google.android.exoplayer2.source.dash.l.b_2) window.c, window, windowIndex);
        }
    }

    @Override
    public void update(g2 timeline, Object manifest) {
        // Cues are only rebuilt when the timeline has changed.
        if ((this.timeline != null) && this.timeline.equals(timeline)) {
            return;
        }

        // Cues are dropped before the new timeline is stored, so a rebuild never mixes cues from
        // two timelines.
        clear();
        this.timeline = timeline;

        for (int i = 0; i < timeline.p(); i++) {
            timeline.n(i, window);
            processWindow(window, i);
        }

        // Always reports index 0 after a full rebuild, even when no cues were found.
        notifyListener(0);
    }
}
