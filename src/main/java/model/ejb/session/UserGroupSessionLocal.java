package model.ejb.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import model.Database;
import model.exceptions.DIFModelException;
import model.interfaces.GroupData;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.interfaces.UserBMPData;
import model.interfaces.UserData;
import model.interfaces.UserDetailData;
import model.interfaces.UserGroupData;
import model.interfaces.UserLocal;
import model.interfaces.UserLocalHome;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;

import util.cripto.CryptoUtil;
import util.sql.OrderByClause;

/**
 * The user and group session: groups, users, their memberships and details, kept in the database.
 */
public class UserGroupSessionLocal {

	private final GroupLocalHome groups;

	private final UserLocalHome users;

	UserGroupSessionLocal() {
		try {
			groups = GroupUtil.getLocalHome();
			users = UserUtil.getLocalHome();
		} catch (NamingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A LIKE pattern that matches value as a substring, whatever its case and characters. */
	private static String contains(String value) {
		return "%" + value.toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	// Groups

	public void createGroup(String name, String description, Boolean internal, Short parentGroupId) throws CreateException, FinderException {
		GroupData data = new GroupData();
		data.setName(name);
		data.setDescription(description);
		data.setInternal(internal);
		data.setParentGroupId(parentGroupId);
		groups.create(data);
	}

	public void updateGroup(Short groupId, String name, String description, Boolean internal, Short parentGroupId) throws FinderException {
		GroupLocal group = groups.findByPrimaryKey(new GroupPK(groupId));
		GroupData data = group.getData();
		data.setName(name);
		data.setDescription(description);
		data.setInternal(internal);
		data.setParentGroupId(parentGroupId);
		group.setData(data);
	}

	public void deleteGroup(Short groupId) throws FinderException, RemoveException {
		groups.findByPrimaryKey(new GroupPK(groupId)).remove();
	}

	/** The group, or null when there is none. */
	public GroupData getGroup(Short groupId) throws FinderException {
		ArrayList<GroupData> found = groups.find("WHERE GROUP_ID = ?", groupId);
		return found.isEmpty() ? null : found.get(0);
	}

	public ArrayList<GroupData> getAllGroups() throws FinderException {
		return groups.find("ORDER BY GROUP_ID");
	}

	/** The groups without a parent. */
	public ArrayList<GroupData> getBaseGroups() throws FinderException {
		return groups.find("WHERE PARENT_GROUP_ID IS NULL ORDER BY GROUP_ID");
	}

	/** The id of the group's top-most ancestor, the group itself when it has no parent. */
	public Short getGroupBaseGroup(Short groupId) throws FinderException {
		GroupData group = groups.findByPrimaryKey(new GroupPK(groupId)).getData();
		while (group.getParentGroupId() != null) {
			group = groups.findByPrimaryKey(new GroupPK(group.getParentGroupId())).getData();
		}
		return group.getGroupId();
	}

	/** The groups whose parent is groupId. */
	public ArrayList<GroupData> getSubGroupsIncluded(Short groupId) throws FinderException {
		return groups.find("WHERE PARENT_GROUP_ID = ? ORDER BY GROUP_ID", groupId);
	}

	/** The groups whose name holds name, under the parent when it is given. */
	public ArrayList<GroupData> getGroupsByNameAndParentID(String name, Short parentId) throws FinderException {
		StringBuilder where = new StringBuilder("WHERE 1 = 1");
		ArrayList<Object> params = new ArrayList<Object>();
		if (name != null && !name.isEmpty()) {
			where.append(" AND LOWER(NAME) LIKE ?");
			params.add(contains(name));
		}
		if (parentId != null) {
			where.append(" AND PARENT_GROUP_ID = ?");
			params.add(parentId);
		}
		return groups.find(where + " ORDER BY GROUP_ID", params.toArray());
	}

	// Users

	/** Creates the user with its password encrypted. */
	public UserData createUser(String loginName, String userName, Short groupId, String password, Boolean internal, Boolean suspension) throws CreateException, FinderException {
		UserData data = new UserData();
		data.setLoginName(loginName);
		data.setUserName(userName);
		data.setGroupId(groupId);
		data.setPassword(CryptoUtil.encript(password));
		data.setInternal(internal);
		data.setSuspension(suspension);
		return users.create(data).getData();
	}

	/** Changes the values of user that are not null; a new password is stored encrypted. */
	public void updateUser(UserData user) throws FinderException {
		UserLocal local = users.findByPrimaryKey(new UserPK(user.getUserId()));
		UserData data = local.getData();
		if (user.getLoginName() != null)
			data.setLoginName(user.getLoginName());
		if (user.getUserName() != null)
			data.setUserName(user.getUserName());
		if (user.getPassword() != null)
			data.setPassword(CryptoUtil.encript(user.getPassword()));
		if (user.getEmailAddress() != null)
			data.setEmailAddress(user.getEmailAddress());
		if (user.getGroupId() != null)
			data.setGroupId(user.getGroupId());
		if (user.getInternal() != null)
			data.setInternal(user.getInternal());
		if (user.getSuspension() != null)
			data.setSuspension(user.getSuspension());
		if (user.getExternalId() != null)
			data.setExternalId(user.getExternalId());
		local.setData(data);
	}

	/** Deletes the user with its memberships and details. */
	public void deleteUser(Long userId) throws FinderException, RemoveException {
		users.findByPrimaryKey(new UserPK(userId)).remove();
	}

	/** The user, or null when there is none. */
	public UserData getUser(Long userId) throws FinderException {
		return first(users.find("WHERE USER_ID = ?", userId));
	}

	/** The user with this login, or null when there is none. */
	public UserData getUser(String loginName) throws FinderException {
		return first(users.find("WHERE LOGIN_NAME = ? ORDER BY USER_ID", loginName));
	}

	/** The user with this login and encrypted password, or null when there is none. */
	public UserData getUser(String loginName, String encryptedPassword) throws FinderException {
		return first(users.find("WHERE LOGIN_NAME = ? AND PASSWORD = ? ORDER BY USER_ID", loginName, encryptedPassword));
	}

	private static UserData first(ArrayList<UserBMPData> found) {
		return found.isEmpty() ? null : found.get(0);
	}

	public ArrayList<UserData> getUserByEmailAddress(String emailAddress) throws FinderException {
		return new ArrayList<UserData>(users.find("WHERE EMAIL_ADDRESS = ? ORDER BY USER_ID", emailAddress));
	}

	/**
	 * The users of the group (their own or by membership) whose name and login hold the given
	 * ones; a null or empty value, or a group id of null or 0, sets no condition. With orderBy,
	 * only its page.
	 */
	public ArrayList<UserData> getUser(Short groupId, String userName, String loginName, OrderByClause orderBy) throws FinderException {
		ArrayList<Object> params = new ArrayList<Object>();
		String where = userConditions(groupId, userName, loginName, params) + " ORDER BY USER_ID";
		if (orderBy != null) {
			where += " LIMIT ? OFFSET ?";
			params.add(orderBy.getRowsPerPage());
			params.add((orderBy.getPagerQuery().getNumList() - 1) * orderBy.getRowsPerPage());
		}
		return new ArrayList<UserData>(users.find(where, params.toArray()));
	}

	public int getUserCount(Short groupId, String userName, String loginName) throws FinderException {
		ArrayList<Object> params = new ArrayList<Object>();
		String where = userConditions(groupId, userName, loginName, params);
		return Database.query("SELECT COUNT(*) FROM DIF_USER " + where, rs -> rs.getInt(1), params.toArray()).get(0);
	}

	private static String userConditions(Short groupId, String userName, String loginName, ArrayList<Object> params) {
		StringBuilder where = new StringBuilder("WHERE 1 = 1");
		if (groupId != null && groupId.intValue() != 0) {
			where.append(" AND (GROUP_ID = ? OR USER_ID IN (SELECT USER_ID FROM DIF_USER_GROUP WHERE GROUP_ID = ?))");
			params.add(groupId);
			params.add(groupId);
		}
		if (userName != null && !userName.isEmpty()) {
			where.append(" AND LOWER(USER_NAME) LIKE ?");
			params.add(contains(userName));
		}
		if (loginName != null && !loginName.isEmpty()) {
			where.append(" AND LOWER(LOGIN_NAME) LIKE ?");
			params.add(contains(loginName));
		}
		return where.toString();
	}

	// Memberships

	public void addGroupUser(Short groupId, Long userId) throws FinderException {
		Database.update("INSERT INTO DIF_USER_GROUP (USER_ID, GROUP_ID) VALUES (?, ?)", userId, groupId);
	}

	public void removeGroupUser(Short groupId, Long userId) throws FinderException, RemoveException {
		Database.update("DELETE FROM DIF_USER_GROUP WHERE USER_ID = ? AND GROUP_ID = ?", userId, groupId);
	}

	/** The membership rows of the user, which leave out its own group. */
	public ArrayList<UserGroupData> getUserGroups(Long userId) throws FinderException {
		return Database.query("SELECT GROUP_ID FROM DIF_USER_GROUP WHERE USER_ID = ? ORDER BY GROUP_ID", rs -> new UserGroupData(rs.getObject(1, Short.class)), userId);
	}

	// Details

	public ArrayList<UserDetailData> getUserDetails(Long userId) throws FinderException {
		return Database.query("SELECT DETAIL_KEY, DETAIL_VALUE FROM DIF_USER_DETAIL WHERE USER_ID = ? ORDER BY DETAIL_KEY", rs -> new UserDetailData(rs.getString(1), rs.getString(2)), userId);
	}

	/** Adds the details to the user; a key that the user already has fails. */
	public void createDetails(Long userId, HashMap<String, String> details) throws DIFModelException, FinderException {
		for (UserDetailData detail : getUserDetails(userId)) {
			if (details.containsKey(detail.getKey())) {
				throw new DIFModelException("The user " + userId + " already has the detail " + detail.getKey());
			}
		}
		for (Map.Entry<String, String> detail : details.entrySet()) {
			Database.update("INSERT INTO DIF_USER_DETAIL (USER_ID, DETAIL_KEY, DETAIL_VALUE) VALUES (?, ?, ?)", userId, detail.getKey(), detail.getValue());
		}
	}

	/** Changes the value of a detail; a key that the user lacks fails. */
	public void updateDetail(Long userId, String key, String value) throws DIFModelException, FinderException {
		if (Database.update("UPDATE DIF_USER_DETAIL SET DETAIL_VALUE = ? WHERE USER_ID = ? AND DETAIL_KEY = ?", value, userId, key) == 0) {
			throw new DIFModelException("The user " + userId + " has no detail " + key);
		}
	}

	/** The users that have every one of the details. */
	public ArrayList<UserBMPData> getUsers(HashMap<String, String> details) throws FinderException {
		StringBuilder where = new StringBuilder("WHERE 1 = 1");
		ArrayList<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, String> detail : details.entrySet()) {
			where.append(" AND USER_ID IN (SELECT USER_ID FROM DIF_USER_DETAIL WHERE DETAIL_KEY = ? AND DETAIL_VALUE = ?)");
			params.add(detail.getKey());
			params.add(detail.getValue());
		}
		return users.find(where + " ORDER BY USER_ID", params.toArray());
	}
}
