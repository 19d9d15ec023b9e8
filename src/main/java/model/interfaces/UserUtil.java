package model.interfaces;

import javax.naming.NamingException;

/**
 * Gives the home of the user rows. There is no EJB container: the home is plain Java, handed back
 * as it is.
 */
public class UserUtil {

	private static final UserLocalHome HOME = new UserLocalHome();

	public static UserLocalHome getLocalHome() throws NamingException {
		return HOME;
	}
}
