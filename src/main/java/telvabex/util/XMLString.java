package telvabex.util;

import java.util.HashMap;
import java.util.Map;

/**
A simple class to create an XML format string.
<p>
This class allows constructing XML strings using a simple set of methods.
The primary use of this class is for assisting in translated objects
into XML strings.  Tag and attribute names are passed without any
prefix character such as '<' to the methods. 
</p><p>
This class has two modes of operation, controlled by the mode
parameter. Elements represent sub-tags of "objects" being 
described in the tag passed in the constructor. Elements are analogous to tags
in an HTML document.
</p><p>
Tag and attribute names are always straight ascii names.
All such names should therefore be strictly ascii 
encoded into the XML document.
</p><p>
String values are passed in unencoded form and are xml encoded when they
are added. The values may contain any result from calling toString().
</p>
 */
public class XMLString {

	/**
	 * Indicates that the resulting string should encode the values
	 * as tags for the containing tag. The object name is shown as
	 * a tag enclosed in &lt;&gt;, with attributes encoded in the 
	 * first &lt;&gt; tag.  Values or references to sub-elements are
	 * encoded in tags within the first.  An example structure is:
	 * <pre>
	 *  &lt;tag attr=&quot;123&quot; attr2=&quot;456&quot;&gt;
	 *     &lt;subtag attr3=&quot;987&quot;/&gt;
	 *     &lt;value&gt;54321&lt;/value&gt;
	 *  &lt;/tag&quot;&gt;
	 * </pre>  
	 * The indentation is for clarity only.
	 * @see #USE_ATTRIBUTES
	 */
	public static final int USE_TAGS = 1;
	/**
	 * Indicates that the resulting output string should encode the values as 
	 * attributes of a tag only.  Values are encoded with key="value"
	 * representations within a tag.  References to sub-objects (and internally arrays)
	 * are also encoded as key="value" pairs. Example values are:
	 * <pre>
	 *  &lt;tag attr=&quot;123&quot; attr2=&quot;456&quot;&gt;
	 *     &lt;subtag attr3=&quot;987&quot;/&gt;
	 *     &lt;value attr4=&quot;54321&quot;/&gt;
	 *  &lt;/tag&quot;&gt;
	 * </pre>  
	 * The indentation is for clarity only.
	 * @see #USE_TAGS
	 */
	public static final int USE_ATTRIBUTES = 2;

	StringBuilder buff = new StringBuilder(256);

	String tag;
	int mode;
	XMLString pending;
	boolean strict;	// encode must be xml compliant
	int indent;

	/**
	 * Creates new instance with a given tag.	Equivalent to constructor with 
	 * #USE_ATTRIBUTES, tag, null.
	 */
	public XMLString(String tag) {
		this(USE_ATTRIBUTES, tag, null);
	}
	/**
	 * Creates a new instance with a given tag and id.  
	 * Equivalent to constructor with 
	 * (#USE_ATTRIBUTES, tag, id). 
	 */
	public XMLString(String tag, int id) {
		this(USE_ATTRIBUTES, tag, id);
	}
	/**
	 * Creates a new instance with a given tag and id.
	 * Equivalent to constructor with 
	 * (#USE_ATTRIBUTES, tag, id). 
	 */
	public XMLString(String tag, String id) {
		this(USE_ATTRIBUTES, tag, id);
	}
	/**
	 * Creates a new instance with a given tag and id.
	 * Equivalent to constructor with 
	 * (mode, tag, id&lt;0?null:""+id). 
	 */
	public XMLString(int mode, String tag, int id) {
		// A negative id means no id attribute is written.
		this(mode, tag, id<0?null:Integer.toString(id));
	}
	/**
	 * Creates a new instance with a given tag and id.
	 */
	public XMLString(int mode, String tag, String id) {
		this(mode, tag, id, 0);
	}
	/**
	 * Creates a new instance with a given tag and id and indent.
	 */
	public XMLString(int mode, String tag, String id, int indent) {
		this.mode = mode;
		this.tag = tag;
		this.indent = indent;
		indent(indent);
		// In attribute mode the opening tag is left without its '>' so later values can be
		// appended as attributes; startTags or toString closes it.
		buff.append('<').append(tag);

		if (null != id) {
			// The id is always encoded strictly, whatever the strict flag is later set to.
			buff.append(" id=\"").append(xmlEncode(id, true)).append('"');
		}
		if (mode == USE_TAGS) {
			buff.append(">\n");
		}
	}
	/**
	 * Creates a new sub-tag with the given tag name.
	 * All items are encoded using this tag.
	 */
	public XMLString newTag(String tag) {
		return newTag(tag, null);
	}
	/**
	 * Creates a new sub-tag at the next indent level.
	 */
	public XMLString newTag(String tag, String id) {
		startTags();
		maybeAppendPending();
		// The child is held as pending rather than appended, so the caller can keep adding to it
		// until the next sibling, value or toString flushes it.
		pending = new XMLString(XMLString.USE_TAGS, tag, id, indent+1);
		// Children made here and by newDeferredTag encode strictly, but those from newAttributeTag
		// do not unless setStrict is called.
		pending.strict = true;	
		return pending;
	}
	
