/*
 * Runs commands of the example plug-in through one shared framework as the fixture's desktop
 * client, and checks result modes, messages, chained commands, and the clips, media and files left
 * behind. Clips are inserted per test and passed either as bare arguments or by value, as the
 * server's query loads them. Several tests perform a command and then the chained command it
 * returned, so the call order inside a test matters. The framework, database and share folder are
 * shared by every test in the class, which is why each test gives its clips distinct names.
 */
package telvabex.catdv.server.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.plugin.PluginFixture.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.example.ArchiveUtils;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.SClip;

/** Each command of the example plug-in, run by the desktop client through the framework on clips in the database. */
class ExamplePluginTest {

    /**
     * Built once in start and shared by all tests; the fixture's perform steps past the first-use
     * caution whichever test reaches the plug-in first.
     */
    static PluginFramework pf;

    @BeforeAll
    static void start() throws Exception {
        // setUp returns at once when the fixture already exists, so other test classes in the run
        // share the same database and folders; it sets the plug-in folder property that framework
        // relies on, so it must come first.
        setUp();
        pf = framework();
    }

    private static String[] arguments(String submit) {
        // Fourteen slots to fill the command's whole argument list, whose last entry, index 13, is
        // a submit argument.
        String[] arguments = new String[14];
        Arrays.fill(arguments, "");
        arguments[1] = "typed";
        // The submit value picks the action: Print Arguments answers a message, while Show Again
        // answers a chain.
        arguments[13] = submit;
        return arguments;
    }

    @Test
    void clientInfoArgumentsChainsHtmlAndFinalCutXml() throws Exception {
        assertResult(0, "Client Software: Desktop 1.0\nSupported API Version: 2\nClient IP Address: 127.0.0.1\nLogged On User Name: jo",
            perform(pf, "Test Client Info", params()));
        assertResult(0, "1: typed\n", perform(pf, "Test Command Arguments", params(arguments("Print Arguments"))));
        // Show Again answers mode 4 with a chained command whose argument 1 is prefilled with the
        // typed text.
        CommandResults again = perform(pf, "Test Command Arguments", params(arguments("Show Again")));
        assertEquals(4, again.resultMode);
        assertEquals("typed", again.chainedCommand.arguments[1].initialValue);
        CommandResults chained = perform(pf, "Test Chained Actions", params(""));
        assertResult(4, "About to execute another command", chained);
        assertEquals("Test Command Arguments", chained.chainedCommand.name);
        // The HTML goes in as argument index 2 and comes back as the initial value of the chained
        // command's argument 3.
        CommandResults html = perform(pf, "Test Edit HTML", params("", "", "<b>bold</b>", ""));
        assertEquals(4, html.resultMode);
        assertEquals("<b>bold</b>", html.chainedCommand.arguments[3].initialValue);
        // This command reads params.xml rather than an argument and echoes it in its message.
        CommandParams xml = params();
        xml.xml = "<xmeml version=\"5\"/>";
        assertResult(0, "<xmeml version=\"5\"/>", perform(pf, "Test Final Cut 7 XML", xml));
    }

    @Test
    void dumpsClipsByValueAndPrintsTheFilesOfClipsOnTheServer() throws Exception {
        // A real file in the sample folder gives Display Filenames something to print, while b
        // points at a path that doesn't exist.
        Path file = Files.writeString(dir.resolve("samples").resolve("dump.mov"), "movie");
        SClip a = clip("dump a", file.toString()), b = clip("dump b", "/offline/b.mov");
        SClip meta = metaclip("dump meta", a, b);
        CommandParams params = byValue(new String[0], b);
        // The copy is renamed after loading and before sending, as a client might; the dump shows
        // the new name, so Dump Clips works on the clip as passed.
        params.clips[0].name = "renamed by the client";
        // The inout covers frames 0 to 250 at the fixture's tcFmt of 25, which is ten seconds.
        assertResult(0, "name=renamed by the client inout=0:00:00:00-0:00:10:00 type=FILE format=null recdate=null mediapath=/offline/b.mov",
            perform(pf, "Test Dump Clips", params));
        assertResult(0, "name=dump meta inout=0:00:00:00-0:00:10:00 type=METACLIP", perform(pf, "Test Dump Clips", byValue(new String[0], meta)));
        // The whole message is compared, not a substring, so only a's existing file is printed and
        // b's offline path is left out.
        assertEquals(file + "\n", perform(pf, "Test Display Filenames", byValue(new String[0], meta)).message);
    }

