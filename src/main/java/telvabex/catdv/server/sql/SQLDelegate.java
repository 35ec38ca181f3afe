package telvabex.catdv.server.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;

/**
 * The plug-in framework's access to one repository. Each call holds the repository locked for its
 * work, unless the caller (a web request) has locked it already, and may act for another user.
 */
public class SQLDelegate
{
	private final SQLRepository repository;
	/** -1: the repository's own user. */
	private final int userID;

	public SQLDelegate(SQLRepository repository)
	{
		this(repository, -1);
	}

	private SQLDelegate(SQLRepository repository, int userID)
	{
		this.repository = repository;
		this.userID = userID;
	}

	/** The same repository, with enterprise access control applied for the given user. */
	public SQLDelegate forUser(int userID)
	{
		return new SQLDelegate(repository, userID);
	}

	public boolean isEnterprise()
	{
		return repository.isEnterprise;
	}

	public int getUserID()
	{
		return userID >= 0 ? userID : repository.getUserID();
	}

	public String getDatabaseURL()
	{
		return repository.dbUrl;
	}

	/** The first group the user has a permission on; null outside enterprise or without a user. */
	public SGroup getUserGroup()
	{
		int user = getUserID();
		return !isEnterprise() || user < 0 ? null : run(() -> repository.getGroups(user).stream().findFirst().orElse(null));
	}

	/** The distinct values of an attribute in a catalog, or in every catalog the user may read (catalogID -1). */
	public String[] getDistinctValues(int attrID, int catalogID)
	{
		return run(() -> repository.getDistinctValues(attrID, catalogID, -1).toArray(new String[0]));
	}

	/**
	 * Runs the query. cutoff (milliseconds, 0 for none) leaves out clips not modified since; with
	 * listOmitted they are listed as ID-only placeholders. Metaclip members that only their
	 * metaclip matched are fetched too.
	 */
	public SResultSet performQuery(QueryDefinition query, boolean listOmitted, long cutoff)
	{
		return run(() -> {
			repository.prepareSearch(query);
			List<SClip> clips = repository.getQueryClips(cutoff);
			if (listOmitted)
				clips.addAll(repository.getQueryOmittedClips(cutoff));
			List<SSourceMedia> medias = repository.getQuerySourceMedias(cutoff);
			List<SCatalog> catalogs = repository.getQueryCatalogs(cutoff);
			List<SMetaclipMember> members = repository.getQueryMetaclipMembers(cutoff);
			Set<Integer> found = clips.stream().map(c -> c.ID).collect(Collectors.toSet());
			int[] missing = members.stream().mapToInt(m -> m.subclipID).filter(id -> !found.contains(id)).distinct().toArray();
			if (missing.length > 0) {
				repository.prepareSearchById(missing);
				clips.addAll(repository.getQueryClips(0));
				medias.addAll(repository.getQuerySourceMedias(0));
				catalogs.addAll(repository.getQueryCatalogs(0));
			}
			SResultSet rs = new SResultSet();
			rs.clips = clips.toArray(new SClip[0]);
			rs.sourceMedias = medias.toArray(new SSourceMedia[0]);
			rs.catalogs = catalogs.toArray(new SCatalog[0]);
			rs.metaclipMembers = members.toArray(new SMetaclipMember[0]);
			return rs;
		});
	}

	/**
	 * Writes the changed media and clips. A clip changed meanwhile by someone else (another seqNo)
	 * or deleted is not written; its stored copy (or itself, if deleted) comes back in updatedClips.
	 */
	public SFailedChanges publishChanges(SChangeSet changes)
	{
		return run(() -> {
			int saved = 0;
			for (SSourceMedia media : changes.changedMedias)
				if (repository.replaceSourceMedia(media) == null)
					saved++;
			List<SClip> failed = new ArrayList<SClip>();
			for (SClip clip : changes.changedClips) {
				SClip current = repository.replaceClip(clip);
				if (current == null)
					saved++;
				else
					failed.add(current);
			}
			SFailedChanges result = new SFailedChanges();
			result.updatedClips = failed.toArray(new SClip[0]);
			result.message = "Saved " + saved + " of " + (changes.changedMedias.length + changes.changedClips.length) + " change(s)";
			return result;
		});
	}

	/** The server's housekeeping, at start and once a day, and its roles check: locked like the plug-ins' calls. */
	public String performHousekeeping()
	{
		return run(repository::performHousekeeping);
	}

	public void validateRoles()
	{
		run(() -> {
			repository.validateRoles();
			return null;
		});
	}

	private <T> T run(Supplier<T> work)
	{
		synchronized (repository) {
			boolean lock = repository.dbConn == null;
			if (lock)
				repository.lock();
			int oldUser = repository.clientUserID, oldRole = repository.clientRoleID;
			try {
				if (userID >= 0)
					repository.setUserDirect(userID);
				return work.get();
			} finally {
				if (userID >= 0)
					repository.setUserDirect(oldUser, oldRole);
				if (lock)
					repository.unlock();
			}
		}
	}
}
