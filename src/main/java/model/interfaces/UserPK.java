package model.interfaces;

import java.io.Serializable;

/**
 * The primary key of a user.
 */
public class UserPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long userId;

	public UserPK(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}
}
