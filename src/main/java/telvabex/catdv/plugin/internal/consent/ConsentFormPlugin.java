/*
 * Plugin descriptor for linking clips to consent forms. It registers only LinkCommand_Step1, which
 * builds the form picker as its chained action, and its init and shutdown only print to standard
 * output.
 */
package telvabex.catdv.plugin.internal.consent;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.ServerContext;

public class ConsentFormPlugin implements Plugin {

	public ConsentFormPlugin() {
	}

	@Override
	public String getPluginName() {
		return "Consent Form Plugin";
	}

	public String getPluginVersion() {
		return "0.3";
	}

	public String getVendorName() {
		return "Example Vendor Ltd.";
	}

	public String getVendorDetails() {
		return "Consent Form Linking plug-in. Developed by Example Vendor Ltd. http://www.vendor.example";
	}

	public void init(ServerContext context) {
		System.out.println("ConsentFormPlugin.init");
	}

	public void shutdown() {
		System.out.println("ConsentFormPlugin.shutdown");		
	}

	public Command[] getCommands() {
		return new Command[] {
			new LinkCommand_Step1()	
		};
	}

	public String getActivationCode() {
		return null;
	}
}
