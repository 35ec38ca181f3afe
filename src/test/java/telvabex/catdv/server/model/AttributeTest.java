/*
 * Checks how Attribute classifies its field types. It covers the predicates for hierarchy,
 * grouping, picklist and auto-suggest kinds, the test for user-field names, and the mapping from
 * field type to the user type of Attributes.
 */
package telvabex.catdv.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AttributeTest
{
	/**
	 * Only the type and the editable flag vary; every other constructor argument stays the same.
	 */
	private static Attribute attribute(int type, boolean editable) {
		return new Attribute("U1", "Field", 100, editable, true, type, "A field");
	}

	@Test
	void typePredicates() {
		// The linked multi-hierarchy counts as hierarchy, multi, linked and grouping at once, but
		// not as a simple grouping, a fixed picklist or extensible.
		Attribute linkedMulti = attribute(Attribute.TYPE_LINKED_MULTI_HIERARCHY, true);
		assertTrue(linkedMulti.isHierarchy() && linkedMulti.isMultiHierarchy() && linkedMulti.isLinkedHierarchy()
			&& linkedMulti.isMultiGrouping() && linkedMulti.isGrouping());
		assertFalse(linkedMulti.isSimpleGrouping() || linkedMulti.isFixedPicklist() || linkedMulti.isExtensible());

		for (int fixed : new int[] {Attribute.TYPE_FIXED_GROUPING, Attribute.TYPE_FIXED_MULTI, Attribute.TYPE_FIXED_HIERARCHY,
				Attribute.TYPE_FIXED_MULTI_HIERARCHY, Attribute.TYPE_FIXED_LINKED_HIERARCHY, Attribute.TYPE_FIXED_LINKED_MULTI_HIERARCHY})
			assertTrue(attribute(fixed, true).isFixedPicklist(), "type " + fixed);

		assertTrue(attribute(Attribute.TYPE_BOOLEAN, true).isGrouping());
		assertTrue(attribute(Attribute.TYPE_EXTENSIBLE_MULTI, true).isAuto());
		// Auto-suggest is a simple grouping without being extensible.
		assertFalse(attribute(Attribute.TYPE_AUTO_SUGGEST, true).isExtensible());
		assertTrue(attribute(Attribute.TYPE_AUTO_SUGGEST, true).isSimpleGrouping());

		assertTrue(Attribute.isUserField("U12"));
		// A bare U, a letter after U and an ordinary name are all refused, while U12 passes.
		assertFalse(Attribute.isUserField("U") || Attribute.isUserField("UA") || Attribute.isUserField("NAME"));
	}

	@Test
	void userTypes() {
		int[][] expected = {
			{Attribute.TYPE_BOOLEAN, Attributes.USERTYPE_CHECKBOX},
			{Attribute.TYPE_USER_DATE, Attributes.USERTYPE_DATE},
			{Attribute.TYPE_HTML_FORMATTED, Attributes.USERTYPE_HTML},
			{Attribute.TYPE_EXTENSIBLE_MULTI, Attributes.USERTYPE_AUTO_SUGGEST_MULTI},
			{Attribute.TYPE_EXTENSIBLE_GROUPING, Attributes.USERTYPE_AUTO_SUGGEST},
			{Attribute.TYPE_FIXED_LINKED_MULTI_HIERARCHY, Attributes.USERTYPE_LINKED_MULTI_HIERARCHY},
			{Attribute.TYPE_FIXED_LINKED_HIERARCHY, Attributes.USERTYPE_LINKED_HIERARCHY},
			{Attribute.TYPE_FIXED_MULTI_HIERARCHY, Attributes.USERTYPE_MULTI_HIERARCHY},
			{Attribute.TYPE_HIERARCHY, Attributes.USERTYPE_HIERARCHY},
			{Attribute.TYPE_MULTI_CHECKBOX, Attributes.USERTYPE_MULTI_CHECKBOX},
			{Attribute.TYPE_FIXED_MULTI, Attributes.USERTYPE_MULTIGROUPING},
			{Attribute.TYPE_GROUPING, Attributes.USERTYPE_GROUPING},
			{Attribute.TYPE_TIMECODE, Attributes.USERTYPE_TEXT}};
		for (int[] pair : expected)
			assertEquals(pair[1], attribute(pair[0], true).getUserType(), "type " + pair[0]);
		// A grouping that is not editable drops to plain text, and the timecode type maps to text
		// even when editable.
		assertEquals(Attributes.USERTYPE_TEXT, attribute(Attribute.TYPE_GROUPING, false).getUserType());
	}
}
