/*
 * Converts between JSON text and GPrimitive trees. toPrimitive runs a JsonParser with a
 * TreeBuilder pushed on the parser's handler stack. The parser reports start and end events for
 * objects, arrays and pairs, plus scalar values, and TreeBuilder assembles these into nested
 * Primitive containers using stacks of open containers, pending keys and per-pair flags. toString
 * walks a GPrimitive recursively through PrimitiveWriter, appending JSON text to a single
 * StringBuilder. GPrimitive type codes differ from the parser's JSON primitive codes, and
 * convertPrimitive maps one set onto the other.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Primitive;

import java.util.Enumeration;

public class JsonSerializer
{
    public static GPrimitive toPrimitive(String jsonStr)
    {
        JsonParser parser = new JsonParser();
        // With a target depth of 1, the builder pops itself off the parser's handler stack when a
        // container end event reports depth 1.
        TreeBuilder treeBuilder = new TreeBuilder(parser, 1);
        parser.pushHandler(treeBuilder);
        boolean parsed = parser.parse(jsonStr);
        // The handler stack is cleared whether or not the parse succeeded.
        parser.clearStack();
        // A failed parse, or a container still open after parsing, means the input ended early or
        // was malformed.
        if (!parsed || (treeBuilder.containers.size() > 0))
        {
            return null;
        }
        return treeBuilder.getResult();
    }

    /**
     * 1024 is only the initial capacity of the StringBuilder, which grows as needed for larger
     * output.
     */
    public static String toString(GPrimitive obj)
    {
        return toString(obj, 1024);
    }
    
    public static String toString(GPrimitive obj, int bufSize)
    {
        StringBuilder sb = new StringBuilder(bufSize);
        PrimitiveWriter.writeValue(sb, obj);
        return sb.toString();
    }

    private static class PrimitiveWriter
    {
        /**
         * Elements are written in index order with a comma only between neighbours, so three
         * integers 1, 2, 3 give "[1,2,3]" and size 0 gives "[]".
         */
        private static void writeArray(StringBuilder sb, GPrimitive primitiveArray)
        {
            sb.append('[');
            int size = primitiveArray.size();
            for (int i = 0; i < size; ++i)
            {
                writeValue(sb, primitiveArray.get(i));
                if (i < size - 1)
                {
                    sb.append(',');
                }
            }
            sb.append(']');
        }

        /**
         * Entries follow the order of the getKeys enumeration, and a comma is appended only when
         * another key follows, e.g. {"a":1,"b":true}. Keys are escaped with jsonEncode, the same
         * as string values.
         */
        private static void writeObject(StringBuilder sb, GPrimitive primitiveObj)
        {
            sb.append('{');
            Enumeration<String> keys = primitiveObj.getKeys();
            boolean hasNext = keys.hasMoreElements();
            while (hasNext)
            {
                String key = keys.nextElement();
                sb.append('\"');
                sb.append(Helpers.jsonEncode(key));
                sb.append("\":");
                GPrimitive value = primitiveObj.get(key);
                writeValue(sb, value);
                hasNext = keys.hasMoreElements();
                if (hasNext)
                {
                    sb.append(',');
                }
            }
            sb.append('}');
        }

        /**
         * Dispatches on GPrimitive type codes. A Java null and a primitive of the null type both
         * write null, and containers recurse back into this method for each child.
         */
        public static void writeValue(StringBuilder sb, GPrimitive obj)
        {
            if (obj == null)
            {
                sb.append("null");
                return;
            }

            switch (obj.type())
            {
                case 32: // string
                    String val = obj.getString();
                    // An empty string is written as "" without encoding. An encoding that comes
                    // back empty also falls back to "".
                    if (Helpers.isEmpty(val))
                    {
                        sb.append("\"\"");
                    }
                    else
                    {
                        String strAsJson = Helpers.jsonEncode(val);
                        if (Helpers.isEmpty(strAsJson))
                        {
                            sb.append("\"\"");
                        }
                        else
                        {
                            sb.append('"');
                            sb.append(strAsJson);
                            sb.append('"');
                        }
                    }
                    break;

                case 8: // integer
                    // Integers are written as the decimal text of the long value.
                    sb.append(obj.getLong());
                    break;

                case 4: // double
                    double d = obj.getDouble();
                    // NaN and infinity have no JSON form, so they are written as null. Other values
                    // use Java's double text, e.g. 2.0 writes "2.0".
                    if (Double.isNaN(d) || Double.isInfinite(d))
                    {
                        sb.append("null");
                    }
                    else
                    {
                        sb.append(d);
                    }
                    break;

                case 16: // bool
                    if (obj.getBool())
                        sb.append("true");
                    else
                        sb.append("false");
                    break;

                case 2: // object
                    writeObject(sb, obj);
                    break;

                case 1: // array
                    writeArray(sb, obj);
                    break;

                case 64: // null
                    sb.append("null");
                    break;

                // Type codes not listed here append nothing.
                default:
                //unsupported primitive value type
                }
        }
    }

    /**
     * Builds a GPrimitive tree from parser events. containers is the stack of open arrays and
     * objects, and current is the innermost one. keys and pairFlags grow and shrink together, one
     * entry per open pair. lastChild holds the container just closed until its parent adopts it.
     */
    public static class TreeBuilder extends JsonHandlerBasic
    {
        private GJsonHandlerStack handlerStack;
        private int targetDepth;
        private GVector<GPrimitive> containers;
        private GPrimitive root;
        private GPrimitive current;
        private GVector<String> keys;
        private GVector<GPrimitive> pairFlags;
        private GPrimitive lastChild;

        public TreeBuilder(GJsonHandlerStack handlerStack, int targetDepth)
        {
            this.handlerStack = handlerStack;
            this.targetDepth = targetDepth;
            this.containers = new GVector<GPrimitive>();
            this.root = null;
            this.current = null;
            this.lastChild = null;
            this.keys = new GVector<String>();
            this.pairFlags = new GVector<GPrimitive>();
        }

        /**
         * Maps JSON primitive codes (2 integer, 1 bool, 3 decimal, 4 string) onto Primitive
         * constructors. Unknown codes yield a default Primitive rather than null.
         */
        private GPrimitive convertPrimitive(GJsonPrimitive json)
        {
            switch (json.getType())
            {
            case 2: // integer
                return new Primitive(json.getLong());
            case 1: // bool
                return new Primitive(json.getBool());
            case 3: // decimal
                return new Primitive(json.getDouble());
            case 4: // string
                return new Primitive(json.ownString(false));
            default:
                //unsupported JSON primitive value type
                break;
            }
            //returning empty object
            return new Primitive();
        }

        /**
         * Pops the closed array and makes its parent current. An array parent takes the child
         * immediately; an object parent gets it later from endPair under the pending key. In
         * [[1]], closing the inner array appends it to the outer one.
         */
        @Override
        public boolean endArray(int depth)
        {
            lastChild = current;
            containers.removeElementAt(containers.size() - 1);
            if (containers.size() > 0)
            {
                current = containers.lastElement();
            }
            else
            {
                current = null;
            }
            if (current != null && current.type() == 1)
            {
                current.put(lastChild);
            }
            // Reaching the target depth means this builder's whole value is done, so it removes
            // itself from the handler stack.
            if (targetDepth == depth)
            {
                handlerStack.popHandler();
            }
            return true;
        }

        /**
         * Mirrors endArray step for step, for a closed object.
         */
        @Override
        public boolean endObject(int depth)
        {
            lastChild = current;
            containers.removeElementAt(containers.size() - 1);
            if (containers.size() > 0)
            {
                current = containers.lastElement();
            }
            else
            {
                current = null;
            }
            if (current != null && current.type() == 1)
            {
                current.put(lastChild);
            }
            if (targetDepth == depth)
            {
                handlerStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean endPair(int depth)
        {
            // No container was ever started, so the scalar held in current becomes the root and
            // the builder leaves the stack.
            if (root == null)
            {
                root = current;
                handlerStack.popHandler();
                return true;
            }
            int flagCount = pairFlags.size();
            // No pair opened by startPair is pending, so this pair end is outside the builder's
            // scope and it leaves the stack.
            if (flagCount == 0)
            {
                handlerStack.popHandler();
                return true;
            }
            boolean pairClosed = pairFlags.lastElement().getBool();
            // A false flag means the pair's value was a container closed by endObject or endArray.
            // For {"a":{}}, the inner endObject leaves {} in lastChild and it is stored here under
            // "a".
            if (!pairClosed)
            {
                String key = keys.lastElement();
                current.put(key, lastChild);
            }
            // The key and flag are popped together so both stacks stay aligned with the nesting of
            // open pairs.
            keys.removeElementAt(keys.size() - 1);
            pairFlags.removeElementAt(flagCount - 1);
            return true;
        }

        /**
         * A top-level scalar gets no endPair, so it is still only held in current.
         */
        public GPrimitive getResult()
        {
            return (null != root) ? root : current;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive json)
        {
            GPrimitive newPrimitive = convertPrimitive(json);
            // Before any container is open, a scalar is only held until endPair adopts it as the
            // root, or, at the top level, until getResult hands it out.
            if (root == null)
            {
                current = newPrimitive;
            }
            else if (current.type() == 1)
            {
                current.put(newPrimitive);
            }
            else if (current.type() == 2)
            {
                String key = keys.lastElement();
                current.put(key, newPrimitive);
                // the value of the currently open pair has been stored
                pairFlags.lastElement().set(true); //set 'pair closed' flag
            }
            return true;
        }

        @Override
        public boolean startArray(int depth)
        {
            // The new array is pushed and becomes current; the first container opened becomes the
            // root.
            current = new Primitive(1);
            containers.addElement(current);
            if (root == null)
            {
                root = current;
            }
            return true;
        }

        @Override
        public boolean startObject(int depth)
        {
            // Same as startArray, using the object type code 2.
            current = new Primitive(2);
            containers.addElement(current);
            if (root == null)
            {
                root = current;
            }
            return true;
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            // Copies the key's characters into a new String object, so the stored key does not
            // share the caller's string instance.
            String keyStr = new String(key.toCharArray());
            keys.addElement(keyStr);
            // tracks whether the value of this pair was already stored in its container
            pairFlags.addElement(new Primitive(false));
            return true;
        }
    }
}
