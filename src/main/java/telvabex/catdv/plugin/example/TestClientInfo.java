/*
 * Shows a message with the details the client context reports: client software, supported API
 * version, IP address, and the logged-on user and group with their IDs. It reads no clips.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestClientInfo implements Command {

TestClientInfo() {
}

public String getName() {
	return "Test Client Info";
}

public int getMenu() {
	return Command.DEFAULT_MENU;
}

public String getShortcut() {
	return null;
}

public CommandArgument[] getArguments() {
	return null;
}

public CommandResponse execute(ClientContext context, CommandParameters params) {
	CommandResponse response = new CommandResponse();

	// Each entry is a 'Label: value' line ending in a newline.
	StringBuffer buff = new StringBuffer();
	buff.append("Client Software: ").append(context.getClientSoftware()).append("\n");
	buff.append("Supported API Version: ").append(context.getAPIVersion()).append("\n");
	buff.append("Client IP Address: ").append(context.getIPAddress()).append("\n");
	buff.append("Logged On User Name: ").append(context.getUserName()).append("\n");
	buff.append("Logged On User ID: ").append(context.getUserID()).append("\n");
	buff.append("Logged On Group Name: ").append(context.getGroupName()).append("\n");
	buff.append("Logged On Group ID: ").append(context.getGroupID()).append("\n");
	response.message = buff.toString();
	return response;
}
public int getClipMode() {
	// Declares that no clips are needed, which matches execute never reading params.clips.
	return Command.CLIPMODE_NO_CLIPS;
}
}
