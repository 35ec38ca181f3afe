/*
 * Plugin descriptor that exposes a single bulk update command, and its init and shutdown only
 * print a line to standard output.
 */
package telvabex.catdv.plugin.internal.bulkupdate;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.ServerContext;

public class BulkUpdatePlugin implements Plugin {

	public BulkUpdatePlugin() {
	}

	@Override
	public String getPluginName() {
		return "Bulk Update Plugin";
	}

	public String getPluginVersion() {
		return "0.1";
	}

	public String getVendorName() {
		return "Example Vendor Ltd.";
	}

	public String getVendorDetails() {
		return "Bulk Update plug-in. Developed by Example Vendor Ltd. http://www.vendor.example";
	}

	public void init(ServerContext context) {
		System.out.println("BulkUpdatePlugin.init");
	}

	public void shutdown() {
		System.out.println("BulkUpdatePlugin.shutdown");		
	}

	/**
	 * A new BulkUpdateCommand is built on each call, so the bulkupdate.fields property is read
	 * again each time.
	 */
	public Command[] getCommands() {
		return new Command[] {
			new BulkUpdateCommand()
		};
	}

	public String getActivationCode() {
		return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
	}
}
