package telvabex.catdv.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import telvabex.catdv.restapi.CatDVRESTService;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.servlet.ServletUtils;

/**
 * Starts the server: loads the settings, checks the licence, then runs the repository, the plug-ins
 * and the web container that serves the context /catdv.
 */
public class Server
{
	private final SQLRepository repository;
	private final PluginFramework plugins;
	private final Tomcat tomcat;
	private final ScheduledExecutorService housekeeping;

	private Server(SQLRepository repository, PluginFramework plugins, Tomcat tomcat, ScheduledExecutorService housekeeping)
	{
		this.repository = repository;
		this.plugins = plugins;
		this.tomcat = tomcat;
		this.housekeeping = housekeeping;
	}

	/** Settings come from catdv.properties in the working folder, or from the file named by the argument. */
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "catdv.properties"))
		{
			settings.load(in);
		}
		catch (FileNotFoundException ex)
		{
			// the licence check below reports the missing settings
		}
		System.getProperties().putAll(settings);

		String dbUrl = System.getProperty("catdv.jdbc.url", "");
		RegistrationSupport licence;
		try
		{
			licence = new RegistrationSupport(new ArrayList<ClientConnection>(), databaseLetter(dbUrl));
		}
		catch (Exception ex)
		{
			System.err.println(ex.getMessage());
			System.exit(1);
			return;
		}
		System.out.println(licence.getLicenseSummary());
		boolean publisher = true;
		try
		{
			RegistrationSupport.checkHTMLPublisher(System.getProperty("reg.user"), System.getProperty("reg.code"));
		}
		catch (RuntimeException ex)
		{
			System.err.println(ex.getMessage());
			publisher = false;
		}

		Server server = start(dbUrl, Integer.getInteger("catdv.port", 8080), licence.isEnterprise(), publisher);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.tomcat.getServer().await();
	}

	/** The letter the licence check knows the database by: Oracle, SQL Server, or MySQL for any other. */
	static char databaseLetter(String dbUrl)
	{
		if (dbUrl.startsWith("jdbc:oracle"))
			return 'O';
		if (dbUrl.startsWith("jdbc:sqlserver") || dbUrl.startsWith("jdbc:jtds:sqlserver"))
			return 'S';
		return 'M';
	}

	/**
	 * Runs the repository with its housekeeping, the plug-ins and the web container, whose context holds the
	 * Live HTML Publisher's pages and servlets when publisher is set; called once the licence is checked.
	 */
	public static Server start(String dbUrl, int port, boolean isEnterprise, boolean publisher) throws Exception
	{
		SQLRepository repository = SQLRepository.newInstance(dbUrl, "Server", "localhost", false, isEnterprise);
		repository.connect();
		SQLDelegate delegate = new SQLDelegate(repository);
		if (Boolean.getBoolean("catdv.useRoles"))
			delegate.validateRoles();
		delegate.performHousekeeping();
		PluginFramework plugins = PluginFramework.createInstance(delegate);

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("catdv-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		String webapp = new File(System.getProperty("catdv.webapp", "src/main/webapp")).getAbsolutePath();
		Context context = publisher ? tomcat.addWebapp("/catdv", webapp) : tomcat.addContext("/catdv", webapp);
		// the class path is scanned for tag libraries, but not the jars that manifests name (the Derby ones don't exist)
		((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
		// the HTML publisher's tags and servlets take the repository from the context
		context.getServletContext().setAttribute(ServletUtils.REPOSITORY, repository);
		ServletUtils.DATABASE = dbUrl;
		// the REST API; each web session has its own repository on the same database
		Tomcat.addServlet(context, "api", new CatDVRESTService(dbUrl, isEnterprise));
		context.addServletMappingDecoded("/api/*", "api");
		tomcat.start();
		ScheduledExecutorService housekeeping = Executors.newSingleThreadScheduledExecutor();
		housekeeping.scheduleAtFixedRate(delegate::performHousekeeping, 1, 1, TimeUnit.DAYS);
		return new Server(repository, plugins, tomcat, housekeeping);
	}

	public void stop()
	{
		housekeeping.shutdownNow();
		try
		{
			tomcat.stop();
			tomcat.destroy();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		plugins.shutdown();
		repository.disconnect();
	}
}
