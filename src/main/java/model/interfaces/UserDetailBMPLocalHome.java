package model.interfaces;

import java.util.Collection;

import javax.ejb.FinderException;

import model.Database;

/**
 * The home of the user detail rows.
 */
public class UserDetailBMPLocalHome {

	/**
	 * One handle per stored key, in whatever order the database returns, since there is no ORDER
	 * BY; an unknown user gives an empty list.
	 */
	public Collection<UserDetailBMPLocal> findByUser(Long userId) throws FinderException {
		return Database.query("SELECT DETAIL_KEY FROM DIF_USER_DETAIL WHERE USER_ID = ?", rs -> new UserDetailBMPLocal(userId, rs.getString(1)), userId);
	}
}
