/*
 * Holds a parsed JSON object as a Map from member name to value, keeping a list of names in
 * first-insertion order alongside a HashMap of values. put, remove and clear update both
 * collections; getMemberNames, getMemberNameIterator and toString follow that order, while keySet,
 * values and entrySet come straight from the HashMap and so have no defined order. The typed
 * getters convert whatever the deserializer stored (String, Long, Double, Boolean, JSONArray,
 * JSONObject or null) by casting when the type already matches and otherwise parsing the value's
 * toString().
 */
package telvabex.common.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.restapi.dto.Timecode;

/**
 * JSON Object represented as a Map
 */
public class JSONObject implements Map<String, Object> 
{
	private Map<String, Object> members;
	/**
	 * Insertion order of distinct member names; it must hold exactly the keys of members, which is
	 * why put appends a name only when it is new.
	 */
	private List<String> memberNames;
	
	public JSONObject()
	{
		members = new HashMap<String, Object>();
		memberNames = new ArrayList<String>();
	}
	
    public Object put(String name, Object value)
    {
        // Re-putting an existing name replaces the value but keeps its original position, so after
        // putting a, b and then a again, a is still listed before b.
        if (!members.containsKey(name))
            memberNames.add(name);
        
        // Returns the previous value, or null when the name is new.
        return members.put(name, value);
    }
		
	public Object get(Object key)
	{
		return members.get(key);
	}
	
    public String[] getMemberNames()
    {
        // Returns a fresh array, so callers cannot change the stored order through it.
        return memberNames.toArray(new String[memberNames.size()]);
    }
    
    public Iterator<String> getMemberNameIterator()
    {
        return memberNames.iterator();
    }
	
	public String getString(String memberName)
	{
		return getString(memberName, null);
	}
	
	public String getString(String memberName, String defaultValue)
	{
		// A member that is present with a null value gives null, not defaultValue; only an absent
		// member falls back to the default.
		if (members.containsKey(memberName))
		{
			Object value = members.get(memberName);
			return value != null ? value.toString() : null;
		}
		else
			return defaultValue;
	}
	
	public String getMandatoryString(String memberName) throws Exception
	{
		String s = getString(memberName, null);
		
		// A member that is present but holds null also counts as not found.
		if (s == null)
			throw new Exception("Property '" + memberName + "' - not found");
		
		return s;
	}

	public Integer getInteger(String memberName)
	{
		if (members.containsKey(memberName))
		{
			Object value = members.get(memberName);
			// JSONDeserializer stores integral numbers as Long, so a Long 42 is converted through
			// "42"; a value outside int range, or one with a decimal point such as Double 2.0,
			// makes parseInt throw NumberFormatException.
			return value != null ? (value instanceof Integer ? (Integer)value : Integer.parseInt(value.toString())) : null;
		}
		else
			return null;
	}

	public Integer getInteger(String memberName, Integer defaultValue)
	{
		if (members.containsKey(memberName))
		{
			Object value = members.get(memberName);
			// Same conversion as getInteger(String); the default applies only when the member is
			// absent, not when it is null.
			return value != null ? (value instanceof Integer ? (Integer)value : Integer.parseInt(value.toString())) : null;
		}
		else
			return defaultValue;
	}
	
	public int getInt(String memberName, int defaultValue)
	{
		if (members.containsKey(memberName))
		{
			Object value = members.get(memberName);
			// Unlike getInteger, a null or empty-string value also falls through to defaultValue.
			if (value != null && value.toString().length() > 0)
				return value instanceof Integer ? (Integer)value : Integer.parseInt(value.toString());
		}
		
		return defaultValue;
	}
	
	public int getMandatoryInteger(String memberName)
		throws Exception 
	{
		Integer i = getInteger(memberName);
		
		if (i == null)
			throw new IllegalArgumentException("Property '" + memberName + "' - not found");
		
		return i;
	}
	
	public Long getLong(String memberName)
	{
        // There is no containsKey check, so absent and null members both give null, and a Double
        // such as 1.5 makes parseLong throw NumberFormatException.
        Object value = members.get(memberName);
		return value != null ? (value instanceof Long ? (Long)value : Long.parseLong(value.toString())) : null;
	}
    
	public long getLong(String memberName, long defaultValue)
	{
        Object value = members.get(memberName);
		return value != null ? (value instanceof Long ? (Long)value : Long.parseLong(value.toString())) : defaultValue;
	}
    
	public Double getDouble(String memberName)
	{
        Object value = members.get(memberName);
		// A Long 3 is converted through "3" to 3.0.
		return value != null ? (value instanceof Double ? (Double)value : Double.parseDouble(value.toString())) : null;
	}
    
	public double getDouble(String memberName, double defaultValue)
	{
        Object value = members.get(memberName);
		return value != null ? (value instanceof Double ? (Double)value : Double.parseDouble(value.toString())) : defaultValue;
	}

	public Boolean getBoolean(String memberName)
	{
		// a missing or null member yields null rather than unboxing the null default
		return members.get(memberName) != null ? getBoolean(memberName, null) : null;
	}
	
