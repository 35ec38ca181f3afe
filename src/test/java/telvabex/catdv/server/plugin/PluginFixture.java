package telvabex.catdv.server.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarOutputStream;

import telvabex.catdv.server.ClientConnection;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.sql.Databases;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerCommand;

/**
 * The server as it joins the plug-ins: a PostgreSQL database (schema from sql/postgres.sql, one
 * catalog), the packaged plug-in jars in a plugins folder beside a library jar and a text file,
 * share and sample folders, and one desktop client with its own repository.
 */
class PluginFixture {

    static SQLRepository server;
    /** The repository of a web client session, locked for each request. */
    static SQLRepository web;
    static ClientConnection client;
    static Path dir;
    static int catalogID;

    static synchronized void setUp() throws Exception {
        if (server != null) return;
        String url = Databases.freshPostgres("catdv_plugin");
        dir = Files.createTempDirectory("catdv-plugins");
        Path plugins = Files.createDirectory(dir.resolve("plugins"));
        try (var jars = Files.newDirectoryStream(Path.of("target"), "*-plugin.jar")) {
            for (Path jar : jars) Files.copy(jar, plugins.resolve(jar.getFileName()));
        }
        new JarOutputStream(new FileOutputStream(plugins.resolve("library.jar").toFile())).close();
        Files.writeString(plugins.resolve("readme.txt"), "not a jar");
        System.setProperty("catdv.plugins", plugins.toString());
        System.setProperty("catdv.share", Files.createDirectory(dir.resolve("share")).toString());
        System.setProperty("catdv.sampledir", Files.createDirectory(dir.resolve("samples")).toString());
        System.setProperty("catdv.pluginclass", ModePlugin.class.getName());

        server = SQLRepository.newInstance(url, "server", "127.0.0.1", false, false);
        server.connect();
        SConnection details = new SConnection();
        details.user = "jo";
        details.host = "127.0.0.1";
        details.appVer = "Desktop 1.0";
        client = new ClientConnection(details, "CLIENT-CODE", new SQLDelegate(SQLRepository.newInstance(url, "jo", "127.0.0.1", true, false)));
        web = SQLRepository.newInstance(url, "ann", "127.0.0.1", false, false);
        server.lock();
        try {
            SCatalog catalog = new SCatalog(server.getNextID());
            catalog.name = "Plug-in tests";
            catalog.comment = "catalog notes";
            catalog.userID = catalog.groupID = -1;
            server.insertCatalog(catalog);
            catalogID = catalog.ID;
        } finally {
            server.unlock();
        }
    }

    /** A fresh framework over the server's repository, scanning the plugins folder. */
    static PluginFramework framework() {
        return PluginFramework.createInstance(new SQLDelegate(server));
    }

    /** Inserts a clip, with a source media when path is not null; user fields from U1. */
    static SClip clip(String name, String path, String... userFields) {
        server.lock();
        try {
            SClip clip = new SClip(server.getNextID());
            clip.catalogID = catalogID;
            clip.name = name;
            clip.outFrame = 250;
            clip.in2Frame = clip.out2Frame = -1;
            clip.tcFmt = 25;
            clip.typeID = 10;
            clip.userID = clip.importSourceID = clip.posterID = clip.eventID = clip.sourceMediaID = -1;
            clip.userFields = userFields.length == 0 ? null : userFields;
            if (path != null) {
                SSourceMedia media = new SSourceMedia(server.getNextID());
                media.file = path;
                media.video = "1920x1080";
                media.aspectRatio = Float.NaN;
                server.insertSourceMedia(media);
                clip.sourceMediaID = media.ID;
            }
            server.insertClip(clip, -1);
            return clip;
        } finally {
            server.unlock();
        }
    }

