/*
 * Runs the bulk update and consent form plug-ins through a fresh framework and checks what they
 * return and store, on the desktop with clips by value and on the web with clip IDs. The system
 * properties these plug-ins read are set inside a test and cleared in finally, so other tests in
 * the run see them unset.
 */
package telvabex.catdv.server.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.plugin.PluginFixture.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.SClip;

/** BulkUpdatePlugin and ConsentFormPlugin, run through the framework on clips in the database. */
class InternalPluginsTest {

    @BeforeAll
    static void start() throws Exception {
        setUp();
    }

    @Test
    void bulkUpdateSetsTheConfiguredUserFieldsOfTheSelectedClips() throws Exception {
        // Pairs each label with a user field, Rights with U5 and Owner with U2, and is set before
        // the framework is built.
        System.setProperty("bulkupdate.fields", "Rights:U5,Owner:U2");
        try {
            PluginFramework pf = framework();
            SClip a = clip("bulk a", null, "kept"), b = clip("bulk b", null);
            Object session = new Object();
            // The web command's arguments after the first are the configured labels, in their
            // configured order.
            assertEquals(Arrays.asList("Rights", "Owner"), Arrays.stream(pf.getWebCommands(session, web, "127.0.0.1").stream()
                .filter(c -> c.name.equals("Update Selected Clips")).findFirst().orElseThrow().arguments).skip(1).map(arg -> arg.label).toList());
            // The arguments line up with the labels after the first, so cleared goes to Rights,
            // which is U5 at index 4, while the empty Owner leaves U2 null and a's U1 of kept is
            // untouched.
            var res = performWeb(pf, session, "Update Selected Clips", new int[] { a.ID, b.ID }, "", "cleared", "");
            assertEquals(8, res.resultMode);
            assertEquals("Saved 2 of 2 change(s)", res.message);
            assertArrayEquals(new String[] { "kept", null, null, null, "cleared" }, stored(a.ID).userFields);
            assertArrayEquals(new String[] { null, null, null, null, "cleared" }, stored(b.ID).userFields);
        } finally {
            System.clearProperty("bulkupdate.fields");
        }
    }

    @Test
    void linksConsentFormsInTwoStepsOnTheDesktopAndOnTheWeb() throws Exception {
        PluginFramework pf = framework();
        // The two forms use different extension case and path styles, and one has markup in its
        // name and no date of birth.
        SClip smith = form("Smith.xml", "/forms/smith.jpg", "John Smith", "1970");
        SClip jones = form("Jones.XML", "C:\\forms\\jones.png", "Ann <Jones>", null);
        // Index 49 is U50, the field holding the names to link; the test puts Smith there
        // beforehand.
        String[] fields = new String[50];
        fields[49] = "Smith";
        SClip patient = clip("consent patient", null, fields);

        CommandResults step1 = perform(pf, "Link to Consent Forms", byValue(new String[0], patient));
        assertEquals(4, step1.resultMode);
        // The options are the form clip names without their extension, Jones before Smith even
        // though Smith was inserted first.
        assertArrayEquals(new String[] { "Jones", "Smith" }, step1.chainedCommand.arguments[1].options);
        assertEquals("Smith", step1.chainedCommand.arguments[1].initialValue);
        // Step two takes the chosen names from argument 1, one per line.
        CommandResults step2 = perform(pf, step1.chainedCommand, byValue(new String[] { "", "Smith\nJones" }, patient));
        assertEquals(5, step2.resultMode);
        assertEquals("Smith\nJones", step2.clips[0].userFields[49]);
        String html = step2.clips[0].userFields[50];
        // Each form becomes a table row linking to its clip, with its name, its date of birth and
        // three empty cells.
        assertTrue(html.contains("<tr><td><a href=\"catdv://clip/" + smith.ID + "\">John Smith</a></td><td>1970</td><td></td><td></td><td></td></tr>\n"), html);
        // The angle brackets in the name are escaped in the HTML.
        assertTrue(html.contains("<a href=\"catdv://clip/" + jones.ID + "\">Ann &lt;Jones&gt;</a>"), html);

        System.setProperty("consent.linktosidecar", "true");
        try {
            Object session = new Object();
            var web1 = performWeb(pf, session, "Link to Consent Forms", new int[] { patient.ID });
            // The web runs the chain by id -1 and the chain's name, in the same session as step
            // one.
            var web2 = performWeb(pf, session, -1, web1.chainedCommand.name, new int[] { patient.ID }, "", "Jones\nSmith");
            // On the web the result is mode 8, and the clip as stored is checked.
            assertEquals(8, web2.resultMode);
            SClip saved = stored(patient.ID);
            assertEquals("Jones\nSmith", saved.userFields[49]);
            assertTrue(saved.userFields[50].contains("<a href=\"file:///C:/forms/jones.xml\">") && saved.userFields[50].contains("<a href=\"file:///forms/smith.xml\">"),
                saved.userFields[50]);
        } finally {
            System.clearProperty("consent.linktosidecar");
        }
    }

    /** A consent form clip: its name in U53 and date of birth in U54. */
    private static SClip form(String clipName, String path, String name, String dob) {
        // 54 slots so that index 53 exists; the other fields stay null.
        String[] fields = new String[54];
        fields[52] = name;
        fields[53] = dob;
        return clip(clipName, path, fields);
    }
}
