package telvabex.catdv.server.model;

/**
 * A tape (reel), known by the name that clips and clip usages keep in their tape column.
 */
public class Tape
{
	private final String name;

	public Tape(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
