package telvabex.catdv.plugin;

/**
 * Interface for an action which can be exposed via the Plugin interface. This allows the
 * Actions menu in the CatDV Client to be extended with custom actions. Actions are run server-side.
 * <p/> 
 * Extensions are in the form of a jar file which must be installed in the {@code plugins} subdirectory
 * of the server installation.
 */
public interface Command
{
    /** Specifies that the Action will appear directly on the base Actions menu. */
    public static final int MENU_NONE = 0;
    /** Specifies that the Action will appear on the File sub-menu. */
    public static final int MENU_FILE = 1;
    /** Specifies that the Action will appear on the Edit sub-menu. */
    public static final int MENU_EDIT = 2;
    /** Specifies that the Action will appear on the View sub-menu. */
    public static final int MENU_VIEW = 3;
    /** Specifies that the Action will appear on the Logging sub-menu. */
    public static final int MENU_LOGGING = 4;
    /** Specifies that the Action will appear on the Media sub-menu. */
    public static final int MENU_MEDIA = 5;
    /** Specifies that the Action will appear on the Tools sub-menu. */
    public static final int MENU_TOOLS = 6;
    /** Specifies that the Action will appear on the Server sub-menu. */
    public static final int MENU_SERVER = 7;
    /** Specifies that the Action will appear on the Help sub-menu. */
    public static final int MENU_HELP = 8;

    /** Specifies that the Action can be accessed from the popup menu. This modifier can be combined via bitwise-or with 
    * one of the menu categories. */
    public static final int MENU_POPUP = 256;
    /** Specifies that the Action can be accessed from the web client. This modifier can be combined with one of
     *  the menu categories. */
    public static final int MENU_WEBCLIENT = 512;
    /** Specifies that the Action can be accessed from the Tools sub-menu plus popup and web client menus. */
    public static final int DEFAULT_MENU = MENU_POPUP + MENU_WEBCLIENT + MENU_TOOLS;

    /** Specifies that the Action doesn't operate on clips. */
    public static final int CLIPMODE_NO_CLIPS = 0;
    /** Specifies that the Action operates on one clip or many clips. */
    public static final int CLIPMODE_IN_MEMORY_ANY = 1;
    /** Specifies that the Action operates on exactly one clip. */
    public static final int CLIPMODE_IN_MEMORY_SINGLE = 2;
    /** Specifies that the Action operates on two or more clips. */
    public static final int CLIPMODE_IN_MEMORY_MULTIPLE = 3;
    /** Specifies that the Action operates on one or more clips on the server. */
    public static final int CLIPMODE_ON_SERVER_ANY = 4;
    /** Specifies that the Action operates on exactly one clip on the server. */
    public static final int CLIPMODE_ON_SERVER_SINGLE = 5;
    /** Specifies that the Action operates on two or more clips on the server. */
    public static final int CLIPMODE_ON_SERVER_MULTIPLE = 6;
    
    /**
     * Gets the name of this action.
     */
    String getName();

    /**
     * Gets an id specifying where in the Actions menu this action should appear.
     * By returning a non-zero category, actions will appear in one of the
     * Actions sub-menus.
     * @return one of the MENU_ constants from this class.
     */
    int getMenu();

    /**
     * Gets the number of clips that this action operates on.
     * @return one of the CLIPMODE_ constants from this class.
     */
    int getClipMode();

    /**
     * Gets any keyboard shortcut associated with this action.
     * @return a shortcut specified in the same form as the {@link javax.swing.KeyStroke#getKeyStroke(java.lang.String)} method.
     * Can be null.
     */
    String getShortcut();
    
    /**
     * Gets any arguments which this command needs to prompt the user for.
     * @return An array of arguments, or null if this Command doesn't need any input.
     */
    CommandArgument [] getArguments();
    
    /**
     * Runs this action.
     * @param userContext information about the user running the action
     * @param params information about how the action was invoked
     * @return response giving the result of the action
     */
    CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception;
}
