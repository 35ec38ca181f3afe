package telvabex.catdv.plugin;

/**
 * Abstract base class for the second action in a chained operation ({@link CommandResponse#chainedAction}).
 */
public abstract class ChainedAction implements Command
{
    private String name;

    public ChainedAction (String _name)
    {
        name = _name;
    }

    public String getName()
    {
        return (name);
    }

    /**
     * Final, so a chained action can never be placed on a menu or given a shortcut.
     */
    public final int getMenu()
    {
        return (MENU_NONE);
    }

    public final String getShortcut()
    {
        return (null);
    }
}
