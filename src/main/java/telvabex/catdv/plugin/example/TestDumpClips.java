/*
 * Builds a text report of the selected clips, one line per clip with its name, in and out points,
 * type, format summary, recording date and media path.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestDumpClips implements Command {
@Override
public String getName() {
	return "Test Dump Clips";
}
public int getMenu() {
	return Command.DEFAULT_MENU;
}
public int getClipMode() {
	return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
}
public String getShortcut() {
	return null;
}
public CommandArgument[] getArguments() {
	return null;
}
@Override
public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	CommandResponse response = new CommandResponse();
	StringBuffer buff = new StringBuffer();
	for (int i = 0; i < params.clips.length; i++) {
		Clip clip = params.clips[i];
		// A newline goes before every line except the first, so the message has no trailing blank
		// line.
		if (i > 0)
			buff.append("\n");
		buff.append("name=" + clip.getName() + " inout=" + clip.getIn() + "-" + clip.getOut() + " type="
				+ clip.getType() + " format=" + clip.getFormatSummary()
				+ " recdate=" + clip.getRecDate() + " mediapath=" + clip.getMediaPath());
	}
    // An empty clip selection gives an empty message.
    response.message = buff.toString();
	return response;
}
}
