/*
 * Checks the plug-in framework as the server drives it: loading the packaged jars and the class
 * named by a system property, reporting a plug-in whose init fails, the caution an uncertified
 * plug-in gives once per session, numbering of desktop and web commands, and performing commands
 * with chains, clip modes, uploads and downloads. Each test builds its own framework over the
 * fixture's repository. Tests that change system properties or ModePlugin's static flags put them
 * back in finally, because a later framework would read the changed values.
 */
package telvabex.catdv.server.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.plugin.PluginFixture.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.ServerCommand;

/** The framework's jobs as the server joins it: load, licence caution, listing, perform (desktop and web). */
class PluginFrameworkTest {

    @BeforeAll
    static void start() throws Exception {
        setUp();
    }

    private static List<String> names(ServerCommand[] commands) {
        return Arrays.stream(commands).map(c -> c.name).toList();
    }

    @Test
    void loadsTheJarsAndTheNamedClassListsAFailingInitAsDisabledAndShutsAllDown() {
        // failInit is only consulted during the framework's construction here, so resetting it
        // right afterwards leaves later frameworks unaffected.
        ModePlugin.failInit = true;
        PluginFramework pf = framework();
        ModePlugin.failInit = false;
        String summary = pf.getPluginSummary();
        // The summary names each packaged plug-in, with the example's version.
        for (String plugin : List.of("Example Plugin\nVersion: 2.0", "Bulk Update Plugin", "Consent Form Plugin"))
            assertTrue(summary.contains("Name: " + plugin), summary);
        // The class named by catdv.pluginclass loads but its init throws, and the summary shows
        // the exception text straight after the class name.
        assertTrue(summary.contains("Failed to initialise " + ModePlugin.class.getName() + "java.lang.IllegalStateException: init fails"), summary);
        // The library jar and the text file placed beside the plug-ins cause no load failure.
        assertFalse(summary.contains("Failed to load"), summary);
        // A plug-in whose init failed lists no commands.
        assertFalse(names(pf.getCommands(client)).contains("Return Mode"));
        // The counter is static and shared between tests, so the value is read before shutdown and
        // then compared with that value plus one.
        int shutdowns = ModePlugin.shutdowns;
        pf.shutdown();
        assertEquals(shutdowns + 1, ModePlugin.shutdowns);
    }

    @Test
    void anUncertifiedPluginCautionsOnceASessionThenRuns() throws Exception {
        PluginFramework pf = framework();
        // The example plug-in's activation code is invalid, which the summary marks with a
        // caution.
        assertTrue(pf.getPluginSummary().contains("** Activation code is not valid **\nCAUTION"));
        ServerCommand info = command(pf, "Test Client Info");
        // These calls go straight to the framework, without the fixture's retry: the first call
        // answers mode 1 with the caution, and the same call again runs.
        assertResult(1, "CAUTION: This plugin has not been certified", pf.perform(client, info, params()));
        assertResult(0, "Logged On User Name: jo", pf.perform(client, info, params()));
        Object session = new Object();
        int id = pf.getWebCommands(session, web, "127.0.0.1").stream().filter(c -> c.name.equals(info.name)).findFirst().orElseThrow().id;
        // A new web session cautions again and names the plug-in, its version and its vendor; the
        // next call in that session runs.
        assertTrue(performWebOnce(pf, session, id, info.name).message.endsWith("\"Example Plugin 2.0\" by \"Example Vendor Ltd.\""));
        assertTrue(performWebOnce(pf, session, id, info.name).message.contains("Client IP Address: 127.0.0.1"));
    }

    /**
     * Calls performWeb once, with no retry past the caution.
     */
    private static telvabex.catdv.restapi.dto.CommandResults performWebOnce(PluginFramework pf, Object session, int id, String name) throws Exception {
        telvabex.catdv.restapi.dto.CommandParams params = new telvabex.catdv.restapi.dto.CommandParams();
        params.commandName = name;
        params.arguments = new String[0];
        return pf.performWeb(web, session, "127.0.0.1", id, params);
    }

