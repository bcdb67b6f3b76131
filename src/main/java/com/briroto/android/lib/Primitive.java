/*
 * Holds one JSON-like value as a tagged union: the type field picks which of the scalar, vector or
 * hashtable fields is meaningful, and each setter switches the type and drops the containers it no
 * longer needs. Typed getters by key or index read from the container and fall back to 0, false or
 * null, and puts are silently ignored when the value has the wrong shape. clone, merge, isEqual
 * and hashCode each recurse through child values, so nested arrays and objects are handled at any
 * depth.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GComparable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

// JSON-like value. Type codes: 1 array, 2 object, 4 double, 8 long, 16 bool, 32 string, 64 null.
public class Primitive implements GPrimitive
{
	/**
	 * Only codes 1 and 2 get a container; any other code leaves the scalars at Java defaults, so
	 * new Primitive(64) has doubleValue 0 where the no-argument constructor uses NaN.
	 */
	public Primitive(int type)
	{
    	this.type = type;
    	arrayValue = (1 == type) ? new GVector<GPrimitive>() : null;
        objectValue = (2 == type) ? new GHashtable<String, GPrimitive>() : null;
	}

    /**
     * Checks recursively whether child can be merged into parent without force: an array parent
     * takes anything, an object parent needs an object child whose keys shared with the parent are
     * compatible in turn, and any other parent needs the same type code. Keys only in the child
     * are fine. Example: parent {a:1} with child {b:"x"} passes, with child {a:"x"} fails because
     * long 8 differs from string 32.
     */
    private static boolean isMergeCompatible(GPrimitive parent, GPrimitive child)
    {
        boolean result = true;
        switch (parent.type()) {
            case 1: {
                // Arrays accept any value
                break;
            }

            case 2: {
                if (child.type() != parent.type()) {
                    result = false;
                } else {
                    Enumeration<String> keys = child.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        GPrimitive childProperty = child.get(key);
                        GPrimitive parentProperty = parent.get(key);
                        if (null != parentProperty) {
                            // The &= keeps scanning after a failure, but once false the result
                            // cannot return to true.
                            result &= isMergeCompatible(parentProperty, childProperty);
                        }
                    }
                }
                break;
            }

            default: {
                if (child.type() != parent.type()) {
                    result = false;
                }
                break;
            }
        }
        return result;
    }

    //==================================================================
    //  Overrides
    //==================================================================
    @Override
    public boolean equals(Object object)
    {
        // Delegates to isEqual for any GCommon; anything else, including null, is unequal.
        return (object instanceof GCommon) && isEqual((GCommon)object);
    }

    @Override
    public int hashCode()
    {
        // The hash is built on the first call and stored in hasher, and later calls return that
        // stored result.
        if (null == hasher) {
            hasher = new HashBuilder();

            switch (type)
            {
                case 1:
                {
                    int count = arrayValue.size();
                    // Arrays feed each element's hash in index order.
                    for (int ii = 0; ii < count; ++ii) {
                        GPrimitive primitive = arrayValue.elementAt(ii);
                        hasher.add(primitive.hashCode());
                    }
                    break;
                }

                case 16:
                {
                    // Booleans feed 0 for true and 1 for false; a null value feeds a constant 0.
                    hasher.add(boolValue ? 0 : 1);
                    break;
                }

                case 4:
                {
                    hasher.add(doubleValue);
                    break;
                }

                case 8:
                {
                    hasher.add(longValue);
                    break;
                }

                case 64:
                {
                    hasher.add(0);
                    break;
                }

                case 2:
                {
                    // Objects feed only the hashes of their values, in the hashtable's enumeration
                    // order; the keys themselves are not hashed.
                    Enumeration<String> keys = objectValue.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        GPrimitive primitive = objectValue.get(key);
                        hasher.add(primitive.hashCode());
                    }
                    break;
                }

                case 32:
                {
                    hasher.addString(stringValue);
                    break;
                }
            }
        }

        return hasher.result();
    }

    //==================================================================
    //  GPrimitive
    //==================================================================
    @Override
    public boolean isArray()
    {
        return (1 == type);
    }

    @Override
    public boolean isDouble()
    {
        return (4 == type);
    }

    @Override
    public boolean isLong()
    {
        return (8 == type);
    }

    @Override
    public boolean isBool()
    {
        return (16 == type);
    }

    @Override
    public boolean isString()
    {
        return (32 == type);
    }

    @Override
    public boolean isObject()
    {
        return (2 == type);
    }

    @Override
    public boolean isNull()
    {
        return (64 == type);
    }

    @Override
    public int type()
    {
        return type;
    }

    @Override
    public void setArray()
    {
        // setArray and setObject always start from an empty container, even when this already was
        // one, so calling them discards existing elements or properties.
        this.type = 1;
        this.stringValue = null;
        this.arrayValue = new GVector<GPrimitive>();
        this.objectValue = null;
    }

    @Override
    public void setObject()
    {
        this.type = 2;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = new GHashtable<String, GPrimitive>();
    }

    @Override
    public void setNull()
    {
        this.type = 64;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public void set(double value)
    {
        this.type = 4;
        this.doubleValue = value;
        // The long mirror is the Java cast, which truncates toward zero: 2.9 gives getLong() 2 and
        // -2.9 gives -2.
        this.longValue = (long)value;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public double getDouble()
    {
        return doubleValue;
    }

    @Override
    public double getDouble(String property)
    {
        // A missing key and a non-object both give 0, the same as a stored zero; use hasKey to
        // tell them apart.
        if (null == this.objectValue) {
            return 0;
        }

        GPrimitive primitive = this.objectValue.get(property);
        if (null == primitive) {
            return 0;
        }

        return primitive.getDouble();
    }

    @Override
    public double getDouble(int index)
    {
        // An index at or past the end, e.g. 3 in a three-element array, and any non-array return
        // 0.
        if (null == arrayValue || arrayValue.size() <= index) {
            return 0;
        }

        return arrayValue.elementAt(index).getDouble();
    }

    @Override
    public void set(long value)
    {
        this.type = 8;
        this.longValue = value;
        // Mirrors into doubleValue so getDouble() works on longs too, e.g. 5 reads back as 5.0.
        this.doubleValue = value;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public long getLong()
    {
        return longValue;
    }

    @Override
    public long getLong(String property)
    {
        if (null == this.objectValue) {
            return 0;
        }

        GPrimitive primitive = this.objectValue.get(property);
        if (null == primitive) {
            return 0;
        }

        return primitive.getLong();
    }

    @Override
    public long getLong(int index)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return 0;
        }

        return arrayValue.elementAt(index).getLong();
    }

    @Override
    public void set(boolean value)
    {
        this.type = 16;
        this.boolValue = value;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public boolean getBool()
    {
        return boolValue;
    }

    @Override
    public boolean getBool(String property)
    {
        // Returns false both for a missing key and for a stored false.
        if (null == this.objectValue) {
            return false;
        }

        GPrimitive primitive = this.objectValue.get(property);
        if (null == primitive) {
            return false;
        }

        return primitive.getBool();
    }

    @Override
    public boolean getBool(int index)
    {
        if (null == this.arrayValue || this.arrayValue.size() <= index) {
            return false;
        }

        return this.arrayValue.elementAt(index).getBool();
    }

    @Override
    public void set(String value)
    {
        this.type = 32;
        this.stringValue = value;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public String getString()
    {
        return stringValue;
    }

    @Override
    public String getString(String property)
    {
        // Returns null when this is not an object or the key is missing.
        if (null == this.objectValue) {
            return null;
        }

        GPrimitive primitive = this.objectValue.get(property);
        if (null == primitive) {
            return null;
        }

        return primitive.getString();
    }

    @Override
    public String getString(int index)
    {
        if (null == this.arrayValue || this.arrayValue.size() <= index) {
            return null;
        }

        return this.arrayValue.elementAt(index).getString();
    }

    @Override
    public void put(GPrimitive primitive)
    {
        // Appends only to arrays; on any other type the value is dropped without notice.
        if (null == arrayValue) {
            return;
        }

        arrayValue.addElement(primitive);
    }

    @Override
    public void put(double value)
    {
        if (null == arrayValue) {
            return;
        }

        // Scalar overloads wrap the value in a new Primitive of the matching type before
        // appending.
        arrayValue.addElement(new Primitive(value));
    }

    @Override
    public void put(long value)
    {
        if (null == arrayValue) {
            return;
        }

        arrayValue.addElement(new Primitive(value));
    }

    @Override
    public void put(boolean value)
    {
        if (null == arrayValue) {
            return;
        }

        arrayValue.addElement(new Primitive(value));
    }

    @Override
    public void put(String value)
    {
        if (null == arrayValue) {
            return;
        }

        arrayValue.addElement(new Primitive(value));
    }

    @Override
    public void put(int index, GPrimitive primitive)
    {
        // Replaces an existing slot only: with 3 elements, put(3, x) is ignored, while insert(3,
        // x) appends.
        if (null == arrayValue || arrayValue.size() <= index) {
            return;
        }

        arrayValue.setElementAt(primitive, index);
    }

    @Override
    public void put(int index, double value)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return;
        }

        arrayValue.setElementAt(new Primitive(value), index);
    }

    @Override
    public void put(int index, long value)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return;
        }

        arrayValue.setElementAt(new Primitive(value), index);
    }

    @Override
    public void put(int index, boolean value)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return;
        }

        arrayValue.setElementAt(new Primitive(value), index);
    }

    @Override
    public void put(int index, String value)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return;
        }

        arrayValue.setElementAt(new Primitive(value), index);
    }

    @Override
    public void put(String property, GPrimitive primitive)
    {
        if (null == objectValue) {
            return;
        }

        // An existing property with the same name is replaced.
        objectValue.put(property, primitive);
    }

    @Override
    public void put(String property, double value)
    {
        if (null == objectValue) {
            return;
        }

        objectValue.put(property, new Primitive(value));
    }

    @Override
    public void put(String property, long value)
    {
        if (null == objectValue) {
            return;
        }

        objectValue.put(property, new Primitive(value));
    }

    @Override
    public void put(String property, boolean value)
    {
        if (null == objectValue) {
            return;
        }

        objectValue.put(property, new Primitive(value));
    }

    @Override
    public void put(String property, String value)
    {
        if (null == objectValue) {
            return;
        }

        objectValue.put(property, new Primitive(value));
    }

    @Override
    public void putNull(int index)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return;
        }

        // A fresh no-argument Primitive is the null value, with doubleValue NaN.
        arrayValue.setElementAt(new Primitive(), index);
    }

    @Override
    public void putNull(String property)
    {
        if (null == objectValue) {
            return;
        }

        objectValue.put(property, new Primitive());
    }

    @Override
    public GPrimitive get(int index)
    {
        if (null == arrayValue || arrayValue.size() <= index) {
            return null;
        }

        return arrayValue.elementAt(index);
    }

    @Override
    public GPrimitive get(String property)
    {
        if (null == objectValue) {
            return null;
        }

        return objectValue.get(property);
    }

    @Override
    public boolean hasKey(String property)
    {
        if (null == objectValue) {
            return false;
        }

        return objectValue.containsKey(property);
    }

    @Override
    public void remove(int index)
    {
        if (null == arrayValue) {
            return;
        }

        arrayValue.removeElementAt(index);
    }

    @Override
    public void remove(GPrimitive primitive)
    {
        if (null == arrayValue) {
            return;
        }

        arrayValue.removeElement(primitive);
    }

    @Override
    public void remove(String property)
    {
        if (null == objectValue) {
            return;
        }

        objectValue.remove(property);
    }

    @Override
    public GArray<GPrimitive> getArray()
    {
        // Returns the field itself, so changes through it affect this value; null unless this is
        // an array.
        return arrayValue;
    }

    @Override
    public Enumeration<String> getKeys()
    {
        // Callers must check for null before enumerating, since non-objects have no key set.
        if (null == objectValue) {
            return null;
        }

        return objectValue.keys();
    }

    @Override
    public int size()
    {
        // Arrays report their element count, objects their key count, and every scalar or null 0.
        if (null != arrayValue) {
            return arrayValue.size();
        }

        if (null != objectValue) {
            return objectValue.size();
        }

        return 0;
    }

    @Override
    public void insert(int index, GPrimitive primitive)
    {
        // Unlike put(int, ...), index may equal the size, which appends at the end.
        if (null == arrayValue || arrayValue.size() < index) {
            return;
        }

        arrayValue.insertElementAt(primitive, index);
    }

    @Override
    public GPrimitive clone()
    {
        // Scalar fields are copied whatever the type, and each array element or object property is
        // copied through its own clone().
        Primitive primitive = new Primitive(type);
        primitive.longValue = longValue;
        primitive.boolValue = boolValue;
        primitive.doubleValue = doubleValue;
        primitive.stringValue = stringValue;

        switch (type)
        {
            case 1:
            {
                int count = arrayValue.size();
                for (int ii = 0; ii < count; ++ii) {
                    GPrimitive element = arrayValue.elementAt(ii);
                    primitive.arrayValue.addElement(element.clone());
                }
                break;
            }

            case 2:
            {
                Enumeration<String> keys = objectValue.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    GPrimitive prop = objectValue.get(key);
                    primitive.objectValue.put(key, prop.clone());
                }
                break;
            }
        }

        return primitive;
    }

    @Override
    public boolean merge(GPrimitive other, boolean force)
    {
        // Without force, the recursive compatibility check must pass first; with force every shape
        // is accepted.
        if (!force && !isMergeCompatible(Helpers.wrapThis(this), other)) {
            return false;
        }

        // Arrays are always considered compatible, don't force check yet
        if (1 == type) {
            if (1 == other.type()) {
                Enumeration<GPrimitive> elements = other.getArray().elements();
                while (elements.hasMoreElements()) {
                    GPrimitive element = elements.nextElement();
                    put(element.clone());
                }
            } else {
                // A non-array other is appended as the same object, while elements of an array
                // other are appended as clones. Example: [1] merged with [2,3] gives [1,2,3],
                // merged with 4 gives [1,4].
                put(other);
            }
            return true;
        }

        // For non-array targets the top-level types must match unless force is set; with force, a
        // long 5 merged with "x" becomes the string "x".
        if (!force && type != other.type()) {
            return false;
        }

        switch (other.type())
        {
            case 1:
            {
                // Merging an array into a non-array replaces this value with a fresh array of
                // cloned elements, discarding the old contents.
                setArray();
                Enumeration<GPrimitive> elements = other.getArray().elements();
                while (elements.hasMoreElements()) {
                    GPrimitive element = elements.nextElement();
                    put(element.clone());
                }
                break;
            }

            // Scalar cases overwrite this value with other's through the matching setter, which
            // also clears any containers.
            case 16: {
                set(other.getBool());
                break;
            }

            case 4: {
                set(other.getDouble());
                break;
            }

            case 8: {
                set(other.getLong());
                break;
            }

            case 64: {
                setNull();
                break;
            }

            case 2:
            {
                // Only a non-object target is reset, so an existing object keeps its own keys.
                if (2 != type) {
                    setObject();
                }
                Enumeration<String> keys = other.getKeys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    GPrimitive mergeProperty = other.get(key);
                    GPrimitive primitive = get(key);
                    if (null != primitive) {
                        // Shared keys merge recursively with the same force flag and the nested
                        // result is not checked; without force, isMergeCompatible has already
                        // vetted them. Example: {a:1,b:{c:2}} merged with {b:{d:3},e:true} gives
                        // {a:1,b:{c:2,d:3},e:true}.
                        primitive.merge(mergeProperty, force);
                    } else {
                        put(key, mergeProperty.clone());
                    }
                }
                break;
            }

            case 32: {
                set(other.getString());
                break;
            }
        }

        return true;
    }

    @Override
    public boolean isEqual(GCommon other) {
        Primitive primitive = (Primitive)other;
        if (null == primitive) {
            return false;
        }

        // Values of different type codes are never equal, so a long 1 and a double 1.0 differ.
        if (type != primitive.type) {
            return false;
        }

        switch (type)
        {
            case 1:
            {
                int count = arrayValue.size();
                if (count != primitive.arrayValue.size()) {
                    return false;
                }

                for (int ii = 0; ii < count; ++ii) {
                    // Arrays must match element by element in order.
                    if (!arrayValue.elementAt(ii).isEqual(primitive.arrayValue.elementAt(ii))) {
                        return false;
                    }
                }
                break;
            }

            case 16:
            {
                return (boolValue == primitive.boolValue);
            }

            case 4:
            {
                // Uses the primitive == comparison, under which NaN is never equal to itself.
                return (doubleValue == primitive.doubleValue);
            }

            case 8:
            {
                return (longValue == primitive.longValue);
            }

            case 2:
            {
                // With equal sizes, requiring every key of this to exist in the other with an
                // equal value means both hold the same key set.
                if (objectValue.size() != primitive.objectValue.size()) {
                    return false;
                }

                Enumeration<String> keys = objectValue.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    GComparable operand = objectValue.get(key);
                    GPrimitive candidate = primitive.objectValue.get(key);
                    if (null == candidate || !operand.isEqual(candidate)) {
                        return false;
                    }
                }
                break;
            }

            case 32:
            {
                return Helpers.safeEquals(stringValue, primitive.stringValue);
            }
        }

        // Null values (type 64) reach here and compare equal to each other.
        return true;
    }

    //===============================================================================
    //  Constructors
    //===============================================================================
    public Primitive()
    {
    	this.type = 64;
    	// With doubleValue NaN, getDouble() on a null value gives NaN while getLong() gives 0.
    	this.doubleValue = Double.NaN;
    }

    public Primitive(String value)
    {
    	this.type = 32;
    	// Scalar constructors leave both containers null, so every put by key or index on such a
    	// value is a no-op and every get returns its fallback.
    	this.stringValue = value;
    }

    public Primitive(boolean value)
    {
    	this.type = 16;
    	this.boolValue = value;
    }

    public Primitive(long value)
    {
    	this.type = 8;
    	this.longValue = value;
    	this.doubleValue = value;
    }

    public Primitive(double value)
    {
    	this.type = 4;
    	this.doubleValue = value;
    	this.longValue = (long)value;
    }

    private int type;
    private long longValue;
    private boolean boolValue;
    private double doubleValue;
    private String stringValue;
    private GVector<GPrimitive> arrayValue;
    private GHashtable<String, GPrimitive> objectValue;
    /**
     * Cached hash state, filled by the first hashCode() call.
     */
    private HashBuilder hasher;
}
