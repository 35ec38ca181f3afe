/*
 * Loads plugin classes from JAR files in a plugin directory at startup and checks each plugin's
 * activation code. It then gives each client session its own numbered list of plugin commands and
 * runs the command a client selects. The command ids handed out by getCommands or getWebCommands
 * index a per-session list, and perform or performWeb later resolve those ids through
 * lookupCommand. A command's response is turned into client results by processResponse, which can
 * save clip changes, collect clips to return, or queue a follow-up command and transfer directory
 * for the same session. closeSession discards all per-session state.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.Plugin2;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.restapi.logic.FilterParser;
import telvabex.catdv.server.ClientConnection;
import telvabex.catdv.server.RegistrationSupport;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerCommand;

/**
 * Process-wide singleton that owns the installed plugins and all per-session command,
 * chained-command, transfer-directory and warning state.
 */
public class PluginFramework {

    /**
     * Public constant; the class itself never reads it.
     */
    public static final int API_VERSION = 2;

    /**
     * Set only by createInstance, so getSharedInstance returns null until that has run.
     */
    private static PluginFramework sharedInstance;
    /**
     * Filled once by loadPlugins in the order plugins were loaded, including plugins whose
     * initialisation failed; those are marked isDisabled.
     */
    private List<RegisteredPlugin> installedPlugins;
    /**
     * Keyed by session object, either a ClientConnection or a web session; a command id is its
     * index in that session's list.
     */
    private Map<Object, List<RegisteredCommand>> registeredCommands;
    /**
     * Holds at most one pending follow-up command per session, selected with id -1 and removed
     * when looked up.
     */
    private Map<Object, RegisteredCommand> tempCommands;    // used for chained commands
    /**
     * Upload or download directory per session, created by createTransferDirectory and removed and
     * deleted by perform or closeSession; concurrent because perform touches it outside any lock.
     */
    private Map<Object, File> transferDirs;
    /**
     * Sessions that have already been shown the uncertified-plugin warning once.
     */
    private Set<Object> displayedWarning;

    private static final String NOT_CERTIFIED_WARNING =
            "CAUTION: This plugin has not been certified as being safe to use\n"
            + "with CatDV and should only be used for development testing.\n"
            + "Please contact your vendor for an updated version.\n";

    private static final String ENTERPRISE_ONLY_ERROR =
            "This plugin requires CatDV Enterprise Server.\n";
    private static final String PEGASUS_ONLY_ERROR =
            "This plugin requires CatDV Pegasus clients.\n";

    private ServerContext serverContext;
    private String pluginSummary;
    private boolean isEnterprise;

    /**
     * Returns whatever instance createInstance last built.
     */
    public static PluginFramework getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Each call builds a new framework, reloading every plugin, and replaces the shared instance.
     */
    public static PluginFramework createInstance(SQLDelegate delegate) {
	System.out.println("Create plugin framework");
        sharedInstance = new PluginFramework(delegate);
        return sharedInstance;
    }

    /**
     * serverContext must exist before loadPlugins, because loadPlugin passes it to each plugin's
     * init; the session maps are only needed once commands are requested.
     */
    private PluginFramework(SQLDelegate delegate) {
        serverContext = new ServerContextImpl(delegate);
        isEnterprise = delegate.isEnterprise();
        loadPlugins();
        registeredCommands = new HashMap<Object,List<RegisteredCommand>>();
        tempCommands = new HashMap<Object,RegisteredCommand>();
        displayedWarning = new HashSet<Object>();
        transferDirs = new ConcurrentHashMap<Object,File>();
    }

    public String getPluginSummary() {
        return pluginSummary;
    }

