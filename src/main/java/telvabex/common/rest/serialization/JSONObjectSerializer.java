/*
 * Turns Java objects into a tree of plain values for a serializer to write: a JSONObject for each
 * bean, Object[] for collections and arrays, and the object itself for null, Date and java.lang
 * types. serialiseValue picks the case, and serialiseObject and serialiseArray call back into it
 * for each field or element, so nested structures are handled recursively.
 */
package telvabex.common.rest.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;

/**
 * Helper class to convert Java objects to a JSON representation (represented as a Java object).
 */
public class JSONObjectSerializer
{
    /**
     * Serialise the object into a Java object tree
     *
     * @param obj object to serialise
     */
    public static Object serialise(Object obj) throws Exception
    {
        return serialiseValue(obj);
    }

    public static Object serialiseValue(Object value) throws Exception
    {
        if (value == null)
        {
            return null;
        }
        else
        {
            Class<? extends Object> valueType = value.getClass();

            // Collections are checked before arrays and flattened with toArray(), so a List and an
            // array both become Object[].
            if (value instanceof Collection<?>)
            {
                // convert to array
                @SuppressWarnings("unchecked")
                Collection<Object> c = (Collection<Object>) value;
                return serialiseArray(c.toArray());
            }
            else if (valueType.isArray())
            {
                // Primitive arrays work too, since serialiseArray reads elements through
                // java.lang.reflect.Array, which boxes them.
                return serialiseArray(value);
            }
            else if (value instanceof Date)
            {
                return value;
            }
            else if (value instanceof JSONObject)
            {
                // A JSONObject (e.g. userFields) has no public fields: its members are copied, in order.
                JSONObject members = (JSONObject) value;
                JSONObject jsonObject = new JSONObject();
                // Iterating getMemberNames keeps the original member order in the copy.
                for (String name : members.getMemberNames())
                    jsonObject.put(name, serialiseValue(members.get(name)));
                return jsonObject;
            }
            else if (valueType.getName().startsWith("java.lang."))
            {
                // java.lang types e.g. String, Integer, Long
                return value;
            }
            else
            {
                // Reached for any class outside java.lang, including a Map that is not a
                // JSONObject, which is then serialised by its public fields.
                return serialiseObject(value);
            }
        }
    }

    public static JSONObject serialiseObject(Object object) throws Exception
    {
        JSONObject jsonObject = new JSONObject();

        Class<? extends Object> c;
        Field[] fields;

        c = object.getClass();

        // Only public fields are read, including inherited ones; static ones are skipped below,
        // and getters are never called.
        fields = c.getFields();
        
        for (Field field : fields)
        {
            if (!Modifier.isStatic(field.getModifiers()))
            {
                String fieldName = field.getName();

                Object value = field.get(object);
                
                DoNotSerializeIfNull ignoreIfNull = field.getAnnotation(DoNotSerializeIfNull.class);
                DoNotSerialize ignoreAlways = field.getAnnotation(DoNotSerialize.class);

                // DoNotSerialize always omits the field, DoNotSerializeIfNull omits it only when
                // it is null (otherwise a null becomes a member with a null value), and values for
                // which NotSet.isTrue returns true are also omitted.
                if (ignoreAlways != null)
                    continue;
                
                if (ignoreIfNull != null && value == null)
                    continue;
                
                if (NotSet.isTrue(value))
                    continue;
                
                jsonObject.put(fieldName, serialiseValue(value));
            }
        }

        return jsonObject;
    }

    private static Object[] serialiseArray(Object array) throws Exception
    {
        // The result is an Object[] whatever the source array's component type, e.g. an int[] of 3
        // becomes an Object[] of 3 Integers.
        Object[] jsonArray = new Object[Array.getLength(array)];
        int len = jsonArray.length;
        for (int i = 0; i < len; i++)
        {
            Object value = Array.get(array, i);
            jsonArray[i] = serialiseValue(value);
        }

        return jsonArray;
    }
}
