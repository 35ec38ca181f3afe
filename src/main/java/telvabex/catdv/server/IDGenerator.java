package telvabex.catdv.server;

/** Hands out new unique row IDs. */
public interface IDGenerator
{
	int getNextID();
}
