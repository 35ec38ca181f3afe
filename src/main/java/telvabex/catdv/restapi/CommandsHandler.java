package telvabex.catdv.restapi;

import telvabex.catdv.restapi.dto.CommandParams;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * commands: GET lists the plug-ins' web commands for the session; POST commands/&lt;id&gt; with
 * {commandName, clipIDs, arguments} runs one (id -1 runs the command a previous one chained).
 */
class CommandsHandler extends SerializedRequestHandler<CatDVRequestContext> {

	@Override
	protected Object processGet(CatDVRequestContext context) {
		return PluginFramework.getSharedInstance().getWebCommands(CatDVRESTService.Session.of(context), context.getRepository(),
				context.getRequest().getRemoteAddr());
	}

	@Override
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception {
		JSONObject json = (JSONObject) postObject;
		CommandParams params = new CommandParams();
		params.commandName = json.getString("commandName");
		params.clipIDs = json.getIntArray("clipIDs");
		params.arguments = json.getStringArray("arguments");
		return PluginFramework.getSharedInstance().performWeb(context.getRepository(), CatDVRESTService.Session.of(context),
				context.getRequest().getRemoteAddr(), context.getFirstSelectorAsInteger(), params);
	}
}
