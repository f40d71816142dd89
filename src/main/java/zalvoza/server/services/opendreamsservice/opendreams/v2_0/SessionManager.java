/*
 * Handles the two IOpenDreams operations: each binds the caller's bus login to the thread, checks
 * it against the registered users, then creates or reopens a named job session and returns its
 * reference. DRMAA permission and argument errors pass through unchanged, any other failure is
 * logged and turned into InternalException, and the thread's user id is cleared on every exit.
 */
package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import zalvoza.server.Server;
import zalvoza.server.services.loginservice.LoginService;
import zalvoza.server.services.openbusservice.OpenBusService;

import tecgraf.openbus.DRMAA.v2_0.DeniedByDrmsException;
import tecgraf.openbus.DRMAA.v2_0.InternalException;
import tecgraf.openbus.DRMAA.v2_0.InvalidArgumentException;
import tecgraf.openbus.DRMAA.v2_0.JobSession;
import tecgraf.openbus.opendreams.v2_0.IOpenDreamsPOA;

/**
 * Servant of the IOpenDreams facet. Job sessions are kept by name in a PersistentMap, so they
 * outlast the server.
 */
public class SessionManager extends IOpenDreamsPOA {

	public static final int UNSET_INTEGER = -1;
	public static final long UNSET_LONG = -1;

	private static final String SESSIONS_DIR = "sessions";

	/**
	 * Loaded from data/sessions/sessions under the default data dir when that file exists.
	 */
	private PersistentMap<String, OpenDreamsJobSession> sessions =
			new PersistentMap<String, OpenDreamsJobSession>(PersistentObject.generatePath(SESSIONS_DIR, "sessions"));

	/**
	 * @throws DeniedByDrmsException when userId is not a registered user.
	 */
	public static void checkUser(Object userId) throws DeniedByDrmsException {
		// String.valueOf maps a null id to "null", which is then checked as a login.
		if (!LoginService.getInstance().isUser(String.valueOf(userId))) {
			throw new DeniedByDrmsException("Usuário " + userId + " não cadastrado no ZALVOZA");
		}
	}

	@Override
	public JobSession createJobSession(String sessionName, String contact)
			throws DeniedByDrmsException, InvalidArgumentException, InternalException {
		try {
			String userId = OpenBusService.getInstance().initZalvoZaAccess();
			checkUser(userId);
			// Session names are unique across all users; a second create with the same name fails.
			if (sessions.containsKey(sessionName)) {
				throw new InvalidArgumentException("A sessão " + sessionName + " já existe.");
			}
			OpenDreamsJobSession session = new OpenDreamsJobSession(sessionName, contact, userId);
			// Stored before the reference is made, so a failure there still leaves the session
			// recorded.
			sessions.put(sessionName, session);
			return session.corbaObjectReference();
		} catch (DeniedByDrmsException | InvalidArgumentException e) {
			throw e;
		} catch (Throwable e) {
			String msg = "Erro na criação da sessão " + sessionName;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
		} finally {
			// Cleared in finally so the thread does not carry this caller's id into a later
			// request.
			OpenBusService.getInstance().finishZalvoZaAccess();
		}
	}

	@Override
	public JobSession openJobSession(String sessionName)
			throws DeniedByDrmsException, InvalidArgumentException, InternalException {
		try {
			checkUser(OpenBusService.getInstance().initZalvoZaAccess());
			if (!sessions.containsKey(sessionName)) {
				throw new InvalidArgumentException("A sessão " + sessionName + " não foi encontrada.");
			}
			OpenDreamsJobSession session = sessions.get(sessionName);
			// Called on each open, before the reference is returned.
			session.onResume();
			return session.corbaObjectReference();
		} catch (DeniedByDrmsException | InvalidArgumentException e) {
			throw e;
		} catch (Throwable e) {
			String msg = "Erro na abertura da sessão " + sessionName;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
		} finally {
			OpenBusService.getInstance().finishZalvoZaAccess();
		}
	}
}
