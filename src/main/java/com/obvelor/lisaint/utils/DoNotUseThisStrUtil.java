package com.obvelor.lisaint.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import com.thoughtworks.xstream.mapper.Mapper;

/**
 * String helpers of the integration kit.
 */
public class DoNotUseThisStrUtil {

    private DoNotUseThisStrUtil() {
    }

    /**
     * @param s a string or null
     * @return s, or an empty string for null
     */
    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * @param s a string or null
     * @return true for null or an empty string
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Reads back the legacy form of a property value: a hex string of a serialized object.
     *
     * @param hex     two hex digits per byte of the serialized object
     * @param allowed the types that may be read: its realClass throws for any other class
     * @return the object
     * @throws IOException            when the bytes are not a serialized object
     * @throws ClassNotFoundException when the object's class is not on the classpath
     */
    public static Object decodeStringToObject(String hex, final Mapper allowed) throws IOException, ClassNotFoundException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                allowed.realClass(desc.getName());
                return super.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
