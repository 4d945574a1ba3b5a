/*
 * Stand-in for the phone's tun device, the interface that VpnService.Builder.establish() opens on a
 * phone. Here it is a connected pair of loopback UDP sockets that carries one IPv4 packet per
 * datagram. The app end's descriptor is what establish() returns (through host.ShadowVpnBuilder);
 * the app reads the packets the phone's apps send from it and writes its answers to it. The device
 * end stays here: runs and tests send the phone's packets through send() and read what the app
 * wrote through receive().
 *
 * The app stops its blocking read by sending an empty datagram to the address in the system
 * properties "reversetethering.wakeup.host" / "reversetethering.wakeup.port" (PacketReader.prepareVpn),
 * which a phone routes into the tun. Each device points those properties at its device end and
 * forwards every empty datagram it gets, from any sender, to the app end.
 *
 * Taking the JDK's FileDescriptor of a DatagramChannel needs the JVM flag
 * --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
 */
package host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One established tun interface: the app end behind the app's descriptor and the device end that
 * stands for the phone's IP stack.
 */
public class TunDevice {
    /** The last established device. */
    private static volatile TunDevice current;

    private final DatagramChannel appEnd;
    private final DatagramChannel deviceEnd;
    private final SocketAddress appAddress;
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final ParcelFileDescriptor descriptor;

    private TunDevice() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        deviceEnd = DatagramChannel.open();
        deviceEnd.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
        deviceEnd.bind(new InetSocketAddress(loopback, 0));
        appEnd = DatagramChannel.open();
        appEnd.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
        appEnd.bind(new InetSocketAddress(loopback, 0));
        appEnd.connect(deviceEnd.getLocalAddress());
        appAddress = appEnd.getLocalAddress();
        descriptor = new Descriptor(fileDescriptorOf(appEnd), appEnd);

        Thread reader = new Thread(this::readDeviceEnd, "TunDevice");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Opens a new device, closes the previous one, makes the new one current and points the
     * wake-up properties at its device end. Returns the app's descriptor. Called by
     * ShadowVpnBuilder.establish().
     */
    static synchronized ParcelFileDescriptor establish() throws IOException {
        TunDevice device = new TunDevice();
        if (current != null) {
            current.close();
        }
        InetSocketAddress wakeup = (InetSocketAddress) device.deviceEnd.getLocalAddress();
        System.setProperty("reversetethering.wakeup.host", wakeup.getAddress().getHostAddress());
        System.setProperty("reversetethering.wakeup.port", String.valueOf(wakeup.getPort()));
        current = device;
        return device.descriptor;
    }

    /** The last established device, or null. */
    public static TunDevice current() {
        return current;
    }

    /**
     * Waits up to timeoutMs for an established device whose app end is still open; returns it, or
     * null when none came.
     */
    public static TunDevice await(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            TunDevice device = current;
            if (device != null && device.isOpen()) {
                return device;
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(10);
        }
    }

    /** Hands the app one IPv4 packet, as if one of the phone's apps had sent it. */
    public void send(byte[] ipPacket) throws IOException {
        deviceEnd.send(ByteBuffer.wrap(ipPacket), appAddress);
    }

    /** Returns the next packet the app wrote to the interface, or null after timeoutMs. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        return written.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Whether the app's end is still open (the app has not closed its descriptor). */
    public boolean isOpen() {
        return appEnd.isOpen();
    }

    /** Closes both ends. */
    public void close() {
        try {
            appEnd.close();
        } catch (IOException ignored) {
        }
        try {
            deviceEnd.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Queues what the app writes; forwards each empty datagram (a wake-up) to the app end. Ends
     * when the device end is closed.
     */
    private void readDeviceEnd() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try {
            while (true) {
                buffer.clear();
                SocketAddress sender = deviceEnd.receive(buffer);
                // An empty datagram is sent on to the app end, so the app's blocked read returns a
                // zero-length packet, which a phone's tun interface never yields.
                if (buffer.position() == 0) {
                    deviceEnd.send(ByteBuffer.allocate(0), appAddress);
                } else if (appAddress.equals(sender)) {
                    written.add(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        } catch (IOException e) {
            // device end closed
        }
    }

    /** The JDK's own descriptor of a channel (a private field). */
    private static FileDescriptor fileDescriptorOf(DatagramChannel channel) throws IOException {
        try {
            Field field = channel.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            return (FileDescriptor) field.get(channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Cannot take the channel's descriptor (JVM flag --add-opens "
                    + "java.base/sun.nio.ch=ALL-UNNAMED missing?)", e);
        }
    }

    /**
     * The descriptor establish() returns: getFileDescriptor() gives the app end's descriptor and
     * close() closes the app end. The superclass holds an unused descriptor, so nothing of the
     * framework's own closes the channel's.
     */
    private static class Descriptor extends ParcelFileDescriptor {
        private final FileDescriptor fd;
        private final DatagramChannel channel;

        Descriptor(FileDescriptor fd, DatagramChannel channel) {
            super(new FileDescriptor());
            this.fd = fd;
            this.channel = channel;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