	public boolean getBoolean(String memberName, Boolean defaultValue)
	{
		Object value = members.get(memberName);
		// Strings are parsed with Boolean.parseBoolean, so "TRUE" gives true and any other text
		// gives false.
		return value != null ? (value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean(value.toString())) : defaultValue;
	}
	
	public String[] getStringArray(String memberName)
	{
		JSONArray jsonArray = getJSONArray(memberName);
		
		if (jsonArray != null)
		{
			// Each element becomes its toString(), so a Long 7 becomes "7", while null elements
			// stay null; a member that is missing or not an array gives null.
			String[] stringArray = new String[jsonArray.size()];
			for (int i = 0; i < stringArray.length; i++)
			{
				Object value = jsonArray.get(i);
				stringArray[i] = value != null ? value.toString() : null;
			}
			return stringArray;
		}
		else
			return null;
	}
    
    public List<String> getStringArrayList(String memberName)
    {
        JSONArray jsonArrayList = getJSONArray(memberName);
        
        if (jsonArrayList != null)
        {
            List<String> stringArray = new ArrayList<String>(jsonArrayList.size());
            for (Object value : jsonArrayList)
                stringArray.add(value != null ? value.toString() : null);
            return stringArray;
        }
        else
            return null;        
    }

	public int[] getIntArray(String memberName)
	{
		JSONArray jsonArray = getJSONArray(memberName);
		
		if (jsonArray != null)
		{
			int[] intArray = new int[jsonArray.size()];
			// Each element must be a Long, as the deserializer produces for integral numbers; a
			// Double or String element throws ClassCastException, a null one NullPointerException,
			// and values beyond int range are truncated by the cast.
			for (int i = 0; i < jsonArray.size(); i++)
				intArray[i] = (int)((Long)jsonArray.get(i)).longValue();
			return intArray;
		}
		else
			return null;		
	}

	public JSONArray getJSONArray(String memberName)
	{
    	Object value = members.get(memberName);
		// A member of any other type is treated as missing and yields null rather than throwing.
		return value != null ? (value instanceof JSONArray ? (JSONArray)value : null) : null;
	}

	public JSONObject getJSONObject(String memberName)
	{
    	Object value = members.get(memberName);
		return value != null ? (value instanceof JSONObject ? (JSONObject)value : null) : null;
	}
	
	public Timecode getTimecode(String memberName)
	{
		if (members.containsKey(memberName))
		{
			// The cast throws ClassCastException if the member is present but is not an object.
			JSONObject jsonTimecode = (JSONObject)members.get(memberName);
			if (jsonTimecode != null)
			{
				// "secs" is checked first, so an object holding both "secs" and "frm" is read from
				// seconds; "fmt" defaults to 0 in both cases, and an object with neither yields
				// null.
				if (jsonTimecode.containsKey("secs"))
				{
					// timecode is represented as a number of seconds - convert to timecode object
					double seconds = jsonTimecode.getDouble("secs", 0d);
					short format = (short)jsonTimecode.getInt("fmt", 0); 
					return new Timecode(telvabex.util.Timecode.newTimecode(seconds, format));
				}
				else if (jsonTimecode.containsKey("frm"))
				{
					return new Timecode(jsonTimecode.getInt("frm", 0), (short)jsonTimecode.getInt("fmt", 0));
				}
			}
		}
		
		return null;
	}
	
    // Map implementation - pass through to the underlying collection ------------------------------------
    
    public int size()
	{
		return members.size();
	}
	
	public boolean isEmpty()
	{
		return members.isEmpty();
	}

	public boolean containsKey(Object key)
	{
		return members.containsKey(key);
	}
	
	public boolean containsValue(Object value)
	{
		return members.containsValue(value);
	}

	public Object remove(Object key)
	{
	    // Dropping the name from the order list keeps it matching the keys of members.
	    this.memberNames.remove(key);
		return members.remove(key);
	}
	
	public void putAll(Map<? extends String, ? extends Object> m)
	{
	    // Bulk insertion is refused, so every insertion goes through put and memberNames stays in
	    // step with members.
	    throw new UnsupportedOperationException();
	}

	public void clear()
	{
	    this.memberNames.clear();
		members.clear();
	}
	
	public Set<String> keySet()
	{
		return members.keySet();
	}
	
	public Collection<Object> values()
	{
		return members.values();
	}

	public Set<Map.Entry<String, Object> > entrySet()
	{
		return members.entrySet();
	}
	
	// -----------------------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		// Members are written in insertion order; names are written bare, String values are
		// wrapped in quotes without escaping, and nested values use their own toString().
		for (int i = 0; i < memberNames.size(); i++)
		{
			String memberName = memberNames.get(i);
			if (i > 0)
				sb.append(",");
			sb.append(memberName).append(":");
			Object value = get(memberName);
			if (value == null)
				sb.append("null");
			else if (value instanceof String)
				sb.append("\"").append(value).append("\"");
			else
				sb.append(value.toString());
		}
		sb.append("}");

		return sb.toString();
	}
}
