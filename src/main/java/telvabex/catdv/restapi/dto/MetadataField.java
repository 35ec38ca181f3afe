package telvabex.catdv.restapi.dto;

/**
 * One named value, as API version 1 sends user fields and media metadata.
 */
public class MetadataField
{
	public String name;
	public String value;

	public MetadataField(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
