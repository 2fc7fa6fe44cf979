/*
 * Builds a description of a remote interface that both ends can agree on: each public method gets
 * a text fingerprint, the methods are sorted by it, and an MD5 digest is taken over the
 * fingerprints in that order. A method's position in the sorted array is the method id that
 * BoundObject.getMethod indexes with. The digest is what a lookup request's hash must equal, so
 * both depend only on the signatures and not on the order in which reflection returns the methods.
 */
package com.brinoro.net.pnc;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * A helper class for analyzing a PNC interface definition.
 */
public final class PNCInterface {

  private static final Charset ASCII = Charset.forName("ASCII");

  public static PNCInterface create(Class interfaceClass) {
    // The TreeSet sorts by fingerprint and keeps one entry per fingerprint, so methods with
    // identical signatures collapse into one; for PNCTest the order is echo, testVararg, ping,
    // sleep, giving ids 0 to 3.
    TreeSet<MethodFingerprint> methodSet = new TreeSet<MethodFingerprint>(MethodFingerprint.BY_FINGERPRINT);
    for (final Method method : interfaceClass.getMethods()) {
      methodSet.add(new MethodFingerprint(method));
    }

    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("MD5 not available", e);
    }

    MethodFingerprint[] fingerprints =
        methodSet.toArray(new MethodFingerprint[methodSet.size()]);
    Method[] methods = new Method[fingerprints.length];
    for (int i = 0; i < fingerprints.length; i++) {
      // Fingerprints go into the digest in sorted order, so the hash changes whenever any
      // signature, or the set of methods, changes.
      md.update(fingerprints[i].fingerprint.getBytes(ASCII));
      methods[i] = fingerprints[i].method;
    }

    byte[] hash = md.digest();

    return new PNCInterface(interfaceClass, methods, hash);
  }

  private static class MethodFingerprint {
    static Comparator<MethodFingerprint> BY_FINGERPRINT =
        new Comparator<MethodFingerprint>() {
          @Override
          public int compare(MethodFingerprint o1, MethodFingerprint o2) {
            return o1.fingerprint.compareTo(o2.fingerprint);
          }
        };
    Method method;
    String fingerprint;

    public MethodFingerprint(Method method) {
      super();
      this.method = method;

      // For example echo yields "java.lang.String echo(java.lang.String boolean
      // )java.io.IOException "; the exceptions are sorted so their declaration order does not
      // change the hash.
      StringBuilder sb = new StringBuilder();
      sb.append(method.getReturnType().getCanonicalName());
      sb.append(' ');
      sb.append(method.getName());
      sb.append('(');
      for (Class c : method.getParameterTypes()) {
        sb.append(c.getCanonicalName()).append(' ');
      }
      sb.append(')');
      List<String> exceptions = new ArrayList<String>();
      for (Class c : method.getExceptionTypes()) {
        exceptions.add(c.getCanonicalName());
      }
      Collections.sort(exceptions);
      for (String s : exceptions) {
        sb.append(s).append(' ');
      }
      fingerprint = sb.toString();
    }

  }

  private Class interfaceClass;
  private Method[] methods;
  private byte[] hash;

  private PNCInterface(Class interfaceClass, Method[] methods, byte[] hash) {
    super();
    this.interfaceClass = interfaceClass;
    this.methods = methods;
    this.hash = hash;
  }

  public Class getInterface() {
    return interfaceClass;
  }

  public Method[] getMethods() {
    return methods;
  }

  public byte[] getHash() {
    return hash;
  }
}