    @Test
    void listsDesktopAndWebCommandsWithIdsIntoTheSessionsList() {
        PluginFramework pf = framework();
        ServerCommand[] desktop = pf.getCommands(client);
        assertEquals(18, desktop.length, names(desktop).toString());
        // Update Selected Clips is listed only for the web.
        assertFalse(names(desktop).contains("Update Selected Clips"));
        // Desktop ids count from 0 in list order.
        for (int i = 0; i < desktop.length; i++) assertEquals(i, desktop[i].id);
        ServerCommand arguments = command(pf, "Test Command Arguments");
        // command calls getCommands a second time, and that listing numbers on from 18, so a
        // command at index 3 gets id 21.
        assertEquals(18 + names(desktop).indexOf(arguments.name), arguments.id);
        // Argument 13 is a submit argument whose options are its two buttons.
        assertEquals("submit", arguments.arguments[13].type);
        assertArrayEquals(new String[] { "Print Arguments", "Show Again" }, arguments.arguments[13].options);
        assertEquals("pressed F2", command(pf, "Link to Consent Forms").shortcut);
        List<telvabex.catdv.restapi.dto.ServerCommand> webCommands = pf.getWebCommands(new Object(), web, "127.0.0.1");
        assertEquals(19, webCommands.size());
        // requiresClip is set for a command that works on a selection and clear for Progress Bar.
        assertTrue(webCommands.stream().anyMatch(c -> c.name.equals("Update Selected Clips") && c.requiresClip));
        assertTrue(webCommands.stream().anyMatch(c -> c.name.equals("Test Progress Bar") && !c.requiresClip));
    }

