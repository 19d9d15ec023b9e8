/*
 * Names one DIF_USER_DETAIL row by user id and key without holding its value; remove deletes the
 * row with exactly that pair.
 */
package model.interfaces;

import javax.ejb.RemoveException;

import model.Database;

/**
 * One detail row of a user.
 */
public class UserDetailBMPLocal {

	private final Long userId;
	private final String key;

	UserDetailBMPLocal(Long userId, String key) {
		this.userId = userId;
		this.key = key;
	}

	public void remove() throws RemoveException {
		Database.update("DELETE FROM DIF_USER_DETAIL WHERE USER_ID = ? AND DETAIL_KEY = ?", userId, key);
	}
}
