/*
 * Demonstrates chaining. The command first shows a prompt holding only a label, and when it runs
 * it returns a response naming a new TestCommandArguments as the next command, with a message to
 * show the user.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestChainedActions implements Command
{
    public String getName()
    {
        return ("Test Chained Actions");
    }
    
    public int getMenu()
    {
        return Command.DEFAULT_MENU;
    }
    
    public int getClipMode()
    {
        return (Command.CLIPMODE_NO_CLIPS);
    }

    public String getShortcut()
    {
        return (null);
    }
    
    public CommandArgument [] getArguments()
    {
        // A TYPE_LABEL argument with null options gives the user nothing to edit, so the dialog
        // only asks for confirmation.
        CommandArgument [] args = new CommandArgument[] {
            new CommandArgument ("Press OK to continue", CommandArgument.TYPE_LABEL, null)
        };
        return (args);
    }

    public CommandResponse execute(ClientContext ctx, CommandParameters params) throws Exception
    {
        CommandResponse resp1 = new CommandResponse();
        
        resp1.chainedAction = new TestCommandArguments();
        resp1.message = "About to execute another command that will prompt for input";
        // This mode marks chainedAction as the command to run next; without it the response keeps
        // its RESULT_MESSAGE default.
        resp1.resultMode = CommandResponse.RESULT_CHAIN_ACTION;

        return (resp1);
    }
}