    /**
     * Calls shutdown on every installed plugin, disabled ones included; a throwing plugin is
     * logged and the loop carries on with the rest.
     */
    public void shutdown() {
        for (RegisteredPlugin reg : installedPlugins) {
            try {
                System.out.println("shutdown " + reg.plugin.getClass());
                reg.plugin.shutdown();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sorts the directory's JARs into plugin JARs (manifest names a class) and library JARs, loads
     * each plugin class through its own class loader, and then optionally loads one extra class
     * from the server classpath; all outcomes are collected into pluginSummary.
     */
    private void loadPlugins() {
        installedPlugins = new ArrayList<RegisteredPlugin>();
        String d = System.getProperty("catdv.plugins");
        // The catdv.plugins system property overrides the default of a plugins folder under the
        // working directory.
        File pluginDir = d == null ? new File(System.getProperty("user.dir"), "plugins") : new File(d);

        System.out.println("Scanning " + pluginDir);
        StringBuffer buff = new StringBuffer();
        buff.append(pluginDir);

        // listFiles returns null when the directory is missing or unreadable, which is noted in
        // the summary and skips the scan loop.
        File[] jars = pluginDir.listFiles();
        if (jars == null) {
            buff.append(": not found");
        }
        buff.append("\n");

        List<URL> pluginJars = new ArrayList<URL>();
        List<String> pluginClasses = new ArrayList<String>();
        List<URL> otherJars = new ArrayList<URL>();

        for (int i=0; jars != null && i<jars.length; i++) {
            JarFile jar;
            try {
                // Only the file name suffix is checked, so a non-JAR file named .jar fails in the
                // JarFile constructor and is reported as a load failure.
                if (!jars[i].getName().endsWith(".jar")) {
                    System.out.println("ignoring " + jars[i].getName());
                    continue;
                }
                System.out.println("Checking " + jars[i]);

                jar = new JarFile(jars[i]);
                Manifest manifest = jar.getManifest();
                // A JAR without a manifest or without the CatDV-Plugin main attribute is treated
                // as a library JAR.
                Attributes attributes = manifest == null ? null : manifest.getMainAttributes();
                String className = attributes == null ? null : attributes.getValue("CatDV-Plugin");
                // The JarFile is only opened to read the manifest; class loading later uses the
                // jar: URL.
                jar.close();

                URL fileURL = jars[i].toURI().toURL();
                // The jar:...!/ form makes the class loader treat the URL as an archive root
                // rather than a directory.
                URL jarURL = new URL("jar:" + fileURL + "!/");
                if (className != null) {
                    // a plugin jar
                    pluginJars.add(jarURL);
                    pluginClasses.add(className);
                } else {
                    otherJars.add(jarURL);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                buff.append("\nFailed to load " + jars[i].getName() + ": " + ex + "\n");
            }
        }
        // pluginJars and pluginClasses are parallel lists, so index i pairs a JAR URL with its
        // declared class name.
        for (int i=0; i<pluginJars.size(); i++) {
            try {
                URL[] urls = new URL[otherJars.size() + 1];
                otherJars.toArray(urls);
                // Shifts the library URLs one slot right to free index 0, e.g. libraries [A,B]
                // give [A,B,null], then [A,A,B], then [P,A,B] once the plugin JAR P is put first.
                System.arraycopy(urls, 0, urls, 1, otherJars.size());
                urls[0] = pluginJars.get(i);
                // A separate loader per plugin means each plugin sees its own JAR plus every
                // library JAR, but not other plugin JARs.
                URLClassLoader ucl = new URLClassLoader(urls);
                String className = pluginClasses.get(i);
                // Initialising the class here runs its static initialisers; a failure at this step
                // or at newInstance is reported and the next plugin is still tried.
                Class cls = Class.forName(className, true, ucl);
                Plugin plugin = (Plugin) cls.newInstance();
                loadPlugin(plugin, buff);
            } catch (Exception ex) {
                ex.printStackTrace();
                buff.append("\nFailed to load " + pluginJars.get(i) + ": " + ex + "\n");
            }
        }

        // Loads a class named by catdv.pluginclass from the server's own class path, without any
        // JAR scan.
        String c = System.getProperty("catdv.pluginclass");
        if (c != null) {
            try {
                Class cls = Class.forName(c);
                Plugin plugin = (Plugin) cls.newInstance();
                loadPlugin(plugin, buff);
            } catch (Exception ex) {
                ex.printStackTrace();
                buff.append("\nFailed to load " + c + ": " + ex + "\n");
            }
        }

        pluginSummary = buff.toString();
        System.out.println(pluginSummary);
    }

    /**
     * Registers the plugin before calling init, so it stays in installedPlugins even if init
     * throws; in that case it is only flagged isDisabled.
     */
    private void loadPlugin(Plugin plugin, StringBuffer buff) {
        System.out.println("install " + plugin.getClass());
        boolean printedHeader = false;
        RegisteredPlugin regPlugin = new RegisteredPlugin(plugin);
        installedPlugins.add(regPlugin);

        try {
            plugin.init(serverContext);
            String pluginName = plugin.getPluginName();
            // The name is part of the description and licence key, so a null name is turned into a
            // failure that disables the plugin.
            if (pluginName == null) {
                throw new NullPointerException("name is null");
            }
            String pluginVersion = plugin.getPluginVersion();
            String vendorName = plugin.getVendorName();
            String vendorDetails = plugin.getVendorDetails();
            String activationCode = plugin.getActivationCode();
            regPlugin.pluginDescription = "\"" + pluginName + " " + pluginVersion + "\" by \"" + vendorName + "\"";
            // Starts from uncertified with no requirements; only a successful licence check below
            // changes these flags.
            regPlugin.isValid = false;
            regPlugin.requiresPegasus = false;
            regPlugin.requiresEnterprise = false;
            // Plugin2 implementations report their own API version and have a licence key without
            // a command count; other plugins are listed as version 1.
            boolean isAPIv2 = plugin instanceof Plugin2;

            buff.append("\nName: ").append(pluginName)
                .append("\nVersion: ").append(pluginVersion)
                .append("\nVendor: ").append(vendorName).append("\n");
            buff.append("API Version: ").append(isAPIv2 ? ((Plugin2) plugin).getAPIVersion() : 1).append("\n");
            if (vendorDetails != null) {
                buff.append("Details: ").append(vendorDetails).append("\n");
            }
            printedHeader = true;
            // With no activation code the plugin stays invalid, is loaded anyway and gets the
            // uncertified warning.
            if (activationCode != null) {
                String key;
                if (isAPIv2) {
                    // For example vendor "V" and plugin "P" give the key "V/P".
                    key = vendorName + "/" + pluginName;
                } else {
                    Command[] commands = plugin.getCommands();
                    // Version 1 keys also include the static command count, so "V/P" with three
                    // commands gives "V/P/3".
                    key = vendorName + "/" + pluginName + "/" + commands.length;
                }
                try {
                    RegistrationSupport.PluginLicense license = RegistrationSupport.checkPluginLicense(key, activationCode);
                    if (license.requiresEnterpriseServer) buff.append(ENTERPRISE_ONLY_ERROR);
                    if (license.requiresPegasusClient) buff.append(PEGASUS_ONLY_ERROR);
                    if (license.expires != null) buff.append("Plugin registration expires " + license.expires + "\n");
                    regPlugin.requiresEnterprise = license.requiresEnterpriseServer;
                    regPlugin.requiresPegasus = license.requiresPegasusClient;
                    // Reached only if checkPluginLicense returns without throwing; a thrown
                    // exception leaves the plugin invalid and appends its message.
                    regPlugin.isValid = true;
                } catch (Exception ex) {
                    buff.append("** " + ex.getMessage() + " **\n");
                }
            }
            if (!regPlugin.isValid) {
                buff.append(NOT_CERTIFIED_WARNING);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            regPlugin.isDisabled = true;
            if (!printedHeader) buff.append("\nFailed to initialise " + plugin.getClass().getName());
            buff.append(ex);
        }
    }

    /**
     * Rejects a command with a null name or a clip mode outside 0 to 6, and argument lists
     * containing nulls, unknown types, or a submit argument that is not last.
     */
    private static void validate(Command c) {
        if (c == null || c.getName() == null
                || c.getClipMode() < 0 || c.getClipMode() > 6) {
            throw new RuntimeException("bad command");
        }
        CommandArgument[] args = c.getArguments();
        for (int i=0; args != null && i<args.length; i++) {
            if (args[i] == null || args[i].type == null) {
                throw new NullPointerException("bad command argument");
            }
            // Wrapping the type in bars makes it match only a whole entry, so a type such as
            // "list" cannot match inside "multilist".
            if ("|radio|list|combo|text|label|password|checkbox|submit|multiline|multilist|multiselect|autolist|html|".indexOf("|" + args[i].type + "|") < 0) {
                throw new RuntimeException("bad argument type '" + args[i].type + "'");
            }
            // For example types [text, submit] pass, while [submit, text] throw.
            if (args[i].type.equals("submit") && i != args.length-1) {
                throw new RuntimeException("'submit' argument must be last");
            }
        }
    }

    /**
     * Builds the desktop client's command list: asks each enabled plugin for its commands, keeps
     * those with any of the low menu bits set, and records each kept command under the next free
     * id for this client.
     */
    public synchronized ServerCommand[] getCommands(ClientConnection client) {
        List<RegisteredCommand> myCommands = registeredCommands.get(client);
        // First call for a client creates its list; later calls reuse it.
        if (myCommands == null) {
            myCommands = new ArrayList<RegisteredCommand>();
            registeredCommands.put(client, myCommands);
        }
        List<ServerCommand> tmp = new ArrayList<ServerCommand>();
        ClientContextImpl context = new ClientContextImpl(serverContext, client);

        for (RegisteredPlugin plugin : installedPlugins) {
            Command[] commands;

            try {
                if (plugin.isDisabled) continue;
                if (plugin.plugin2 != null) {
                    commands = plugin.plugin2.getCommands(context);
                } else {
                    commands = plugin.plugin.getCommands();
                }
                for (int i=0; i<commands.length; i++) {
                    Command c = commands[i];
                    // A command with none of the bits in 0x1ff set is not offered to this kind of
                    // client, but can still be offered to web clients through getWebCommands.
                    boolean isClientCommand = (c.getMenu() & 0x1ff) != 0;
                    if (isClientCommand) {
                        validate(c);
                        // Ids continue from the current list size, so calling this again appends
                        // new entries and ids issued earlier keep pointing at their old entries.
                        int id = myCommands.size();
                        ServerCommand cmd = convert(id, c);
                        RegisteredCommand reg = new RegisteredCommand(plugin, c);
                        myCommands.add(reg);
                        tmp.add(cmd);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                plugin.isDisabled = true;
            }
        }
        return tmp.toArray(new ServerCommand[tmp.size()]);
    }

    /**
     * Drops everything held for the session; a transfer directory is only forgotten here, and its
     * contents are not deleted.
     */
    public synchronized void closeSession(Object object) {
        registeredCommands.remove(object);
        tempCommands.remove(object);
        transferDirs.remove(object);
        displayedWarning.remove(object);
    }

    // Used by web client
    public synchronized List<telvabex.catdv.restapi.dto.ServerCommand> getWebCommands(Object session, SQLRepository repository, String clientIpAddress) {
        System.out.println("getWebCommands");
        List<RegisteredCommand> myCommands = registeredCommands.get(session);
        if (myCommands == null) {
            myCommands = new ArrayList<RegisteredCommand>();
            registeredCommands.put(session, myCommands);
        }
        List<telvabex.catdv.restapi.dto.ServerCommand> tmp = new ArrayList<>();
        ClientContextImpl context = new ClientContextImpl(serverContext, session, repository, clientIpAddress);

        for (RegisteredPlugin plugin : installedPlugins) {
            Command[] commands;

            try {
                if (plugin.isDisabled) continue;
                if (plugin.plugin2 != null) {
                    commands = plugin.plugin2.getCommands(context);
                } else {
                    commands = plugin.plugin.getCommands();
                }
                for (int i=0; i<commands.length; i++) {
                    Command c = commands[i];
                    // Same registration as getCommands, but keeps only commands with the
                    // MENU_WEBCLIENT bit and returns REST DTOs; web and desktop sessions share
                    // registeredCommands since both are keyed by session object.
                    boolean isWebClient = (c.getMenu() & Command.MENU_WEBCLIENT) != 0;
                    if (isWebClient) {
                        validate(c);
                        int id = myCommands.size();
                        telvabex.catdv.restapi.dto.ServerCommand cmd = convertWeb(id, c);
                        RegisteredCommand reg = new RegisteredCommand(plugin, c);
                        myCommands.add(reg);
                        tmp.add(cmd);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                plugin.isDisabled = true;
            }
        }
        System.out.println("getWebCommands: " + tmp.size());
        return tmp;
    }

    /**
     * Copies a plugin command into the wire form used by desktop clients, with the given id; -1
     * marks a chained command.
     */
    private static ServerCommand convert(int id, Command c) {
        ServerCommand cmd = new ServerCommand();
        cmd.id = id;
        cmd.name = c.getName();
        cmd.menu = c.getMenu();
        cmd.shortcut = c.getShortcut();
        cmd.clipmode = c.getClipMode();
        CommandArgument[] args = c.getArguments();
        // A null argument array is sent as an empty one.
        cmd.arguments = new ServerCommand.Argument[args == null ? 0 : args.length];
        for (int i=0; i<cmd.arguments.length; i++) {
            cmd.arguments[i] = convert(args[i]);
        }
        return cmd;
    }

    private static ServerCommand.Argument convert(CommandArgument a) {
        ServerCommand.Argument arg = new ServerCommand.Argument();
        arg.label = a.label;
        arg.options = a.options;
        arg.type = a.type;
        arg.initialValue = a.initialValue;
        return arg;
    }

    /**
     * Web form of a command; the id is an Integer so a chained command can be sent with a null id.
     */
    private static telvabex.catdv.restapi.dto.ServerCommand convertWeb(Integer id, Command c) {
        telvabex.catdv.restapi.dto.ServerCommand cmd = new telvabex.catdv.restapi.dto.ServerCommand();
        cmd.id = id;
        cmd.name = c.getName();
        int m = c.getClipMode();
        // Only the four single and multiple clip modes are flagged as needing a clip selection.
        cmd.requiresClip = (m == Command.CLIPMODE_IN_MEMORY_SINGLE || m == Command.CLIPMODE_IN_MEMORY_MULTIPLE || m == Command.CLIPMODE_ON_SERVER_SINGLE || m == Command.CLIPMODE_ON_SERVER_MULTIPLE);
        CommandArgument[] args = c.getArguments();
        cmd.arguments = new telvabex.catdv.restapi.dto.CommandArgument[args == null ? 0 : args.length];
        for (int i=0; i<cmd.arguments.length; i++) {
            cmd.arguments[i] = new telvabex.catdv.restapi.dto.CommandArgument();
            cmd.arguments[i].label = args[i].label;
            cmd.arguments[i].type = args[i].type;
            cmd.arguments[i].options = args[i].options;
            cmd.arguments[i].initialValue = args[i].initialValue;
        }
        return cmd;
    }

    /**
     * Runs a desktop client's command; with null params it cancels instead, deleting any pending
     * upload directory for that client and returning null.
     */
    public CommandResults perform(ClientConnection client, ServerCommand command, CommandParams params) throws Exception {
        CommandResults res;
        // Because && binds tighter than ||, this throws when client is null, or when command is
        // null while params is present; a null command with null params is a valid cancel.
        if (client == null || command == null && params != null) {
            throw new NullPointerException("null args");
        }
        if (params == null) {
            System.out.println("Cancelled command " + command);

            // command was cancelled - delete any upload files
            File transferDir = transferDirs.remove(client);
            if (transferDir != null) {
                recursiveDelete(transferDir.getCanonicalFile());
            }
            return null;
        }
        // Throws if the id is unknown for this client or the name does not match the registered
        // command.
        RegisteredCommand cr = lookupCommand(command.id, command.name, client);
        // Set.add returns true only the first time, so an uncertified plugin's first command per
        // client returns the warning instead of running; the next attempt runs.
        if (!cr.plugin.isValid && displayedWarning.add(client)) {
            res = new CommandResults();
            res.resultMode = 1;
            res.message = NOT_CERTIFIED_WARNING + cr.plugin.pluginDescription;
            // The set is reset once it holds five clients, keeping only the current one, so other
            // clients see the warning again; e.g. after a fifth distinct client is added, the
            // first four are forgotten.
            if (displayedWarning.size() == 5) {
                displayedWarning.clear();
                displayedWarning.add(client);
            }
            return res;
        }
        // Checks the client application's version string for a required client type and the server
        // edition flag read at startup, returning mode 2 with an error message instead of running.
        if (cr.plugin.requiresPegasus && client.details.appVer.contains("Pegasus") == false) {
            res = new CommandResults();
            res.resultMode = 2;
            res.message = PEGASUS_ONLY_ERROR + cr.plugin.pluginDescription;
            return res;
        }
        if (cr.plugin.requiresEnterprise && !isEnterprise) {
            res = new CommandResults();
            res.resultMode = 2;
            res.message = ENTERPRISE_ONLY_ERROR + cr.plugin.pluginDescription;
            return res;
        }
        Command c = cr.command;
        CommandArgument[] args = c.getArguments();
        // The client must send exactly one value per declared argument, e.g. three declared
        // arguments need a three-element array; zero declared arguments need an empty, non-null
        // array.
        if (params.arguments == null || params.arguments.length != (args == null ? 0 : args.length)) {
            throw new IllegalArgumentException("bad args");
        }
        CommandParameters p = new CommandParameters();
        p.arguments = params.arguments;
        p.fcp7xml = params.xml;
        p.uploadDir = transferDirs.get(client);

        // Server clip modes send only clip ids; the clips are reloaded from the database so the
        // plugin works on current server-side records.
        boolean passByRef = c.getClipMode() == Command.CLIPMODE_ON_SERVER_ANY
            || c.getClipMode() == Command.CLIPMODE_ON_SERVER_SINGLE
            || c.getClipMode() == Command.CLIPMODE_ON_SERVER_MULTIPLE;
        if (passByRef) {
            StringBuffer tmp = new StringBuffer();
            // Joins the ids into a comma list, e.g. clips 12 and 15 become "12,15", passed as the
            // parameter of the single query term.
            for (int i=0; i<params.clips.length; i++) {
                if (i > 0) tmp.append(",");
                tmp.append(params.clips[i].ID);
            }
            QueryDefinition query = new QueryDefinition(true);
            query.terms = new QueryTerm[]{
                new QueryTerm(26, 65, tmp.toString(), false, false, false),
            };
            p.clips = performQuery(query, client.server);

            // did meta-clip members get updated filenames?
            if (params.files != null) {
                for (int i=0; i<params.files.length; i++) {
                    if (params.files[i] == null) continue;
                    Clip clip = null;
                    int id = params.clips[i].ID;
                    // Scans the reloaded clips for the id, checking a clip's own id first and
                    // otherwise its metaclip members, and stops at the first match.
                    for (int j=0; j<p.clips.length; j++) {
                        if (p.clips[j].getClipID() != id) {
                            if (p.clips[j].getMetaclipMembers() == null) continue;
                            for (int k=0; k<p.clips[j].getMetaclipMembers().length; k++) {
                                if (p.clips[j].getMetaclipMembers()[k].getClipID() == id) {
                                    clip = p.clips[j].getMetaclipMembers()[k];
                                    break;
                                }
                            }
                            if (clip == null) continue;
                        } else {
                            clip = p.clips[j];
                        }
                        break;
                    }
                    if (clip != null) {
                        clip.setFile(params.files[i]);
                    } else {
                        System.out.println("Couldn't find clip id " + id + " for " + params.files[i]);
                    }
                }
            }

        } else {
            // Other modes take the clip data sent by value and wrap it directly.
            p.clips = ClipImpl.makeClips(params.clips, params.files, params.medias, params.catalogs, params.metaclipMembers);
        }
        ClientContextImpl context = new ClientContextImpl(serverContext, client);
        // The upload directory is removed from the map before executing, so it belongs to this
        // call and is deleted in the finally block even if the command throws.
        File uploadDir = transferDirs.remove(client);
        try {
            CommandResponse r = c.execute(context, p);
            // For a save-changes result without clips, the input clips are saved, so a plugin can
            // modify the clips it received and return no list.
            if (r.clips == null && r.resultMode == CommandResponse.RESULT_SAVE_CHANGES) {
                // publish the input clips if the command returned none
                r.clips = p.clips;
            }
            // Any new transfer directory created while processing is registered in transferDirs
            // for the next call.
            res = processResponse(context, r, cr.plugin);
        } finally {
            if (uploadDir != null) {
                recursiveDelete(uploadDir.getCanonicalFile());
            }
        }
        return res;
    }

    /**
     * Deletes a directory tree depth first, then the directory itself; failures are only logged,
     * and an IOException stops the scan but still tries to delete the directory.
     */
    private static void recursiveDelete(File dir) {
        boolean f;
        try {
            File[] contents = dir.listFiles();
            for (int i=0; contents != null && i<contents.length; i++) {
                File file = contents[i];
                // An entry whose path is not already canonical, or does not lie under dir, is
                // deleted as a single file rather than descended into, so the walk does not follow
                // links out of the tree.
                boolean maybeSymbolicLink = !file.getPath().equals(file.getCanonicalPath()) || !file.getPath().startsWith(dir.getPath());
                if (file.isDirectory() && !maybeSymbolicLink) {
                    recursiveDelete(file);
                } else {
                    f = file.delete();
                    System.out.println("Delete " + file + " " + f);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Fails, returning false, if entries remain inside.
        f = dir.delete();
        System.out.println("Delete " + dir + " " + f);
    }

    // Used by web client
    public telvabex.catdv.restapi.dto.CommandResults performWeb(SQLRepository repository, Object session, String clientIpAddress, int commandId, telvabex.catdv.restapi.dto.CommandParams params) throws Exception {
        // Web version of perform: resolves the command, loads the requested clips by id, runs the
        // command and converts the results into REST DTOs with clip ids only.
        System.out.println("performWeb: " + params.commandName + ", clipIDs: " + clipIDArrayToString(params.clipIDs));
        ClientContextImpl clientContext = new ClientContextImpl(serverContext, session, repository, clientIpAddress);
        RegisteredCommand cr = lookupCommand(commandId, params.commandName, session);
        // The web path shows the warning once per session without the five-session reset used by
        // perform.
        if (!cr.plugin.isValid && displayedWarning.add(session)) {
            telvabex.catdv.restapi.dto.CommandResults res = new telvabex.catdv.restapi.dto.CommandResults();
            res.message = NOT_CERTIFIED_WARNING + cr.plugin.pluginDescription;
            res.resultMode = 1;
            return res;
        }
        Command c = cr.command;

        CommandParameters p = new CommandParameters();
        p.arguments = params.arguments;
        p.fcp7xml = null;

        // No selected clips gives the command an empty array rather than running a query.
        if(params.clipIDs == null || params.clipIDs.length == 0) {
            p.clips = new Clip[0];
        } else {
            // Starting with "<" makes performQuery parse this string as an XML query definition
            // rather than a filter expression.
            String query = "<QUERY><TERM ATTR='26' OP='65' PARAMS='" + ( clipIDArrayToString(params.clipIDs)) + "'></TERM></QUERY>";
            p.clips = performQuery(query, clientContext.getDelegate());
        }

        CommandResponse r = c.execute(clientContext, p);
        if (r.clips == null && r.resultMode == CommandResponse.RESULT_SAVE_CHANGES) {
            // publish the input clips if the command returned none
            r.clips = p.clips;
        }
        CommandResults res = processResponse(clientContext, r, cr.plugin);

        // Convert results
        telvabex.catdv.restapi.dto.CommandResults results = new telvabex.catdv.restapi.dto.CommandResults();
        // This is checked only after processResponse has run; results that carry full clips by
        // value are not supported here and the call throws.
        if (res.resultMode == CommandResponse.RESULT_UPDATE_CLIPS || res.resultMode == CommandResponse.RESULT_ADD_CLIPS || res.resultMode == CommandResponse.RESULT_REPLACE_CLIPS) {
            throw new Exception("passing clips by value not supported in web client");
        }
        results.resultMode = res.resultMode;
        results.message = res.message;
        if(res.clips != null) {
            results.clipIDs = new int[res.clips.length];
            for(int i = 0; i < results.clipIDs.length; i++) {
                results.clipIDs[i] = res.clips[i].ID;
            }
        }
        // processResponse has just stored the follow-up command for this session, so it is read
        // back here and sent with a null id.
        if(res.chainedCommand != null) {
            c = tempCommands.get(session).command;
            results.chainedCommand = convertWeb(null, c);
        }
        return results;
    }

    /**
     * Formats ids for logs and queries, e.g. [3,7] gives "3,7"; null or empty gives "N/A".
     */
    private static String clipIDArrayToString(int[] clipIDs) {
        if(clipIDs == null || clipIDs.length == 0) {
            return "N/A";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < clipIDs.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(Integer.toString(clipIDs[i]));
        }
        return sb.toString();
    }

    /**
     * Resolves a client's selection: id -1 takes the pending chained command, otherwise the
     * registered list entry; in both cases the name must match.
     */
    private synchronized RegisteredCommand lookupCommand(int cmdId, String cmdName, Object session) {
        RegisteredCommand c;
        // Removing the chained command means it can be run only once per response that created it.
        if (cmdId == -1) {
            // chained command
            c = tempCommands.remove(session);
            if (c == null) {
                throw new RuntimeException("command not found");
            }
        } else {
            // A session that has never listed commands, or has been closed, has no list.
            List<RegisteredCommand> commands = registeredCommands.get(session);
            if (commands == null) {
                throw new RuntimeException("session not valid");
            }
            // Valid ids run from 0 to size-1, e.g. a list of four accepts 0 to 3.
            if (cmdId < 0 || cmdId >= commands.size()) {
                throw new RuntimeException("bad command selector");
            }
            c = commands.get(cmdId);
            // discard any pending chained command
            tempCommands.remove(session);
        }
        // The name check catches a stale id that now refers to a different command.
        if (!c.command.getName().equals(cmdName)) {
            throw new RuntimeException("bad command name");
        }
        return c;
    }

    /**
     * Translates a plugin response into client results by mode; the blocks below are independent
     * if-statements, so a response with a chained action also gets the chain handling whatever its
     * mode.
     */
    private CommandResults processResponse(ClientContextImpl context, CommandResponse r, RegisteredPlugin plugin) throws Exception {
        SFailedChanges failedChanges;
        CommandResults results = new CommandResults();
        results.message = r.message;
        results.resultMode = r.resultMode;
        // Saves the response clips; the failure message from the database is used only if the
        // plugin gave no message.
        if (r.resultMode == CommandResponse.RESULT_SAVE_CHANGES) {
            failedChanges = publishChanges(r.clips, context.getDelegate());
            if (results.message == null) {
                results.message = failedChanges.message;
            }
        }
        // Returns every response clip by value with its distinct source media; these casts require
        // ClipImpl instances.
        if (r.resultMode == CommandResponse.RESULT_ADD_CLIPS || r.resultMode == CommandResponse.RESULT_REPLACE_CLIPS) {
            List<SSourceMedia> medias = new ArrayList<SSourceMedia>();
            results.clips = new SClip[r.clips.length];
            for (int i=0; i<r.clips.length; i++) {
                results.clips[i] = ((ClipImpl)r.clips[i]).getClip();
                SSourceMedia media = ((ClipImpl)r.clips[i]).getSourceMedia();
                if (media != null && !medias.contains(media)) {
                    medias.add(media);
                }
            }
            results.medias = medias.toArray(new SSourceMedia[medias.size()]);
        }
        // The && applies only to the delete-uploaded case, which is handled only when clips are
        // present; the other two modes need r.clips to be non-null.
        if (r.resultMode == CommandResponse.RESULT_UPDATE_CLIPS
                || r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES
                || r.resultMode == CommandResponse.RESULT_DELETE_UPLOADED && r.clips != null) {
            List<SClip> clips = new ArrayList<SClip>();
            List<SSourceMedia> medias = new ArrayList<SSourceMedia>();
            List<Clip> toDo = new ArrayList<Clip>(Arrays.asList(r.clips));
            List<String> downloadFiles = (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) ? new ArrayList<String>(r.clips.length) : null;
            // Breadth-first walk that appends metaclip members to the queue, so nested members are
            // visited as well as top-level clips.
            while (!toDo.isEmpty()) {
                ClipImpl clip = (ClipImpl)toDo.remove(0);
                if (clip.getMetaclipMembers() != null) {
                    toDo.addAll(Arrays.asList(clip.getMetaclipMembers()));
                }
                // Only modified clips are returned, and only they contribute download file names.
                if (clip.isClipModified() || clip.isMediaModified()) {
                    SClip sclip = clip.getClip();
                    clips.add(sclip);
                    SSourceMedia smedia = clip.getSourceMedia();
                    if (smedia != null && !medias.contains(smedia)) {
                        medias.add(smedia);
                    }
                    if (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) {
                        // Note clip.getFile() might have been set inside command handler
                        downloadFiles.add(clip.getFile());
                    }
                }
            }
            results.clips = clips.toArray(new SClip[clips.size()]);
            results.medias = medias.toArray(new SSourceMedia[medias.size()]);
            // A download needs a directory; only its name is sent, as the file root the file names
            // are relative to.
            if (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) {
                if (r.downloadDir == null) {
                    throw new NullPointerException("Need to set downloadDir");
                }
                results.files = downloadFiles.toArray(new String[downloadFiles.size()]);
                results.fileRoot = r.downloadDir.getName();
            }
        }
        // Query results are returned as id-only clip objects.
        if (r.resultMode == CommandResponse.RESULT_QUERY_RESULTS) {
            results.clips = new SClip[r.clips.length];
            for (int i=0; i<r.clips.length; i++) {
                int id = r.clips[i].getClipID();
                results.clips[i] = new SClip(id);
            }

        }
        // Every mode listed here requires a chained action, because validate throws on null.
        if (r.resultMode == CommandResponse.RESULT_CHAIN_ACTION
                || r.resultMode == CommandResponse.RESULT_UPLOAD_FILES
                || r.resultMode == CommandResponse.RESULT_POLL_PROGRESS
                || r.chainedAction != null) {
            validate(r.chainedAction);
            RegisteredCommand cr = new RegisteredCommand(plugin, r.chainedAction);
            // Synchronized because lookupCommand and closeSession change tempCommands under the
            // same lock.
            synchronized (this) {
                tempCommands.put(context.getSession(), cr);
            }
            results.chainedCommand = convert(-1, r.chainedAction);
            // Uploads get a fresh directory for this session, which perform hands to the chained
            // command as uploadDir.
            if (r.resultMode == CommandResponse.RESULT_UPLOAD_FILES) {
                File uploadDir = createTransferDirectory("Upload-", context.getSession());
                results.fileRoot = uploadDir.getName();
            }
        }
        return results;
    }

    /**
     * Creates a uniquely named directory under the catdv.share property and registers it as the
     * session's transfer directory, replacing any previous entry.
     */
    File createTransferDirectory(String prefix, Object session) throws Exception {
        String shareDir = System.getProperty("catdv.share");
        if (shareDir == null || shareDir.length() == 0) {
            throw new Exception("catdv.share not defined");
        }
        File root = new File(shareDir);
        if (!root.isDirectory()) {
            throw new Exception("catdv.share " + shareDir + " not found");
        }
        // The name is the prefix plus the hex of the truncated sum of time and session hash, e.g.
        // prefix "Upload-" plus hex digits.
        String tmp = prefix + Integer.toHexString((int)(System.currentTimeMillis() + session.hashCode()));
        File tmpDir = new File(root, tmp);
        // mkdir fails if the name already exists or the parent is not writable, and the call
        // throws rather than reuse a directory.
        if (!tmpDir.mkdir()) {
            throw new Exception("failed to create " + tmpDir);
        }
        System.out.println("Create " + tmpDir + " for " + session);
        transferDirs.put(session, tmpDir);
        return tmpDir;
    }

    /**
     * A string starting with "<" is parsed as an XML query, anything else as a filter expression.
     */
    static Clip[] performQuery(String filter, SQLDelegate delegate) throws Exception {
        QueryDefinition query = filter.startsWith("<") ? QueryManager.parse(filter) : FilterParser.parse(filter, null, null);
        return performQuery(query, delegate);
    }
    /**
     * Runs the query through the delegate, so results depend on that delegate's user, and wraps
     * the results as plugin clips.
     */
    static Clip[] performQuery(QueryDefinition query, SQLDelegate delegate) throws Exception {
	System.out.println("PluginFramework performQuery userId=" + delegate.getUserID());
        SResultSet results = delegate.performQuery(query, false, 0);
        return ClipImpl.makeClips(results.clips, null, results.sourceMedias, results.catalogs, results.metaclipMembers);
    }

    /**
     * Gathers the modified clip and media records from clips and publishes them as one change set;
     * the clips must be ClipImpl instances.
     */
    static SFailedChanges publishChanges(Clip[] clips, SQLDelegate delegate) throws Exception {
	System.out.println("PluginFramework saveChanges userId=" + delegate.getUserID());
        if (clips == null) {
            throw new NullPointerException("clips is null");
        }
        SChangeSet changeSet = new SChangeSet();
        List<SClip> changedClips = new ArrayList<SClip>();
        List<SSourceMedia> changedMedias = new ArrayList<SSourceMedia>();

        // A clip can add both its clip record and its media record.
        for (int i=0; i<clips.length; i++) {
            ClipImpl clip = (ClipImpl) clips[i];
            if (clip.isClipModified()) {
                changedClips.add(clip.getClip());
            }
            if (clip.isMediaModified()) {
                changedMedias.add(clip.getSourceMedia());
            }
        }
        changeSet.changedClips = changedClips.toArray(new SClip[changedClips.size()]);
        changeSet.changedMedias = changedMedias.toArray(new SSourceMedia[changedMedias.size()]);
        return delegate.publishChanges(changeSet);
    }

    /**
     * Returns null when no clips came back as updated, otherwise one clip for each record returned
     * in updatedClips.
     */
    static Clip[] saveChanges(Clip[] clips, SQLDelegate delegate) throws Exception {
        SFailedChanges failedChanges = publishChanges(clips, delegate);
        // A null or empty updatedClips list is treated the same.
        if (failedChanges.updatedClips == null || failedChanges.updatedClips.length == 0) {
            return null;
        }
        Clip[] failed = new Clip[failedChanges.updatedClips.length];
        for (int i=0; i<failed.length; i++) {
            SClip sclip = failedChanges.updatedClips[i];
            ClipImpl old = null;
            // Pairs each returned record with the submitted clip of the same id; old stays null if
            // none matches.
            for (int j=0; j<clips.length; j++) {
                if (clips[j].getClipID() == sclip.ID) {
                    old = (ClipImpl) clips[j];
                    break;
                }
            }
            // The new wrapper receives both the returned record and the matching original clip.
            failed[i] = new ClipImpl(sclip, old);
        }
        return failed;
    }

    /**
     * Load-time state for one plugin; plugin2 is set only for Plugin2 implementations, and
     * getCommands and getWebCommands use it to call the context-aware getCommands.
     */
    private static class RegisteredPlugin {
        Plugin plugin;
        Plugin2 plugin2;
        /**
         * True only after a successful licence check.
         */
        boolean isValid;
        /**
         * Set when loading or command listing fails; a disabled plugin is skipped when commands
         * are listed.
         */
        boolean isDisabled;
        boolean requiresPegasus;
        boolean requiresEnterprise;
        String pluginDescription;

        RegisteredPlugin(Plugin plugin) {
            this.plugin = plugin;
            if (plugin instanceof Plugin2) {
                plugin2 = (Plugin2) plugin;
            }
        }
    }

    /**
     * Pairs a command with its plugin, so validity and requirement flags can be checked when it
     * runs.
     */
    private static class RegisteredCommand {
        RegisteredPlugin plugin;
        Command command;

        RegisteredCommand(RegisteredPlugin plugin, Command command) {
            this.plugin = plugin;
            this.command = command;
        }
    }

}
