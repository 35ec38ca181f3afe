package telvabex.catdv.plugin;

/**
 * <p>Interface for a CatDV server plugin. Plugins are implemented as jar files and installed 
 * in the {@code plugins} subdirectory of the server installation.
 * </p><p>
 * The plugin's {@link #init} method is called giving you access to the ServerContext. The context is used
 * to get read/write access to clips, and provides information about the CatDV server.
 * </p><p>
 * The commands returned by {@link #getCommands} build up the contents of the Actions menu.
 * When the user runs your command, your {@link Command#execute} method will be called to perform
 * the actual work.
 * </p>
 */
public interface Plugin
{
    /**
     * Gets the name of this plugin.
     */
    public String getPluginName();
    
    /**
     * Gets the version of this plugin.
     */
    public String getPluginVersion();

    /**
     * Gets the name of the vendor for this plugin.
     */
    public String getVendorName();

    /**
     * Gets extra information about this plugin.
     */
    public String getVendorDetails();

    /**
     * Initializes the plugin.
     * @param ctx access to the server
     */
    public void init(ServerContext ctx);

    /**
     * Shuts down the plugin. Can be used to free resources.
     */
    public void shutdown();

    /**
     * Returns the actions that should be added to the Actions menu.
     * @return An array of plugin commands, or null.
     * @deprecated in favour of {@link Plugin2#getCommands(ClientContext)}
     */
    @Deprecated
    public Command [] getCommands();

    /**
     * Gets an activation code for this plugin, or null if no activation code
     * is required.
     */
    public String getActivationCode();
}
