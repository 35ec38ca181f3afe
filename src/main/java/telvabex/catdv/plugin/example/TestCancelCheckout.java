/*
 * Reverts a check-out on the selected in-memory clips. Each clip whose status is exactly "Checked
 * Out" goes back to "Checked In" and loses its recorded check-out user. Clips already "Checked In"
 * are left alone and not counted, while any other status, including none, is counted as skipped.
 * Clips are changed in place, and if any changed, the whole array is returned for the client to
 * update.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestCancelCheckout implements Command
{
    public String getName()
    {
        return ("Test Cancel Check Out");
    }
    
    public int getMenu()
    {
        return Command.DEFAULT_MENU;
    }
    
    public int getClipMode()
    {
        return (Command.CLIPMODE_IN_MEMORY_MULTIPLE);
    }

    public String getShortcut()
    {
        return (null);
    }
    
    public CommandArgument [] getArguments()
    {
        return null;
    }

    public CommandResponse execute(ClientContext ctx, CommandParameters params) throws Exception
    {
        int notCheckedOut = 0;
        int numStop = 0;
        for (int i = 0; i < params.clips.length; i++)
        {
            Clip c = params.clips[i];
            String status = c.getStatus();
            // The comparison is exact and case-sensitive, and a null status is guarded before
            // equals is called.
            if (status != null && status.equals("Checked Out"))
            {
                c.setStatus("Checked In");
                
                // User field index 2 (U3, the last check-out) is cleared.
                c.setUser(TestCheckIn.USERINDEX_LASTCHECKOUT, null);  // erase who checked it out
                numStop++;
            } 
            else if (status == null || !status.equals("Checked In")) {
                notCheckedOut++;
            }
        }
        

        final CommandResponse result = new CommandResponse();
        if (numStop > 0)
        {
            // This is set only when something changed; otherwise the mode stays RESULT_MESSAGE
            // with no clips. All clips passed in are returned, changed or not.
            result.resultMode = CommandResponse.RESULT_UPDATE_CLIPS;
            result.clips = params.clips;
        }
 
        result.message = "Cancelled check out on " + numStop + " clip(s)";
        if (notCheckedOut > 0) {
            // This is appended only when some clip had neither of the two check states.
            result.message += ", skipped " + notCheckedOut + " clip(s) which aren't checked in";
        }
 
        return (result);
    }
}
