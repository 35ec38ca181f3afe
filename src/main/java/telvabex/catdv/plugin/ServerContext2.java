package telvabex.catdv.plugin;

/**
 * Extended version of {@link ServerContext} which generally matches {@link ClientContext}.
 */
public interface ServerContext2 extends ServerContext
{
    /** Gets the version of the client API. */
    public int getAPIVersion();
}
