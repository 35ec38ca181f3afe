/*
 * Shows a dialog with a range of argument types and reports what the user entered. The final
 * submit argument offers two buttons. 'Print Arguments' lists the values, while 'Show Again'
 * chains a new instance built from the submitted values, so the same dialog reopens filled in.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestCommandArguments implements Command {

/**
 * Starting values for the dialog, by argument index; null leaves every initialValue unset.
 */
private String[] initialValues;

TestCommandArguments() {
	this(null);
}
TestCommandArguments(String[] initialValues) {
	this.initialValues = initialValues;
}

public String getName() {
	return "Test Command Arguments";
}

public int getMenu() {
	return Command.DEFAULT_MENU;
}

public String getShortcut() {
	return null;
}

public CommandArgument[] getArguments() {
	CommandArgument[] args = {
	    new CommandArgument("A long spanning label on its own", "label")
	    , new CommandArgument("Text Field", "text")
	    , new CommandArgument("Multiline Text", "multiline")
	    , new CommandArgument("Fixed Pick List", "list", new String[] {"Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "Black"})
	    , new CommandArgument("Multiple Pick List", "multilist", new String[] {"Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "Black"})
	    , new CommandArgument("Editable Combo", "combo", new String[] {"", "London", "Paris", "New York", "Frankfurt"})
	    , new CommandArgument("Password Field", "password")
	    , new CommandArgument("Radio Buttons", "radio", new String[] {"One FM", "Radio 2", "Radio 3", "BBC 4"})
	    , new CommandArgument("Single Checkbox", "checkbox")
	    , new CommandArgument("Multi Checkboxes", "checkbox", new String[] {"Red", "Green", "Blue"})
	    , new CommandArgument("Immediate Submit", "autolist", new String[] {"Value 1", "Value 2", "Value 3"})
	    , new CommandArgument("Multi Select", "multiselect", new String[] {"United Kingdom", "France", "Germany", "Italy", "Japan", "Canada", "United States", "Russia"})
	    , new CommandArgument("<table border=1><tr><th>Heading 1</th><th>Heading 2</th></tr><tr><td>Value 1</td><td><font color=red>Value 2</font></td></tr></table>", "html")
	    , new CommandArgument("Custom Dialog Title", "submit", new String[] {"Print Arguments", "Show Again"})
	};

	// initialValues is indexed like args and needs at least as many entries as args, currently
	// fourteen, or the loop throws ArrayIndexOutOfBoundsException.
	if (initialValues!=null) {
		for (int i=0; i<args.length; i++) {
			args[i].initialValue = initialValues[i];
		}
	}
	return args;
}

public CommandResponse execute(ClientContext context, CommandParameters params) {
	CommandResponse response = new CommandResponse();
	// The last argument is the submit choice, so its value tells which button was pressed.
	if (params.arguments[params.arguments.length-1].equals("Show Again")) {
		response.chainedAction = new TestCommandArguments(params.arguments);
		response.resultMode = CommandResponse.RESULT_CHAIN_ACTION;
	} else {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < params.arguments.length; i++) {
			if (i > 0)
				buff.append("\n");
			// Lines look like '3: Red', giving the index and then the submitted value in argument
			// order.
			buff.append(i).append(": ").append(params.arguments[i]);
		}
		response.message = buff.toString();
		response.resultMode = CommandResponse.RESULT_MESSAGE;
	}
	return response;
}
public int getClipMode() {
	return Command.CLIPMODE_NO_CLIPS;
}
}
