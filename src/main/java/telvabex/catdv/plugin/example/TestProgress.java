package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Example command demonstrates an animated progress bar
 * 
 */
public class TestProgress implements Command {

	@Override
	public String getName() {
		return "Test Progress Bar";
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
		return null;
	}

	@Override
	public CommandResponse execute(ClientContext context,
			CommandParameters params) throws Exception {
		
		CommandResponse response = new CommandResponse();
		response.message = "Waiting for long running operation to finish...";
		response.chainedAction = new PollingAction();		
		response.resultMode = CommandResponse.RESULT_POLL_PROGRESS;			
		
		return response;
	}
	
	/**
	 * This action is executed by CatDV client, each time it is time to check the progress
	 * of the job in our remote system...
	 */
	private static class PollingAction extends ChainedAction {
		
		/**
		 * Set once, when TestProgress.execute builds this action, so progress is measured from the
		 * moment the command was run.
		 */
		private long startTime = System.currentTimeMillis();
		/**
		 * Pretend job length in milliseconds. For example, 30000 ms elapsed gives 30000*100/60000
		 * = 50%.
		 */
		private long taskDuration = 60000;
		
		public PollingAction() {
			super("Operation in progress");
		}

		@Override
		public int getClipMode() {
			return Command.CLIPMODE_NO_CLIPS;
		}

		@Override
		public CommandArgument[] getArguments() {
			return null;
		}

		@Override
		public CommandResponse execute(ClientContext context,
				CommandParameters params) throws Exception {
			
			CommandResponse response = new CommandResponse();
			
			// make a query to see status of the externally running operation to see
			// how far along it is (here, we just pretend it finishes after 1 minute)
			int percent = (int)((System.currentTimeMillis()-startTime) * 100 / taskDuration);
			
			// A late poll can give more than 100, so the test is >= rather than ==.
			if (percent >= 100) {
				response.message = "Hurrah! It's finished!";
				response.resultMode = CommandResponse.RESULT_MESSAGE;				
			} else {		
				// Indicate progress
				String bar = "";
				// Twenty cells of 5% each. Cell i is filled while i*5 < percent, so 50% fills
				// cells 0 to 9.
				for(int i=0; i<20; i++) {
					bar += (i*5)<percent ? '\u25fc' : '\u25fb';
				}
				response.message = bar+"  (" +percent + "%)";
				// Returning this same instance keeps startTime. A fresh PollingAction would
				// restart from 0%.
				response.chainedAction = this;
				response.resultMode = CommandResponse.RESULT_POLL_PROGRESS;	
			}
			return response;
		}
		
	}
}
