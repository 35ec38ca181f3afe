package telvabex.catdv.shared;

/** A command's answer to the desktop client; files run parallel to clips, fileRoot names the transfer folder. */
public class CommandResults
{
	public int resultMode;
	public String message, fileRoot;
	public SClip[] clips;
	public SSourceMedia[] medias;
	public String[] files;
	public ServerCommand chainedCommand;
}
