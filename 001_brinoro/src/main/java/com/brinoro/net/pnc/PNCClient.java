/*
 * Gives a client proxy-based access to remote objects over one PNCConnection. lookup sends a name
 * and an interface hash, receives a target id, and builds a dynamic proxy. Each proxy method call
 * goes through ClientInvocationHandler to call, which sends the target and method ids plus the
 * marshalled arguments, then reads back a return value or a remote exception. lookup, ping, close
 * and call are synchronized on the client, so requests and responses on the shared connection
 * never interleave. connection.check() comes first in each exchange and connects or reconnects as
 * needed.
 */
package com.brinoro.net.pnc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal Remote Objects capability.
 * <p/>
 * All remote communication is via a single TCP connection.
 */
public final class PNCClient {

    /**
     * Milliseconds, used by PNCConnection for both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private PNCConnection connection;

    public PNCClient(String host, int port) {
        this(host, port, DEFAULT_TIMEOUT);
    }

    public PNCClient(String host, int port, int timeout) {
        connection = new PNCConnection(host, port, timeout);
    }

    /**
     * @param name name the remote object is bound to
     * @param clazz of the reference to lookup
     * @return reference to remote object, implementing the given interface
     * @throws PNCException      if no such name or interface does not match
     * @throws IOException if error on the network
     */
    public synchronized <T> T lookup(String name, Class<T> clazz) throws IOException {
        // Its hash is sent with the name, and its method table later supplies the method ids used
        // by the proxy.
        PNCInterface pncInterface = PNCInterface.create(clazz);
        connection.check();
        ObjectOutputStream oos = connection.getObjectOutputStream();
        ObjectInputStream ois = connection.getObjectInputStream();
        oos.writeByte(2);
        oos.writeObject(name);
        oos.writeObject(pncInterface.getHash());
        oos.flush();
        // Response 32 is followed by a char target id; 35 and 36 leave the connection open, while
        // any other byte closes it, so the next check reconnects.
        byte response = ois.readByte();
        connection.updateLastUse();
        switch (response) {
            case 32:
                char targetId = ois.readChar();
                return (T) ClientInvocationHandler.createProxy(this, pncInterface, targetId);
            case 35:
                throw new PNCException("name not bound: " + name);
            case 36:
                throw new PNCException("interface mismatch: name=" + name + ", " + clazz);
            default:
                connection.close(true);
                throw new PNCException("error from server: response=" +
                        Integer.toHexString(response));
        }
    }

    public synchronized int ping() throws IOException {
        connection.check();
        // Returns the measured milliseconds; connection.ping also updates the round-trip window
        // that check uses.
        int rtt = connection.ping();
        connection.updateLastUse();
        return rtt;
    }

    public synchronized void close() throws IOException {
        connection.close(false);
    }

