package com.brinoro.net.pnc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Constants and value marshalling shared by the PNC client and server.
 */
final class PNC {

    /**
     * Sent by the client after the connect byte and checked by the server.
     */
    static final byte[] MAGIC = {'P', 'N', 'C', 0};

    private PNC() {
    }

    /**
     * Writes a value of the given declared type: a primitive by its primitive write, void as
     * nothing, anything else as an object.
     */
    static void marshalValue(Class type, Object value, ObjectOutputStream out) throws IOException {
        // Wrapper types are not primitive and go through writeObject, so int and Integer differ on
        // the wire. void.class matches no branch, so nothing is written.
        if (!type.isPrimitive()) {
            out.writeObject(value);
        } else if (type == int.class) {
            // The cast needs the value's wrapper to match the declared primitive. A null throws
            // NullPointerException and another wrapper throws ClassCastException.
            out.writeInt((Integer) value);
        } else if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == byte.class) {
            out.writeByte((Byte) value);
        } else if (type == char.class) {
            out.writeChar((Character) value);
        } else if (type == short.class) {
            out.writeShort((Short) value);
        } else if (type == float.class) {
            out.writeFloat((Float) value);
        } else if (type == double.class) {
            out.writeDouble((Double) value);
        }
    }

    /**
     * Reads a value written by marshalValue for the same declared type.
     */
    static Object unmarshalValue(Class type, ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // The branches must match marshalValue type for type. A mismatch leaves the stream out of
        // step for every later value.
        if (!type.isPrimitive()) {
            return in.readObject();
        } else if (type == int.class) {
            return in.readInt();
        } else if (type == boolean.class) {
            return in.readBoolean();
        } else if (type == long.class) {
            return in.readLong();
        } else if (type == byte.class) {
            return in.readByte();
        } else if (type == char.class) {
            return in.readChar();
        } else if (type == short.class) {
            return in.readShort();
        } else if (type == float.class) {
            return in.readFloat();
        } else if (type == double.class) {
            return in.readDouble();
        }
        return null; // void
    }
}
