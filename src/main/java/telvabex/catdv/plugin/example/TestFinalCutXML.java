/*
 * Displays the Final Cut Pro 7 XML the client passes in params.fcp7xml as the command's message,
 * and needs no clips.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestFinalCutXML implements Command {
@Override
public String getName() {
	return "Test Final Cut 7 XML";
}
@Override
public int getMenu() {
	return Command.DEFAULT_MENU;

}
@Override
public int getClipMode() {
	return Command.CLIPMODE_NO_CLIPS;
}
@Override
public String getShortcut() {
	return null;
}
@Override
public CommandArgument[] getArguments() {
	return null;
}

@Override
public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	CommandResponse response = new CommandResponse();
	// A null document is reported as the text 'xml is null' rather than an empty message.
	response.message = params.fcp7xml == null ? "xml is null" : params.fcp7xml;
	return response;
}
}
