/*
 * Lets the user pick a clip attribute, fetches the distinct values the server holds for it and
 * offers them in a second, chained dialog. It then queries for clips whose attribute has any of
 * the chosen values. The first step maps the picked name to a numeric attribute ID. The anonymous
 * chained action captures that ID, the name and the value list, and its execute builds the query
 * XML and returns the matching clips.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestDistinctValues implements Command {

public String getName() {
	return "Test Search By Grouping Value";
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

/**
 * attributeNames and attributeIDs are parallel arrays: the name at an index goes with the ID at
 * the same index, so both must change together.
 */
private static String[] attributeNames = {
	"Bin", "Status", "Video Format", "Audio Format", "Format Summary", "Tape", "Event", "Catalog", "User 1", "User 2", "User 3"};

private static int[] attributeIDs = {
	10, 29, 103, 102, 21, 2, 350, 200, 1000, 1001, 1002};

public CommandArgument[] getArguments() {
    return new CommandArgument[] {
    	new CommandArgument("Browse database by automatic grouping value", "label")
	    , new CommandArgument("Attribute", "autolist", attributeNames)
    };
}

public CommandResponse execute(final ClientContext context, CommandParameters params) throws Exception {
	CommandResponse response = new CommandResponse();

	final String attributeName = params.arguments[1];

        int index=0;
	while (index<attributeNames.length && !attributeNames[index].equals(attributeName)) index++;
	if (index==attributeNames.length) {
	    response.message = "Bad attribute";
	    response.resultMode = CommandResponse.RESULT_ERROR;
	    return response;
	}

	final int attributeID=attributeIDs[index];

	final String[] values = context.getServerContext().getDistinctValues(attributeID, -1, -1);

	// A lone null value is treated the same as no values at all.
	if (values.length==0 || (values.length==1 && values[0] == null)) {
	    response.message = "No values found";
	    response.resultMode = CommandResponse.RESULT_ERROR;
	    return response;
	}

	response.resultMode = CommandResponse.RESULT_CHAIN_ACTION;
        
	response.chainedAction = new ChainedAction("Distinct Values") { 
	
	    public int getClipMode() {
	    	return Command.CLIPMODE_NO_CLIPS;
	    }
	    public CommandArgument[] getArguments() {
	    	return new CommandArgument[] {
	            new CommandArgument("Find all clips where "+attributeName+" is one of:", "label")
	            , new CommandArgument(attributeName, "multiselect", values)
	    	};
	    }
	    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	      // This local string hides the captured values array. It holds the user's selections one
	      // per line, which become a comma list, so 'Red\nBlue' becomes 'Red,Blue'.
	      String values=params.arguments[1];
	      values=values.replace('\n', ',');
	      // Escape the selected values for use inside the XML attribute
	      values=values.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
	
	      CommandResponse response=new CommandResponse();

	      response.resultMode = CommandResponse.RESULT_QUERY_RESULTS;
	      
	      // The escaped list goes inside a single-quoted PARAMS attribute, and the clips that
	      // performQuery returns become the response.
	      String xml="<QUERY><TERM ATTR='"+attributeID+"' OP='6' PARAMS='"+values+"'></TERM></QUERY>";

	      response.clips = context.performQuery(xml);
	      return response;
	    }
	};
	return response;
}
}
