/*
 * Checks clips in over two steps. execute only asks the client to upload the clips' files and
 * names DoCheckInCommand as the next action. That action moves each uploaded file from
 * params.uploadDir into the sample directory, keeping its relative path, which it also stores in
 * user field 0. It then marks the clip checked in, stamps user field 1 and clears user field 2.
 * TestCheckOut relies on the same fields and statuses and reuses isInside and formatSize.
 */
package telvabex.catdv.plugin.example;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/** Example command to check in a clip.
* The uploaded files are moved to the sample directory.
*/

public class TestCheckIn implements Command {
/**** Indexes of the user fields used by these examples */
public static final int USERINDEX_PATH=0;
public static final int USERINDEX_LASTCHECKIN=1;
public static final int USERINDEX_LASTCHECKOUT=2;

public static final String STATUS_CHECKEDIN="Checked In";
public static final String STATUS_CHECKEDOUT="Checked Out";


/**
 * Works on canonical paths, so '..' and symbolic links are resolved first. The separator added to
 * the base stops /x/base2/f counting as inside /x/base, and the base never counts as inside
 * itself.
 */
static boolean isInside(File base, File f) throws IOException {
	String b=base.getCanonicalPath();
	String p=f.getCanonicalPath();
	return p.startsWith(b.endsWith(File.separator) ? b : b+File.separator);
}

public static String formatSize(long s) {
	// Steps are 1024: 1536 gives 2 KB, 1572864 gives 1.5 MB and 3221225472 gives 3.0 GB, rounded
	// to tenths of a MB and hundredths of a GB.
	if (s<1024) return s+" bytes";
	else if (s<1024*1024) return ""+ (int)(((double)s/1024)+0.5)  + " KB";
	else if (s<1024*1024*1024) return "" + (((int)(((double)(s/1024)/102.4)+0.5))/10.0) + " MB";
	else return (""+ ((int)(((double)((s/1024)/1024)/10.24)+0.5))/100.0) + " GB";
}

public String getName() {
	return "Test Check In (Upload)";
}
public int getMenu() {
	return Command.DEFAULT_MENU;
}
public int getClipMode() {
	return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
}
public String getShortcut() {
	return null;
}
public CommandArgument[] getArguments() {
	return null;
}

private class DoCheckInCommand extends ChainedAction {
    DoCheckInCommand() {
	super("Check In");
    }
    public int getClipMode() {
    	return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
    }
    public CommandArgument[] getArguments() {
   	return null;
    }
    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	String s=System.getProperty("catdv.sampledir");
	// Without the catdv.sampledir property the files go to CatDV-Sample-Dir in the user's home
	// directory.
	File baseDir=s!=null ? new File(s) : new File(System.getProperty("user.home"), "CatDV-Sample-Dir");
	
	String msg=context.getUserName()+" "+context.getIPAddress()+" "+new Date();

	int c=0;
	int skip=0;
	long size=0;

	for (int i=0; i<params.clips.length; i++) {
	    Clip clip=params.clips[i];
		
	    int count=0;
	    // A clip without metaclip members is treated as its own single member.
	    int nclips=clip.getMetaclipMembers()==null ? 1 : clip.getMetaclipMembers().length;
	    Clip[] members=clip.getMetaclipMembers();
	    // A metaclip with files for only some of its members fails before any of them is moved.
	    int files=0;
	    for (int j=0; members!=null && j<nclips; j++) if (members[j].getFile()!=null) files++;
	    if (files>0 && files!=nclips)
		throw new Exception("Wrong file count for metaclip "+clip.getName()+", got "+files+", expected "+nclips);
	    for (int j=0; j<nclips; j++) {
		Clip c2=clip.getMetaclipMembers()==null ? clip : clip.getMetaclipMembers()[j];

		String p=c2.getFile();
		if (p==null) continue;

		c2.setUser(USERINDEX_PATH, p);
		
		File src=new File(params.uploadDir, p);
		File dst=new File(baseDir, p);

		// Both paths must stay under their roots, so a relative path that climbs out with '..' is
		// refused.
		if (!isInside(new File(params.uploadDir, ""), src) || !isInside(baseDir, dst))
		    throw new Exception("Invalid file path "+p);

		if (!src.exists())
		    throw new Exception("File not found "+p);

		dst.getParentFile().mkdirs();
		// A failed check or move ends the command with an exception, and clips earlier in the loop
		// keep the moves already made.
		boolean b=src.renameTo(dst);
		System.out.println("Move "+src+" to "+dst+": "+b);
		if (!b) throw new Exception("Failed to move "+p);
		
		size+=dst.length();
		
		count++;
	    }
	    // A clip where no member had a file counts as offline and keeps its status and user
	    // fields.
	    if (count==0) {
        	skip++;
        	continue;
	    }

	    clip.setStatus(STATUS_CHECKEDIN);
	    clip.setUser(USERINDEX_LASTCHECKIN, msg);
	    clip.setUser(USERINDEX_LASTCHECKOUT, null);
	    c+=count;
	}

	CommandResponse response=new CommandResponse();
	String responseMessage="Checked in " + c + " files, total "+formatSize(size)+", skipped " + skip + " offline clips.";
	if (c>0) responseMessage+="\nYou can now delete these files from your local storage.";
	response.message=responseMessage;
	// The modified clips go back with RESULT_DELETE_UPLOADED, which fits the message telling the
	// user the local files can now be deleted.
	response.resultMode=CommandResponse.RESULT_DELETE_UPLOADED;
	response.clips=params.clips;
	return response;
    }
}

/**
 * This first step does no file work; it requests the upload and hands on to DoCheckInCommand.
 */
public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	CommandResponse response=new CommandResponse();
	response.resultMode=CommandResponse.RESULT_UPLOAD_FILES;
	response.chainedAction=new DoCheckInCommand();
	return response;
}

}
