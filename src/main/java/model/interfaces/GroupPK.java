/*
 * Wraps the group id that GroupLocalHome.findByPrimaryKey queries, which throws
 * ObjectNotFoundException when no row matches.
 */
package model.interfaces;

import java.io.Serializable;

/**
 * The primary key of a group.
 */
public class GroupPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Short groupId;

	public GroupPK(Short groupId) {
		this.groupId = groupId;
	}

	public Short getGroupId() {
		return groupId;
	}
}
