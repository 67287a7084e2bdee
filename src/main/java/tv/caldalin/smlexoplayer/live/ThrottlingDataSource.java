/*
 * Wraps an upstream DataSource and, when a Throttler is present, sleeps after each non-empty read
 * so the read rate stays near the Throttler's limit. Time a sleep overshoots is kept as debt and
 * taken off later sleeps. Transfer events of the upstream source are re-reported as this source's
 * own through ForwardingListener, and byte counts come from read while the source is open. Factory
 * creates one Throttler on its first createDataSource call that sees a positive rate and hands it
 * to every later source. The Throttler keeps the last read of each thread, so reads on several
 * threads share one limit.
 */
package tv.caldalin.smlexoplayer.live;

import android.net.Uri;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ThrottlingDataSource extends BaseDataSource {
    /**
     * Microseconds by which earlier sleeps overshot; later throttle times are reduced by it, and
     * open resets it to 0.
     */
    private long                 throttleDebtUs;
    /**
     * True between a successful open and close; ForwardingListener uses it to pick who reports
     * byte counts.
     */
    private boolean              opened;
    private final Throttler      throttler;
    private final DataSource data;

    public ThrottlingDataSource(DataSource data, Throttler throttler) {
        // true marks this source as a network source in the transfer events it reports.
        super(true);

        this.data      = data;
        this.throttler = throttler;
        opened         = false;
        // Registering here means upstream start, end and initializing events reach the listeners
        // added to this source.
        data.addTransferListener(new ForwardingListener());
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // With no throttler, reads pass straight through; a negative result such as
        // C.RESULT_END_OF_INPUT is returned without being counted.
        if (throttler == null) {
            int bytesRead = data.read(buffer, offset, readLength);

            if (bytesRead >= 0) {
                bytesTransferred(bytesRead);
            }

            return bytesRead;
        } else {
            // Taken before the read so the Throttler counts the time the read itself took.
            long startTimeMs = com.google.android.exoplayer2.util.Clock.DEFAULT.elapsedRealtime();
            int bytesRead    = data.read(buffer, offset, readLength);

            if (bytesRead >= 0) {
                // A zero-byte read is still counted below but never causes a sleep.
                if (bytesRead > 0) {
                    long throttleTimeUs = throttler.throttle(startTimeMs, bytesRead);
                    long sleepTimeUs;

                    if (throttleTimeUs <= 0) {
                         // No throttle necessary.
                        sleepTimeUs = 0;
                    } else {
                        // For example, debt 3000 us and throttle 1000 us leaves debt 2000 and no
                        // sleep; debt 500 and throttle 2000 gives a 1500 us sleep and debt 0.
                        if (throttleDebtUs > throttleTimeUs) {
                             // Previous sleeps overshot by more than this throttle time.
                            throttleDebtUs -= throttleTimeUs;
                            sleepTimeUs    =  0;
                        } else {
                            sleepTimeUs    =  throttleTimeUs - throttleDebtUs;
                            throttleDebtUs =  0;
                        }

                        if (sleepTimeUs > 0) {
                            long sleepMillis  = sleepTimeUs / 1000;
                            // For example, 1500 us splits into 1 ms and 500000 ns.
                            int sleepNanos         = (int) ((sleepTimeUs % 1000) * 1000);

                            try {
                                // The clock is in milliseconds, so the wake-up time and the debt
                                // derived from it are only accurate to about a millisecond.
                                long wakeUpTimeUs = com.google.android.exoplayer2.util.Clock.DEFAULT.elapsedRealtime() * 1000 + sleepTimeUs;
                                Thread.sleep(sleepMillis, sleepNanos);
                                // Debt is how much later than planned the thread woke; waking
                                // early would give a negative value, which is clamped to 0.
                                throttleDebtUs = (com.google.android.exoplayer2.util.Clock.DEFAULT.elapsedRealtime() * 1000) - wakeUpTimeUs;

                                if (throttleDebtUs < 0) {
                                    throttleDebtUs = 0;
                                }
                            } catch (InterruptedException exception) {
                                // The interrupt is kept, so a cancelled load still sees it.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }

                // Bytes are reported after any sleep.
                bytesTransferred(bytesRead);
            }

            return bytesRead;
        }
    }

    @Override
    public void close() throws IOException {
        data.close();
        // If data.close throws, opened stays true.
        opened = false;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = data.open(dataSpec);
        // Set only after the upstream open succeeds; the debt from an earlier transfer is dropped
        // so it does not shorten the first sleeps of this one.
        opened         = true;
        throttleDebtUs = 0;

        return length;
    }

    @Override
    public Uri getUri() {
        return data.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return data.getResponseHeaders();
    }

    public static class Factory implements DataSource.Factory {
        private BitrateEstimator bitrateEstimator;
        private TransferListener          listener;
        /**
         * Null until createDataSource sees a positive rate; once set, it is reused for every later
         * source and is never replaced.
         */
        private Throttler        throttler;
        private final DataSource.Factory    upstreamFactory;
        private long             defaultBitrate;

        public Factory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;

            // -1 is not positive, so without an estimator no Throttler is made and created sources
            // only pass reads through.
            defaultBitrate = -1L;
        }

        @Override
        public DataSource createDataSource() {
            // The estimator is consulted only while no Throttler exists; a result of 0 or less
            // leaves it null, so the next call tries again.
            if (throttler == null) {
                long bytesPerSecond = defaultBitrate;

                if (bitrateEstimator != null) {
                    // The estimator's value replaces defaultBitrate even when it is lower.
                    bytesPerSecond = bitrateEstimator.getBitrate();
                }

                if (bytesPerSecond > 0) {
                    throttler = new Throttler(bytesPerSecond);
                }
            }

            // throttler may still be null here, which selects the pass-through branch of read.
            BaseDataSource realDataSource = new ThrottlingDataSource(upstreamFactory.createDataSource(), throttler);

            if (listener != null) {
                realDataSource.addTransferListener(listener);
            }

            return realDataSource;
        }

        /**
         * Sets the estimator that supplies the bitrate when the {@link Throttler} is created.
         */
        public Factory setBitrateEstimator(BitrateEstimator bitrateEstimator) {
            this.bitrateEstimator = bitrateEstimator;

            return this;
        }

        /**
         * Sets the listener to the data source.
         */
        public Factory setListener(TransferListener listener) {
            this.listener = listener;

            return this;
        }

        /**
         * Supplies the bitrate used for throttling.
         */
        public interface BitrateEstimator {
            long getBitrate();
        }
    }

    /**
     * Perform throttling taking into account the data from this thread and other threads so that the
     * combined average rate stays within the limit.
     */
    public static class Throttler {
        private final long                 bytesPerSecond;
        private final SparseArray<ThreadState> threadStates;

        public Throttler(long bytesPerSecond) {
            threadStates         = new SparseArray<>();
            this.bytesPerSecond = bytesPerSecond;
        }

        /**
         * Synchronized because one Throttler is shared by sources on several threads and
         * SparseArray is not thread-safe. The caller passes dataRead > 0, which keeps
         * totalBytesRead below above zero.
         */
        public synchronized long throttle(long startTimeMs, int dataRead) {
            long nowMs      = com.google.android.exoplayer2.util.Clock.DEFAULT.elapsedRealtime();
            // The thread id is cut to int to key the SparseArray; entries are added for each
            // calling thread and never removed.
            int threadId  = (int) Thread.currentThread().getId();
            ThreadState state = threadStates.get(threadId);

            if (state == null) {
                state = new ThreadState();
                threadStates.put(threadId, state);
            }

            // Only the thread's latest read is kept, overwriting the previous one.
            state.startTimeMs = startTimeMs;
            state.bytes  = dataRead;

            long elapsedUs     = (nowMs - startTimeMs) * 1000;
            // For example, 1000 bytes with bytesPerSecond 8000 gives (1000 * 1000000) / 8000 =
            // 125000 us.
            long targetUs      = (dataRead * C.MICROS_PER_SECOND) / bytesPerSecond;
            long throttleTimeUs;

            if  (targetUs > elapsedUs) {
                 // The target for this request exceeds the elapsed time.
                throttleTimeUs = targetUs - elapsedUs;
            } else {
                 // The target for this request is covered by elapsed time.
                throttleTimeUs = 0;
            }

            // If multiple threads are being used then consider other threads to implement a simple
            // approximation of the bandwidth constraint.
            if  (threadStates.size() > 1) {
                // Find the earliest start time of a download running on any thread, and the total bytes
                // read by all threads.
                long earliestTimeMs  = nowMs;
                long totalBytesRead  = 0;

                // earliestTimeMs starts at nowMs, so a start time later than now can't become the
                // earliest.
                for (int index = 0; index < threadStates.size(); index++) {
                    state = threadStates.valueAt(index);
                    totalBytesRead += state.bytes;

                    if (state.startTimeMs < earliestTimeMs) {
                        earliestTimeMs = state.startTimeMs;
                    }
                }

                // Calculate a target based on the total bytes read, and the earliest start time of a
                // download running on any thread.
                long adjustedElapsedUs  = (nowMs - earliestTimeMs) * 1000;
                long adjustedTargetUs   = (totalBytesRead * C.MICROS_PER_SECOND) / bytesPerSecond;

                // Use this adjusted target as a base, and apportion the time throttled between threads, in
                // proportion to the bytes read by each.
                if (adjustedTargetUs > adjustedElapsedUs) {
                    // For example, with bytesPerSecond 8000, totalBytesRead 3000, dataRead 1000
                    // and adjusted elapsed 175000 us, the target is 375000 us, and (375000 -
                    // 175000) * 2000 / 3000 = 133333 us is added.
                    throttleTimeUs += (adjustedTargetUs - adjustedElapsedUs)
                            * (totalBytesRead - dataRead) / totalBytesRead;
                }
            }

            return throttleTimeUs;
        }

        /**
         * The start time and size of the latest read made by one thread.
         */
        private static final class ThreadState {
            public long startTimeMs;
            public int  bytes;
        }
    }

    /**
     * Forwards the upstream source's transfer events as events of this source.
     */
    private class ForwardingListener implements TransferListener {
        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec,
                                    boolean isNetwork) {
            transferEnded();
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec,
                                    boolean isNetwork, int bytesTransferred) {
            // While open, read reports bytes itself, so upstream counts are dropped here to keep
            // them from being counted twice.
            if (!opened) {
                bytesTransferred(bytesTransferred);
            }
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec,
                                     boolean isNetwork) {
            transferStarted(dataSpec);
        }

        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec,
                                      boolean isNetwork) {
            transferInitializing(dataSpec);
        }
    }
}
