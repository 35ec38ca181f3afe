/*
 * Checks the two query parsers and the save path that plug-ins use. FilterParser turns the filter
 * syntax into query terms, and QueryManager reads the XML query form. ServerContextImpl runs an
 * XML query and saves clips against the database that PluginFixture prepares. The conflict test
 * loads one clip twice, saves one copy, then saves the other and expects the stored copy back.
 * Terms are compared through their toString text, so the expected strings also fix that format.
 */
package telvabex.catdv.server.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.plugin.PluginFixture.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.restapi.logic.FilterParser;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SClip;

/** The two query forms plug-ins send, and saving clips that someone else changed meanwhile. */
class QueriesAndChangesTest {

    /**
     * Turns each term into its toString text, so that a whole term list can be checked with one
     * assertEquals.
     */
    private static List<String> terms(QueryDefinition query) {
        return Arrays.stream(query.terms).map(Object::toString).toList();
    }

    @Test
    void filterTermsBecomeAttributesOpsAndFlags() {
        // The map gives clip.rights the attribute 1004. The parsed terms show clip.name read as
        // attribute 1 and the user field as 1052. The parentheses inside the HAS argument stay
        // part of the parameter text.
        QueryDefinition query = FilterParser.parse("and((clip.name)HAS(a (b)))orNot((clip.userFields[U53])isBlank())and((clip.rights)eq(x))", null,
            Map.of("clip.rights", 1004));
        // The orNot joiner gets no term of its own. It shows up as the trailing NOT OR text in the
        // params of the isBlank term.
        assertEquals(List.of("QueryTerm[attr=1 op=0 params=a (b)]", "QueryTerm[attr=1052 op=4 params= NOT OR]", "QueryTerm[attr=1004 op=1 params=x]"), terms(query));
        assertTrue(query.searchMembers);
        // Each string differs from a valid filter in one point: a missing closing parenthesis, no
        // joiner before the term, the field clip.colour, or the operator NEAR. Each one must
        // throw.
        for (String bad : List.of("and((clip.name)HAS(x)", "((clip.name)HAS(x))", "and((clip.colour)HAS(x))", "and((clip.name)NEAR(x))"))
            assertThrows(IllegalArgumentException.class, () -> FilterParser.parse(bad, null, null), bad);
    }

    @Test
    void xmlQueriesReadEveryTerm() throws Exception {
        // Both TERM forms, self-closing and with a closing tag, are read. Entities in attribute
        // values are decoded before they reach the params.
        QueryDefinition query = QueryManager.parse("<QUERY><TERM ATTR='107' OP='1' PARAMS='/a&amp;b&apos;s'/><TERM ATTR='26' OP='65' PARAMS='1,2'></TERM></QUERY>");
        assertEquals(List.of("QueryTerm[attr=107 op=1 params=/a&b's]", "QueryTerm[attr=26 op=65 params=1,2]"), terms(query));
        // XML with no enclosing QUERY element is refused.
        assertThrows(IllegalArgumentException.class, () -> QueryManager.parse("<TERM ATTR='1' OP='0' PARAMS='x'/>"));
    }

    @Test
    void savingAClipChangedMeanwhileReturnsTheStoredCopy() throws Exception {
        // The fixture must be set up before clip creates a record in it.
        setUp();
        SClip clip = clip("conflict", "/conflict.mov");
        ServerContextImpl context = new ServerContextImpl(new SQLDelegate(server));
        // Attribute 26 with op 65 and the clip ID as the parameter selects only this clip, as the
        // one-element results below show.
        String query = "<QUERY><TERM ATTR='26' OP='65' PARAMS='" + clip.ID + "'/></QUERY>";
        Clip[] mine = context.performQuery(query, -1), theirs = context.performQuery(query, -1);
        theirs[0].setNotes("theirs");
        // A null answer means every clip in the array was saved.
        assertNull(context.saveChanges(theirs, -1));
        mine[0].setNotes("mine");
        mine[0].setArchiveStatus("Archived");
        // mine was read before theirs was saved, so its clip is refused. The stored copy comes
        // back in its place, with the other notes and the media path.
        Clip[] failed = context.saveChanges(mine, -1);
        assertEquals(1, failed.length);
        assertEquals("theirs", failed[0].getNotes());
        assertEquals("/conflict.mov", failed[0].getMediaPath());
        // The refused save did not overwrite the notes. The archive status set on mine still
        // reached the stored source media.
        assertEquals("theirs", stored(clip.ID).notes);
        assertEquals("Archived", storedMedia(clip.sourceMediaID).archiveStatus);
    }
}
