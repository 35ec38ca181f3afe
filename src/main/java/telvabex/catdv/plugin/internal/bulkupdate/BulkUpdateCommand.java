/*
 * Applies the same typed values to configured user fields of every selected clip. The constructor
 * turns the bulkupdate.fields system property into title/index pairs. getArguments offers a label
 * followed by one text box per pair, and execute writes each non-blank box into the matching user
 * field of all clips before returning them.
 */
package telvabex.catdv.plugin.internal.bulkupdate;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class BulkUpdateCommand implements Command {
	
	private class BulkUpdateField {
		public String name;
		public int userFieldIndex;
		
		public BulkUpdateField(String title, int userFieldIndex) {
			this.name = title;
			this.userFieldIndex = userFieldIndex;
		}
	}
	
	/**
	 * The order of this list fixes both the argument order in getArguments and the argument index
	 * that execute reads.
	 */
	private List<BulkUpdateField> bulkUpdateFields = new ArrayList<BulkUpdateField>();

	public BulkUpdateCommand() {
		// fields come from a system property, defaulting to U1 and U2
		String fieldSpec = System.getProperty("bulkupdate.fields", "User Field 1:U1,User Field 2:U2");

		String[] fields = fieldSpec.split(",");
		for (String field : fields) {
			String[] parts = field.split(":");
			String title = parts[0];
			// Each entry has the form "title:Un", e.g. "User Field 2:U2" gives the title "User
			// Field 2" and index 2-1=1. An entry without a colon or with a non-numeric suffix
			// throws from the constructor.
			int userFieldIndex = Integer.parseInt(parts[1].substring(1))-1; // 0-based
			bulkUpdateFields.add(new BulkUpdateField(title, userFieldIndex));			
		}
	}
	
	public String getName() {
		return "Update Selected Clips";
	}

	public int getMenu() {
		return Command.MENU_WEBCLIENT;
	}

	public int getClipMode() {
		return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
	}

	public String getShortcut() {
		return null;
	}
	
	public CommandArgument[] getArguments() {
		List<CommandArgument> arguments = new ArrayList<CommandArgument>();
		arguments.add(new CommandArgument("Enter values to apply to all selected clips. Blank values are ignored", "label"));
		for (BulkUpdateField field : bulkUpdateFields) {
			arguments.add(new CommandArgument(field.name, "text"));
		}
		return arguments.toArray(new CommandArgument[arguments.size()]);
	}
	
	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
		
		CommandResponse response = new CommandResponse();
		// Web clients get a save request, and other clients get an update of the in-memory clips.
		response.resultMode = context.isWebClient() ? CommandResponse.RESULT_SAVE_CHANGES : CommandResponse.RESULT_UPDATE_CLIPS;
		response.clips = params.clips;
		
		for (int i=0; i<params.clips.length; i++) {
			for (int f=0; f<bulkUpdateFields.size(); f++) {
				BulkUpdateField field = bulkUpdateFields.get(f);
				// Argument 0 is the label, so field f reads argument f+1, and a null or blank
				// value leaves the clip's field untouched.
				String value = params.arguments[f+1]; // +1 so to skip label
				if (value!=null && value.length()>0)
					response.clips[i].setUser(field.userFieldIndex, value);
			}
		}
		
		return response;
	}
}
