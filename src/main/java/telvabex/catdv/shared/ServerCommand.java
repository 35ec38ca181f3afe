package telvabex.catdv.shared;

/** A plug-in command as the desktop client lists and sends it back; id indexes the session's list, -1 the chained command. */
public class ServerCommand
{
	public int id, menu, clipmode;
	public String name, shortcut;
	public Argument[] arguments;

	/** One argument the client prompts for. */
	public static class Argument
	{
		public String label, type, initialValue;
		public String[] options;
	}
}
