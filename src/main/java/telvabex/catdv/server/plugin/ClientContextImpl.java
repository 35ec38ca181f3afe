package telvabex.catdv.server.plugin;

import java.io.File;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.server.ClientConnection;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SGroup;

/**
 * The user running a command: a desktop client over its connection, or a web client session over
 * its repository. getSession() is the key the framework keeps the session's state under.
 */
public class ClientContextImpl implements ClientContext {

    private ServerContext serverContext;
    private Object session;
    private SQLDelegate delegate;
    private String ipAddress;
    private String userName;
    private String clientSoftware;
    private boolean webClient;

    public ClientContextImpl(ServerContext serverContext, ClientConnection client) {
        this(serverContext, client, client.server, client.details.host, client.details.user, client.details.appVer, false);
    }

    public ClientContextImpl(ServerContext serverContext, Object session, SQLRepository repository, String clientIpAddress) {
        this(serverContext, session, new SQLDelegate(repository), clientIpAddress, repository.getLogUser(), "Web Client", true);
    }

    private ClientContextImpl(ServerContext serverContext, Object session, SQLDelegate delegate, String ipAddress, String userName, String clientSoftware, boolean webClient) {
        this.serverContext = serverContext;
        this.session = session;
        this.delegate = delegate;
        this.ipAddress = ipAddress;
        this.userName = userName;
        this.clientSoftware = clientSoftware;
        this.webClient = webClient;
    }

    SQLDelegate getDelegate() {
        return delegate;
    }

    Object getSession() {
        return session;
    }

    public ServerContext getServerContext() {
        return serverContext;
    }

    public boolean isWebClient() {
        return webClient;
    }

    public String getClientSoftware() {
        return clientSoftware;
    }

    public int getAPIVersion() {
        return PluginFramework.API_VERSION;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserID() {
        return delegate.getUserID();
    }

    public String getGroupName() {
        SGroup group = delegate.getUserGroup();
        return group == null ? null : group.name;
    }

    public int getGroupID() {
        SGroup group = delegate.getUserGroup();
        return group == null ? -1 : group.ID;
    }

    public Clip loadClip(int clipID) throws Exception {
        return ServerContextImpl.loadClip(clipID, delegate);
    }

    /** Takes the XML query form or the filter form, e.g. "and((clip.name)HAS(x))". */
    public Clip[] performQuery(String query) throws Exception {
        return PluginFramework.performQuery(query, delegate);
    }

    /** As ServerContext.getDistinctValues, for this user. */
    public String[] getDistinctValues(int codeForField, int catalogID, int parentCriteria) throws Exception {
        return delegate.getDistinctValues(codeForField, catalogID);
    }

    /** A new folder under catdv.share; the session's next command receives it as its upload folder, and deletes it when done. */
    public File createDownloadDir() throws Exception {
        return PluginFramework.getSharedInstance().createTransferDirectory("Download-", session);
    }
}
