package com.briroto.android.core;

import com.briroto.android.lib.json.JsonSerializer;

/**
 * Conversions between JSON text and primitives.
 */
public class CoreTools
{
    /**
     * Parses JSON text; null when the text holds no value.
     */
    public static GPrimitive stringToPrimitive(String jsonString)
    {
        return JsonSerializer.toPrimitive(jsonString);
    }

    /**
     * Writes a primitive as JSON text.
     */
    public static String primitiveToString(GPrimitive primitive)
    {
        return JsonSerializer.toString(primitive);
    }

    /**
     * HTTP method name of a method type: 2 POST, 3 PUT, 4 DELETE, anything else GET.
     */
    public static String httpMethodEnumToString(int method)
    {
        switch (method)
        {
            case 2:
                return "POST";
            case 3:
                return "PUT";
            case 4:
                return "DELETE";
            default:
                return "GET";
        }
    }
}
