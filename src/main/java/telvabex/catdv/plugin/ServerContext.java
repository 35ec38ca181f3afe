package telvabex.catdv.plugin;

/**
 * Access to the CatDV server from within the plugin. This interface is passed to your plugin
 * when {@link Plugin#init} is called.
 */
public interface ServerContext
{
    /** Gets version of server, e.g. "2.5.6 v.01". */
    public String getVersion();

    /** Gets name of licensee, e.g. "Client Company". */
    public String getLicenseUser();

    /** Gets description of license, e.g. "1 year subscription". */
    public String getLicenseDesc();
    
    /** Gets URL of database which the server is using. */
    public String getDatabaseURL();
    
    /**
     * Loads a clip from the database.
     */
    public Clip loadClip(int clipID, int userid) throws Exception;
    /**
     * Queries the database.
     * @param queryXML query as XML
     * @return clips which matches the query
     */
    public Clip [] performQuery(String queryXML, int userid) throws Exception;
    /**
     * Saves changes to the clips specified.
     * @return null if all were saved, else the stored copies of the clips that could not be
     * saved
     */
    public Clip [] saveChanges(Clip [] clips, int userid) throws Exception;
    /**
     * Builds a list of distinct values for the specified field in a particular catalog. Useful for
     * populating autocomplete lists and pulldown controls.
     * @param codeForField what database field to find values for
     * @param catalogID what catalog ID to query
     * @param parentCriteria this specifies that you're only interested in distinct values in field codeForField that 
     *                      were found on clips with a specific value for another field
     * @return list of distinct values
     */
    public String [] getDistinctValues(int codeForField, int catalogID, int parentCriteria) throws Exception;
}
