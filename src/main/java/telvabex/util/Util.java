package telvabex.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

public class Util
{
	
    public static char guessSeparatorChar(String path)
    {
		int numForward = 0, numBackward = 0;
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);
			if (c == '/')
				numForward++;
			if (c == '\\')
				numBackward++;
		}
		return (numForward > numBackward) ? '/' : (numBackward > numForward) ? '\\' : File.separatorChar;
    }

	
    public static void dumpProperties(PrintStream out)
    {
		Enumeration<?> iter = new SortedEnumeration(System.getProperties().propertyNames());
		while (iter.hasMoreElements())
		{
			String key = (String) iter.nextElement();
			String value = System.getProperty(key);
			if (!key.startsWith("awt.font."))
				out.println(key + " = " + value);
		}
	
		Map<String, String> env = System.getenv();
		ArrayList<String> keys = new ArrayList<>(env.keySet());
        Collections.sort(keys);
		for (String key : keys)
			out.println(key + " := " + env.get(key));
    }

	
    public static String[] split(String str)
    {
		return split(str, ',');
	}

	
	// Like StringTokenizer, but also understands "\,"
    public static String[] split(String str, char delim)
    {
		if (str == null)
			return null;
			
		if (str.length() == 0)
			return new String[0];

		List<String> v = new ArrayList<>();
		StringBuffer buff = new StringBuffer();

		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if(c == '\\' && i + 1 < str.length() && str.charAt(i + 1) == delim)
			{
				i++;
				buff.append(str.charAt(i));
			}
			else if(c == delim)
			{
				v.add(buff.toString());
				buff.setLength(0);
			}
			else
			{
				buff.append(c);
			}
		}
		v.add(buff.toString());

		String[] result = new String[v.size()];
		v.toArray(result);

		return result;
    }

	
    public static String[] splitWords(String str)
    {
		if (str == null)
			return null;
	
		// First, count the words
		int count = 1;
		boolean prevspace = true, inquote = false;
		for (int i = 0; i < str.length(); i++)
		{
			if (prevspace && !inquote && str.charAt(i) == '"')
				inquote = true;
			else if (inquote && str.charAt(i) == '"')
				inquote = false;
			if (!inquote && str.charAt(i) == ' ')
			{
				count++;
				prevspace = true;
			}
			else
			{
				prevspace = false;
			}
		}
	
		// Then split
		String [] res = new String[count];
		int pos = 0;
		for (int i = 0; i < count; i++)
		{
			boolean quoted = (pos < str.length() && str.charAt(pos) == '\"');
			int end;
			if (quoted)
				end = str.indexOf('\"', pos + 1);
			else
				end = str.indexOf(' ', pos);
			if (quoted && end > 0 && end < str.length() - 2 && str.charAt(end + 1) != ' ')
				quoted = false;
			if (quoted)
				pos++;	
			res[i] = (end < 0) ? str.substring(pos) : str.substring(pos, end);
			if (quoted)
				end++;
			pos = end + 1;
		}
		return res;
    }

	
    public static String[] splitLines(String text)
    {
		if (text == null)
			return new String[0];
	
		ArrayList lines = new ArrayList<>();
		int start = 0;
	
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\r' || c == '\n')
			{
				String line = text.substring(start, i);
				lines.add(line);
				if (c == '\r' && (i < text.length() - 1) && text.charAt(i+1) == '\n')
					i++;
				start = i + 1;
			}
		}
		
		if (start < text.length())
		{
			String line = text.substring(start);
			lines.add(line);
		}
	
		String[] result = new String[lines.size()];
		lines.toArray(result);
		return result;
    }
	
		
    // Case-insensitive replace; a '\u0000' in the replacement is substituted by the matched text
    public static String replace(String orig, String pattern, String replacement)
    {
		if (orig == null || pattern == null || pattern.length() == 0)
			return orig;
	
		String origUpper = orig.toUpperCase();
		String patternUpper = pattern.toUpperCase();

		int p = 0;
		int q = origUpper.indexOf(patternUpper);
	
		if (q < 0)
			return orig;
	
		StringBuffer buff = new StringBuffer();
		do
		{
			buff.append(orig.substring(p, q));
			if (replacement.indexOf('\u0000') < 0)
			{
				buff.append(replacement);
			}
			else
			{
				int r = replacement.indexOf('\u0000');
				buff.append(replacement.substring(0, r));
				buff.append(orig.substring(q, q + pattern.length()));
				buff.append(replacement.substring(r + 1));
			}
			p = q + pattern.length();
			q = origUpper.indexOf(patternUpper, p);
		} while (q >= 0);
		buff.append(orig.substring(p));

		return buff.toString();
    }


    private static boolean isDigitSpaceOrPeriod(char ch)
    {
		return Character.isDigit(ch) || ch == ' ' || ch == '.';
    }

	
    public static int pathCompare(String val1, String val2, char separator)
    {
		return SmartComparator.pathCompare(val1, val2, separator);
    }
	
	
    public static int compare(Object val1, Object val2)
    {	
		return SmartComparator.compare(val1, val2, true, false);
    }

	
    public static int compare(Object val1, Object val2, boolean ignoreCase)
    {	
		return SmartComparator.compare(val1, val2, ignoreCase, false);
    }
	
	
    public static int countChar(String s, char c)
    {
		int count = 0;
		for (int i = s.length() - 1; i >= 0; i--)
		{
			if (s.charAt(i) == c)
				count++;
		}
		return count;
    }

	
    public static String toString(Object o)
    {
		if (o == null)
			return "";
		else
			return o.toString();
    }

	
    public static boolean equals(Object left, Object right)
    {
		if (left == right)
			return true;
	
		if (!(left instanceof Object[]) && !(right instanceof Object[])
			&& !(left instanceof byte[] && right instanceof byte[]))
			return (left != null && right != null && left.equals(right));

		// Arrays.  Here we ignore trailing nulls so we consider {"abc"} and {"abc", null} equal.
		Object[] ll = (left instanceof Object[]) ? (Object[]) left : null;
		Object[] rr = (right instanceof Object[]) ? (Object[]) right : null;
		
		if (left instanceof byte[] && right instanceof byte[])
		{
			byte[] l = (byte[]) left;
			byte[] r = (byte[]) right;
			if(l.length != r.length)
				return false;
			for(int i = 0; i < l.length; i++)
				if(l[i] != r[i])
					return false;
			return true;
		}
		
		if ((ll == null && left != null) || (rr == null && right != null))
			return false;
	
		int numLeft = (ll == null ? 0 : ll.length);
		int numRight = (rr == null ? 0 : rr.length);

		for ( ; numLeft > 0 && ll[numLeft - 1] == null; numLeft--);
		for ( ; numRight > 0 && rr[numRight - 1] == null; numRight--);
	
		if ((numRight == 0 && numLeft == 0))
			return true;
	
		if (numRight != numLeft)
			return false;
	
		for (int i = 0; i < numLeft; i++)
			if (!equals(ll[i], rr[i]))
				return false;
		return true;
    }
	
	
    public static boolean equalAsStrings(Object left, Object right)
    {
		String l = toString(left).trim();
		String r = toString(right).trim();
		return l.equals(r);
    }

	
    public static boolean equalModuloNull(String left, String right)
    {
		if (left == right)
			return true;
		if (left == null && right.length() == 0)
			return true;
		if (left == null)
			return false;
		if (left.length() == 0 && right == null)
			return true;
		return left.equals(right);
    }


    public static boolean equalModuloEmptyString(Object left, Object right)
    {
		if (left == right)
			return true;
		
		if ((left instanceof String && right == null && ((String)left).length() == 0)
				|| (right instanceof String && left == null && ((String)right).length() == 0))
			return true;
		if (left == null || right == null)
			return false;
		return left.equals(right);
    }
	

    public static String urlEncode(String orig)
    {
		return urlEncode(orig, true);
    }
	
	
    public static String urlEncode(String orig, boolean everything)
    {
		if(orig == null)
			return null;
	
		byte[] bytes;
		try
		{
			bytes = orig.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ue)
		{
			// This should not occur
			throw new Error(ue);
		}
	
		StringBuffer buff = new StringBuffer(bytes.length);
		for(int i = 0; i < bytes.length; i++)
		{
			char c = (char) (bytes[i] & 0xFF);
			if(c == '%' || c <= ' ' || ((c >= '\u007F') && (c < '\u0100'))
								|| c == '\\' || c == '"' || c == '+'
								|| c == '<' || c == '>'
								|| c == '\'' || c == '&'
								|| (everything && (c == '?' || c == ':')))
			{
				buff.append('%');
				buff.append(toHexString(c, 2));
			}
			else
			{
				buff.append(c);
			}
		}	 
	
		return buff.toString();
	}
	
	
    public static String toHexString(int value)
    {
		return toHexString(value, 8);
    }
	
	
    public static String toHexString(int value, int digits)
    {
		char[] buff = new char[digits];
		char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7',
					  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		for(int i = digits - 1; i >= 0; i--)
		{
			int digit = value % 16;
			if (digit < 0)
				digit += 16;
			buff[i] = hex[digit];
			value = value >> 4;
		}
		return new String(buff);
    }
	
	
    public static String toHexString8(long value)
    {
		final String text = "0000000" + Long.toHexString(value).toUpperCase();
		return text.substring(text.length() - 8);
    }

	
    // Tries specific parser factory implementations in turn, falling back to the default factory
    public static SAXParserFactory getSaxParserFactory()
    {
		final String[] classNames =
		{
			"com.sun.xml.parser.SAXParserFactoryImpl",
			"org.apache.crimson.jaxp.SAXParserFactoryImpl"
		};
	
		for (int i = 0; i < classNames.length; i++)
		{
			try
			{
				System.out.println(classNames[i]);
				Class c = Class.forName(classNames[i]);
				return (SAXParserFactory) c.newInstance();
			}
			catch(Throwable e)
			{
				System.out.println("getSaxParserFactory: " + e);
			}    
		}

		return SAXParserFactory.newInstance();
    }

	
    // Show a dialog positioned nicely in relation to the current window
    public static void showDialog(Window window, Window dialog)
    {
		int x, y;
		dialog.pack();
		final Dimension dlgSize = dialog.getSize();	
		if (window == null)
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			x = screenSize.width / 2 - dlgSize.width / 2;
			y = screenSize.height / 2 - dlgSize.height / 2;
		}
		else
		{
			Rectangle parent = window.getBounds();
			x = parent.x + parent.width / 2 - dlgSize.width / 2;
			y = parent.y + parent.height / 2 - dlgSize.height / 2;
		}
		if (x < 4)
			x = 4;
		if (y < 4)
			y = 4;
		dialog.setLocation(new Point(x, y));
		dialog.show();
	}
		

    /** Reads in an input stream completely and returns the contents as a byte array. */
    public static byte [] readFully(InputStream in) throws IOException
    {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] tmp = new byte [8192];
	
		while(true)
		{
			int read = in.read(tmp);
			if(read <= 0)
				break;
			buffer.write(tmp, 0, read);
		}
	
		return buffer.toByteArray();
	}   


    public static boolean copyFile(File src, File dest) 
    {
		System.out.println("Copy " + src + " to " + dest);
		if(!src.exists())
		{
			System.err.println("Copy: Source file " + src + " doesn't exist");
			return false;
		}
		if(!src.isFile())
		{
			System.err.println("Copy: Source file " + src + " isn't a plain file");
			return false;
		}
		if(dest.exists())
		{
			System.err.println("Copy: Destination file " + dest + " exists");
			return false;
		}
	
		final int BUFFER_SIZE = 131072;
		try
		{
			FileInputStream is = new FileInputStream(src);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(dest), BUFFER_SIZE);

			byte[] buffer = new byte[BUFFER_SIZE];
	
			while (true)
			{
				int p = is.read(buffer);
				if (p <= 0)
					break;

				os.write(buffer, 0, p);
			}

			os.close();
			is.close();
			dest.setLastModified(src.lastModified());
			return true;
		}	
		catch (IOException e)
		{
			System.out.println("Copy: failed to copy " + src + ": " + e);
			dest.delete();
			return false;
		}
    }
	
	
    public static String join(Object [] list)
    {
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < list.length; i++)
		{
			if(i > 0)
				buff.append(",");
			String s = toString(list[i]);
			for (int j = 0; j < s.length(); j++)
			{
				char c = s.charAt(j);
				if(c == '\\')
					buff.append("\\\\");
				else if(c == ',')
					buff.append("\\,");
				else
					buff.append(c);
			}
		}
		return buff.toString();
    }

	
    public static String join(Object[] list, String delim)
    {
		if(list == null)
			return null;
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < list.length; i++)
		{
			if(i > 0)
				buff.append(delim);
			String s = toString(list[i]);
			buff.append(s);
		}
		return buff.toString();
    }

    
    public static String join(List<String> listOfStrings, String separator)
    {
        return join(listOfStrings.toArray(new String[listOfStrings.size()]), separator);
    }

	
    public static String truncate(String str, int len)
    {
		if (str == null)
			return null;
		if (str.length() <= len)
			return str;
		return str.substring(0, len);
    }


    public static String utf8Encode(String orig)
    {
		return utf8Encode(orig, false);
    }
	
	
    public static String utf8Encode(String orig, final boolean everything)
    {
		try
		{
			if(orig == null)
				return null;
	
			byte[] utf8 = orig.getBytes("UTF-8");
			StringBuffer buff = new StringBuffer(utf8.length);
			for(int i = 0; i < utf8.length; i++)
			{
				char c = (char) (utf8[i] & 0xFF);
				if(c == '%' || c <= ' ' || c >= '\u007F'
						|| c == '#' || c == '\\' || c == '"' || c == '+'
						|| c == '<' || c == '>'
						|| c == '\'' || c == '&'
						|| (everything && (c == '/' || c == '?' || c == ':')) )
				{
					buff.append('%');
					buff.append(toHexString(c, 2));
				}
				else
				{
					buff.append(c);
				}
			}	 
	
			return buff.toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return orig;
		}
	}

	
    public static String xmlEncode(String s, boolean strict)
    {
		return xmlEncode(s, strict, true);
    }
	
	
    public static String xmlEncode(String s, boolean strict, boolean encodeWhiteSpace)
    {
		if (s == null)
			return null;
	
		int badCount = 0, len = s.length();
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			if (c == '&' || c == '<' || c == '>' || c == '\"' || c == '\'' || c < '\u0020' || c >= '\u007f')
				badCount++;
		}
		if (badCount == 0)
			return s;
	
		StringBuilder buff = new StringBuilder(len + 5 * badCount);
	
		for(int j = 0; j < len; j++)
		{
			char c = s.charAt(j);
			switch(c) {
				case '<':
					buff.append("&lt;");
					break;
				case '>':
					buff.append("&gt;");
					break;
				case '&':
					buff.append("&amp;");
					break;
				case '\"':
					buff.append("&quot;");
					break;
				case '\'':
					buff.append("&apos;");
					break;
				default:
					if (strict && ((c < '\u0020' && c != '\t' && c != '\n' && c != '\r') || c == '\u007f'))
					{
						// reject invalid XML chars
						buff.append('?');
					}
					else if (c < 127 && (c >= '\u0020' || (!encodeWhiteSpace && (c == '\t' || c == '\n' || c == '\r'))))
						buff.append(c);
					else if (Character.isHighSurrogate(c) && j + 1 < len && Character.isLowSurrogate(s.charAt(j + 1)))
						buff.append("&#" + s.codePointAt(j++) + ";");	// one reference for the pair
					else
						buff.append("&#" + (int) c + ";");
			}
		}
		return buff.toString();
    }
}
