/*
 * Registers the example commands with the server. getCommands builds a new array of sixteen
 * command instances on each call and never reads the client context, so every user gets the same
 * menu. The deprecated no-argument form forwards to it with null. init and shutdown only print a
 * trace line, and no server context is kept between calls.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin2;
import telvabex.catdv.plugin.ServerContext;

/**
 * Example of a plugin.
 */
public class ExamplePlugin implements Plugin2
{
    public String getPluginName()
    {
        return("Example Plugin");
    }
    
    public String getPluginVersion()
    {
        return("2.0");
    }

    public String getVendorName()
    {
        return("Example Vendor Ltd.");
    }

    public String getVendorDetails()
    {
        return("Example plugin to show how to implement server plugins, provided by Example Vendor Ltd. http://www.vendor.example");
    }

    public void init(ServerContext ctx)
    {
        System.out.println("ExamplePlugin.init");
    }

    public void shutdown()
    {
        System.out.println("ExamplePlugin.shutdown");
    }

    /** Deprecated. */
    public Command[] getCommands()
    {
        // A null context works here because getCommands(ClientContext) never reads its argument.
        return getCommands(null);
    }

    public Command[] getCommands(ClientContext ctx)
    {
        // New instances are made on every call, so no command object is reused between two menu
        // builds.
        return (new Command [] {
            new TestClientInfo(),
            new TestCommandArguments(),
            new TestChainedActions(),
            new TestEditHTML(),
            new TestDumpClips(),
            new TestFinalCutXML(),
            new TestPrintFiles(),
            new TestQueryResults(),
            new TestDistinctValues(),
            new TestUpdateClips(),
            new TestArchiveFile(), 
            new TestRestoreFile(),
            new TestCheckIn(), 
            new TestCheckOut(),
            new TestCancelCheckout(),
            new TestProgress()
        });
    }
    
    public int getAPIVersion()
    {
        // Reports client API version 2, the Plugin2 form whose getCommands takes the user's
        // context.
        return (2);
    }
    
    public String getActivationCode()
    {
        return ("ACTIVATION-CODE-PLACEHOLDER");
    }
}
