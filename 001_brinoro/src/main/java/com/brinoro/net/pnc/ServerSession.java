package com.brinoro.net.pnc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;

/**
 * A server session - represents a connected client.
 */
final class ServerSession implements Runnable {

  private static final int SEND_BUF_SIZE = 8 * 1024;

  private PNCServer server;
  private Socket socket;

  ServerSession(PNCServer server, Socket socket) {
    this.server = server;
    this.socket = socket;
  }

  /**
   * Handshake: the client sends 1, the magic bytes, then version 1, all raw. The reply is 32 or
   * 33. Object streams follow, with commands 2 lookup, 3 call, 4 ping and 5 close.
   */
  @Override
  public void run() {
    server.getLogger().debug("new connection: {0}", socket);
    BufferedOutputStream bos;
    OutputStream os;
    InputStream is;
    try {
      os = socket.getOutputStream();
      bos = new BufferedOutputStream(os, SEND_BUF_SIZE);
      is = socket.getInputStream();

      // Process the client-side handshake message.
      if (!receiveConnect(is)) {
        // Unceremoniously disconnect the client if we can't
        // get it to negotiate (error reply).
        bos.write(33);
        // Written raw, since no object stream exists yet.
        bos.flush();
        return;
      }

      // Acknowledge the handshake.
      bos.write(32);

      // From this point on, the ObjectOutputStream is the best
      // way to write.
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      // The flush sends the stream header at once. The client's ObjectInputStream constructor
      // blocks until that header arrives.
      oos.flush();
      // Only the classes that the bound interfaces take are read from the client.
      ObjectInputStream ois = new ObjectInputStream(is) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          Class<?> cls = super.resolveClass(desc);
          if (!server.isAllowedClass(cls)) {
            throw new InvalidClassException(desc.getName(), "class not allowed");
          }
          return cls;
        }
      };

      // This is our primary comms loop..
      boolean doClose = false;
      while (!doClose) {
        // EOF here means the client went away and is handled as a normal close.
        byte cmd = ois.readByte();
        switch (cmd) {
          case 2: // lookup
            String name = (String) ois.readObject();
            byte[] hash = (byte[]) ois.readObject();
            server.getLogger().debug("LOOKUP: {0}", name);
            PNCServer.BoundObject boundObject = server.lookup(name);
            if (boundObject == null) {
              // no such name
              oos.writeByte(35);
            } else {
              // A different hash means different signatures, so method ids would not line up.
              if (Arrays.equals(boundObject.getPNCInterface().getHash(), 
                  hash)) {
                oos.writeByte(32);
                // Ids go out as a char, which is unsigned 16 bits, so ids up to 65535 fit.
                oos.writeChar(boundObject.getId());
              } else {
                // interface mismatch
                oos.writeByte(36);
              }
            }
            break;
          case 3: // call
            char targetId = ois.readChar();
            // The index into the sorted method array agreed through the lookup hash.
            char methodId = ois.readChar();
            boundObject = server.getBoundObject(targetId);
            Method method = boundObject.getMethod(methodId);
            Class[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
              // Arguments are read in declaration order, each by its declared type.
              args[i] = PNC.unmarshalValue(types[i], ois);
            }
            if (server.getLogger().isDebugEnabled()) {
              server.getLogger().debug("CALL: {0}.{1}()",
                  new Object[]{boundObject.getName(), method.getName()});
            }
            try {
              Object result = boundObject.call(methodId, args);
              // Replies are 32 followed by the value, 34 followed by the thrown exception, or 33
              // followed by a close.
              oos.writeByte(32);
              // The reset() is to make sure
              // the ObjectOutputStream stops doing the backreference
              // thing .. ie if we send the same Object twice,
              // then all method args etc are undefined.
              oos.reset();
              PNC.marshalValue(method.getReturnType(), result, oos);
            } catch (InvocationTargetException e) {
              // catch any exceptions the method threw
              oos.writeByte(34);
              oos.writeObject(e.getTargetException());
            } catch (RuntimeException e) {
              // Catch the PNC (or our) runtime exception
              // and close the connection.
              oos.writeByte(33);
              doClose = true;
            }
            break;
          case 5: // close
            server.getLogger().debug("CLOSE");
            doClose = true;
            break;
          case 4: // ping
            server.getLogger().debug("PING");
            oos.writeByte(32);
            break;
          default:
            oos.writeByte(33);
            doClose = true;
            break;
        }
        // Flushed after every command so the reply leaves the buffer.
        oos.flush();
      }
    } catch (EOFException e) {
      // i.e the client closed the socket on us
      server.getLogger().debug("client closed connection (EOFException)");
    } catch (IOException e) {
      server.getLogger().error("IO Error: " + e, e);
    } catch (ClassNotFoundException e) {
      server.getLogger().error("class Not Found Error", e);
    } finally {
      // Runs on every path, including the early return after a failed handshake.
      server.getLogger().debug("closed connection: {0}", socket);
      try {
        socket.close();
      } catch (IOException e) {
        // Too bad..
      }
    }
  }

  private boolean receiveConnect(InputStream is) throws IOException {
    // At end of stream read() returns -1, which stays -1 as a byte, so it is rejected.
    byte connect = (byte) is.read();
    if (connect != 1)
      return false;
    byte[] magic = new byte[PNC.MAGIC.length];
    // readFully throws EOFException if fewer magic bytes arrive. That exception is handled in
    // run().
    new DataInputStream(is).readFully(magic);
    for (int i = 0; i < PNC.MAGIC.length; i++) {
      if (magic[i] != PNC.MAGIC[i])
        return false;
    }
    byte version = (byte) is.read();
    if (version != 1)
      return false;
    return true;
  }
}
