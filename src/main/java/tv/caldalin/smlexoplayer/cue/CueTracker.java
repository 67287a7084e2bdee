/*
 * Subclasses fill a shared cue list through clear and addCue when update(Timeline, Object) is
 * called, then report through notifyListener; readers use getCueCount and getCue. update builds
 * the list and must run before the getters return anything. EMPTY has an update that does nothing,
 * so its count stays 0.
 */
package tv.caldalin.smlexoplayer.cue;

import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects cues found in a timeline and notifies a listener when they have been updated.
 */
public abstract class CueTracker {
    /**
     * The listener of EMPTY ignores every index, and EMPTY never adds a cue, so getCueCount() on
     * it returns 0.
     */
    public static final CueTracker EMPTY = new EmptyCueTracker(index -> {});

    private final List<Cue>    cues;
    private final CueListener listener;

    public CueTracker(CueListener listener) {
        this.listener = listener;
        cues          = new ArrayList<>();
    }

    protected void addCue(Cue cue) {
        cues.add(cue);
    }

    public abstract void update(Timeline timeline, Object manifest);

    protected void clear() {
        cues.clear();
    }

    /**
     * The index must be in 0..getCueCount()-1; otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public final Cue getCue(int index) {
        return cues.get(index);
    }

    public final int getCueCount() {
        return cues.size();
    }

    /**
     * The index is passed on unchanged; the tracker does not check it against the cue count.
     */
    protected final void notifyListener(int index) {
        listener.onCuesUpdated(index);
    }

    private static final class EmptyCueTracker extends CueTracker {
        public EmptyCueTracker(CueListener listener) {
            super(listener);
        }

        @Override
        public void update(Timeline timeline, Object manifest) {}
    }

    public interface CueListener {
        public void onCuesUpdated(int index);
    }

    /**
     * Cue is a non-static inner class, so each instance needs an enclosing CueTracker, and a
     * subclass creates it with a plain new Cue(...).
     */
    public class Cue {
        public final long startTimeMs;
        public final long durationMs;
        public final int  windowIndex;

        public Cue(long startTimeMs, long durationMs, int windowIndex) {
            this.startTimeMs  = startTimeMs;
            this.durationMs   = durationMs;
            this.windowIndex  = windowIndex;
        }
    }
}
