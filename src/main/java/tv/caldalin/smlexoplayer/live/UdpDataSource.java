package tv.caldalin.smlexoplayer.live;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A UDP {@link com.google.android.exoplayer2.upstream.DataSource}. Supports multicast and unicast IP addresses.
 * <p>
 * Datagrams are received by a dedicated thread into cells allocated by {@link DefaultAllocator}
 * and handed over to the reader through a bounded packet queue.
 */
public final class UdpDataSource extends com.google.android.exoplayer2.upstream.BaseDataSource {

    /**
     * Thrown when an error is encountered when trying to read from a {@link UdpDataSource}.
     */
    public static final class UdpDataSourceException extends IOException {

        public UdpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final LinkedBlockingQueue<Packet> packetQueue;
    private final DefaultAllocator allocator;
    private final DropCounter dropCounter;
    private final int socketTimeoutMs;

    private Uri uri;
    private DatagramSocket socket;
    private MulticastSocket multicastSocket;
    private InetAddress address;
    private InetSocketAddress socketAddress;
    private Packet currentPacket;
    private IOException receiverError;
    private boolean opened;
    private Thread receiverThread;

    /**
     * @param circularBufferSize    Size of receiver buffer in bytes, split into cells of 31584 bytes.
     * @param socketTimeoutMillis   Socket read timeout in milliseconds.
     */
    public UdpDataSource(int circularBufferSize, int socketTimeoutMillis) {
        super(true);
        this.socketTimeoutMs = socketTimeoutMillis;

        // allocate memory for packet buffering, each packet is held in allocator cell
        int packetQueueSize = circularBufferSize / 31584;
        allocator = new DefaultAllocator(true, 31584, packetQueueSize);
        packetQueue = new LinkedBlockingQueue<>(packetQueueSize);
        dropCounter = new DropCounter();
        currentPacket = new Packet();
        receiverThread = null;
        receiverError = null;
    }

