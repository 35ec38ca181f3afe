package telvabex.catdv.restapi.dto;

/** A command's answer to the web client. */
public class CommandResults
{
	public int resultMode;
	public String message;
	public int[] clipIDs;
	public ServerCommand chainedCommand;
}
