package model.ejb.session;

import javax.naming.NamingException;

/**
 * Gives the home of the user and group session. There is no EJB container: the home is plain
 * Java, handed back as it is.
 */
public class UserGroupSessionUtil {

	private static final UserGroupSessionLocalHome HOME = new UserGroupSessionLocalHome();

	public static UserGroupSessionLocalHome getLocalHome() throws NamingException {
		return HOME;
	}
}
