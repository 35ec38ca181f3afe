package telvabex.catdv.plugin;

/**
 * Extended version of {@link Plugin} which returns a dynamic set of commands suitable
 * for the current user.
 */
public interface Plugin2 extends Plugin
{
    /** Gets the version of the client API. */
    public int getAPIVersion();
    
    /**
     * Returns the actions that should be added to the menus.
     * @param userContext data about the user that is generating the actions
     * @return An array of plugin commands, or null.
     */
    public Command [] getCommands (ClientContext userContext);
}
