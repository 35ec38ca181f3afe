/*
 * Lets the user pick consent-form clips by name and writes the choice into the selected clips.
 * Construction reads field numbers and display columns from system properties, queries the clips
 * whose name field is non-blank, and takes the first selected clip's current links as the initial
 * pick. getArguments builds the name-to-clip lookup and the multi-pick list. execute must come
 * after it, resolving the chosen names through that lookup and storing the raw selection and an
 * HTML table of the linked forms in two user fields.
 */
package telvabex.catdv.plugin.internal.consent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class LinkCommand_Step2 implements Command {

	private int consentFormName_userField;
	private int consentFormLinks_userField;
	private int consentFormHtml_userField;
	private boolean linkToSidecar;
	/**
	 * This initializer runs before the constructor body and also sets the three *_userField
	 * numbers that the constructor and the query use, and because the int fields above have no
	 * initializers, its values are kept.
	 */
	private ConsentFormField[] consentFormFields = getConsentFormFields();
	private Clip[] consentForms;
	private String initialValue;
	private HashMap<String,Clip> clipLookup;
	
	private class ConsentFormField {
		public String title;
		public int userField;
		
		public ConsentFormField(String title, int userField) {
			this.title = title;
			this.userField = userField;
		}
	}

	public LinkCommand_Step2(ClientContext context, Clip selectedClip) throws Exception {
		consentForms = getConsentForms(context);
		// User field numbers are 1-based while getUser and setUser take number-1, e.g. the default
		// U50 reads index 49.
		initialValue = selectedClip.getUser(consentFormLinks_userField-1);
		
		String linkType = System.getProperty("consent.linktosidecar");
		linkToSidecar = (linkType!=null && linkType.equals("true"));
	}

	public String getName() {
		return "Search for Forms";
	}

	public int getMenu() {
		// only ever invoked as a chained action
		return Command.DEFAULT_MENU;
	}

	public int getClipMode() {
		return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
	}

	public String getShortcut() {
		return null;
	}
	
	public CommandArgument[] getArguments() {
		
		// build a lookup hash from form name (without any .xml extension) to clip
		clipLookup = new HashMap<String, Clip>();
		List<String> refs = new ArrayList<String>();
		for (int i=0; i<consentForms.length; i++) {
			String ref = consentForms[i].getName();
			// A lower- or upper-case .xml suffix is stripped, e.g. "form1.xml" becomes "form1",
			// and two forms with the same stripped name appear twice in the list while the later
			// one wins in the lookup.
			if (ref.endsWith(".xml") || ref.endsWith(".XML")) {
				ref = ref.substring(0, ref.length()-4);
			}
			refs.add(ref);
			clipLookup.put(ref, consentForms[i]);
		}
		Collections.sort(refs);
		
		CommandArgument[] args = new CommandArgument[] { 
			new CommandArgument("Please select the required consent forms from the list by entering the start of a person's name", "label"),			
			new CommandArgument("Multiple Pick List", "multilist", refs.toArray(new String[refs.size()]))

		};
		args[1].initialValue = initialValue;
		return args;
	}
	
	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
		
		// we need to lookup clips from names
		String formReferences = params.arguments[1];
		// The multi-pick value is split on newlines, names missing from clipLookup are dropped,
		// and a null value links nothing.
		String[] refs = formReferences!=null ? formReferences.split("\n") : new String[0];
		List<Clip> linkedForms = new ArrayList<Clip>();
		for (int i=0; i<refs.length; i++) {
			Clip linkedForm = clipLookup.get(refs[i]);
			if (linkedForm!=null) {
				linkedForms.add(linkedForm);
			}		
		}
		
		
		CommandResponse response = new CommandResponse();
		response.resultMode = context.isWebClient() ? CommandResponse.RESULT_SAVE_CHANGES : CommandResponse.RESULT_UPDATE_CLIPS;
		response.clips = params.clips;
		
		// Every selected clip gets the same raw selection text, even when it is null, and the same
		// HTML, which is empty when no names resolved.
		for (int i=0; i<params.clips.length; i++) {
			// write the form references back into the linked forms field
			response.clips[i].setUser(consentFormLinks_userField-1, formReferences);
			// generate html..
			response.clips[i].setUser(consentFormHtml_userField-1, formatAsHtml(linkedForms));
		}
		
		return response;
	}
	
	private Clip[] getConsentForms(ClientContext context) throws Exception {
		// With the default U53 this gives andNot((clip.userFields[U53])isBlank()), so only clips
		// with a non-blank form-name field are returned.
		return context.performQuery("andNot((clip.userFields["+"U"+consentFormName_userField+"])isBlank())");
	}
	
	private ConsentFormField[] getConsentFormFields() {
		
		// parse values of specific user fields
		consentFormLinks_userField = Integer.parseInt(System.getProperty("consent.linkField", "U50").substring(1));
		consentFormHtml_userField = Integer.parseInt(System.getProperty("consent.htmlField", "U51").substring(1));
		consentFormName_userField = Integer.parseInt(System.getProperty("consent.nameField", "U53").substring(1));

		List<ConsentFormField> consentFormFields = new ArrayList<ConsentFormField>();
		
		// Entries use the same "title:Un" format, and the first one becomes the hyperlinked
		// column. A missing colon or non-numeric suffix throws while the command is being
		// constructed.
		String fieldSpec = System.getProperty("consent.displayFields", "Patient Name:U53,DOB:U54,Phone:U56,Zip:U58,Date:U59");
		String[] fields = fieldSpec.split(",");
		for (String field : fields) {
			String[] parts = field.split(":");
			String title = parts[0];
			int userField = Integer.parseInt(parts[1].substring(1));
			consentFormFields.add(new ConsentFormField(title, userField));			
		}
		
		return consentFormFields.toArray(new ConsentFormField[consentFormFields.size()]);
	}
	
	private String formatAsHtml(List<Clip> linkedForms) {
		
		StringBuilder sb = new StringBuilder();
		
		// With no linked forms the result is an empty string rather than an empty table.
		if (linkedForms.size()>0) {
		
			sb.append("<style>\n");
			sb.append("table.links { background: #999999; border-spacing: 1px;}\n");
			sb.append("table.links th { background: #333333; }\n");
			sb.append("table.links td { background: #222222; padding: 4px; }\n");
			sb.append("table.links td a { color: #0097FF; }\n");
			sb.append("</style>\n");
			
			sb.append("<table class=\"links\">\n");
			
			// First header row with field names in <th> cells...
			sb.append("<tr>");
			for (ConsentFormField field : consentFormFields) {
				sb.append("<th>").append(escapeHtml(field.title)).append("</th>");
			}
			sb.append("</tr>\n");
			
			// .. then columns for each form containing specified metadata values for the linked forms
			for (Clip linkedForm : linkedForms) {
				sb.append("<tr>");
				for (int i=0; i<consentFormFields.length; i++) {
					
					// Column 0 wraps its value in a link from buildUrl, and every value passes
					// through escapeHtml, which shows null as blank.
					ConsentFormField field = consentFormFields[i];
					sb.append("<td>");
					
					// first field is used with hyperlink, so we open anchor tag
					if (i==0) sb.append("<a href=\"").append(escapeHtml(buildUrl(linkedForm))).append("\">");
	
					// write user field value
					sb.append(escapeHtml(linkedForm.getUser(field.userField-1)));
					
					if (i==0) sb.append("</a>");
	
					sb.append("</td>");
					
				}
				sb.append("</tr>\n");
			}
			sb.append("</table>\n");
		}
		
		return sb.toString();
	}

	// escape metadata text so it cannot inject markup into the generated html
	private static String escapeHtml(String text) {
		if (text == null) return "";
		// The & is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private String buildUrl(Clip linkedForm) {
		if (linkToSidecar) {
			// the xml sidecar file is assumed to sit beside the .jpg/.png media file with the same base name
			String path = linkedForm.getMediaPath().replace(".jpg", ".xml").replace(".png", ".xml").replace('\\', '/');
			return "file://"+(path.startsWith("/") ? path : "/"+path);
		} else {
			return "catdv://clip/"+linkedForm.getClipID();
		}
	}
}
