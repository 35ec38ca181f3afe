package telvabex.catdv.restapi.dto;

/** What the web client sends to run a command. */
public class CommandParams
{
	public String commandName;
	public int[] clipIDs;
	public String[] arguments;
}
