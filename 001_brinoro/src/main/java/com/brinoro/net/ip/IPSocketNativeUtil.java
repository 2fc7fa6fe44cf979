/*
 * Reaches the operating-system file descriptor behind Java socket objects through reflection on
 * JDK internals, and passes it to a native setIpTransparent routine. The static block resolves
 * every reflective handle once and records the first failure in REFLECTIVE_ERROR. loadLibrary must
 * succeed before the public setters are used; otherwise the native call fails and
 * doSetIpTransparent reports the library as not loaded. Socket and ServerSocket descriptors are
 * read through impl, then SocketImpl.fd, then FileDescriptor.fd. DatagramSocket uses the same
 * chain through its own impl types. A NetworkChannel is searched up its class hierarchy for a
 * field named fd, and the fields found are cached in FD_MAP.
 */
package com.brinoro.net.ip;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.NetworkChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class IPSocketNativeUtil {

    /**
     * Used when the puresock.library property is absent; because it is relative, it is resolved
     * under the lib directory as loadLibrary describes.
     */
    private static final String DEFAULT_PURESOCK_LIBRARY = "libpuresock.so";

    /**
     * Set before the load attempt and cleared again if System.load fails, so a failed load can be
     * retried; doSetIpTransparent also reads it to choose its error message.
     */
    private static final AtomicBoolean isLibraryLoaded = new AtomicBoolean();

    private static final Method TCP_GET_IMPL_METHOD;
    private static final Field TCP_IMPL_FIELD;
    private static final Field TCP_FILEDESCRIPTOR_FIELD;
    private static final Field UDP_IMPL_FIELD;
    private static final Field UDP_FILEDESCRIPTOR_FIELD;
    private static final Method SERVER_TCP_GET_IMPL_METHOD;
    private static final Field SERVER_TCP_IMPL_FIELD;
    private static final Field FD_FIELD;
    /**
     * Holds the first reflection failure from the static block, or null; once it is set, the
     * handles after the failing step stay null and loadLibrary refuses to run.
     */
    private static final Exception REFLECTIVE_ERROR;

    /**
     * Caches fd fields found by lookupFdField, keyed by class.
     */
    private static final Map<Class, Field> FD_MAP = new ConcurrentHashMap<Class, Field>();

    static {
        Method tcpGetImplMethod = null;
        Field tcpImplField = null;
        Field tcpFileDescriptorField = null;
        Field udpImplField = null;
        Field udpFileDescriptorField = null;
        Method serverTcpGetImplMethod = null;
        Field serverTcpImplField = null;
        Field fdField = null;
        Exception reflectiveError;
        // On newer JDKs the module system can refuse setAccessible with a runtime exception, which
        // also lands in the catch below.
        try {
            tcpGetImplMethod = Socket.class.getDeclaredMethod("getImpl");
            tcpGetImplMethod.setAccessible(true);
            tcpImplField = Socket.class.getDeclaredField("impl");
            tcpImplField.setAccessible(true);
            // This same SocketImpl handle is reused by extractServerSocketFD.
            tcpFileDescriptorField = Class.forName("java.net.SocketImpl").getDeclaredField("fd");
            tcpFileDescriptorField.setAccessible(true);
            udpImplField = DatagramSocket.class.getDeclaredField("impl");
            udpImplField.setAccessible(true);
            udpFileDescriptorField = Class.forName("java.net.DatagramSocketImpl").getDeclaredField("fd");
            udpFileDescriptorField.setAccessible(true);

            serverTcpGetImplMethod = ServerSocket.class.getDeclaredMethod("getImpl");
            serverTcpGetImplMethod.setAccessible(true);
            serverTcpImplField = ServerSocket.class.getDeclaredField("impl");
            serverTcpImplField.setAccessible(true);
            fdField = FileDescriptor.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            reflectiveError = null;
        } catch (Exception e) {
            reflectiveError = e;
        }
        REFLECTIVE_ERROR = reflectiveError;
        TCP_GET_IMPL_METHOD = tcpGetImplMethod;
        TCP_IMPL_FIELD = tcpImplField;
        TCP_FILEDESCRIPTOR_FIELD = tcpFileDescriptorField;
        UDP_IMPL_FIELD = udpImplField;
        UDP_FILEDESCRIPTOR_FIELD = udpFileDescriptorField;
        SERVER_TCP_GET_IMPL_METHOD = serverTcpGetImplMethod;
        SERVER_TCP_IMPL_FIELD = serverTcpImplField;
        FD_FIELD = fdField;
    }

    /**
     * Loads the native library, once:
     *
     * - the library name is taken from the system property puresock.library,
     *   defaulting to libpuresock.so;
     * - an absolute path is loaded as is;
     * - otherwise it is resolved against ${brinoro.home}/lib.
     */
    public static void loadLibrary() throws IOException {
        // Fails fast, since no descriptor could be extracted without the reflective handles.
        if (REFLECTIVE_ERROR != null) {
            throw new IOException("incompatible socket implementation in Java version: " +
                    REFLECTIVE_ERROR, REFLECTIVE_ERROR);
        }

        // getAndSet makes the check and the claim one atomic step, so concurrent callers do not
        // load the library twice.
        if (!isLibraryLoaded.getAndSet(true)) {
            String libraryName = System.getProperty("puresock.library", DEFAULT_PURESOCK_LIBRARY);
            File libraryFile = new File(libraryName);
            // Example: the default libpuresock.so becomes <brinoro.home>/lib/libpuresock.so; if
            // brinoro.home is unset the parent is null, and the path becomes lib/libpuresock.so
            // relative to the working directory.
            if (!libraryFile.isAbsolute()) {
                String brinoroHome = System.getProperty("brinoro.home");
                File libDir = new File(brinoroHome, "lib");
                libraryFile = new File(libDir, libraryName);
            }

            try {
                // System.load requires an absolute path, hence getAbsolutePath even when the path
                // was resolved from a relative name.
                System.load(libraryFile.getAbsolutePath());
            } catch (Throwable ex) {
                // Clearing the flag lets a later call try again, and makes doSetIpTransparent
                // report the library as not loaded.
                isLibraryLoaded.set(false);
                String msg = "Can not load library: " + libraryFile;
                throw new IOException(msg, ex);
            }
            System.out.println("Loaded native library: " + libraryFile);
        }
    }

    /**
     * Wraps setIpTransparent method of puresock
     *
     * @param socket  OS socket object.
     * @param enabled A boolean value indicated enable(true) or disable(false).
     * @throws SocketException If occurs IO exception.
     */
    public static void setIpTransparent(Socket socket, boolean enabled) throws SocketException {
        doSetIpTransparent(extractSocketFD(socket), enabled);
    }

    /**
     * Wraps setIpTransparent method of puresock
     *
     * @param datagramSocket OS socket object.
     * @param enabled        A boolean value indicated enable(true) or disable(false).
     * @throws SocketException If occurs IO exception.
     */
    public static void setIpTransparent(DatagramSocket datagramSocket, boolean enabled)
            throws SocketException {
        doSetIpTransparent(extractDatagramSocketFD(datagramSocket), enabled);
    }

    /**
     * Wraps setIpTransparent method of puresock
     *
     * @param serverSocket OS socket object.
     * @param enabled      A boolean value indicated enable(true) or disable(false).
     * @throws SocketException If occurs IO exception.
     */
    public static void setIpTransparent(ServerSocket serverSocket, boolean enabled) throws SocketException {
        doSetIpTransparent(extractServerSocketFD(serverSocket), enabled);
    }

    /**
     * Wraps setIpTransparent method of puresock.
     *
     * @param networkChannel OS socket object.
     * @param enabled        A boolean value indicated enable(true) or disable(false).
     * @throws SocketException If occurs IO exception.
     */
    public static void setIpTransparent(NetworkChannel networkChannel, boolean enabled)
            throws SocketException {
        // Works only when the channel's class or one of its superclasses declares a field named
        // fd; otherwise a SocketException is thrown.
        doSetIpTransparent(extractNetworkChannelFD(networkChannel), enabled);
    }

    /**
     * @param fd      fd is file descriptor for OS socket.
     * @param enabled A boolean value indicated enable(true) or disable(false).
     * @throws SocketException If occurs IO exception.
     */
    public static void doSetIpTransparent(int fd, boolean enabled) throws SocketException {
        int result;
        try {
            // Any Throwable from the native call, including a link error when the native method is
            // unbound, becomes a SocketException.
            result = setIpTransparent(fd, enabled);
        } catch (Throwable th) {
            if (!isLibraryLoaded.get()) {
                throw new SocketException("set IP_TRANSPARENT failed: puresock library not loaded");
            } else {
                throw new SocketException("set IP_TRANSPARENT failed:" + th.getMessage());
            }
        }

        // Negative return values count as failure and their number goes into the message; zero and
        // positive values pass.
        if (result < 0) {
            throw new SocketException("set IP_TRANSPARENT failed: " + result);
        }
    }

    private static native int setIpTransparent(int fd, boolean value) throws SocketException;

    private static int extractSocketFD(Socket socket) throws SocketException {
        try {
            // The return value is discarded; the call is made only for its effect on the socket
            // before the impl field is read, and failures inside it arrive as
            // InvocationTargetException.
            TCP_GET_IMPL_METHOD.invoke(socket);
            // Chain: Socket.impl, then its SocketImpl.fd FileDescriptor, then that object's int
            // fd. If the static block failed, a null handle raises NullPointerException, which is
            // caught below as a RuntimeException.
            return FD_FIELD.getInt(TCP_FILEDESCRIPTOR_FIELD.get(TCP_IMPL_FIELD.get(socket)));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new SocketException("fd extraction failed: " + e);
        }
    }

    private static int extractDatagramSocketFD(DatagramSocket datagramSocket) throws SocketException {
        try {
            // Same chain as for Socket, but through DatagramSocket.impl and DatagramSocketImpl.fd,
            // and with no preparatory getImpl call.
            return FD_FIELD.getInt(UDP_FILEDESCRIPTOR_FIELD.get(UDP_IMPL_FIELD.get(datagramSocket)));
        } catch (IllegalAccessException | RuntimeException e) {
            throw new SocketException("fd extraction failed: " + e);
        }
    }

    private static int extractNetworkChannelFD(NetworkChannel networkChannel) throws SocketException {
        Field filedescriptorField = lookupFdField(networkChannel);
        if (filedescriptorField == null) {
            throw new SocketException("incompatible socket implementation in Java version");
        }

        try {
            Object fileDescriptor = filedescriptorField.get(networkChannel);
            // A null FileDescriptor makes getInt throw NullPointerException, which is reported as
            // an extraction failure.
            return FD_FIELD.getInt(fileDescriptor);
        } catch (IllegalAccessException | RuntimeException e) {
            throw new SocketException("fd extraction failed: " + e);
        }
    }

    private static int extractServerSocketFD(ServerSocket serverSocket) throws SocketException {
        try {
            SERVER_TCP_GET_IMPL_METHOD.invoke(serverSocket);
            return FD_FIELD.getInt(TCP_FILEDESCRIPTOR_FIELD.get(SERVER_TCP_IMPL_FIELD.get(serverSocket)));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new SocketException("fd extraction failed: " + e);
        }
    }

    /**
     * Walks from the object's class up through its superclasses until one declares fd, and returns
     * null if none does; a field that is found is stored in FD_MAP.
     */
    private static Field lookupFdField(Object o) {
        Class clazz = o.getClass();
        Field field = FD_MAP.get(clazz);
        if (field != null) {
            return field;
        }
        // The loop ends when a field is found, or when getSuperclass returns null past Object.
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField("fd");
                field.setAccessible(true);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        if (field != null) {
            FD_MAP.put(clazz, field);
        }

        return field;
    }
}
