package model.interfaces;

import javax.naming.NamingException;

/**
 * Gives the home of the user detail rows. There is no EJB container: the home is plain Java,
 * handed back as it is.
 */
public class UserDetailBMPUtil {

	private static final UserDetailBMPLocalHome HOME = new UserDetailBMPLocalHome();

	public static UserDetailBMPLocalHome getLocalHome() throws NamingException {
		return HOME;
	}
}
