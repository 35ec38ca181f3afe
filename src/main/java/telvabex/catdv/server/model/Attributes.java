/*
 * Numeric user-facing field kinds, from 0 to 18, returned by Attribute.getUserType. They form a
 * separate numbering from Attribute.TYPE_*, so the same number differs between the two sets: 9
 * here is CHECKBOX, but 9 there is TYPE_MULTI.
 */
package telvabex.catdv.server.model;

public class Attributes {
	/**
	 * getUserType falls back to this for any code it does not classify.
	 */
	public static final int USERTYPE_TEXT = 0;
	public static final int USERTYPE_GROUPING = 1;
	public static final int USERTYPE_MULTIGROUPING = 2;
		
	public static final int USERTYPE_HIERARCHY = 3;
	public static final int USERTYPE_MULTI_HIERARCHY = 4;
	
	public static final int USERTYPE_DATE = 5;
	public static final int USERTYPE_TIME = 6;
	public static final int USERTYPE_NUMBER = 7;
	public static final int USERTYPE_IDENTIFIER = 8;
	public static final int USERTYPE_CHECKBOX = 9;
	public static final int USERTYPE_MULTI_CHECKBOX = 10;
	public static final int USERTYPE_RADIO = 11;
	
	public static final int USERTYPE_LINKED_HIERARCHY = 12;
	public static final int USERTYPE_NOT_SHOWN = 13;
	
	public static final int USERTYPE_MULTILINE = 14;
	public static final int USERTYPE_LINKED_MULTI_HIERARCHY = 15;
	public static final int USERTYPE_AUTO_SUGGEST = 16;
	public static final int USERTYPE_AUTO_SUGGEST_MULTI = 17;
	public static final int USERTYPE_HTML = 18;
}
