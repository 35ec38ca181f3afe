/*
 * Describes one metadata field: its id, display name, description, length, editability,
 * nullability and an integer type code taken from the TYPE_* constants. A set of predicates sorts
 * type codes into overlapping families: simple grouping, multi grouping, hierarchy, multi
 * hierarchy, linked, fixed and extensible. getUserType combines those predicates to turn the type
 * into one of the Attributes.USERTYPE_* codes. Instances are built only through package-private
 * constructors, and the two shorter ones delegate to the nine-argument one.
 */
package telvabex.catdv.server.model;

public class Attribute
{
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_TIMECODE = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_GROUPING = 4;
	public static final int TYPE_THUMBNAIL = 5;
	public static final int TYPE_OTHER = 6;
	public static final int TYPE_ICON = 7;
	/**
	 * The only negative code. None of the predicates match it, so getUserType falls through to
	 * USERTYPE_TEXT.
	 */
	public static final int TYPE_INTERNAL = -1;
	
	public static final int TYPE_EXTENSIBLE_GROUPING = 8;
	public static final int TYPE_MULTI = 9;
	public static final int TYPE_EXTENSIBLE_MULTI = 10;
	public static final int TYPE_BOOLEAN = 11;
	public static final int TYPE_FIXED_GROUPING = 12;
	public static final int TYPE_FIXED_MULTI = 13;
	public static final int TYPE_HIERARCHY = 14;
	public static final int TYPE_FIXED_HIERARCHY = 15;
	public static final int TYPE_MULTI_HIERARCHY = 16;
	public static final int TYPE_FIXED_MULTI_HIERARCHY = 17;
	public static final int TYPE_USER_DATE = 18;
	public static final int TYPE_USER_TIME = 19;
	public static final int TYPE_USER_NUMBER = 20;
	public static final int TYPE_USER_IDENTIFIER = 21;
	public static final int TYPE_MULTI_CHECKBOX = 22;
	public static final int TYPE_RADIO = 23;
		
	public static final int TYPE_LINKED_HIERARCHY = 24;
	public static final int TYPE_FIXED_LINKED_HIERARCHY = 25;
	public static final int TYPE_NOT_SHOWN = 26;
	
	public static final int TYPE_COMPOUND = 27;
	public static final int TYPE_MULTILINE_TEXT = 28;
	public static final int TYPE_LINKED_MULTI_HIERARCHY = 29;
	public static final int TYPE_FIXED_LINKED_MULTI_HIERARCHY = 30;
	public static final int TYPE_AUTO_SUGGEST = 31;
	public static final int TYPE_AUTO_SUGGEST_MULTI = 32;
	public static final int TYPE_HTML_FORMATTED = 33;

	
	
	protected String id;
	protected String name;
	protected String description;
	protected int length;
	protected boolean editable;
	protected boolean nullable;
	protected int type;
	protected Class<?> listClass;
	/**
	 * Left at -1 when an attribute is built through either shorter constructor.
	 */
	protected int remoteID;
	protected boolean automatic;
	protected boolean keepSorted;
	protected boolean locked;
	/**
	 * Defaults to false; when true, getDescription appends ModelMessages.FRG_MANDATORY to the
	 * description.
	 */
	protected boolean mandatory;
	
	/**
	 * Delegates with remoteID -1.
	 */
	Attribute(String id,String name,int len,boolean editable,boolean nullable,int type,String desc,Class<?> listClass){
		this(id,name,len,editable,nullable,type,desc,listClass,-1);
	}
	
	/**
	 * Delegates with no list class and remoteID -1.
	 */
	Attribute(String id,String name,int len,boolean editable,boolean nullable,int type,String desc){
		this(id,name,len,editable,nullable,type,desc,null,-1);
	}
	
	/**
	 * Sets automatic to true for every instance, while mandatory keeps its false default. The
	 * parameter order differs from the field order: len comes before the two flags, and desc comes
	 * after type.
	 */
	Attribute(String id,String name,int len,boolean editable,boolean nullable,int type,String desc,Class<?> listClass,int remoteID){
		this.id = id;
		this.name = name;
		this.description = desc;
		this.length = len;
		this.type = type;
		this.editable = editable;
		this.nullable = nullable;
		this.listClass = listClass;
		this.remoteID = remoteID;
		this.automatic = true;
	}
	
	public String getAttributeID()
	{
		return id;
	}
	
	public int getRemoteID()
	{
		return remoteID;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		// The suffix is added on each call; the stored description field is never changed.
		return isMandatory() ? description+ModelMessages.FRG_MANDATORY : description;
	}
	
	public boolean isEditable()
	{
		return editable;
	}
	
	public boolean isMandatory() {
		return mandatory;
	}

	public int getType()
	{
		return type;
	}
	
