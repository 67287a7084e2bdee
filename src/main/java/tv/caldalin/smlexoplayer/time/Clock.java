package tv.caldalin.smlexoplayer.time;

/**
 * Represents a generic interface for signaling the current UTC. Currently used for signaling the UTC for live streams,
 * where the absolute wall clock time of each point of the media source must be known.
 */
public interface Clock {
    /**
     * Reads the device wall clock, with no correction.
     */
    Clock SYSTEM_CLOCK = System::currentTimeMillis;

    /**
     * Get the current set UTC time of the clock. This does not need to be actual system UTC time
     * though this depends on implementation.
     * @return UTC current value in milliseconds
     */
    long now();

    /**
     * General implementation of {@link Clock} that offsets the system's UTC current time with the configured UTC error.
     */
    class OffsetClock implements Clock {
        /**
         * Added on every call, so an offset of 1500 makes now() run 1.5 s ahead of the system
         * clock.
         */
        private final long offsetMs;

        public OffsetClock(long offsetMs) {
            this.offsetMs = offsetMs;
        }

        @Override
        public long now() {
            return System.currentTimeMillis() + offsetMs;
        }
    }
}
