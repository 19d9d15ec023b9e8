package model.interfaces;

import java.io.Serializable;

/**
 * A membership row: a user in a group other than its own.
 */
public class UserGroupData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Short groupId;

	public UserGroupData(Short groupId) {
		this.groupId = groupId;
	}

	public Short getGroupId() {
		return groupId;
	}
}
