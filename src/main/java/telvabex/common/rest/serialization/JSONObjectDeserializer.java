/*
 * Copies values from a JSONObject into a target's public fields, matching them by field name and
 * converting the deserializer's Long, Double, String and JSONObject values to each field's
 * declared type. Fields whose name is not a key are left as they are, and the same target is
 * returned so calls can be chained.
 */
package telvabex.common.rest.serialization;

import java.lang.reflect.Field;
import java.util.Date;

import telvabex.catdv.restapi.dto.Timecode;

/**
 * Utility class to populate the public fields of an object from a JSON object,
 * converting values to the field types where needed.
 */
public class JSONObjectDeserializer {

    public static <T> T deserialize(JSONObject jsonObject, T target) throws Exception {
        // getFields() returns public fields only, including inherited ones, so private and
        // protected fields are never set.
        Field[] fields = target.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String fieldName = field.getName();
            if (jsonObject.containsKey(fieldName)) {
                Object value = jsonObject.get(fieldName);

                if (value != null) {
                    Class<?> fieldType = field.getType();
                    // A value that is already of the field's type, or of a subtype, is stored
                    // unchanged.
                    if (fieldType.isAssignableFrom(value.getClass())) 
                        field.set(target, value);
                    else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                        if (value instanceof Long) {
                            // Integral JSON numbers arrive as Long and are narrowed by the cast,
                            // so a value beyond int range wraps rather than throwing.
                            field.set(target, (int) ((Long) value).longValue());
                        } else {
                            field.set(target, Integer.parseInt(value.toString()));
                        }
                    } else if(fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                        field.set(target, Long.parseLong(value.toString()));
                    } else if(fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                        field.set(target, Double.parseDouble(value.toString()));
                    } else if(fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                        field.set(target, Float.parseFloat(value.toString()));
                    } else if(fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                        field.set(target, Boolean.parseBoolean(value.toString()));
                    } else if(fieldType.equals(Date.class)) {
                        // The number is read as milliseconds since the epoch, so 0 gives the epoch
                        // itself.
                        field.set(target, new Date(Long.parseLong(value.toString())));
                    } else if (fieldType.equals(Timecode.class)) {
                        // The value must be a JSONObject, and "fmt" must be present whenever "frm"
                        // or "secs" is; "frm" wins over "secs", and with neither the field is left
                        // unchanged.
                        JSONObject jsonTimecode = (JSONObject) value;
                        Integer fmt = jsonTimecode.getInteger("fmt");
                        Integer frm = jsonTimecode.getInteger("frm");
                        Double secs = jsonTimecode.getDouble("secs");
                        
                        if (frm != null)
                            field.set(target, new Timecode(frm.intValue(), fmt.shortValue()));
                        else if (secs != null)
                            field.set(target, new Timecode(secs.doubleValue(), fmt.shortValue()));
                    }
                    else field.set(target, value);
                } else {
                    // A JSON null clears the field; for a primitive field Field.set rejects null
                    // with IllegalArgumentException.
                    field.set(target, null);
                }
            }
        }

        return target;
    }
}
