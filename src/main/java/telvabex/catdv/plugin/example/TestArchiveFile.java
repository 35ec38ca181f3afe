/*
 * Simulates archiving the media behind the selected server clips. execute gathers the distinct
 * media paths, and if that fails it returns an error response before any status is written.
 * Otherwise it stamps each path "Archiving" with one shared volume id and a per-file asset id,
 * then returns a save-changes response. A background thread finishes the simulated archive later.
 */
package telvabex.catdv.plugin.example;

import java.io.File;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.ServerContext;

public class TestArchiveFile implements Command
{
    public String getName()
    {
        return ("Test Archive Files");
    }
    
    public int getMenu()
    {
        return Command.DEFAULT_MENU;
    }
    
    public int getClipMode()
    {
        return (Command.CLIPMODE_ON_SERVER_MULTIPLE);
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
        final ServerContext serverContext = ctx.getServerContext();
        final int userId = ctx.getUserID();
        
        CommandResponse result = new CommandResponse();
        String [] mediaPaths;
        try {
            // Passing true makes a clip with no media path, or with an offline file, throw here.
            // Metaclips are expanded into their members, and the returned paths are distinct and
            // sorted.
            mediaPaths = ArchiveUtils.collectFiles(params.clips, true);
        }
        catch (Exception ex)
        {
            result.message = ex.getMessage();
            result.resultMode = CommandResponse.RESULT_ERROR;
            return (result);
        }
        
        // currentTimeMillis % 100 gives 0 to 99, so the name runs from "Tape 1" to "Tape 100". For
        // example, a clock ending in 37 gives "Tape 38". Every file in this run shares it.
        final String volumeId = "Tape " + (System.currentTimeMillis() % 100 + 1);
        for (String mediaPath: mediaPaths) {      
            String assetID = getAssetID(mediaPath);
            // Each call queries the clips that reference this path, rewrites their archive status
            // and saves them, so saving happens here, one path at a time.
            ArchiveUtils.setArchiveDetails(serverContext, userId, mediaPath, ArchiveUtils.STATUS_ARCHIVE_IN_PROGRESS, volumeId, assetID);
        }
        
        result.resultMode = CommandResponse.RESULT_SAVE_CHANGES;
        result.message = "Initiated archive of " + mediaPaths.length + " file(s)";

        // Start a thread that updates the status a bit later on ...
        // After two minutes, marks each file complete. Null ids make setArchiveDetails read them
        // back from the stored status. The first failure stops the loop and is only printed.
        Thread t = new Thread() {
            public void run()
            {
                try {
                    Thread.sleep(2 * 60000);
                    for (String mediaPath: mediaPaths) {      
                        ArchiveUtils.setArchiveDetails(serverContext, userId, mediaPath, ArchiveUtils.STATUS_ARCHIVE_COMPLETE, null, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // execute returns without waiting for this thread, so the response goes back while the
        // completion update is still pending.
        t.start();
        
        return (result);
    }
    
    private String getAssetID(String mediaPath) 
    {
        File f = new File(mediaPath);
        // The id joins the hex hash of the path, the hex file length and the file name. For
        // example, a 4096-byte file gives "<hash>-1000-<name>". setArchiveDetails turns any
        // parentheses in it into '-'.
        String assetID = Integer.toHexString(mediaPath.hashCode()) + "-" + Long.toHexString(f.length()) + "-" + f.getName();
        return (assetID);
    }
}
