package tv.caldalin.smlexoplayer.cue;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.EventStream;

import java.util.List;

/**
 * Collects SCTE-35 cues from the event streams of the DASH manifests in a timeline.
 */
public final class DashCueTracker extends CueTracker {
    private Timeline      timeline;
    /**
     * These two holders are refilled for each window and period, so cues copy the values out
     * instead of keeping references.
     */
    private final Timeline.Window window;
    private final Timeline.Period  period;

    public DashCueTracker(CueListener listener) {
        super(listener);

        window = new Timeline.Window();
        period = new Timeline.Period();
    }

    /**
     * Only the first stream with the SCTE-35 scheme is used; returns null when none matches. The
     * constant comes first in equals, so a null scheme just fails to match.
     */
    private EventStream findScte35Event(List<EventStream> eventStreams) {
        for (int eventStreamIndex = 0; eventStreamIndex < eventStreams.size(); eventStreamIndex++) {
            EventStream eventStream = eventStreams.get(eventStreamIndex);

            if ("urn:scte:scte35:2013:bin".equals(eventStream.schemeIdUri)) {
                return eventStream;
            }
        }

        return null;
    }

    /**
     * The start time is presentationTimeUs converted by C.usToMs plus positionInWindowMs; the
     * duration is taken from the event unchanged.
     */
    private Cue createCue(long presentationTimeUs, com.google.android.exoplayer2.metadata.emsg.EventMessage event, int windowIndex,
                          long positionInWindowMs, long windowDurationMs) {
        return new Cue(C.usToMs(presentationTimeUs) + positionInWindowMs, event.durationMs, windowIndex);
    }

    private void processPeriod(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, Timeline.Window window,
                               int windowIndex) {
        for (int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {
            EventStream eventStream = findScte35Event(manifest.getPeriod(periodIndex).eventStreams);

            if (eventStream != null) {
                timeline.getPeriod(window.firstPeriodIndex + periodIndex, period);

                // Entries of events and presentationTimesUs are read in step, so presentationTimesUs must have at least as many entries as
                // events.
                for (int eventIndex = 0; eventIndex < eventStream.events.length; eventIndex++) {
                    Cue cue = createCue(eventStream.presentationTimesUs[eventIndex], eventStream.events[eventIndex],
                                        windowIndex, period.getPositionInWindowMs(), window.getDurationMs());

                    if (cue != null) {
                        addCue(cue);
                    }
                }
            }
        }
    }

    /**
     * Only windows whose manifest is the DASH manifest type produce cues; the window index is stored in
     * the cue.
     */
    private void processWindow(Timeline.Window window, int windowIndex) {
        if (window.manifest instanceof com.google.android.exoplayer2.source.dash.manifest.DashManifest) {
            processPeriod((com.google.android.exoplayer2.source.dash.manifest.DashManifest) window.manifest, window, windowIndex);
        }
    }

    @Override
    public void update(Timeline timeline, Object manifest) {
        // Cues are only rebuilt when the timeline has changed.
        if ((this.timeline != null) && this.timeline.equals(timeline)) {
            return;
        }

        // Cues are dropped before the new timeline is stored, so a rebuild never mixes cues from
        // two timelines.
        clear();
        this.timeline = timeline;

        for (int i = 0; i < timeline.getWindowCount(); i++) {
            timeline.getWindow(i, window);
            processWindow(window, i);
        }

        // Always reports index 0 after a full rebuild, even when no cues were found.
        notifyListener(0);
    }
}