    @Test
    void queriesByNameAndByGroupingValue() throws Exception {
        SClip a = clip("query harbour dawn", "/q/a.mov"), b = clip("query harbour dusk", "/q/b.mov");
        // harbour d matches both names; the clips list is compared in order, a before b.
        CommandResults found = perform(pf, "Test Query Results", params("harbour d"));
        assertResult(3, "2 clip(s) found", found);
        assertEquals(List.of(a.ID, b.ID), Arrays.stream(found.clips).map(c -> c.ID).toList());
        // An attribute the command doesn't accept gives mode 2 and Bad attribute.
        assertResult(2, "Bad attribute", perform(pf, "Test Search By Grouping Value", params("", "Colour")));
        // Catalog answers a chain whose argument 1 offers the values present, here only the
        // fixture's single catalog.
        CommandResults values = perform(pf, "Test Search By Grouping Value", params("", "Catalog"));
        assertEquals(4, values.resultMode);
        assertArrayEquals(new String[] { "Plug-in tests" }, values.chainedCommand.arguments[1].options);
        // Other tests' clips share that catalog, so only b's membership in the result is checked.
        CommandResults clips = perform(pf, values.chainedCommand, params("", "Plug-in tests"));
        assertEquals(3, clips.resultMode);
        assertTrue(Arrays.stream(clips.clips).anyMatch(c -> c.ID == b.ID));
    }

    @Test
    void updatesClipsAndMembersByValue() throws Exception {
        SClip member = clip("update member", null), meta = metaclip("update meta", member), other = clip("update other", null);
        // The returned clips carry notes written by the command: one note per clip in order, then
        // one for the metaclip's member, numbered from 0.
        CommandResults res = perform(pf, "Test Update Clips By Value", byValue(new String[0], meta, other));
        assertEquals(5, res.resultMode);
        assertEquals(List.of("Clip " + meta.ID + " 'update meta'", "Clip " + other.ID + " 'update other'", "Member 0"),
            Arrays.stream(res.clips).map(c -> c.notes).toList());
        // The change exists only in the returned copies; the stored metaclip still has no notes.
        assertNull(stored(meta.ID).notes);
    }

    @Test
    void archivesAndRestoresFilesOnTheServer() throws Exception {
        // An ampersand and an apostrophe in the file name check that the name reaches the archive
        // status unchanged.
        Path file = Files.writeString(dir.resolve("samples").resolve("Tom & Jerry's.mov"), "movie");
        SClip a = clip("archive a", file.toString()), offline = clip("archive offline", "/offline/x.mov");
        assertResult(2, "One or more files haven't been archived, including:\n" + file, perform(pf, "Test Restore Files", byValue(new String[0], a)));
        // Archive refuses a clip whose media file doesn't exist and reports it as offline.
        assertResult(2, "/offline/x.mov is offline", perform(pf, "Test Archive Files", byValue(new String[0], offline)));
        assertResult(8, "Initiated archive of 1 file(s)", perform(pf, "Test Archive Files", byValue(new String[0], a)));
        String status = storedMedia(a.sourceMediaID).archiveStatus;
        // The digits after Tape and the prefix before -5- vary between runs, so the status is
        // matched against a pattern.
        assertTrue(status.matches("Archiving to 'Tape \\d+' \\(\\w+-5-Tom & Jerry's.mov\\) on .*; currently online"), status);
        CommandResults restore = perform(pf, "Test Restore Files", byValue(new String[0], a));
        // The volume is cut from between the first quote and "' (", so Archiving to 'Tape 3' (...)
        // gives Tape 3.
        String volume = status.substring(status.indexOf('\'') + 1, status.indexOf("' ("));
        assertArrayEquals(new String[] { volume }, restore.chainedCommand.arguments[0].options);
        // Performing the chain with that volume chosen starts the restore.
        assertResult(0, "Performing restore of 1 file(s) from " + volume, perform(pf, restore.chainedCommand, byValue(new String[] { volume }, a)));
        // a restore code with both ids keeps the status word
        ArchiveUtils.setArchiveDetails(new ServerContextImpl(new SQLDelegate(server)), -1, file.toString(), ArchiveUtils.STATUS_RESTORE_IN_PROGRESS, volume, "asset");
        status = storedMedia(a.sourceMediaID).archiveStatus;
        assertTrue(status.startsWith("Archiving to '" + volume + "' (asset) on "), status);
    }