    /** Makes a metaclip of the given clips. */
    static SClip metaclip(String name, SClip... members) {
        SClip meta = clip(name, null);
        server.lock();
        try {
            meta.typeID = 30;
            server.replaceClip(meta);
            for (short i = 0; i < members.length; i++) {
                SMetaclipMember member = new SMetaclipMember();
                member.metaclipID = meta.ID;
                member.subclipID = members[i].ID;
                member.catalogID = catalogID;
                member.sequence = i;
                server.insertMetaclipMember(member);
            }
        } finally {
            server.unlock();
        }
        return meta;
    }

    /** The clip as stored, with its user fields. */
    static SClip stored(int id) {
        server.lock();
        try {
            return server.getClip(id);
        } finally {
            server.unlock();
        }
    }

    static SSourceMedia storedMedia(int id) {
        server.lock();
        try {
            return server.getSourceMedia(id, false);
        } finally {
            server.unlock();
        }
    }

    /** The desktop client's parameters with the clips (metaclip members included) as it holds them, by value. */
    static CommandParams byValue(String[] arguments, SClip... clips) throws Exception {
        String ids = String.join(",", Arrays.stream(clips).map(c -> Integer.toString(c.ID)).toArray(String[]::new));
        SResultSet rs = new SQLDelegate(server).performQuery(QueryManager.parse("<QUERY><TERM ATTR='26' OP='65' PARAMS='" + ids + "'/></QUERY>"), false, 0);
        CommandParams params = new CommandParams();
        params.arguments = arguments;
        params.clips = rs.clips;
        params.medias = rs.sourceMedias;
        params.catalogs = rs.catalogs;
        params.metaclipMembers = rs.metaclipMembers;
        return params;
    }

    static CommandParams params(String... arguments) {
        CommandParams params = new CommandParams();
        params.arguments = arguments;
        params.clips = new SClip[0];
        return params;
    }

    /** The desktop command of that name, listed for the client. */
    static ServerCommand command(PluginFramework pf, String name) {
        return Arrays.stream(pf.getCommands(client)).filter(c -> c.name.equals(name)).findFirst().orElseThrow();
    }

    /** Runs a desktop command, past the caution an uncertified plug-in gives first in a session. */
    static CommandResults perform(PluginFramework pf, ServerCommand command, CommandParams params) throws Exception {
        CommandResults res = pf.perform(client, command, params);
        if (res.resultMode == 1 && res.message.startsWith("CAUTION")) {
            res = pf.perform(client, command, params);
        }
        return res;
    }

    static CommandResults perform(PluginFramework pf, String name, CommandParams params) throws Exception {
        return perform(pf, command(pf, name), params);
    }

    /** Runs a web command (id -1: the chained one) for the session, past the caution an uncertified plug-in gives first. */
    static telvabex.catdv.restapi.dto.CommandResults performWeb(PluginFramework pf, Object session, int id, String name, int[] clipIDs, String... arguments) throws Exception {
        telvabex.catdv.restapi.dto.CommandParams params = new telvabex.catdv.restapi.dto.CommandParams();
        params.commandName = name;
        params.clipIDs = clipIDs;
        params.arguments = arguments;
        web.lock();
        try {
            telvabex.catdv.restapi.dto.CommandResults res = pf.performWeb(web, session, "127.0.0.1", id, params);
            return res.resultMode == 1 && res.message.startsWith("CAUTION") ? pf.performWeb(web, session, "127.0.0.1", id, params) : res;
        } finally {
            web.unlock();
        }
    }

    /** Lists the web commands for the session and runs the named one. */
    static telvabex.catdv.restapi.dto.CommandResults performWeb(PluginFramework pf, Object session, String name, int[] clipIDs, String... arguments) throws Exception {
        int id = pf.getWebCommands(session, web, "127.0.0.1").stream().filter(c -> c.name.equals(name)).findFirst().orElseThrow().id;
        return performWeb(pf, session, id, name, clipIDs, arguments);
    }

    static void assertResult(int mode, String message, CommandResults res) {
        assertEquals(mode, res.resultMode, res.message);
        assertTrue(res.message != null && res.message.contains(message), res.message);
    }
}
