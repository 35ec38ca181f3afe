/*
 * Offers a small HTML editor: the dialog shows raw HTML in a multiline field and its rendering in
 * an HTML argument. Submitting chains a new instance built from the edited text, so the dialog
 * reopens with both fields showing the new version.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestEditHTML implements Command {

/**
 * The HTML placed in both the editing field and the preview field; it starts as SAMPLE.
 */
private String currentHTML;

private static final String SAMPLE="<table>\n"+
"<tr><th>Tape</th><th>Date</th><th>Contents</th></tr>\n"+
"<tr><td>1214</td><td>Jan 2013</td><td>Las Vegas photo shoot</td></tr>\n"+
"<tr><td>1219</td><td>Mar 2013</td><td>Project masterclass</td></tr>\n"+
"<tr><td>1233</td><td>Dec 2013</td><td>Miscellaneous</td></tr>\n"+
"</table>";

TestEditHTML() {
	this(SAMPLE);
}
TestEditHTML(String currentHTML) {
	this.currentHTML=currentHTML;
}
@Override
public String getName() {
	return "Test Edit HTML";
}
public int getMenu() {
	return Command.DEFAULT_MENU;
}
public int getClipMode() {
	return Command.CLIPMODE_NO_CLIPS;
}
public String getShortcut() {
	return null;
}
public CommandArgument[] getArguments() {
	CommandArgument[] args={
	    new CommandArgument("<h2>This shows use of HTML for a <i>styled</i> two column label</h2>", "html")
	    , new CommandArgument("Please note that HTML support in the CatDV client especially is very limited, so please test your HTML here first before relying on any features.", "label")
	    , new CommandArgument("Edit raw HTML here:", "multiline")
	    , new CommandArgument("See the results here:", "html")
	};
	// Indexes 2 and 3 must remain the multiline field and the preview, because execute reads the
	// edit back from index 2.
	args[2].initialValue=currentHTML;
	args[3].initialValue=currentHTML;
	return args;
}

@Override
public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	CommandResponse response = new CommandResponse();
	String html=params.arguments[2];
	// The preview is refreshed only through this round trip.
	response.chainedAction=new TestEditHTML( html);
	response.resultMode=CommandResponse.RESULT_CHAIN_ACTION;
	return response;
}
}
