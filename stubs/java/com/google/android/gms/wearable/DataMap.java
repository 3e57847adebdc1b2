/*
 * Lacks the real DataMap's remove, keySet, size, isEmpty and putAll, its float, double, Asset and
 * array types, and its getter overloads that take a default value. So here a key can only be
 * overwritten, never removed.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' DataMap: typed values by key, the content of a data item. It
 * holds the types the app puts (String, int, long, boolean, byte[], DataMap, a list of DataMaps)
 * and turns into bytes and back (toByteArray, fromByteArray) in its own plain format.
 */
public class DataMap {

    private static final int STRING = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int BOOLEAN = 4;
    private static final int BYTES = 5;
    private static final int MAP = 6;
    private static final int MAP_LIST = 7;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataMap() {
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        values.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public byte[] getByteArray(String key) {
        Object value = values.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public DataMap getDataMap(String key) {
        Object value = values.get(key);
        return value instanceof DataMap ? (DataMap) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = values.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
    }

    /**
     * Writes an int count of the non-null entries, then for each entry: the key as an int length
     * followed by its UTF-8 bytes, one type-tag byte, and the value. Nested maps and map lists
     * recurse in this same layout. The real DataMap encodes differently, so bytes made here cannot
     * be exchanged with the real Play services.
     */
    private void write(DataOutputStream out) throws IOException {
        int count = 0;
        for (Object value : values.values()) {
            if (value != null) {
                count++;
            }
        }
        out.writeInt(count);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            writeBytes(out, entry.getKey().getBytes(StandardCharsets.UTF_8));
            if (value instanceof String) {
                out.writeByte(STRING);
                writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
            } else if (value instanceof Integer) {
                out.writeByte(INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof byte[]) {
                out.writeByte(BYTES);
                writeBytes(out, (byte[]) value);
            } else if (value instanceof DataMap) {
                out.writeByte(MAP);
                ((DataMap) value).write(out);
            } else {
                ArrayList<?> list = (ArrayList<?>) value;
                out.writeByte(MAP_LIST);
                out.writeInt(list.size());
                for (Object item : list) {
                    ((DataMap) item).write(out);
                }
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap map = new DataMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = new String(readBytes(in), StandardCharsets.UTF_8);
            int type = in.readByte();
            switch (type) {
                case STRING:
                    map.values.put(key, new String(readBytes(in), StandardCharsets.UTF_8));
                    break;
                case INT:
                    map.values.put(key, in.readInt());
                    break;
                case LONG:
                    map.values.put(key, in.readLong());
                    break;
                case BOOLEAN:
                    map.values.put(key, in.readBoolean());
                    break;
                case BYTES:
                    map.values.put(key, readBytes(in));
                    break;
                case MAP:
                    map.values.put(key, read(in));
                    break;
                case MAP_LIST:
                    int size = in.readInt();
                    ArrayList<DataMap> list = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) {
                        list.add(read(in));
                    }
                    map.values.put(key, list);
                    break;
                default:
                    throw new IOException("Unknown value type " + type);
            }
        }
        return map;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
