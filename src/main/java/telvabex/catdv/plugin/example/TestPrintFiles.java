/*
 * Lists the media files of the selected clips, one path per line, with each clip's own file
 * followed by the files of its metaclip members.
 */
package telvabex.catdv.plugin.example;

import java.io.File;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestPrintFiles implements Command {
@Override
public String getName() {
	return "Test Display Filenames";
}
public int getMenu() {
	return Command.DEFAULT_MENU;
}
public int getClipMode() {
	// Clips are requested in the on-server mode, unlike the in-memory mode used by the other clip
	// commands here.
	return Command.CLIPMODE_ON_SERVER_MULTIPLE;
}
public String getShortcut() {
	return null;
}
public CommandArgument[] getArguments() {
	return null;
}
public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	CommandResponse response = new CommandResponse();
	StringBuffer buff=new StringBuffer();
	for (int i=0; i<params.clips.length; i++) {
	    Clip clip=params.clips[i];
	    File f=clip.getMediaFile();
	    // Clips or members without a media file are left out, so the message can be empty.
	    if (f!=null) buff.append(f).append("\n");

	    Clip[] members=clip.getMetaclipMembers();
	    for (int j=0; members!=null && j<members.length; j++) {
		f=members[j].getMediaFile();
		if (f!=null) buff.append(f).append("\n");
	    }
	}

	response.message = buff.toString();
	return response;
}
}
