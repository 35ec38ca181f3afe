package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Example command demonstrates updating values of all clips selected in any clip pane UI 
 * 
 */
public class TestUpdateClips implements Command {

	@Override
	public String getName() {
		return "Test Update Clips By Value";
	}

	@Override
	public int getMenu() {
		return Command.DEFAULT_MENU;
	}

	@Override
	public int getClipMode() {
		return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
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
	public CommandResponse execute(ClientContext context, CommandParameters params)
			throws Exception {
		
		CommandResponse response = new CommandResponse();
		response.resultMode = CommandResponse.RESULT_UPDATE_CLIPS;
		// This is the same array as params.clips, so the edits below are what the response
		// returns.
		response.clips = params.clips;
		
		// we will simply set the clip notes of all the selected clips to the clip's text form (just to prove that
		// it worked...)
		for (int i=0; i<params.clips.length; i++) {
			params.clips[i].setNotes(params.clips[i].toString());
			
			// just for example, we can also modify metaclip members if there are any
			Clip[] members = params.clips[i].getMetaclipMembers();
			// members may be null. The guard then skips the inner loop.
			for (int j=0; members!=null && j<members.length; j++) {
				// Numbering restarts at 0 for the members of each selected clip.
				members[j].setNotes("Member "+j);
			}
		}
		
		return response;
	}
}
