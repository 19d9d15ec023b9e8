/*
 * Declares the user operations of an identity-manager module, with users keyed by Long ids and
 * group ids as Short, matching GroupService. Users can be created from scratch with a password,
 * from a login on the external system, or from a user the internal store already holds.
 * Memberships are kept with addGroup and removeGroup, and getGroups lists them.
 */
package modules.identitymanager.interfaces;

import java.util.ArrayList;

import model.transferobjects.IMUser;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

import util.sql.OrderByClause;

/**
 * The users of an identity-manager module.
 */
public interface UserService {

	void addGroup(Short groupId, Long userId) throws LDAPOperationException;

	Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws LDAPOperationException;

	/**
	 * Takes the same group, name and login filters as getByGroupIdAndUserAndLogin, without paging.
	 */
	int count(Short groupId, String username, String loginname) throws LDAPOperationException;

	IMUser create(IMUser userData, String newPassword) throws LDAPOperationException;

	IMUser createBasedInExternalUser(String login, Short groupId) throws LDAPOperationException;

	void createBasedInInternalUser(Long userId) throws LDAPOperationException;

	ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String username, String loginname, OrderByClause orderBy) throws LDAPOperationException;

	IMUser getById(Long userId) throws LDAPOperationException;

	IMUser getByLoginname(String loginName) throws LDAPOperationException;

	/**
	 * The DIF tests expect null, not an exception, for a wrong, empty or null password.
	 */
	IMUser getByLoginnameAndPassword(String loginName, String password) throws LDAPOperationException;

	ArrayList<Short> getGroups(Long userId) throws LDAPOperationException;

	String getUserPassword(Long userId) throws LDAPOperationException;

	ArrayList<IMUser> getUsersByEmail(String email) throws LDAPOperationException;

	void remove(Long userId) throws LDAPOperationException;

	void removeGroup(Short groupId, Long userId) throws LDAPOperationException;

	void update(IMUser imUser) throws LDAPOperationException;

	void updatePassword(Long userId, String newPassword) throws LDAPOperationException;
}
