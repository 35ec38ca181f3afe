package telvabex.catdv.plugin;

/**
 * Describes one argument that a command prompts the user for.
 */
public class CommandArgument
{
    /** Simple text field type. */
    public static final String TYPE_TEXT = "text";
    /** Multi-line text field type. */
    public static final String TYPE_MULTILINE = "multiline";
    /** List field type. */
    public static final String TYPE_LIST = "list";
    /** 
     * Text field which combines editing with a drop down of selections. You
     * supply the selections in your Command implementation.
     */
    public static final String TYPE_COMBO = "combo";
    /** Multi-selection list field type. */
    public static final String TYPE_MULTILIST = "multilist";
    /** Password field type. */
    public static final String TYPE_PASSWORD = "password";
    /** Visual radio buttons. */
    public static final String TYPE_RADIO = "radio";
    /** Static label which doesn't allow the user to edit a field. */
    public static final String TYPE_LABEL = "label";
    /** Visual checkbox. */
    public static final String TYPE_CHECKBOX = "checkbox";
    /** Submit button. */
    public static final String TYPE_SUBMIT = "submit";
    /**
     * Combines visual multiselect with a field of values. You supply the selections
     * in your Command implementation.
     */
    public static final String TYPE_MULTISELECT = "multiselect";

    /** Combines visual multiselect with a field of values dynamically driven by a query. */
    public static final String TYPE_AUTOLIST = "autolist";
    
    /** Static HTML value area which doesn't allow the user to edit a field. Similar to {@link #TYPE_LABEL} except with HTML formatting. */
    public static final String TYPE_HTML = "html";
    
    /** Heading to draw for this field. */
    public String label;
    /** Type of this field, i.e. one of the TYPE_* constants. */
    public String type;
    /** Options to display for this field, e.g. the selections for a combo or multiselect list. */
    public String [] options;
    /** Starting value, e.g. what is in the textfield when we start. */
    public String initialValue; 
    
    /**
     * Leaves options and initialValue null. Use this form for types with no selections, such as
     * text or label. Callers set initialValue directly on the public field.
     */
    public CommandArgument (String _label, String _type)
    {
        label = _label;
        type = _type;
    }
    
    /**
     * options is stored as the given array, not copied, so later changes to that array show
     * through. It supplies the selections for list, combo, multiselect and similar types.
     */
    public CommandArgument (String _label, String _type, String [] _options)
    {
        label = _label;
        type = _type;
        options = _options;
    }
}
