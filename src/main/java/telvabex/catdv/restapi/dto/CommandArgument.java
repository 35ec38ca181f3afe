package telvabex.catdv.restapi.dto;

/** One argument the web client prompts for. */
public class CommandArgument
{
	public String label, type, initialValue;
	public String[] options;
}
