package telvabex.common.rest.serialization;

/**
 * Splits JSON text into tokens for JSONDeserializer. Member names may be bare identifiers.
 */
public class JSONTokenizer
{
	private static final String[] TOKEN_NAMES = { "", "identifier", "string", "number", "{", "}", "[", "]", ",", ":", "true", "false", "null" };

	/**
	 * A token: type is 1 identifier, 2 string, 3 number, 4 '{', 5 '}', 6 '[', 7 ']', 8 ',', 9 ':',
	 * 10 true, 11 false, 12 null; value holds the text of identifiers, strings and numbers.
	 */
	public class JSONToken
	{
		public int type;
		public String value;
		private int pos;

		private JSONToken(int type, String value, int pos)
		{
			this.type = type;
			this.value = value;
			this.pos = pos;
		}

		/**
		 * The input around this token, with the token's position marked, for error messages.
		 */
		public String getContext()
		{
			int start = Math.max(0, pos - 40);
			return json.substring(start, pos) + " >>> " + json.substring(pos, Math.min(json.length(), pos + 40));
		}
	}

	private String json;
	private int pos;

	public JSONTokenizer(String json)
	{
		this.json = json;
	}

	public static String getTokenName(int type)
	{
		return TOKEN_NAMES[type];
	}

	/**
	 * @return the next token, or null at the end of the input
	 */
	public JSONToken readToken() throws Exception
	{
		while (pos < json.length() && Character.isWhitespace(json.charAt(pos)))
			pos++;
		if (pos == json.length())
			return null;

		int start = pos;
		char c = json.charAt(pos);
		int punctuation = "{}[],:".indexOf(c);
		if (punctuation >= 0)
		{
			pos++;
			return new JSONToken(punctuation + 4, null, start);
		}
		if (c == '"')
			return new JSONToken(2, readString(), start);
		if (c == '-' || Character.isDigit(c))
		{
			while (pos < json.length() && "+-.eE0123456789".indexOf(json.charAt(pos)) >= 0)
				pos++;
			return new JSONToken(3, json.substring(start, pos), start);
		}
		if (Character.isJavaIdentifierStart(c))
		{
			while (pos < json.length() && Character.isJavaIdentifierPart(json.charAt(pos)))
				pos++;
			String word = json.substring(start, pos);
			int type = word.equals("true") ? 10 : word.equals("false") ? 11 : word.equals("null") ? 12 : 1;
			return new JSONToken(type, word, start);
		}
		throw new Exception("Unexpected character '" + c + "'\n" + new JSONToken(0, null, start).getContext());
	}

	private String readString() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		pos++; // opening quote
		while (pos < json.length())
		{
			char c = json.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c == '\\' && pos < json.length())
			{
				c = json.charAt(pos++);
				switch (c)
				{
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'u':
						c = (char) Integer.parseInt(json.substring(pos, Math.min(pos + 4, json.length())), 16);
						pos += 4;
						break;
				}
			}
			sb.append(c);
		}
		throw new Exception("Unterminated string");
	}
}
