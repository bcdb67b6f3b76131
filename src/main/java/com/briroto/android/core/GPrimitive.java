/*
 * A JSON-like value that CoreTools turns to and from JSON text. Overloads that take an index
 * address array items, and those that take a property name address object members. For example,
 * BrirotoService builds an action with CoreFactory.createPrimitive(2), which is an object by the
 * type codes below. It fills the action with put(name, value) and reads it back with getKeys,
 * hasKey and getString.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * JSON-like value. Type codes: 1 array, 2 object, 4 double, 8 long, 16 bool, 32 string, 64 null.
 */
public interface GPrimitive extends GComparable
{
    /**
     * Returns one of the listed codes, each a distinct power of two. For example, 2 is the object
     * type requested by CoreFactory.createPrimitive(2).
     */
    int type();

    boolean isArray();

    boolean isDouble();

    boolean isLong();

    boolean isBool();

    boolean isString();

    boolean isObject();

    boolean isNull();

    void setArray();

    void setObject();

    void setNull();

    void set(double value);

    void set(long value);

    void set(boolean value);

    void set(String value);

    double getDouble();

    double getDouble(String property);

    double getDouble(int index);

    long getLong();

    long getLong(String property);

    long getLong(int index);

    boolean getBool();

    boolean getBool(String property);

    boolean getBool(int index);

    String getString();

    String getString(String property);

    String getString(int index);

    void put(GPrimitive primitive);

    void put(double value);

    void put(long value);

    void put(boolean value);

    void put(String value);

    void put(int index, GPrimitive primitive);

    void put(int index, double value);

    void put(int index, long value);

    void put(int index, boolean value);

    void put(int index, String value);

    void put(String property, GPrimitive primitive);

    void put(String property, double value);

    void put(String property, long value);

    void put(String property, boolean value);

    void put(String property, String value);

    void putNull(int index);

    void putNull(String property);

    GPrimitive get(int index);

    GPrimitive get(String property);

    boolean hasKey(String property);

    void remove(int index);

    void remove(GPrimitive primitive);

    void remove(String property);

    GArray<GPrimitive> getArray();

    /**
     * Names of an object's members. BrirotoService.handleAction walks them to find the key that
     * ends in "_ACTION".
     */
    Enumeration<String> getKeys();

    int size();

    void insert(int index, GPrimitive primitive);

    GPrimitive clone();

    boolean merge(GPrimitive other, boolean force);
}
