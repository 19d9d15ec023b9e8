package model.ejb.session;

import javax.ejb.CreateException;

/**
 * The home of the user and group session.
 */
public class UserGroupSessionLocalHome {

	public UserGroupSessionLocal create() throws CreateException {
		return new UserGroupSessionLocal();
	}
}