	/**
	 * Creates a new sub-tag without appending it to this item.
	 * The new tag is not added as a child of this one. Useful
	 * for making it possible to defer creating a tag.
	 */
	public XMLString newDeferredTag(String tag) {
		// The indent is one level deeper than this tag, but the tag is not written here; pass it
		// to addTag(XMLString) to place it.
		XMLString newTag = new XMLString(XMLString.USE_TAGS, tag, null, indent+1);
		newTag.strict = true;
		return newTag;
	}
	
	/**
	 * Creates a new sub-tag at the next indent level.  The
	 * values are encoded as tag attributes.
	 */	
	public XMLString newAttributeTag(String tag) {
		startTags();
		maybeAppendPending();
		pending = new XMLString(XMLString.USE_ATTRIBUTES, tag, null, indent+1);
		return pending;
	}
	public void setStrict() {
		strict = true;
	}

	/**
	 * Adds a value.
	 * Nothing added if the value is null or zero length.
	 */
	public void addValue(String attr, String value) {
		if (null != value && 0 != value.length()) {
			addQuoted(attr, xmlEncode(value));
		}
	}

	private void addQuoted(String attr, String value) {
		// Flushing the pending child first keeps output in call order: a value added after a child
		// comes after it.
		maybeAppendPending();
		if (mode == USE_ATTRIBUTES) {
			buff.append(" ").append(attr).append("=\"").append(value).append("\"");
		} else {
			indent(indent+1);
			buff.append('<').append(attr).append(">");
			buff.append(value);
			buff.append("</").append(attr).append(">\n");
		}
	}