    @Test
    void checksInChecksOutAndCancels() throws Exception {
        SClip member = clip("checked member", null), meta = metaclip("checked meta", member);
        // Nothing has been checked in yet, so check out refuses and names the first clip that
        // blocks it.
        assertResult(2, "1 clip(s) aren't checked in to system, including 'checked meta'", perform(pf, "Test Check Out (Download)", byValue(new String[0], meta)));
        // Check in answers mode 9 with a fileRoot under the share to upload into, and a chained
        // command that finishes the job.
        CommandResults upload = perform(pf, "Test Check In (Upload)", byValue(new String[0], meta));
        assertEquals(9, upload.resultMode);
        Path folder = dir.resolve("share").resolve(upload.fileRoot);
        // The test plays the client by writing the member's media into the upload folder.
        Files.createDirectories(folder.resolve("in"));
        Files.writeString(folder.resolve("in/member.mov"), "member media");
        CommandParams files = byValue(new String[0], meta);
        // files holds one entry per clip in byValue order, with metaclip members included, and
        // null wherever nothing was uploaded.
        files.files = Arrays.stream(files.clips).map(c -> c.ID == member.ID ? "in/member.mov" : null).toArray(String[]::new);
        CommandResults checkedIn = perform(pf, upload.chainedCommand, files);
        // 12 bytes is the length of member media.
        assertResult(11, "Checked in 1 files, total 12 bytes, skipped 0 offline clips.", checkedIn);
        // Once check-in completes the upload folder is gone, and the file has moved to the sample
        // folder under the same relative path.
        assertFalse(Files.exists(folder));
        assertEquals("member media", Files.readString(dir.resolve("samples/in/member.mov")));
        // The returned clips aren't stored until saved, so they are saved the way the client would
        // before the stored fields are checked.
        saveAsTheClientDoes(checkedIn.clips);
        // U1 holds the uploaded path; U2 of the metaclip holds the user and host, followed by more
        // text.
        assertEquals("in/member.mov", stored(member.ID).userFields[0]);
        assertTrue(stored(meta.ID).userFields[1].startsWith("jo 127.0.0.1 "));

        CommandResults download = perform(pf, "Test Check Out (Download)", byValue(new String[0], meta));
        assertResult(10, "Copied 1 files, total 12 bytes", download);
        // One entry per returned clip: null for the metaclip and the copied path for the member.
        assertArrayEquals(new String[] { null, "in/member.mov" }, download.files);
        assertEquals("member media", Files.readString(dir.resolve("share").resolve(download.fileRoot).resolve("in/member.mov")));
        saveAsTheClientDoes(download.clips);
        // Because the checked-out clips were saved, a second check out is refused and names who
        // holds them.
        assertResult(2, "1 clip(s) are already checked out, including 'checked meta' by\njo 127.0.0.1", perform(pf, "Test Check Out (Download)", byValue(new String[0], meta)));
        CommandResults cancelled = perform(pf, "Test Cancel Check Out", byValue(new String[0], meta));
        // Cancel answers mode 5 with the clip's status back at Checked In.
        assertResult(5, "Cancelled check out on 1 clip(s)", cancelled);
        assertEquals("Checked In", cancelled.clips[0].status);

        // a metaclip with files for only some members fails without moving any
        SClip uploaded = clip("uploaded member", null), offline = clip("offline member", null), partial = metaclip("partial meta", uploaded, offline);
        CommandResults partialUpload = perform(pf, "Test Check In (Upload)", byValue(new String[0], partial));
        Files.writeString(dir.resolve("share").resolve(partialUpload.fileRoot).resolve("uploaded.mov"), "uploaded media");
        CommandParams partialFiles = byValue(new String[0], partial);
        partialFiles.files = Arrays.stream(partialFiles.clips).map(c -> c.ID == uploaded.ID ? "uploaded.mov" : null).toArray(String[]::new);
        // Both members need a file but only one was uploaded, so the count reads got 1, expected
        // 2, and perform throws.
        assertEquals("Wrong file count for metaclip partial meta, got 1, expected 2",
            assertThrows(Exception.class, () -> perform(pf, partialUpload.chainedCommand, partialFiles)).getMessage());
        assertFalse(Files.exists(dir.resolve("samples/uploaded.mov")));
    }

    /** The desktop client writes back the clips a command returned by value. */
    private static void saveAsTheClientDoes(SClip[] clips) {
        // Writes need the server lock, and finally releases it even when an assertion fails.
        server.lock();
        try {
            // Every replace must return null for the save to count as passing.
            for (SClip clip : clips) assertNull(server.replaceClip(clip));
        } finally {
            server.unlock();
        }
    }

    @Test
    void pollsProgress() throws Exception {
        // Progress Bar answers mode 12 with a chained command used to poll.
        CommandResults res = perform(pf, "Test Progress Bar", params());
        assertResult(12, "Waiting for long running operation to finish...", res);
        // One poll returns mode 12 again with a progress line at 0%.
        CommandResults poll = perform(pf, res.chainedCommand, params());
        assertResult(12, "\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb\u25fb  (0%)", poll);
        // Chained commands carry id -1, as the framework tests also expect.
        assertEquals(-1, poll.chainedCommand.id);
    }
}
