/*
 * Keeps one socket and its object streams for PNCClient, connecting lazily and reconnecting when
 * the link seems dead. check() must run before each exchange: it creates the connection on first
 * use, and afterwards pings only if the last use is older than roundTrip milliseconds. PNCClient
 * reads and writes through the stream getters and calls updateLastUse after each successful
 * response. This class has no locking of its own; access is serialized by PNCClient's synchronized
 * methods.
 */
package com.brinoro.net.pnc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Encapsulates connection details to allow reuse of existing connections.
 */
class PNCConnection {

    private static final int SEND_BUF_SIZE = 8192;

    /**
     * Floor in milliseconds for the liveness window; ping raises roundTrip only when twice the
     * measured trip exceeds this.
     */
    private static final int MIN_ROUNDTRIP = 5;

    private SocketAddress socketAddress;
    private int timeout;
    private Socket socket;
    private ObjectInputStream ois;
    private ObjectOutputStream oos;
    /**
     * MIN_VALUE makes the first liveness check fall through to a ping.
     */
    private long lastUsed = Long.MIN_VALUE;
    private long roundTrip = MIN_ROUNDTRIP;

    PNCConnection(String host, int port, int timeout) {
        socketAddress = new InetSocketAddress(host, port);
        this.timeout = timeout;
    }

    void check() throws IOException {
        if (socket == null) {
            createConnection();
        } else if (!isAlive()) {
            // A dead connection is closed with errors ignored, then replaced.
            doClose(true);
            createConnection();
        }
    }

    void updateLastUse() {
        lastUsed = System.currentTimeMillis();
    }

    ObjectInputStream getObjectInputStream() {
        return ois;
    }

    ObjectOutputStream getObjectOutputStream() {
        return oos;
    }

    int ping() throws IOException {
        long time0 = System.currentTimeMillis();
        // Request byte 4; the reply must be the single byte 32.
        oos.writeByte(4);
        oos.flush();
        byte response = ois.readByte();
        if (response != 32) {
            throw new PNCException("error from server: response=" +
                    Integer.toHexString(response));
        }
        int trip = (int) (System.currentTimeMillis() - time0);
        // Example: a 4 ms trip gives 8 > 5, so roundTrip becomes 8; a 2 ms trip gives 4 and leaves
        // the previous value.
        if (trip * 2 > MIN_ROUNDTRIP) {
            roundTrip = trip * 2;
        }
        return trip;
    }

    void close(boolean ignoreExceptions) {
        if (socket != null) {
            try {
                doClose(ignoreExceptions);
            } catch (IOException e) {
                // close failures are not reported
            }
        }
    }

    private boolean isAlive() {
        long time0 = System.currentTimeMillis();
        // Example: with roundTrip 8 and a last use 3 ms ago, no ping is sent. roundTrip starts at
        // 5 and is only ever set above 5, so the first test holds.
        if (roundTrip > 0 && time0 < lastUsed + roundTrip) {
            return true;
        }
        try {
            ping();
            updateLastUse();
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    private void createConnection() throws IOException {
        socket = new Socket();
        try {
            socket.connect(socketAddress, timeout);
            // Reads then block for at most timeout ms before throwing SocketTimeoutException.
            socket.setSoTimeout(timeout);
            BufferedOutputStream bos = new BufferedOutputStream(
                    socket.getOutputStream(), SEND_BUF_SIZE);
            // The prefix 1, PNC.MAGIC, 1 is written raw ahead of the ObjectOutputStream header,
            // and the flush below sends all of it.
            bos.write(1);
            bos.write(PNC.MAGIC);
            bos.write(1);
            oos = new ObjectOutputStream(bos);
            oos.flush();
            InputStream is = socket.getInputStream();
            // Read as a raw byte before the ObjectInputStream exists. At end of stream read
            // returns -1, so response is -1 and the message shows 0xffffffff.
            byte response = (byte) is.read();
            if (response != 32) {
                doClose(true);
                throw new PNCException("connect failed: response=0x" + Integer.toHexString(response));
            }
            // The ObjectInputStream constructor reads the peer's stream header, blocking until it
            // arrives or the timeout fires.
            ois = new ObjectInputStream(is);
        } catch (IOException e) {
            // no connection: the next check connects anew
            if (socket != null) {
                socket.close();
                socket = null;
            }
            throw e;
        }
    }

    private void doClose(boolean ignoreExceptions) throws IOException {
        IOException pending = null;
        try {
            // Byte 5 is sent before closing; a failure here is kept, and closing still goes on.
            oos.writeByte(5);
            oos.flush();
        } catch (IOException e) {
            pending = e;
        } finally {
            try {
                socket.close();
                if (oos != null) {
                    oos.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                pending = e;
            }
        }
        // Cleared even after failures, so check() treats the connection as absent and reconnects.
        socket = null;
        oos = null;
        ois = null;
        // Only the last failure is thrown, and close() discards even that.
        if (!ignoreExceptions && pending != null) {
            throw pending;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (socket != null) {
            sb.append(" Connected to: ");
            sb.append(socket.getInetAddress());
            sb.append(':');
            sb.append(socket.getPort());
        } else {
            sb.append(socketAddress.toString());
        }
        return sb.toString();
    }
}