	public void addBody(String value) {
		startTags();
		maybeAppendPending();
		// A null body still closes the opening tag and flushes any pending child.
		if (null != value) {
			buff.append("\n");
			indent(indent+1);
			buff.append(xmlEncode(value)).append("\n");
		}
	}
	/**
	 * Adds the body without indenting.
	 */
	public void addBodyNoIndent(String value) {
		startTagsNoIndent();
		maybeAppendPendingNoIndent();
		if (null != value) {
			buff.append(xmlEncode(value));
		}
		// With indent at 0 the closing tag follows the body directly, with no leading spaces.
		indent = 0;
	}
	/**
	 *  Adds a serializable object.  This method permits double-encoding
	 *  a string value which is already encoded in xml.  For example, spaces
	 *  would be encoded as &apos;&amp;#x20;&apos; which would be further encoded to
	 *  &apos;&amp;amp;#x20&apos;.
	 */
	public void addValue(String attr, XMLSerializable value) {
		String xml = null == value ? null : value.toXMLValue();
		if (null != xml) {
			addQuoted(attr, xmlEncode(xml));
		}
	}
	/**
	 * Adds a value using the object's toString to convert it into
	 * a string which is added.  Nothing is added if the
	 * ref is null.
	 */
	public void addValue(String attr, Object ref) {
		if (ref instanceof XMLSerializable) { 
			addValue(attr, (XMLSerializable)ref);
		} else if (null != ref) { 
			addQuoted(attr, xmlEncode(ref.toString()));
		}
	}
	/**
	 * Adds a value to the XMString.
	 */
	public void addValue(String attr, long l) {
		// Numeric text needs no XML escaping, so it is added without encoding.
		addQuoted(attr, Long.toString(l));
	}
	/**
	 * Adds a value to the XMString.
	 */
	public void addValue(String attr, float f) {
		addQuoted(attr, Float.toString(f));
	}
	/**
	 * Adds a value to the XMString.
	 */
	public void addValue(String attr, double d) {
		addQuoted(attr, Double.toString(d));
	}
	/**
	 * Adds a value to the XMString.
	 * Valid values returned are true or false.
	 */
	public void addValue(String attr, boolean value) {
		// In tag mode false writes nothing and true writes an empty element such as <attr/>.
		if (mode == USE_ATTRIBUTES) {
			buff.append(" ").append(attr).append("=\"").append(value).append("\"");
		} else if (value) {
			maybeAppendPending();
			indent(indent+1);
			buff.append('<').append(attr).append("/>\n");
		}
	}
	/**
	 *  A ref is broken like a value `on the wire' but means
	 * something different. It means the value refers to an object's
	 * id elsewhere in the document. An example of an array is:
	 * <pre>
	 *  &lt;Something id="5"&gt;
	 *      &lt;aref id="8"&gt;
	 *      &lt;aref id="8)&gt;
	 *      &lt;aref id="9)&gt;
	 *  &lt;/Something&gt;
	 * </pre>
	 * In the above example, tag &quot;Something&quot; is 
	 * given an id of 5, and it
	 * refers to elements 8 and 9.  When the receiving code reads
	 * the list of arefs, it knows that there are three references
	 * to two sub-elements, 8 and 9. 
	 *
	 */
	public void addRef(String attr, int ref) {
		if (mode == USE_TAGS) {
			maybeAppendPending();
			indent(indent+1);
			buff.append('<').append(attr).append(" id=\"").append(ref).append("\"/>\n");
		} else {
			// The int widens to the long overload of addValue.
			addValue(attr, ref);
		}
	}

	/**
	 * String conversion, closing xml properly and ensuring that 
	 * no incomplete tags are left open..
	 */
	@Override
	public String toString() {
		maybeAppendPending();

		if (null != tag) {
			if (mode == USE_TAGS) { 	// use &lt;&gt; notation
				indent(indent);
				buff.append("</").append(tag).append(">");
			} else {
				buff.append("/>");	// close the tag.
			}
			// Clearing tag means a second toString call does not add another closing tag.
			tag = null; // destroyed by string conversion
		}
		return buff.toString();
	}
	/**
	 * String conversion without closing the tag(s) or 
	 * writing any indicative character. Primary use would
	 * be for writing partial tags which are to be completed
	 * at some future point.
	 */
	public String toPartialString() {
		return buff.toString();
	}
	/**
	 * Returns the contents with the opening tag closed... note
	 *   that this does not result in a string with the closing
	 *   tag no matter what and should not be called at 
	 * the end of an element's processing.
	 */
	public String toStartTag() {
		startTags();
		return buff.toString();
	}

	public void startTags() {
		if (mode == USE_TAGS) {
			return;
		}
		buff.append(">\n");
		mode = USE_TAGS;
	}

	public void startTagsNoIndent() {
		if (mode == USE_TAGS) {
			return;
		}
		// Unlike startTags no newline is added, so the body sits inline with its tags.
		buff.append(">");
		mode = USE_TAGS;
	}

	private void indent(int indent) {
		for (int i=0; i < indent; ++i) {
			buff.append("  ");
		}
	}
	private void maybeAppendPending() {
		if (null != pending) {
			// This puts the flushed child on its own line even when the opening tag has just ended
			// with '>'.
			if (!buff.toString().endsWith("\n")) {
				buff.append("\n");
			}
			// Appending pending calls its toString, which writes the child's closing tag, so a
			// child is complete once it is flushed.
			buff.append(pending).append("\n");
			pending = null;
		}
	}
	private void maybeAppendPendingNoIndent() {
		if (null != pending) {
			buff.append(pending);
			pending = null;
		}		
	}
	/**
	 * Adds a tag to the buffer. This method is usually not needed
	 * since a tag is typically added using the newTag/newAttributeTag methods. 
	 * However, there may be times when it is useful to preserve tag syntax
	 * detached from a value used in the initial creation.
	 */
	public void addTag(XMLString tag) {
		startTags();
		// Re-adding the tag that is already pending must not flush it, or it would be written
		// twice.
		if (tag != pending) {
			maybeAppendPending();
		}
		pending = tag;
	}
	public void addTag(String tag) {
		startTags();
		maybeAppendPending();
		indent(indent+1);
		// The string is written raw, with no encoding.
		buff.append(tag).append("\n");
	}
	/**
	 * Encodes a string using xmlEncode.
	 *
	 * @param s the non-null value to encode.
	 * @return the encoded String.
	 */
	String xmlEncode(String s) {
		return xmlEncode(s, strict);
	}
	public static String xmlEncode(String s, boolean strict) {
		return Util.xmlEncode(s, strict);
	}

