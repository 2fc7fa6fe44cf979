/*
 * Serves bound objects over TCP. Each target is registered with bind under a name, and its id is
 * its position in the list. Calling start launches one listener thread that accepts sockets and
 * hands each one to the executor as a ServerSession. Sessions resolve names through lookup, reach
 * targets by id through getBoundObject, and check isAllowedClass before deserializing. Binding is
 * only allowed before start, so the map and list no longer change once sessions read them.
 */
package com.brinoro.net.pnc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The PNCServer.
 */
public final class PNCServer {

  private ServerSocket serverSocket;
  private Executor executor;
  private Map<String, Integer> nameMap;
  private List<BoundObject> boundObjects;
  private Thread listenerThread;
  /**
   * Set by stop() on the caller's thread and read by the listener thread, hence volatile.
   */
  private volatile boolean stopRequested;
  private PNCLogger logger = new PNCDefaultLogger();

  public PNCServer(int port) throws IOException {
    // A backlog of -1 and a null address make ServerSocket use its default queue length and listen
    // on all local addresses.
    this(port, -1, null, Executors.newCachedThreadPool());
  }

  public PNCServer(String host, int port) throws IOException {
    this(port, -1, InetAddress.getByName(host), Executors.newCachedThreadPool());
  }

  public PNCServer(int port, int backlog, InetAddress bindAddr,
      Executor executor) throws IOException {
    this(new ServerSocket(port, backlog, bindAddr), executor);
  }

  public PNCServer(ServerSocket serverSocket, Executor executor) {
    this.serverSocket = serverSocket;
    this.executor = executor;
    nameMap = new HashMap<String, Integer>();
    boundObjects = new ArrayList<BoundObject>();
  }

  public InetSocketAddress getLocalSocketAddress() {
    return (InetSocketAddress) serverSocket.getLocalSocketAddress();
  }

  public synchronized void bind(String name, Object target,
      Class interfaceClass) {
    if (listenerThread != null) {
      throw new IllegalStateException("already started - no further objects "
          + "may be bound");
    }
    PNCInterface pncInterface = PNCInterface.create(interfaceClass);
    // The id is the current list size, so ids run 0, 1, 2 in bind order; binding an existing name
    // again points the name at the new id while the old object stays reachable by its own id.
    BoundObject boundObject = new BoundObject(name, boundObjects.size(),
        target, pncInterface);

    boundObjects.add(boundObject);
    nameMap.put(name, boundObject.getId());
  }

  public synchronized void start() throws IOException {
    if (listenerThread != null) {
      throw new IllegalStateException("already started");
    }
    listenerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        logger.info("server started: {0}", serverSocket.getLocalSocketAddress());
        try {
          // stop() ends this loop mainly by closing the socket, which makes the blocked accept()
          // throw an IOException.
          while (!stopRequested) {
            Socket socket = serverSocket.accept();
            executor.execute(new ServerSession(PNCServer.this, socket));
          }
        } catch (IOException e) {
          logger.error("listener thread died");
        }
      }
    }, "PNC listener");
    listenerThread.start();
  }

  public synchronized void stop() {
    stopRequested = true;
    try {
      serverSocket.close();
      if (listenerThread != null) {
        listenerThread.interrupt();
      }
    } catch (IOException e) {
      logger.debug("close failed", e);
    }
  }

  public PNCLogger getLogger() {
    return logger;
  }

  public void setLogger(PNCLogger logger) {
    this.logger = logger;
  }

  BoundObject lookup(String name) {
    Integer id = nameMap.get(name);
    // An unknown name gives null, which ServerSession answers with its no-such-name reply.
    if (id == null) {
      return null;
    }
    return boundObjects.get(id);
  }

  BoundObject getBoundObject(int id) {
    return boundObjects.get(id);
  }

  /**
   * A class may be read from a client if it is a lookup's name or hash, or a parameter type of
   * a bound interface (or an array's element type), one of its subclasses or superclasses.
   */
  boolean isAllowedClass(Class cls) {
    if (cls == String.class || cls == byte[].class) {
      return true;
    }
    for (BoundObject boundObject : boundObjects) {
      for (Method method : boundObject.getPNCInterface().getMethods()) {
        for (Class type : method.getParameterTypes()) {
          // Walks from the parameter type through its component types, so testVararg's String[]
          // checks both String[] and String; for PNCTest an Integer is rejected, being neither a
          // supertype nor a subtype of int, boolean, String or String[].
          for (; type != null; type = type.getComponentType()) {
            if (type.isAssignableFrom(cls) || cls.isAssignableFrom(type)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  static final class BoundObject {
    private String name;
    private int id;
    private Object target;
    private PNCInterface pncInterface;

    BoundObject(String name, int id, Object target, PNCInterface pncInterface) {
      this.name = name;
      this.id = id;
      this.target = target;
      this.pncInterface = pncInterface;
    }

    /**
     * Exceptions thrown by the target arrive wrapped in InvocationTargetException and go back to
     * the caller; PNCCallException must be unchecked, since only InvocationTargetException is
     * declared.
     */
    Object call(char methodId, Object[] args) throws InvocationTargetException {
      try {
        return getMethod(methodId).invoke(target, args);
      } catch (IllegalAccessException e) {
        // This *should* be impossible.
        throw new PNCCallException("internal error: " + e, e);
      }
    }

    String getName() {
      return name;
    }

    int getId() {
      return id;
    }

    public PNCInterface getPNCInterface() {
      return pncInterface;
    }

    Method getMethod(char methodId) {
      // methodId is the position in the fingerprint-sorted array from PNCInterface; an id outside
      // it throws ArrayIndexOutOfBoundsException.
      return pncInterface.getMethods()[methodId];
    }
  }

}
