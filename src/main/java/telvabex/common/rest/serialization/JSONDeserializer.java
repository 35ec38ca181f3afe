package telvabex.common.rest.serialization;

/**
 * JSON Deserializer
 */
public class JSONDeserializer
{
	private JSONTokenizer tokeniser;
	private JSONTokenizer.JSONToken token;
	private boolean eot; // end of tokens reached?
	
	public JSONDeserializer(String json)
	{
		tokeniser = new JSONTokenizer(json);
	}
	
	/**
	 * Deserialise the JSON string and return the top level value
	 */
	public Object deserialise() throws Exception
	{
		// prime the tokeniser
		next();
		// Only the first value is read, so any tokens after it are ignored.
		return readValue();
	}

	private Object readValue() throws Exception
	{
		// If there are no tokens, as with empty input, the result is null.
		if (eot)
			return null;
				
		JSONTokenizer.JSONToken savedToken = token;
		
		switch (token.type)
		{
			case 2: // string
				next();
				return savedToken.value;
			case 3: // number
				next();
				// A number is a Double only if it contains a '.'. Otherwise it must parse as a
				// Long, so "1e5" throws.
				if (savedToken.value.contains("."))
					return Double.parseDouble(savedToken.value);
				else
					return Long.parseLong(savedToken.value);
			case 4: // object start
				return readObject();
			case 6: // array start
				return readArray();
			case 10: // true
				next();
				return true;
			case 11: // false
				next();
				return false;
			case 12: // null
				next();
				return null;
		}
		
		throw new Exception("Unexpected token '" + JSONTokenizer.getTokenName(token.type) + "'\n" + token.getContext());
	}

	private JSONArray readArray() throws Exception
	{
		JSONArray jsonArray = new JSONArray();
		
		next();
		
		// 7 = array end, 8 = comma
		while (!eot && token.type != 7)
		{
			jsonArray.add(readValue());
			if (eot)
				break;
			
			if (token.type == 8)
				next();
			else if (token.type != 7)
				throw new Exception("Expected ']'");
		}
		
		if (eot)
			throw new Exception("Unterminated array");
		
		next(); // eat the terminating bracket
		
		return jsonArray;
	}

	private JSONObject readObject() throws Exception
	{
		JSONObject jsonObject = new JSONObject();

		next();
		
		// 5 = object end, 1 = identifier, 2 = string, 9 = colon, 8 = comma
		while (!eot && token.type != 5)
		{
			// Member names may be bare identifiers as well as quoted strings.
			if (token.type != 1 && token.type != 2)
				throw new Exception("Expected identifier");
			
			String memberName = token.value;
			
			next();
			
			if (!eot && token.type == 9)
			{
				next();
				
				Object memberValue = readValue();
				
				// With a duplicate member name, the later value replaces the earlier one but keeps
				// the first position.
				jsonObject.put(memberName, memberValue); 
				if (eot)
					break;
				
				if (token.type == 8)
					next();
				else if (token.type != 5)
					throw new Exception("Expected '}'");
			}
			else
				throw new Exception("Expected '}'");
		}
		
		if (eot)
			throw new Exception("Unterminated object");
		
		next(); // eat terminating brace
		
		return jsonObject;
	}
	
	// get the next token --------------------------------------------------------------------------------
	
	private void next() throws Exception
	{
		// readToken returns null at the end of the input, and this sets eot.
		token = tokeniser.readToken();
		
		// if no more tokens
		if (token == null)
			eot = true;
	}
}
