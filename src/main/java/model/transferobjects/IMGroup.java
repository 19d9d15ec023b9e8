/*
 * Carries the five group values the host sees, copied from a GroupData or set one by one. It drops
 * baseGroup and externalId, so converting back cannot restore them.
 */
package model.transferobjects;

import java.io.Serializable;

import model.interfaces.GroupData;

/**
 * A group as the identity-manager modules hand it to the host; groups sort by name.
 */
public class IMGroup implements Serializable, Comparable<IMGroup> {

	private static final long serialVersionUID = 1L;

	private Short groupId;
	private String name;
	private String description;
	private Boolean internal;
	private Short parentGroupId;

	public IMGroup() {
	}

	public IMGroup(GroupData data) {
		groupId = data.getGroupId();
		name = data.getName();
		description = data.getDescription();
		internal = data.getInternal();
		parentGroupId = data.getParentGroupId();
	}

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

	@Override
	public int compareTo(IMGroup other) {
		return name.compareTo(other.name);
	}
}