	//	Maps the attribute type onto the Attributes.USERTYPE_* values.
	public int getUserType() {
		// Codes with a direct counterpart are handled by explicit cases, and everything else goes
		// to the default chain.
		switch(type) {
			case TYPE_BOOLEAN:	return Attributes.USERTYPE_CHECKBOX;
			case TYPE_USER_DATE:	return Attributes.USERTYPE_DATE;
			case TYPE_USER_TIME:	return Attributes.USERTYPE_TIME;
			case TYPE_USER_NUMBER:	return Attributes.USERTYPE_NUMBER;
			case TYPE_USER_IDENTIFIER:	return Attributes.USERTYPE_IDENTIFIER;
			case TYPE_MULTI_CHECKBOX:	return Attributes.USERTYPE_MULTI_CHECKBOX;
			case TYPE_RADIO:	return Attributes.USERTYPE_RADIO;
			case TYPE_NOT_SHOWN:	return Attributes.USERTYPE_NOT_SHOWN;
			
			case TYPE_MULTILINE_TEXT:	return Attributes.USERTYPE_MULTILINE;
			case TYPE_AUTO_SUGGEST:	return Attributes.USERTYPE_AUTO_SUGGEST;
			case TYPE_AUTO_SUGGEST_MULTI:	return Attributes.USERTYPE_AUTO_SUGGEST_MULTI;
			case TYPE_HTML_FORMATTED:	return Attributes.USERTYPE_HTML;
			
			default:
				// Order matters here because the families overlap. TYPE_EXTENSIBLE_MULTI (10) maps
				// to AUTO_SUGGEST_MULTI (17), and TYPE_EXTENSIBLE_GROUPING (8) maps to
				// AUTO_SUGGEST (16). TYPE_LINKED_MULTI_HIERARCHY (29) maps to 15.
				// TYPE_MULTI_HIERARCHY (16) is also a multi grouping but reaches MULTI_HIERARCHY
				// (4) first. TYPE_GROUPING (4) gives GROUPING only when editable and TEXT
				// otherwise; TEXT is also the result for TEXT, TIMECODE and DATE.
				if(isExtensible() && isMultiGrouping())
					return Attributes.USERTYPE_AUTO_SUGGEST_MULTI;
				else if(isExtensible())
					return Attributes.USERTYPE_AUTO_SUGGEST;
				else if(isLinkedHierarchy() && isMultiHierarchy())
					return Attributes.USERTYPE_LINKED_MULTI_HIERARCHY;
				else if(isLinkedHierarchy())
					return Attributes.USERTYPE_LINKED_HIERARCHY;
				else if(isMultiHierarchy())
					return Attributes.USERTYPE_MULTI_HIERARCHY;
				else if(isHierarchy())
					return Attributes.USERTYPE_HIERARCHY;
				else if(isMultiGrouping())
					return Attributes.USERTYPE_MULTIGROUPING;
				else if(isGrouping() && isEditable())
					return Attributes.USERTYPE_GROUPING;
				
				else return Attributes.USERTYPE_TEXT;
		}
	}

	
	public boolean isGrouping()
	{
		// TYPE_BOOLEAN counts as a grouping here, even though getUserType catches it earlier as a
		// checkbox. Every hierarchy code, including linked and multi ones, is a grouping too.
		return isSimpleGrouping() || isMultiGrouping() || this.type == TYPE_BOOLEAN || isHierarchy();
	}
	
	public boolean isSimpleGrouping()
	{
		// Radio and auto-suggest codes count as simple groupings alongside the three plain
		// grouping codes.
		return this.type == TYPE_GROUPING || this.type == TYPE_EXTENSIBLE_GROUPING || this.type == TYPE_FIXED_GROUPING || this.type == TYPE_RADIO || this.type == TYPE_AUTO_SUGGEST;
	}
	
	public boolean isMultiGrouping()
	{
		// Includes every multi-hierarchy code, so a multi hierarchy is also a multi grouping.
		return this.type == TYPE_MULTI || this.type == TYPE_EXTENSIBLE_MULTI || this.type == TYPE_FIXED_MULTI || this.type == TYPE_MULTI_CHECKBOX || this.type == TYPE_AUTO_SUGGEST_MULTI || isMultiHierarchy();
	}
	
	public boolean isHierarchy() {
		// Any multi or linked hierarchy code also counts as a hierarchy.
		return this.type == TYPE_HIERARCHY || this.type == TYPE_FIXED_HIERARCHY || this.isMultiHierarchy() 
			|| isLinkedHierarchy();
	}
	
	public boolean isMultiHierarchy() {
		return this.type == TYPE_MULTI_HIERARCHY || this.type == TYPE_FIXED_MULTI_HIERARCHY
			|| this.type == TYPE_LINKED_MULTI_HIERARCHY || this.type == TYPE_FIXED_LINKED_MULTI_HIERARCHY;
	}
	
	public boolean isLinkedHierarchy() {
		// Covers both single and multi linked hierarchies, fixed or not.
		return this.type == TYPE_LINKED_HIERARCHY || this.type == TYPE_FIXED_LINKED_HIERARCHY
			|| this.type == TYPE_LINKED_MULTI_HIERARCHY || this.type == TYPE_FIXED_LINKED_MULTI_HIERARCHY;
	}
	
	public boolean isFixedPicklist() {
		// Exactly the six FIXED_* codes.
		return this.type == TYPE_FIXED_GROUPING || this.type == TYPE_FIXED_MULTI
			|| this.type == TYPE_FIXED_HIERARCHY || this.type == TYPE_FIXED_LINKED_HIERARCHY
			|| this.type == TYPE_FIXED_MULTI_HIERARCHY || this.type == TYPE_FIXED_LINKED_MULTI_HIERARCHY;
	}
	
	public boolean isExtensible()
	{
		// Only the two EXTENSIBLE_* codes; TYPE_AUTO_SUGGEST and TYPE_AUTO_SUGGEST_MULTI are not
		// included.
		return this.type == TYPE_EXTENSIBLE_GROUPING || this.type == TYPE_EXTENSIBLE_MULTI;
	}
	
	public Boolean isKeptSorted()
	{
		// Returns a boxed false for every attribute, whatever its type.
		return false;
	}
	
	public Boolean isAuto()
	{
		// Gives the same answer as isExtensible, boxed.
		return this.isExtensible();
	}
	
	public static boolean isUserField(String attributeID) {
		// Case-sensitive check for a U followed by a digit: "U12" gives true, while "u1" and "UX"
		// give false. The length test runs before charAt(1), so "U" gives false instead of
		// throwing. A null id throws NullPointerException.
		return attributeID.startsWith("U") && attributeID.length() > 1 && Character.isDigit(attributeID.charAt(1));
	}
}
