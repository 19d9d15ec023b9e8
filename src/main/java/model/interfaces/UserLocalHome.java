package model.interfaces;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import model.Database;

/**
 * The home of the user rows: creates and finds them.
 */
public class UserLocalHome {

	/**
	 * Inserts a row with the values of data, the password as it is given; the database gives its
	 * id, unless data has one.
	 */
	public UserBMPLocal create(UserData data) throws CreateException {
		UserData created = data.clone();
		if (data.getUserId() != null) {
			// a row restored with the id that it had
			Database.update("INSERT INTO DIF_USER (USER_ID) VALUES (?)", data.getUserId());
			UserBMPLocal restored = new UserBMPLocal(created);
			restored.setData(data);
			return restored;
		}
		created.setUserId(Database.insert("INSERT INTO DIF_USER (LOGIN_NAME, USER_NAME, PASSWORD, EMAIL_ADDRESS, GROUP_ID, INTERNAL, SUSPENSION, EXTERNAL_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				data.getLoginName(), data.getUserName(), data.getPassword(), data.getEmailAddress(), data.getGroupId(), data.getInternal(), data.getSuspension(), data.getExternalId()));
		return new UserBMPLocal(created);
	}

	public UserBMPLocal findByPrimaryKey(UserPK pk) throws FinderException {
		ArrayList<UserBMPData> users = find("WHERE USER_ID = ?", pk.getUserId());
		if (users.isEmpty()) {
			throw new ObjectNotFoundException("There is no user " + pk.getUserId());
		}
		return new UserBMPLocal(users.get(0));
	}

	/** The rows that the clause (a WHERE, ORDER BY and paging with parameters) selects. */
	public ArrayList<UserBMPData> find(String clause, Object... params) {
		return Database.query("SELECT * FROM DIF_USER " + clause, UserLocalHome::read, params);
	}

	private static UserBMPData read(ResultSet rs) throws SQLException {
		UserBMPData data = new UserBMPData();
		data.setUserId(rs.getObject("USER_ID", Long.class));
		data.setLoginName(rs.getString("LOGIN_NAME"));
		data.setUserName(rs.getString("USER_NAME"));
		data.setPassword(rs.getString("PASSWORD"));
		data.setEmailAddress(rs.getString("EMAIL_ADDRESS"));
		data.setGroupId(rs.getObject("GROUP_ID", Short.class));
		data.setInternal(rs.getObject("INTERNAL", Boolean.class));
		data.setSuspension(rs.getObject("SUSPENSION", Boolean.class));
		data.setExternalId(rs.getString("EXTERNAL_ID"));
		return data;
	}
}
