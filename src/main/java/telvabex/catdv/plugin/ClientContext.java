package telvabex.catdv.plugin;

import java.io.File;

/**
 * User-specific information about the user who's running the current action.
 * This information is only available to authenticated clients. 
 */
public interface ClientContext
{
    /**
     * Gets the server context object.
     */
    public ServerContext getServerContext();
    
    /**
     * Returns true if the action is being run via the CatDV Web Client (http) interface, or
     * false if this is the CatDV Client (rmi) interface.
     */
    public boolean isWebClient();
    
    /**
     * Returns a descriptive string for the client software that is currently being used to 
     * run this action.
     */
    public String getClientSoftware();
    
    /** Returns the version of the client API that the client is currently using. */
    public int getAPIVersion();

    /**
     * Returns the user's IP address.
     */
    public String getIPAddress();
    
    /** Returns name of user who was logged in when the user action was performed. */
    public String getUserName();
    
    /** Returns ID of user who was logged in when the user action was performed. */
    public int getUserID();
    
    /** Returns name of user's user group. */
    public String getGroupName();

    /** Returns ID of user's user group. */
    public int getGroupID();

    /**
     * Loads a clip from the server.
     */
    public Clip loadClip (int clipID) throws Exception;

    /**
     * Queries the server for clips.
     * @param query The query string, in the same XML format as used in the CatDV Client, or in the
     * filter form, e.g. "and((clip.name)HAS(text))".
     * @return All clips that matched the query.
     */
    public Clip[] performQuery (String query) throws Exception;

    /**
     * Builds a list of distinct values for the specified field in a particular catalog. Useful for
     * populating autocomplete lists and pulldown controls.
     * @param codeForField what database field to find values for
     * @param catalogID what catalog ID to query
     * @param parentCriteria this specifies that you're only interested in distinct values in field codeForField that 
     *                      were found on clips with a specific value for another field
     * @return list of distinct values
     */
    public String[] getDistinctValues (int codeForField, int catalogID, int parentCriteria) throws Exception;
    
    /**
     * Creates a temporary directory for files to be downloaded.
     */
    public File createDownloadDir() throws Exception;
}
