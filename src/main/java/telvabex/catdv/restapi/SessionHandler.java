/*
 * Handles the logon state of a web session. POST checks the name and password with LDAPManager,
 * which reads and saves users on the session's repository through the callback, and then records
 * the user on the repository and on the Session. GET reports those values, and DELETE ends the
 * HTTP session.
 */
package telvabex.catdv.restapi;

import java.util.List;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.logic.LDAPManager.LDAPException;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.AccessDeniedException;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * session: POST {username, password} logs on through the directory (LDAPManager), and the user
 * then owns the session's repository; GET answers who is logged on; DELETE logs off.
 */
class SessionHandler extends SerializedRequestHandler<CatDVRequestContext> {

	@Override
	public boolean requiresIdentity(CatDVRequestContext context) {
		// False, so that in enterprise mode an anonymous session can still reach this endpoint to
		// log on.
		return false;
	}

	@Override
	protected Object processGet(CatDVRequestContext context) {
		return user(context.getLoggedInUserId(), context.getLoggedInUserName());
	}

	private static JSONObject user(int userID, String userName) {
		JSONObject user = new JSONObject();
		user.put("userID", userID);
		user.put("userName", userName);
		return user;
	}

	@Override
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception {
		JSONObject body = (JSONObject) postObject;
		final SQLRepository repository = context.getRepository();
		SUser user;
		try {
			user = LDAPManager.logon(body.getString("username"), body.getString("password"), new LDAPManager.LDAPCallback() {
				public int saveUser(SUser user) {
					// An ID of -1 marks a user the repository lacks, which then gets a fresh ID
					// and is inserted; any other ID replaces the stored user.
					if (user.ID == -1) {
						user.ID = repository.getNextID();
						repository.insertUser(user);
					}
					else
						repository.replaceUser(user);
					return user.ID;
				}

				public List<SRole> getRoles(int limit) {
					return repository.getRoles(limit);
				}

				public SUser getUser(String name) {
					return repository.getUser(name);
				}

				public void logError(String summary, String details) {
					repository.logAction(-1, -1, summary, details, 2);
				}
			});
		}
		catch (LDAPException e) {
			// A failed logon answers access denied with the directory's message, and the steps
			// below that set the user are skipped.
			throw new AccessDeniedException(e.getMessage());
		}
		repository.setUser(user.name);
		repository.setLogUser(user.name, null);
		// CatDVRESTService reads this name into each later request context.
		CatDVRESTService.Session.of(context).userName = user.name;
		return user(user.ID, user.name);
	}

	@Override
	protected Object processDelete(CatDVRequestContext context) {
		// Invalidating unbinds the Session attribute, whose valueUnbound closes the plug-in
		// session and disconnects the repository.
		context.getRequest().getSession().invalidate();
		return null;
	}
}
