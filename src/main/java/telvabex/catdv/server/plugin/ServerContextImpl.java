package telvabex.catdv.server.plugin;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.RegistrationSupport;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;

/**
 * The server as plug-ins see it: the licence settings and the server's own database access,
 * acting for the user a call names.
 */
public class ServerContextImpl implements ServerContext {

    private SQLDelegate delegate;

    public ServerContextImpl(SQLDelegate delegate) {
        this.delegate = delegate;
    }

    /** The build's version, from the jar manifest; null when run from classes. */
    public String getVersion() {
        return BuildVersion.getVersion();
    }

    public String getLicenseUser() {
        return System.getProperty("reg.user");
    }

    public String getLicenseDesc() {
        return RegistrationSupport.getLicenseDescription(false, System.getProperty("reg.user"), System.getProperty("reg.code"), null, null);
    }

    public String getDatabaseURL() {
        return delegate.getDatabaseURL();
    }

    public Clip loadClip(int clipID, int userid) throws Exception {
        return loadClip(clipID, delegate.forUser(userid));
    }

    /** The clip with that ID, wherever it sits; null if there is none. */
    static Clip loadClip(int clipID, SQLDelegate delegate) throws Exception {
        QueryDefinition query = new QueryDefinition(true);
        query.terms = new QueryTerm[] { new QueryTerm(26, 65, Integer.toString(clipID), false, false, false) };
        Clip[] clips = PluginFramework.performQuery(query, delegate);
        return clips.length == 0 ? null : clips[0];
    }

    public Clip[] performQuery(String queryXML, int userid) throws Exception {
        return PluginFramework.performQuery(queryXML, delegate.forUser(userid));
    }

    /** Returns null when every change was saved, else the stored copies of the clips that were not. */
    public Clip[] saveChanges(Clip[] clips, int userid) throws Exception {
        return PluginFramework.saveChanges(clips, delegate.forUser(userid));
    }

    /** The repository keeps no parent criteria, so parentCriteria does not narrow the values. */
    public String[] getDistinctValues(int codeForField, int catalogID, int parentCriteria) throws Exception {
        return delegate.getDistinctValues(codeForField, catalogID);
    }
}
