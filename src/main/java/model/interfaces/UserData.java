/*
 * Holds the values of one DIF_USER row, boxed so that null means a NULL column. UserLocalHome.read
 * fills it by column name, and UserLocal.getData hands out clones. The session's updateUser reads
 * a null field here as "keep the stored value", whereas UserLocal.setData writes every field,
 * nulls included, so a partial instance must go through updateUser.
 */
package model.interfaces;

import java.io.Serializable;

/**
 * The values of a user row.
 */
public class UserData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long userId;
	private String loginName;
	private String userName;
	/**
	 * The form stored in the column: the session runs CryptoUtil.encript before setting it,
	 * UserLocalHome.create stores it as given, and getUser(login, encryptedPassword) compares
	 * against it directly.
	 */
	private String password;
	private String emailAddress;
	/**
	 * The user's own group; extra groups are DIF_USER_GROUP rows, and the session's group filter
	 * matches a user through either.
	 */
	private Short groupId;
	private Boolean internal;
	private Boolean suspension;
	private String externalId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Short getGroupId() {
		return groupId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public Boolean getInternal() {
		return internal;
	}

	public void setInternal(Boolean internal) {
		this.internal = internal;
	}

	public Boolean getSuspension() {
		return suspension;
	}

	public void setSuspension(Boolean suspension) {
		this.suspension = suspension;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	@Override
	public UserData clone() {
		try {
			return (UserData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
