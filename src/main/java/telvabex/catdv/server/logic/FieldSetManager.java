package telvabex.catdv.server.logic;

import java.nio.charset.StandardCharsets;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.model.FieldSet;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SSettings;
import telvabex.util.Util;

/**
 * Field sets are kept as settings rows of type FIELD_SET for their group; the value is the field
 * set's text (UTF-8) and the group's default set is named "default".
 */
public class FieldSetManager {

	public static final short FIELD_SET = 1;

	/**
	 * @return the group's default field set (or, with defaultSet false, its first one), or null
	 */
	public static FieldSet getFieldSet(CatDVRequestContext context, boolean defaultSet, int groupID) {
		SQLRepository repository = context.getRepository();
		// the brief list is empty outside enterprise mode, where there are no settings
		for (SSettings brief : repository.getSettingsBrief()) {
			if (brief.type == FIELD_SET && brief.groupID == groupID && (!defaultSet || brief.name.equals("default"))) {
				SSettings settings = repository.getSettings(brief.ID);
				return new FieldSet(new String(settings.value, StandardCharsets.UTF_8));
			}
		}
		return null;
	}

	/**
	 * @return the user field definitions, U1 first (null for an unnamed field), or null without a field set
	 */
	public static UserFieldDefinition[] extractUserFieldDefinitions(FieldSet fieldSet) {
		if (fieldSet == null)
			return null;
		String[] names = Util.splitLines(fieldSet.definitions);
		UserFieldDefinition[] definitions = new UserFieldDefinition[names.length];
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().length() > 0)
				definitions[i] = new UserFieldDefinition(names[i].trim());
		}
		return definitions;
	}
}
