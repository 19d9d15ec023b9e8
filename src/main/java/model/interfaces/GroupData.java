/*
 * Holds the values of one DIF_GROUP row, with boxed fields so that null stands for a NULL column.
 * GroupLocalHome.read fills every field from a result set by column name, and GroupLocal.setData
 * writes all of them back except the id. GroupLocal hands out and stores clones, so edits to a
 * returned copy reach the database only through setData.
 */
package model.interfaces;

import java.io.Serializable;

/**
 * The values of a group row.
 */
public class GroupData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Short groupId;
	private String name;
	private String description;
	private Boolean internal;
	private Short parentGroupId;
	/**
	 * BASE_GROUP column; the session's createGroup and updateGroup never set it, and updateGroup
	 * keeps the stored value because it edits a copy read back through getData.
	 */
	private Short baseGroup;
	private String externalId;

	public Short getGroupId() {
		return groupId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getInternal() {
		return internal;
	}

	public void setInternal(Boolean internal) {
		this.internal = internal;
	}

	public Short getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(Short parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public Short getBaseGroup() {
		return baseGroup;
	}

	public void setBaseGroup(Short baseGroup) {
		this.baseGroup = baseGroup;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	@Override
	public GroupData clone() {
		try {
			return (GroupData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