    public DropCounter getDropCounter() {
        return dropCounter;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        if (!opened) {
            return;
        }

        opened = false;
        if (multicastSocket != null) {
            try {
                // A failure to leave the group is ignored so that the socket is still closed.
                multicastSocket.leaveGroup(address);
            } catch (IOException e) {
                // Do nothing.
            }
            multicastSocket = null;
        }
        if (socket != null) {
            // Closing the socket makes a blocked receive throw. The receiver then stores the error
            // and leaves its inner loop.
            socket.close();
            socket = null;
        }
        if (receiverThread != null) {
            // wait until receiver will be interrupted
            try {
                if (receiverThread.isAlive()) {
                    receiverThread.interrupt();
                    // The wait lasts at most 100 ms, so the receiver may still be running when
                    // close returns.
                    receiverThread.join(100L);
                }
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }
        try {
            // Queued packets are drained after the receiver has been stopped so that their cells
            // go back to the allocator.
            while (!packetQueue.isEmpty()) {
                // each packet in queue holds one allocation cell,
                // return them all back to the allocator
                packetQueue.take().release();
            }
        } catch (InterruptedException e) {
            // Do nothing.
        }
        currentPacket.release();

        uri = null;
        address = null;
        socketAddress = null;
        receiverError = null;
        transferEnded();
    }

    @Override
    public long open(DataSpec dataSpec) throws UdpDataSourceException {
        this.uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();
        transferInitializing(dataSpec);

        // Drops are counted separately for each open.
        dropCounter.reset();
        try {
            address = InetAddress.getByName(host);
            socketAddress = new InetSocketAddress(address, port);
            if (address.isMulticastAddress()) {
                multicastSocket = new MulticastSocket(socketAddress);
                multicastSocket.joinGroup(address);
                multicastSocket.setReuseAddress(true);
                socket = multicastSocket;
            } else {
                socket = new DatagramSocket(socketAddress);
            }
            // use big receive buffer
            socket.setReceiveBufferSize(262144);
            // receiving fails when no data arrives within the timeout
            socket.setSoTimeout(socketTimeoutMs);
        } catch (IOException e) {
            // close() returns early while not opened, so a socket made before the failure is
            // closed here.
            if (socket == null) socket = multicastSocket;
            if (socket != null) socket.close();
            socket = multicastSocket = null;
            throw new UdpDataSourceException(e);
        }

        opened = true;
        transferStarted(dataSpec);
        // start dedicated receiver thread
        receiverThread = new Thread(new PacketReceiver());
        receiverThread.start();
        try {
            receiverThread.setPriority(Thread.MAX_PRIORITY);
        } catch (SecurityException ignored) {
            // thread priority is not changed due to insufficient rights
        }
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws UdpDataSourceException {
        if (length == 0) {
            return 0;
        }

        // release current packet and take new one if it has all of the data
        if (currentPacket.readOffset == currentPacket.length) {
            // The call returns 0 instead of blocking when nothing is queued. A receiver error
            // surfaces only after all queued data has been read.
            if (packetQueue.isEmpty()) {
                // report an error of the receiver thread, if any
                if (null != receiverError)
                    throw new UdpDataSourceException(receiverError);
                return 0;
            }

            currentPacket.release();

            // when the queue is full, drop the oldest packets
            // in order to keep the most recent data
            try {
                // Only the newest packet is kept: with 8 queued, 7 are released. The counter grows
                // by one per event, not per packet.
                if (packetQueue.remainingCapacity() == 0) {
                    dropCounter.droppedPackets++;
                    // keep at least one packet at queue
                    for (int i = packetQueue.size(); i > 1; --i) {
                        packetQueue.take().release();
                    }
                }
                currentPacket = packetQueue.take();
            } catch (InterruptedException e) {
                // interrupted while waiting, no new packet is taken; the interrupt is kept
                Thread.currentThread().interrupt();
            }
        }

        int bytesRead;

        // A released packet has no data and zero length, so the read returns 0.
        if (null == currentPacket.data) {
            // packet without data must be empty
            if (currentPacket.length != 0) {
                throw new IllegalStateException(
                        "Packet has non-empty length with no data attached.");
            }
            bytesRead = 0;
        } else {
            // copy data to provided buffer
            bytesRead = Math.min(currentPacket.length - currentPacket.readOffset, length);
            System.arraycopy(currentPacket.data.data, currentPacket.data.offset +
                currentPacket.readOffset, buffer, offset, bytesRead);
            currentPacket.readOffset += bytesRead;
        }

        return bytesRead;
    }

    public final static class DropCounter {
        public int droppedPackets;

        public void reset() {
            droppedPackets = 0;
        }
    }

    private class Packet {
        com.google.android.exoplayer2.upstream.Allocation data;
        int length;
        int readOffset;

        public Packet() {
            this.data = null;
            this.length = 0;
            this.readOffset = 0;
        }

        public void prepare() {
            data = allocator.allocate();
            readOffset = 0;
            length = 0;
        }

        public void release() {
            if (data != null) {
                allocator.release(data);
                data = null;
            }
            readOffset = 0;
            length = 0;
        }

        public void setPacketData(DatagramPacket packet) {
            // Each datagram lands right after the bytes already in the cell, so one cell holds
            // several datagrams back to back.
            packet.setData(data.data, data.offset + this.length, allocator.getIndividualAllocationLength() - this.length);
        }
    }

    private class PacketReceiver implements Runnable {

        @Override
        public void run() {
            // The socket of this open; close() may clear the field while a receive is under way.
            final DatagramSocket socket = UdpDataSource.this.socket;
            DatagramPacket outPacket = new DatagramPacket(new byte[0], 0);
            while (opened && receiverError == null) {
                // initiate packet buffer
                Packet receiverPacket = new Packet();

                // fill as much data as possible within this packet
                try {
                    receiverPacket.prepare();
                    // Filling stops once fewer than 2000 bytes of room remain. DatagramPacket
                    // truncates a datagram larger than the space it is given.
                    while (receiverPacket.length + 2000 <= allocator.getIndividualAllocationLength()
                            && opened && socket != null) {
                        // receive one datagram into the remaining space of the cell
                        receiverPacket.setPacketData(outPacket);
                        try {
                            socket.receive(outPacket);
                        } catch (IOException e) {
                            // The error ends the outer loop, but the partly filled packet is still
                            // queued.
                            receiverError = e;
                            break;
                        }
                        receiverPacket.length += outPacket.getLength();
                    }

                    if (!opened) {
                        throw new InterruptedException("Source is closed already");
                    }
                    bytesTransferred(receiverPacket.length);

                    // drop the packet if it cannot be queued in time
                    if (!packetQueue.offer(receiverPacket, 500L, TimeUnit.MILLISECONDS)) {
                        receiverPacket.release();
                    }
                } catch (InterruptedException ignored) {
                    // return the cell to the allocator
                    receiverPacket.release();
                }
            }
            // clear the interrupted flag before the thread exits
            Thread.interrupted();
        }
    }
}
