package model.interfaces;

import javax.ejb.RemoveException;

import model.Database;

/**
 * A user row, as the entity bean's local object gives it: getters of the row as it was read,
 * setData to write it, remove to delete it with its memberships and details.
 */
public class UserLocal {

	private UserData data;

	UserLocal(UserData data) {
		this.data = data;
	}

	public Long getUserId() {
		return data.getUserId();
	}

	public Short getGroupId() {
		return data.getGroupId();
	}

	public String getExternalId() {
		return data.getExternalId();
	}

	public UserData getData() {
		return data.clone();
	}

	/** Writes every value of data but the id to this user's row. */
	public void setData(UserData data) {
		Long userId = getUserId();
		Database.update("UPDATE DIF_USER SET LOGIN_NAME = ?, USER_NAME = ?, PASSWORD = ?, EMAIL_ADDRESS = ?, GROUP_ID = ?, INTERNAL = ?, SUSPENSION = ?, EXTERNAL_ID = ? WHERE USER_ID = ?",
				data.getLoginName(), data.getUserName(), data.getPassword(), data.getEmailAddress(), data.getGroupId(), data.getInternal(), data.getSuspension(), data.getExternalId(), userId);
		this.data = data.clone();
		this.data.setUserId(userId);
	}

	public void remove() throws RemoveException {
		Database.update("DELETE FROM DIF_USER_DETAIL WHERE USER_ID = ?", getUserId());
		Database.update("DELETE FROM DIF_USER_GROUP WHERE USER_ID = ?", getUserId());
		Database.update("DELETE FROM DIF_USER WHERE USER_ID = ?", getUserId());
	}
}
