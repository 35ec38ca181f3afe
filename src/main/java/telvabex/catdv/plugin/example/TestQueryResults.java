/*
 * Runs a server query that matches clip names against the single text argument and returns the
 * matching clips to the client as a query result, or reports the exception text as an error.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Example command demonstrates fetching an arbitrary list of clips from the CatDV server
 * and displaying this as the result of the command.
 * 
 */
public class TestQueryResults implements Command {

	@Override
	public String getName() {
		return "Test Query Results";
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
		// There is one text argument, and its value arrives in execute as params.arguments[0].
		return new CommandArgument[] {
			new CommandArgument("Search text", "text")
		};
	}

	@Override
	public CommandResponse execute(ClientContext context, CommandParameters params)
			throws Exception {
		
		CommandResponse response = new CommandResponse();
		try {
			String q = params.arguments[0];
			// The entered text goes into the query expression unchanged, e.g. "interview" gives
			// and((clip.name)HAS(interview)).
			q = "and((clip.name)HAS("+q+"))";
			response.clips = context.performQuery(q);
			response.resultMode = CommandResponse.RESULT_QUERY_RESULTS;
			response.message = response.clips.length + " clip(s) found";
		} catch(Exception ex) {
			response.resultMode = CommandResponse.RESULT_ERROR;
			response.message = ex.toString();
		}
		
		return response;
	}
}
