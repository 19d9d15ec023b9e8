package model.interfaces;

import javax.ejb.RemoveException;

import model.Database;

/**
 * A group row, as the entity bean's local object gives it: getters of the row as it was read,
 * setData to write it, remove to delete it.
 */
public class GroupLocal {

	private GroupData data;

	GroupLocal(GroupData data) {
		this.data = data;
	}

	public Short getGroupId() {
		return data.getGroupId();
	}

	public String getName() {
		return data.getName();
	}

	public String getDescription() {
		return data.getDescription();
	}

	public Short getParentGroupId() {
		return data.getParentGroupId();
	}

	public String getExternalId() {
		return data.getExternalId();
	}

	public GroupData getData() {
		return data.clone();
	}

	/** Writes every value of data but the id to this group's row. */
	public void setData(GroupData data) {
		Short groupId = getGroupId();
		Database.update("UPDATE DIF_GROUP SET NAME = ?, DESCRIPTION = ?, INTERNAL = ?, PARENT_GROUP_ID = ?, BASE_GROUP = ?, EXTERNAL_ID = ? WHERE GROUP_ID = ?",
				data.getName(), data.getDescription(), data.getInternal(), data.getParentGroupId(), data.getBaseGroup(), data.getExternalId(), groupId);
		this.data = data.clone();
		this.data.setGroupId(groupId);
	}

	public void remove() throws RemoveException {
		Database.update("DELETE FROM DIF_USER_GROUP WHERE GROUP_ID = ?", getGroupId());
		Database.update("DELETE FROM DIF_GROUP WHERE GROUP_ID = ?", getGroupId());
	}
}
