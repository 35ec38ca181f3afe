/*
 * Copies each value of an SCatalog into a public field that the serializer sends as JSON. The
 * values are taken unchanged, with the same names, so the object only reshapes a stored catalog
 * for clients.
 */
package telvabex.catdv.restapi.dto;

import telvabex.catdv.shared.SCatalog;

/**
 * A catalog as the REST API sends it.
 */
public class Catalog
{
	public int ID;
	public String name;
	public String comment;
	public int groupID;
	public String groupName;
	public Integer userID;
	public String userName;
	public String whoCreated;
	public long whenCreated;
	public long whenSaved;

	public Catalog(SCatalog catalog)
	{
		ID = catalog.ID;
		name = catalog.name;
		comment = catalog.comment;
		groupID = catalog.groupID;
		groupName = catalog.groupName;
		userID = catalog.userID;
		userName = catalog.userName;
		whoCreated = catalog.whoCreated;
		whenCreated = catalog.whenCreated;
		whenSaved = catalog.whenSaved;
	}
}