    @Test
    void aPluginWhoseCommandsFailValidationIsDisabledWithoutHidingTheOthers() throws Exception {
        // a jar naming ModePlugin in its manifest, listed first in its folder, ahead of the consent plug-in
        // (folders list in creation, reverse creation or hash order: both orders and new names are tried)
        Path folder = Files.createDirectory(dir.resolve("plugins-mode-first"));
        // The packaged consent jar is copied next to a jar made of a bare manifest.
        Path consent = Path.of(System.getProperty("catdv.plugins"), "catdv-server-1.0-SNAPSHOT-consent-plugin.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest names ModePlugin; the jar holds no classes, so the class comes from the
        // test class path.
        manifest.getMainAttributes().putValue("CatDV-Plugin", ModePlugin.class.getName());
        // Repeats until the first file listed is a mode jar: even passes create mode before
        // consent and odd passes the reverse, each pass under new names after the previous pass's
        // files are deleted.
        for (int i = 0; i == 0 || !folder.toFile().listFiles()[0].getName().startsWith("mode"); i++) {
            for (File file : folder.toFile().listFiles()) Files.delete(file.toPath());
            if (i % 2 == 1) Files.copy(consent, folder.resolve("consent" + i + ".jar"));
            new JarOutputStream(new FileOutputStream(folder.resolve("mode" + i + ".jar").toFile()), manifest).close();
            if (i % 2 == 0) Files.copy(consent, folder.resolve("consent" + i + ".jar"));
        }
        // setProperty and clearProperty return the old values, and finally puts them back;
        // clearing pluginclass stops ModePlugin from also loading by class name.
        String plugins = System.setProperty("catdv.plugins", folder.toString());
        String pluginClass = System.clearProperty("catdv.pluginclass");
        ModePlugin.badArgument = true;
        try {
            PluginFramework pf = framework();
            // With a bad argument type, ModePlugin's command fails validation, yet the consent
            // plug-in listed after it still shows.
            assertEquals(List.of("Link to Consent Forms"), names(pf.getCommands(client)));
            ModePlugin.badArgument = false;
            // Fixing the argument later doesn't bring ModePlugin back in this framework.
            assertEquals(List.of("Link to Consent Forms"), names(pf.getCommands(client)));
        } finally {
            ModePlugin.badArgument = false;
            System.setProperty("catdv.plugins", plugins);
            System.setProperty("catdv.pluginclass", pluginClass);
        }
    }

    @Test
    void checksArgumentsAndCommandsAndRunsAChainOnce() throws Exception {
        PluginFramework pf = framework();
        ServerCommand query = command(pf, "Test Query Results");
        // Query Results needs an argument, so an empty argument array is refused.
        assertThrows(IllegalArgumentException.class, () -> perform(pf, query, params()));
        ServerCommand renamed = command(pf, "Test Chained Actions");
        renamed.name = "Other";
        // A command whose name no longer matches its id is refused.
        assertEquals("bad command name", assertThrows(RuntimeException.class, () -> pf.perform(client, renamed, params(""))).getMessage());
        CommandResults res = perform(pf, "Test Chained Actions", params(""));
        assertEquals(-1, res.chainedCommand.id);
        String[] arguments = new String[14];
        Arrays.fill(arguments, "");
        arguments[13] = "Print Arguments";
        // The chain runs once with all fourteen arguments.
        assertResult(0, "13: Print Arguments", pf.perform(client, res.chainedCommand, params(arguments)));
        // Running the same chain a second time fails, because it has already been used.
        assertEquals("command not found", assertThrows(RuntimeException.class, () -> pf.perform(client, res.chainedCommand, params(arguments))).getMessage());
    }

    @Test
    void returnsClipsByValueInReplaceAndAddModesAndFilesWithADownload() throws Exception {
        PluginFramework pf = framework();
        SClip a = clip("mode a", "/media/shared.mov"), b = clip("mode b", "/media/shared.mov"), member = clip("mode member", null);
        SClip meta = metaclip("mode meta", member);
        b.sourceMediaID = a.sourceMediaID;
        // Modes 6 and 7 return the clips as passed, a and then the metaclip, with the single media
        // that a uses.
        for (String mode : List.of("6", "7")) {
            CommandResults res = perform(pf, "Return Mode", byValue(new String[] { mode }, a, meta));
            assertEquals(Integer.parseInt(mode), res.resultMode);
            assertEquals(List.of(a.ID, meta.ID), Arrays.stream(res.clips).map(c -> c.ID).toList());
            assertEquals(1, res.medias.length);
        }
        // on the server, the clips are loaded by ID, and the client's files go to the clip of the same ID, members too
        CommandParams params = byValue(new String[] { "10" }, a, meta);
        params.clips[0].name = "changed by the client";
        // Only the member gets a file, even though it wasn't one of the two clips named.
        params.files = Arrays.stream(params.clips).map(c -> c.ID == member.ID ? "member.mov" : null).toArray(String[]::new);
        CommandResults res = perform(pf, "Return Mode", params);
        assertEquals(10, res.resultMode);
        // Mode 10 returns only the clip that has a file, which is the member, along with a
        // Download- folder under the share.
        assertEquals(List.of(member.ID), Arrays.stream(res.clips).map(c -> c.ID).toList());
        assertArrayEquals(new String[] { "member.mov" }, res.files);
        assertTrue(res.fileRoot.startsWith("Download-") && Files.isDirectory(dir.resolve("share").resolve(res.fileRoot)));
        // the next command in the session gets the download folder as its upload folder, and removes it
        perform(pf, "Test Client Info", params());
        assertFalse(Files.exists(dir.resolve("share").resolve(res.fileRoot)));
        // a command the client sends with a lower clip mode still runs on the clips as stored
        ServerCommand lowered = command(pf, "Return Mode");
        // The client sends clip mode 1, lower than the plug-in's own.
        lowered.clipmode = 1;
        CommandParams changed = byValue(new String[] { "6" }, a);
        changed.clips[0].name = "changed by the client";
        // The name comes back as stored, not as the client changed it.
        assertEquals("mode a", perform(pf, lowered, changed).clips[0].name);
    }

    @Test
    void cancellingDeletesTheUploadFolder() throws Exception {
        PluginFramework pf = framework();
        CommandResults res = perform(pf, "Test Check In (Upload)", byValue(new String[0], clip("cancelled", null)));
        Path upload = dir.resolve("share").resolve(res.fileRoot);
        Files.writeString(upload.resolve("part.mov"), "partial");
        // Performing the chain with null parameters returns null and deletes the upload folder
        // along with what was written into it.
        assertNull(pf.perform(client, res.chainedCommand, null));
        assertFalse(Files.exists(upload));
    }

    @Test
    void webClientRunsChainsByIdMinusOneAndRefusesClipsByValue() throws Exception {
        PluginFramework pf = framework();
        Object session = new Object();
        // A web chain has a null id, unlike the desktop's -1, and carries all fourteen arguments.
        telvabex.catdv.restapi.dto.CommandResults res = performWeb(pf, session, "Test Chained Actions", null, "");
        assertEquals(4, res.resultMode);
        assertNull(res.chainedCommand.id);
        assertEquals(14, res.chainedCommand.arguments.length);
        String[] arguments = new String[14];
        Arrays.fill(arguments, "x");
        // The chain then runs by id -1 and its name.
        assertEquals(0, performWeb(pf, session, -1, res.chainedCommand.name, null, arguments).resultMode);
        SClip clip = clip("web by value", null);
        // A command that takes clips by value is refused for the web client.
        Exception refused = assertThrows(Exception.class, () -> performWeb(pf, session, "Test Update Clips By Value", new int[] { clip.ID }));
        assertEquals("passing clips by value not supported in web client", refused.getMessage());
        // Query results come back as clip IDs, and the name is unique to this test, so exactly one
        // clip matches.
        res = performWeb(pf, session, "Test Query Results", null, "web by value");
        assertArrayEquals(new int[] { clip.ID }, res.clipIDs);
    }
}
