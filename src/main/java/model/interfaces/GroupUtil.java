package model.interfaces;

import javax.naming.NamingException;

/**
 * Gives the home of the group rows. There is no EJB container: the home is plain Java, handed
 * back as it is.
 */
public class GroupUtil {

	private static final GroupLocalHome HOME = new GroupLocalHome();

	public static GroupLocalHome getLocalHome() throws NamingException {
		return HOME;
	}
}
