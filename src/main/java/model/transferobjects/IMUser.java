/*
 * Carries one user between the identity-manager modules and the host as a serializable bean of
 * ids, login, name, password, e-mail and two flags. The UserData constructor copies every field,
 * and there is no password setter, so only that constructor can fill the password.
 */
package model.transferobjects;

import java.io.Serializable;

import model.interfaces.UserData;

/**
 * A user as the identity-manager modules hand it to the host.
 */
public class IMUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long userId;
	private Short groupId;
	private String loginName;
	private String userName;
	private String password;
	private String emailAddress;
	/**
	 * Nullable wrappers: the directory user service's create stores false for a null flag.
	 */
	private Boolean internal;
	private Boolean suspension;

	public IMUser() {
	}

	/**
	 * Dereferences data for each field, so a null argument throws NullPointerException.
	 */
	public IMUser(UserData data) {
		userId = data.getUserId();
		groupId = data.getGroupId();
		loginName = data.getLoginName();
		userName = data.getUserName();
		password = data.getPassword();
		emailAddress = data.getEmailAddress();
		internal = data.getInternal();
		suspension = data.getSuspension();
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Short getGroupId() {
		return groupId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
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

	/**
	 * Null for a bean built by the no-argument constructor.
	 */
	public String getPassword() {
		return password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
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
}
