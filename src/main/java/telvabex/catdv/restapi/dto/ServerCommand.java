package telvabex.catdv.restapi.dto;

/** A plug-in command as the web client lists it; a null id marks the chained command, run with id -1. */
public class ServerCommand
{
	public Integer id;
	public String name;
	public boolean requiresClip;
	public CommandArgument[] arguments;
}
