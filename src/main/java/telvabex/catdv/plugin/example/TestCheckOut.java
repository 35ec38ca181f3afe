/*
 * Checks clips out by copying their files from the sample directory that TestCheckIn fills into a
 * new download directory for the client. A first pass rejects the whole request if any clip is
 * already checked out or has no known check-in status. A second pass reads each member's relative
 * path from the user field that check-in wrote and copies the file with copyFile. It then marks
 * the clip checked out and records who took it, and that status blocks any further checkout.
 */
package telvabex.catdv.plugin.example;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestCheckOut implements Command {
public String getName() {
	return "Test Check Out (Download)";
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

public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
	int skip=0;
	int skip2=0;
	Clip skipClip=null;
	for (int i=0; i<params.clips.length; i++) {
	    Clip clip=params.clips[i];
	    String s=clip.getStatus();

	    // Status must be one of TestCheckIn's two values; null or any other text counts as not
	    // checked in.
	    if (s==null || !(s.equals(TestCheckIn.STATUS_CHECKEDIN) || s.equals(TestCheckIn.STATUS_CHECKEDOUT))) {
	        // Only the first clip that is not checked in is kept, but a checked-out clip always
	        // replaces it. So when skip2 is above zero, skipClip is the last checked-out clip:
	        // with [unknown A, checked-out B] the message names B.
	        if (skipClip==null) skipClip=clip;
	        skip++;
	    } else if (s.equals(TestCheckIn.STATUS_CHECKEDOUT)) { // LOCKED
	        skipClip=clip;
	        skip2++;
	    }
	}

	CommandResponse response=new CommandResponse();
	
	if (skipClip!=null) {
	    // Clips that are already checked out take precedence in the error over clips that were
	    // never checked in.
	    if (skip2>0) {
	        response.message=skip2+" clip(s) are already checked out, including '"+skipClip.getName()+"' by\n"+skipClip.getUser(TestCheckIn.USERINDEX_LASTCHECKOUT);
	    } else {
	        response.message=skip+" clip(s) aren't checked in to system, including '"+skipClip.getName()+"'";
	    }
	    response.resultMode=CommandResponse.RESULT_ERROR;
	    return response;
	}
	
	String msg=context.getUserName()+" "+context.getIPAddress()+" "+new Date();

	// In this implementation we copy the files from server to client

	String s=System.getProperty("catdv.sampledir");

	File baseDir=s!=null ? new File(s) : new File(System.getProperty("user.home"), "CatDV-Sample-Dir");

	// Set before the loop; each error below replaces it with RESULT_ERROR and returns at once.
	response.resultMode=CommandResponse.RESULT_DOWNLOAD_FILES;
	File downloadDir=context.createDownloadDir();
	response.downloadDir=downloadDir;
	int c=0;
	long size=0;
	for (int i=0; i<params.clips.length; i++) {
	    Clip clip=params.clips[i];

	    int nclips=clip.getMetaclipMembers()==null ? 1 : clip.getMetaclipMembers().length;
	    for (int j=0; j<nclips; j++) {
		Clip c2=clip.getMetaclipMembers()==null ? clip : clip.getMetaclipMembers()[j];

		// The stored path is relative, so it resolves under the base directory for the source and
		// under the download directory for the target.
		String p=c2.getUser(TestCheckIn.USERINDEX_PATH);
		if (p==null) {
		    response.message="Clip '"+clip.getName()+"' has no checkin file";
		    response.resultMode=CommandResponse.RESULT_ERROR;
		    return response;
		}

		File src=new File(baseDir, p);
		File dst=new File(downloadDir, p);
		if (!TestCheckIn.isInside(baseDir, src) || !TestCheckIn.isInside(downloadDir, dst)) {
		    response.message="Invalid file path "+p;
		    response.resultMode=CommandResponse.RESULT_ERROR;
		    return response;
		}
		boolean b=copyFile(src, dst);
		if (!b) {
		    response.message="Failed to copy "+src;
		    response.resultMode=CommandResponse.RESULT_ERROR;
		    return response;
		}
		// The member's file becomes the same relative path, now within downloadDir.
		c2.setFile(p);
		size+=dst.length();
		c++;
	    }
	    // lock clip as checked out		
	    clip.setStatus(TestCheckIn.STATUS_CHECKEDOUT);
		    
	    clip.setUser(TestCheckIn.USERINDEX_LASTCHECKOUT, msg);
	}
	
	response.clips=params.clips;

	response.message="Copied " + c + " files, total "+TestCheckIn.formatSize(size);
	return response;
}

// Utility method to copy a file without reading it into memory
public static boolean copyFile(File src, File dest)  {
	// Copying a file onto itself is rejected as an argument error.
	if (src==null || dest==null || src.equals(dest)) throw new IllegalArgumentException("bad args to copyFile");

	if (!src.exists()) {
	    System.out.println(src+" doesn't exist");
	    return false;
	}

	// Early check for duplication this copy
	if (dest.exists() && dest.length()==src.length()
		&&  dest.lastModified()==src.lastModified()) {
	    System.out.println(src+" already copied to "+dest);
	    return true;
	}

	// A target with matching length and timestamp has already returned true, so this only catches
	// a different existing file; nothing is ever overwritten.
	if (dest.exists()) {
	    System.out.println(dest+" exists, not overwriting");
	    return false;
	}

	dest.getParentFile().mkdirs();

	// Both branches give the target the source's modification time (cp -p here, setLastModified in
	// javaCopy), which lets the length-and-time check above recognise a repeat copy.
	boolean isMac=System.getProperty("os.name").startsWith("Mac");
	if (isMac) {
	    return nativeCopy(src, dest);
	}

	return javaCopy(src, dest);
    }

    // Copy using /bin/cp -p
    private static boolean nativeCopy(File src, File dest)  {
	int s=-1;
	try {
	    System.out.println("/bin/cp -p "+src+" "+dest);
	    Process p=Runtime.getRuntime().exec(new String[] {"/bin/cp", "-p", src.getPath(), dest.getPath()});
	    // Only exit status 0 counts as success; any other status, or an exception from exec or
	    // waitFor, yields false.
	    s=p.waitFor();
	    if (s!=0) System.out.println("exit status "+s);
	} catch (Exception ex) {
	    System.out.println(ex);
	    return false;
	}
	return s==0;
    }

    // Straight Java implementation
    private static boolean javaCopy(File src, File dest)  {
	System.out.println("Copy "+src+" to "+dest);

	if (!src.exists()) {
	    System.err.println("Copy: Source file "+src+" doesn't exist");
	    return false;
	}
	if (!src.isFile()) {
	    System.err.println("Copy: Source file "+src+" isn't a plain file");
	    return false;
	}
	if (dest.exists()) {
	    System.err.println("Copy: Destination file "+dest+" exists");
	    return false;
	}
			

	System.out.println("Copy length "+src.length());

	int BUFFER_SIZE=128*1024;

	try (FileInputStream is=new FileInputStream(src);
	    OutputStream os=new BufferedOutputStream(new FileOutputStream(dest), BUFFER_SIZE)) {
	    byte[] buffer=new byte[BUFFER_SIZE];
	    int p;
	    // read returns -1 at end of file, which ends the loop.
	    while ((p=is.read(buffer))>0) {
		os.write(buffer, 0, p);
	    }
	    os.close();
	    is.close();
	    // The timestamp is copied after the streams close, so a later copyFile call finds a
	    // matching file.
	    dest.setLastModified(src.lastModified());
	    System.out.println("Copy complete");
	} catch (IOException e) {
	    e.printStackTrace();
	    // A partly written target is removed, so a retry does not find it and refuse to overwrite
	    // it.
	    dest.delete();
	    return false;
	}
	return true;
    }
}