    @Override
    public void finalize() throws Throwable {
        // Closes quietly when the client is collected without close(); connection.close does
        // nothing once its socket is null.
        connection.close(true);
        super.finalize();
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    synchronized Object call(char targetId, Method method, Character methodId, Object[] args)
            throws InvocationTargetException, IOException, ClassNotFoundException {
        connection.check();
        ObjectOutputStream oos = connection.getObjectOutputStream();
        ObjectInputStream ois = connection.getObjectInputStream();
        // Frame: request byte 3, target id, method id, then one marshalled value per declared
        // parameter type.
        oos.writeByte(3);
        oos.writeChar(targetId);
        oos.writeChar(methodId);
        // reset clears the stream's handle table, so objects sent in an earlier call are written
        // again in full rather than as back-references, and the table does not grow across calls.
        oos.reset();
        // For a method with no arguments Proxy passes null args; types.length is then zero, so
        // args is never read.
        Class[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            PNC.marshalValue(types[i], args[i], oos);
        }
        oos.flush();
        byte response = ois.readByte();
        switch (response) {
            // On 32 the return value is read using the declared return type; on 34 a remote
            // exception object follows and is wrapped, so the handler can tell it apart from local
            // failures.
            case 32:
                Object ret = PNC.unmarshalValue(method.getReturnType(), ois);
                connection.updateLastUse();
                return ret;
            case 34:
                connection.updateLastUse();
                throw new InvocationTargetException((Throwable) ois.readObject());
            default:
                // Any other byte closes the connection, so the next call reconnects.
                connection.close(false);
                throw new PNCException("error from server");
        }
    }

    /**
     * One handler per looked-up proxy; it maps each interface Method to its char id.
     */
    private static final class ClientInvocationHandler implements InvocationHandler {
        private PNCClient client;
        private char targetId;
        private Map<Method, Character> methodMap;

        private static Object createProxy(PNCClient client, PNCInterface pncInterface, char targetId) {
            Method[] methodTable = pncInterface.getMethods();
            Map<Method, Character> methodMap = new HashMap<Method, Character>();
            // Each id is the method's position in getMethods(), so the order of that table fixes
            // the ids that are sent.
            for (char i = 0; i < methodTable.length; i++) {
                methodMap.put(methodTable[i], i);
            }
            ClientInvocationHandler pncObject = new ClientInvocationHandler(
                    client, targetId, methodMap);
            return Proxy.newProxyInstance(pncInterface.getInterface().getClassLoader(),
                    new Class[]{pncInterface.getInterface()}, pncObject);
        }

        private ClientInvocationHandler(PNCClient client, char targetId, Map<Method, Character> methodMap) {
            this.client = client;
            this.targetId = targetId;
            this.methodMap = methodMap;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Character methodId = methodMap.get(method);
            if (methodId != null) {
                try {
                    return client.call(targetId, method, methodId, args);
                } catch (InvocationTargetException e) {
                    // for uniform handling of locally and remotely thrown exceptions:
                    Throwable remoteException = e.getTargetException();
                    // Remote frames come first, then the local frames of this call, so the trace
                    // runs from the remote throw down to the caller. Example: 3 remote frames and
                    // 5 local frames give an 8-element trace.
                    List<StackTraceElement> totalTrace = new ArrayList<StackTraceElement>();
                    Collections.addAll(totalTrace, remoteException.getStackTrace());
                    Collections.addAll(totalTrace, e.getStackTrace());
                    remoteException.setStackTrace(
                            totalTrace.toArray(new StackTraceElement[totalTrace.size()]));
                    throw remoteException;
                } catch (Exception e) {
                    // Covers IOException (including PNCException), ClassNotFoundException and
                    // runtime failures in call; PNCCallException is unchecked, so it passes
                    // through interface methods that declare no checked exceptions.
                    throw new PNCCallException("network call failed", e);
                }
            } else {
                // Methods outside the table are invoked on this handler, so the proxy's equals,
                // hashCode and toString use the handler's versions below.
                try {
                    return method.invoke(this, args); // finalize, equals, hashCode, toString
                } catch (IllegalArgumentException e) {
                    // Method.invoke raises this when the method's declaring class is not one that
                    // the handler is an instance of.
                    throw new PNCCallException("unexpected method: " + method);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        }

        /**
         * Equal to the handler of any proxy, or a proxy, of the same client and target.
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && Proxy.isProxyClass(o.getClass())) {
                // Unwrapping lets proxy.equals(otherProxy) compare the two handlers.
                o = Proxy.getInvocationHandler(o);
            }
            return o instanceof ClientInvocationHandler && ((ClientInvocationHandler) o).client == client
                    && ((ClientInvocationHandler) o).targetId == targetId;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the same client and target id always give the same hash.
            return client.hashCode() * 31 + targetId;
        }

        @Override
        public String toString() {
            // The cast prints the target id as a number rather than as a character.
            return "PNCObject[" + client + '#' + (int) targetId + ']';
        }
    }
}
