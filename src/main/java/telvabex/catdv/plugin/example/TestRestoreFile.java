/*
 * Implements a two-step restore. execute collects the media paths of the selected server clips,
 * looks up their archive details, and stops with an error at the first path that has none. The
 * distinct volume ids it finds are sorted and handed to a DoRestoreCommand chained action, which
 * offers them as a pick list. Its execute re-reads the same paths and counts those archived on the
 * chosen volume, then reports that count in a message without moving any files.
 */
package telvabex.catdv.plugin.example;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.ServerContext;

public class TestRestoreFile implements Command {

	public TestRestoreFile() {	
	}

	@Override
	public String getName() {
		return "Test Restore Files";
	}

	@Override
	public int getMenu() {
		return Command.DEFAULT_MENU;
	}

	@Override
	public int getClipMode() {
		return Command.CLIPMODE_ON_SERVER_MULTIPLE;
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
	public CommandResponse execute(ClientContext clientContext, CommandParameters params)
			throws Exception {
		
		// get context we need to perform other operations..
		ServerContext serverContext = clientContext.getServerContext();
		int userId = clientContext.getUserID();		
		
		CommandResponse response = new CommandResponse();
				
		String[] mediaPaths;
		try {
			// A failure while collecting paths is returned as an error message instead of being
			// thrown.
			mediaPaths = ArchiveUtils.collectFiles(params.clips, false);
		} catch (Exception e) {
			response.message = e.getMessage();
			response.resultMode = CommandResponse.RESULT_ERROR;
			return response;
		}
		
		// A set keeps each volume id once, even when several files share it.
		Set<String> allVolumes = new HashSet<String>();
		
		for (String path:mediaPaths) {
			
			// check for archive details. If no volume id, then this is not available for retrieval...
			ArchiveUtils.ArchiveDetails[] details = ArchiveUtils.getArchiveDetails(serverContext, userId, path);
			// An empty detail array fails the whole command and names this path, while details
			// with a null volume id are only skipped below.
			if (details.length == 0) {
				response.message = "One or more files haven't been archived, including:\n" + path;
				response.resultMode = CommandResponse.RESULT_ERROR;
				return response;				
			}
			for (int i=0; i<details.length; i++) {
				if (details[i].volumeId != null) {
					allVolumes.add(details[i].volumeId);
				}
			}
		}
		String[] volumes = new String[allVolumes.size()];
		allVolumes.toArray(volumes);
		// Sorting gives the pick list a stable alphabetical order, e.g. {"V2","V1"} becomes
		// ["V1","V2"].
		Arrays.sort(volumes);
		
		response.chainedAction = new DoRestoreCommand(volumes);
		response.message = null;
		response.resultMode = CommandResponse.RESULT_CHAIN_ACTION;
		return response;
	}

	static class DoRestoreCommand extends ChainedAction {
		
		private String[] volumes;

		DoRestoreCommand(String[] volumes) {
			super("Do Restore Files");
			this.volumes = volumes;
		}
		
		@Override
		public int getClipMode() {
			return Command.CLIPMODE_ON_SERVER_MULTIPLE;
		}

		@Override
		public CommandArgument[] getArguments() {
			// The sorted volume ids become the choices of a single list argument, which is read
			// back as params.arguments[0] in execute.
			CommandArgument arg1 = new CommandArgument("Please choose volume to restore from", "list", volumes);
			return new CommandArgument[] { arg1 };
		}

		@Override
		public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception {
			// get context we need to perform other operations..
			ServerContext serverContext = clientContext.getServerContext();
			int userId = clientContext.getUserID();
			
			String volume = params.arguments[0];

			// in fact, we are simulating the restore. Realistically, we will send the reference files
			// to the chosen volume and then notify the user that they can check later to see if
			// the status has changed...
			String[] mediaPaths = ArchiveUtils.collectFiles(params.clips, false);

			int count=0;
			for (String path:mediaPaths) {
				ArchiveUtils.ArchiveDetails[] details = ArchiveUtils.getArchiveDetails(serverContext, userId, path);
				// The break stops at the first matching detail, so each path adds at most one to
				// count even if it has several details on the chosen volume.
				for (ArchiveUtils.ArchiveDetails detail:details) {
					if (detail.volumeId != null && detail.volumeId.equals(volume)) {
						count++;
						break;	// for one path
					}
				}
			}			
			CommandResponse response = new CommandResponse();
			response.message = "Performing restore of " + count + " file(s) from " +volume + ".\nPlease check file status again in a few minutes...";
			response.resultMode = CommandResponse.RESULT_MESSAGE;
			
			return response;
		}
		
	}
}
