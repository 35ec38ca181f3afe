/*
 * First step of the consent-form link flow, bound to F2. It shows no dialog itself and returns a
 * chain-action response holding a LinkCommand_Step2, built from the client context and the first
 * selected clip.
 */
package telvabex.catdv.plugin.internal.consent;

import javax.swing.KeyStroke;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class LinkCommand_Step1 implements Command {

	public LinkCommand_Step1() {
	}

	public String getName() {
		return "Link to Consent Forms";
	}

	public int getMenu() {
		return Command.DEFAULT_MENU;
	}

	public int getClipMode() {
		return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
	}

	public String getShortcut() {
		return KeyStroke.getKeyStroke("F2").toString();
	}
	
	public CommandArgument[] getArguments() {
		return null;
	}
	
	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
		
		CommandResponse response = new CommandResponse();
		// Only clips[0] seeds Step2's initial selection, so an empty selection throws here, and
		// Step2's constructor runs the consent-form query at this point.
		response.chainedAction = new LinkCommand_Step2(context, params.clips[0]);
		response.resultMode = CommandResponse.RESULT_CHAIN_ACTION;

		return response;
	}
}
