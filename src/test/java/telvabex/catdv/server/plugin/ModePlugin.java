package telvabex.catdv.server.plugin;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin2;
import telvabex.catdv.plugin.ServerContext;

/**
 * A plug-in for the tests, named by catdv.pluginclass: "Return Mode" (clips on the server) answers
 * the result mode its argument names with the clips it was given. init fails while failInit is
 * set; the command's argument has a type validation refuses while badArgument is set.
 */
public class ModePlugin implements Plugin2, Command {

    static boolean failInit;
    static boolean badArgument;
    static int shutdowns;

    public String getPluginName() { return "Mode Plugin"; }
    public String getPluginVersion() { return "1"; }
    public String getVendorName() { return "Tests"; }
    public String getVendorDetails() { return null; }
    public int getAPIVersion() { return 2; }
    public String getActivationCode() { return null; }

    public void init(ServerContext ctx) {
        if (failInit) throw new IllegalStateException("init fails");
    }

    public void shutdown() {
        shutdowns++;
    }

    public Command[] getCommands() {
        return getCommands(null);
    }

    public Command[] getCommands(ClientContext ctx) {
        return new Command[] { this };
    }

    public String getName() { return "Return Mode"; }
    public int getMenu() { return DEFAULT_MENU; }
    public int getClipMode() { return CLIPMODE_ON_SERVER_ANY; }
    public String getShortcut() { return null; }

    public CommandArgument[] getArguments() {
        return new CommandArgument[] { new CommandArgument("Mode", badArgument ? "bogus" : "text") };
    }

    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
        CommandResponse response = new CommandResponse();
        response.resultMode = Integer.parseInt(params.arguments[0]);
        response.clips = params.clips;
        if (response.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) response.downloadDir = context.createDownloadDir();
        return response;
    }
}