	public static String encode(int[] array) {
		if (array == null) return null;
		StringBuffer buff = new StringBuffer();
		// The list is wrapped in quotes, e.g. {1,2,3} gives "1,2,3" with the quotes included; an
		// empty array gives two quote characters.
		buff.append('"');
		for (int i=0; i < array.length; ++i) {
			if (i > 0) buff.append(',');
			buff.append(array[i]);
		}
		buff.append('"');
		return buff.toString();
	}
	public static String xmlDecode(String s) {
		int index = s.indexOf('&');
		if (index <0) return s;
		StringBuffer buff = new StringBuffer();
		while (index >= 0) {
			buff.append(s.substring(0, index));
			s = s.substring(index);

			if (s.startsWith("&amp;")) {
				buff.append('&');
				s = s.substring(5);
			} else if (s.startsWith("&lt;")) {
				buff.append('<');
				s = s.substring(4);
			} else if (s.startsWith("&gt;")) {
				buff.append('>');
				s = s.substring(4);
			} else if (s.startsWith("&quot;")) {
				buff.append('\"');
				s = s.substring(6);
			} else if (s.startsWith("&apos;")) {
				buff.append('\'');	// apostrophe
				s = s.substring(6);
			} else if (s.startsWith("&#")) {
				index = s.indexOf(';');
				// Decimal or hex (&#x20;) references to any code point; a missing ';' throws.
				String n = s.substring(2, index);
				buff.appendCodePoint(n.startsWith("x") ? Integer.parseInt(n.substring(1), 16) : Integer.parseInt(n));
				s = s.substring(index+1);
			} else { 
				// unknown entity: keep the ampersand as is
				buff.append('&');
				s = s.substring(1);
			}
			index = s.indexOf('&');
		}
		buff.append(s);
		return buff.toString();
	}

	/**
	 * Pass the attribute section of an xml-formatted line, and 
	 * all values will be returned.  Note that encoded values will be
	 * decoded so the xml will be intact. 
	 * @param line the attributes referenced.
	 * @return the decoded table of results. 
	 */
	public static Map<String, String> parseAttributes(String line) {
		Map<String, String> values = new HashMap<>();

		int r;
		// Scanning starts at the first space, which skips the tag name; each later search starts
		// after the previous value, so spaces inside a value do not start a new attribute.
		for (int p = line.indexOf(' '); p > 0; p = line.indexOf(' ', r+1)) {
			int q = line.indexOf('=', p);
			String tag = line.substring(p+1, q);
			// the value ends at a quote followed by a space, or at the last quote
			r = line.indexOf("\" ", q+2);
			if (r < 0) {
				r = line.indexOf('"', q+2);
			}
			// The value begins after '="', two characters past '='. For <a x="1" y="2"/>, x is
			// found at '=' 4 with value from 6 to 7, giving "1"; y has no '" ' after it, so its
			// last quote ends "2".
			String value = xmlDecode(line.substring(q+2, r));
			values.put(tag, value);
		}
		return values;
	}
	/**
	 * Extracts a single value from the line using the attr passed as the key.
	 * The attr should match exactly the name in the string. It should not
	 * have a leading &lt; or remove the ending tag name (&gt;)
	 * @return null if attr is not found in the line passed.
	 */
	public static String extractValue(String line, String attr) {
		// The leading space and trailing '="' make only the whole name match, so "id" does not
		// match "xid".
		attr = " " + attr + "=\"";
		int p = line.indexOf(attr);
		if (p < 0) return null;
		int p2 = line.indexOf("\"", p + attr.length());
		return xmlDecode(line.substring(p + attr.length(), p2));
	}
}
