package modules.identitymanager.implementation.masterimpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLHandshakeException;

import model.ejb.session.UserGroupSessionUtil;
import model.exceptions.DIFModelException;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupLocal;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.interfaces.UserBMPData;
import model.interfaces.UserBMPLocal;
import model.interfaces.UserBMPUtil;
import model.interfaces.UserData;
import model.interfaces.UserDetailData;
import model.interfaces.UserLocal;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMUser;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.dif.presentation.stages.AbstractErrorHandler;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationSSLException;

import util.sql.OrderByClause;

/**
 * The user service of a directory: each user is a database row whose external id is the DN of its
 * directory entry, which holds its login, name, e-mail and password; a group lists its users in a
 * member attribute. A directory's service gives its own names to the constructor.
 */
public abstract class UserServiceLdapImpl extends UserServiceMasterImpl {

	private static final String MAIL_ATTRIBUTE = "mail";

	private static final String PASSWORD_ATTRIBUTE = "userPassword";

	private static final String READ_ONLY_MESSAGE = "Operation not allowed. Ldap properties in read only mode.";

	/** The attribute of a user entry's DN, which holds the login. */
	private final String dnAttribute;

	private final String loginAttribute;

	private final String nameAttribute;

	/** The object classes of a new user entry. */
	private final String[] objectClasses;

	/** The filter component of a group entry, such as "objectClass=group". */
	private final String groupIdentifier;

	/** The attribute of a group entry that lists its users' DNs. */
	private final String memberAttribute;

	/**
	 * For a service that writes all of the user logic itself.
	 */
	protected UserServiceLdapImpl() {
		this(null, null, null, null, null, null);
	}

	protected UserServiceLdapImpl(String dnAttribute, String loginAttribute, String nameAttribute, String[] objectClasses, String groupIdentifier, String memberAttribute) {
		this.dnAttribute = dnAttribute;
		this.loginAttribute = loginAttribute;
		this.nameAttribute = nameAttribute;
		this.objectClasses = objectClasses;
		this.groupIdentifier = groupIdentifier;
		this.memberAttribute = memberAttribute;
	}

	/**
	 * Escapes the characters that have a special meaning inside an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private static void checkWritable() throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(READ_ONLY_MESSAGE);
		}
	}

	private String calculateDN(String login) {
		return dnAttribute + "=" + Rdn.escapeValue(login) + "," + LDAPConfigurations.getUsersBaseDN();
	}

	private List<SearchResult> searchUsers(LdapContext ctx, String filter) throws NamingException, IOException {
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getUsersBaseDN(), "(&(" + getLDAPUserIdentifier() + ")" + filter + ")");
	}

	private List<SearchResult> searchGroupsOf(LdapContext ctx, String userDN) throws NamingException, IOException {
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getBaseDN(), "(&(" + groupIdentifier + ")(" + memberAttribute + "=" + escapeFilterValue(userDN) + "))");
	}

	/** The attributes of a new user entry. */
	private Attributes newEntry(String login, String userName, String email, Short groupId, String password) throws NamingException, FinderException {
		Attributes attrs = new BasicAttributes(true);
		Attribute oc = new BasicAttribute("objectClass");
		for (String objectClass : objectClasses) {
			oc.add(objectClass);
		}
		attrs.put(oc);
		attrs.put(loginAttribute, login);
		attrs.put("cn", login);
		attrs.put(nameAttribute, userName);
		attrs.put(MAIL_ATTRIBUTE, (email == null) ? " " : email);
		attrs.put(PASSWORD_ATTRIBUTE, password);

		String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();
		if (userDnProfile != null && !"".equals(userDnProfile) && groupId != null) {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			attrs.put(userDnProfile, group.getExternalId());
		}
		return attrs;
	}

	private void modify(String dn, ModificationItem... mods) throws NamingException {
		LdapContext ctx = LDAPUtils.getDirContext();
		try {
			ctx.modifyAttributes(dn, mods);
		} finally {
			ctx.close();
		}
	}

	/** The user's details, kept so that a removal that the directory refuses gives them back. */
	protected static HashMap<String, String> backupDetails(Long userId) throws NamingException, CreateException, FinderException {
		HashMap<String, String> details = new HashMap<String, String>();
		for (UserDetailData detail : UserGroupSessionUtil.getLocalHome().create().getUserDetails(userId)) {
			details.put(detail.getKey(), detail.getValue());
		}
		return details;
	}

	/**
	 * Adds the user to the member attribute of the group's entry.
	 */
	public void addGroup(Short groupId, Long userId) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			modify(group.getExternalId(), new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(memberAttribute, user.getExternalId())));
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * The entry with this login, once a bind with the password succeeded; null for an unknown
	 * login.
	 */
	private SearchResult authenticateOnExternalSystem(String loginName, String password) throws LDAPOperationException {
		try {
			SearchResult searchResult = getByLogin(loginName);
			if (searchResult != null) {
				LDAPUtils.login(searchResult.getNameInNamespace(), password).close();
			}
			return searchResult;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Whether the credentials bind on the directory; any failure answers false.
	 */
	public Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws LDAPOperationException {
		try {
			return authenticateOnExternalSystem(loginName, password) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The user of the entry, with the row's id and group.
	 */
	protected IMUser convertLDAPtoIM(Long userId, Short groupId, Attributes userAttributes) throws NamingException, FinderException, LDAPOperationException {
		IMUser user = new IMUser();
		user.setUserId(userId);
		user.setGroupId(verifyGroupIdFromUserDnProfile(groupId, userAttributes));
		user.setLoginName((String) userAttributes.get(loginAttribute).get());
		user.setUserName((String) userAttributes.get(nameAttribute).get());
		Attribute mail = userAttributes.get(MAIL_ATTRIBUTE);
		user.setEmailAddress((mail == null) ? null : (String) mail.get());
		return user;
	}

	public int count(Short groupId, String username, String loginname) throws LDAPOperationException {
		return getByGroupIdAndUserAndLogin(groupId, username, loginname, null).size();
	}

	/**
	 * Creates the database row, the directory entry and the membership of the user's group. The
	 * row is removed again when the directory refuses.
	 */
	public IMUser create(IMUser userData, String password) throws LDAPOperationException {
		checkWritable();
		try {
			String userDN = calculateDN(userData.getLoginName());

			// The row keeps placeholders for the name and password, which the entry holds.
			UserBMPData data = new UserBMPData();
			data.setGroupId(userData.getGroupId());
			data.setLoginName(userData.getLoginName());
			data.setUserName(" ");
			data.setPassword(" ");
			data.setInternal(userData.getInternal() == null ? false : userData.getInternal().booleanValue());
			data.setSuspension(userData.getSuspension() == null ? false : userData.getSuspension().booleanValue());
			data.setEmailAddress((userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
			data.setExternalId(userDN);
			UserBMPLocal newUser = UserBMPUtil.getLocalHome().create(data);

			userData.setUserId(newUser.getUserId());
			boolean entryMade = false;

			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				ctx.createSubcontext(userDN, newEntry(userData.getLoginName(), userData.getUserName(), userData.getEmailAddress(), userData.getGroupId(), password));
				ctx.close();
				entryMade = true;

				addGroup(userData.getGroupId(), userData.getUserId());
			} catch (Exception e) {
				try {
					newUser.remove();
					if (entryMade) {
						LdapContext ctx = LDAPUtils.getDirContext();
						ctx.destroySubcontext(userDN);
						ctx.close();
					}
				} catch (EJBException | RemoveException e1) {
					throw new LDAPOperationException(e);
				}
				SSLHandshakeException sslHandShakeException = (SSLHandshakeException) AbstractErrorHandler.getExceptionWithinStack(SSLHandshakeException.class, e);
				if (sslHandShakeException != null) {
					throw new LDAPOperationSSLException(sslHandShakeException);
				}
				throw new LDAPOperationException(e);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
		return userData;
	}

	/**
	 * Creates the database row of a user that stands in the directory.
	 */
	public IMUser createBasedInExternalUser(String login, Short groupId) throws LDAPOperationException {
		checkWritable();
		try {
			SearchResult result = getByLogin(login);
			if (result == null) {
				throw new LDAPOperationException("Does not exist an user with this login");
			}

			UserBMPData data = new UserBMPData();
			data.setGroupId(groupId);
			data.setLoginName(login);
			data.setUserName(" ");
			data.setPassword(" ");
			data.setInternal(false);
			data.setSuspension(false);
			data.setEmailAddress(" ");
			data.setExternalId(result.getNameInNamespace());
			UserBMPLocal newUser = UserBMPUtil.getLocalHome().create(data);

			IMUser imUser = convertLDAPtoIM(newUser.getUserId(), newUser.getGroupId(), result.getAttributes());
			((Context) result.getObject()).close();
			return imUser;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Creates the directory entry of a user that has only its database row, with the row's
	 * password, and adds it to its group; the row then keeps placeholders and the entry's DN.
	 */
	public void createBasedInInternalUser(Long userId) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			UserData userData = user.getData();
			String userDN = calculateDN(userData.getLoginName());

			LdapContext ctx = LDAPUtils.getDirContext();
			ctx.createSubcontext(userDN, newEntry(userData.getLoginName(), userData.getUserName(), userData.getEmailAddress(), userData.getGroupId(), userData.getPassword()));
			ctx.close();

			userData.setUserName(" ");
			userData.setPassword(" ");
			userData.setExternalId(userDN);
			user.setData(userData);

			addGroup(userData.getGroupId(), userData.getUserId());
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * The users of the group whose name and login hold the given ones; a null or empty value, or a
	 * group id of null or 0, sets no condition. With orderBy, only its page.
	 */
	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String username, String loginname, OrderByClause orderBy) throws LDAPOperationException {
		try {
			StringBuilder search = new StringBuilder();

			if (groupId != null && groupId.intValue() != 0) {
				GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
				LdapContext ctx = LDAPUtils.getDirContext();
				Attribute members = ctx.getAttributes(group.getExternalId()).get(memberAttribute);
				ctx.close();

				// A member matches by the first RDN of its DN. A group without members, such as
				// OpenLDAP's empty placeholder, has no users.
				StringBuilder memberFilter = new StringBuilder();
				if (members != null) {
					NamingEnumeration<?> values = members.getAll();
					while (values.hasMore()) {
						String userDN = (String) values.next();
						if (userDN.indexOf(",") > 0) {
							memberFilter.append("(" + userDN.substring(0, userDN.indexOf(",")) + ")");
						}
					}
				}
				if (memberFilter.length() == 0) {
					return new ArrayList<IMUser>();
				}
				search.append("(|" + memberFilter + ")");
			}
			if (username != null && !username.equals("")) {
				search.append("(" + nameAttribute + "=*" + escapeFilterValue(username) + "*)");
			}
			if (loginname != null && !loginname.equals("")) {
				search.append("(" + loginAttribute + "=*" + escapeFilterValue(loginname) + "*)");
			}

			return findUsers(search.toString(), orderBy);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * The users whose entries the filter matches; with orderBy, only its page. Pages are numbered
	 * from 1, and only entries with a database row count as rows.
	 */
	private ArrayList<IMUser> findUsers(String filter, OrderByClause orderBy) throws LDAPOperationException {
		ArrayList<IMUser> users = new ArrayList<IMUser>();
		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapUsers = searchUsers(ctx, filter);
			ctx.close();

			int first = (orderBy == null) ? 0 : (orderBy.getPagerQuery().getNumList() - 1) * orderBy.getRowsPerPage();
			int rows = 0;
			for (SearchResult result : ldapUsers) {
				UserData user = LDAPUtils.findByExternalId(result);
				if (user != null && rows++ >= first && (orderBy == null || users.size() < orderBy.getRowsPerPage())) {
					users.add(convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes()));
				}
				((Context) result.getObject()).close();
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
		return users;
	}

	/**
	 * Reads the user's entry by its row's DN.
	 */
	public IMUser getById(Long userId) throws LDAPOperationException {
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			if (user.getExternalId() == null || user.getExternalId().equals("")) {
				throw new LDAPOperationException("The user " + userId + " doesn't belong to an external system!");
			}
			LdapContext ctx = LDAPUtils.getDirContext();
			IMUser result = convertLDAPtoIM(user.getUserId(), user.getGroupId(), ctx.getAttributes(user.getExternalId()));
			ctx.close();
			return result;
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * The user entry with this login, or null; more than one is an error.
	 */
	private SearchResult getByLogin(String loginName) throws LDAPOperationException {
		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapUsers = searchUsers(ctx, "(" + loginAttribute + "=" + escapeFilterValue(loginName) + ")");
			ctx.close();

			if (ldapUsers.size() > 1) {
				throw new LDAPOperationException("Exists more than one user with the same login!");
			}
			return ldapUsers.isEmpty() ? null : ldapUsers.get(0);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
	}

	/** The user of the entry, or null when the entry is null or has no row. */
	private IMUser toUser(SearchResult result) throws LDAPOperationException {
		if (result == null) {
			return null;
		}
		try {
			// an entry without a database row is no user of this module
			UserData user = LDAPUtils.findByExternalId(result);
			IMUser imUser = (user == null) ? null : convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes());
			((Context) result.getObject()).close();
			return imUser;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Reads the user with this login, or null.
	 */
	public IMUser getByLoginname(String loginName) throws LDAPOperationException {
		return toUser(getByLogin(loginName));
	}

	/**
	 * Reads the user once a bind with the password succeeded, or null for an unknown login.
	 */
	public IMUser getByLoginnameAndPassword(String loginName, String password) throws LDAPOperationException {
		return toUser(authenticateOnExternalSystem(loginName, password));
	}

	/**
	 * The groups whose entries list the user, and its own group. That group's entry gets the user
	 * when it doesn't list it and writes are allowed.
	 */
	public ArrayList<Short> getGroups(Long userId) throws LDAPOperationException {
		ArrayList<Short> groups = new ArrayList<Short>();
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = searchGroupsOf(ctx, user.getExternalId());
			ctx.close();

			for (SearchResult searchResult : ldapGroups) {
				GroupBMPLocal group = GroupServiceMasterImpl.findByExternalId(searchResult.getNameInNamespace());
				if (group != null) {
					groups.add(group.getGroupId());
				}
				((Context) searchResult.getObject()).close();
			}

			if (!groups.contains(user.getGroupId())) {
				if ("FALSE".equals(LDAPConfigurations.getReadOnly())) {
					addGroup(user.getGroupId(), user.getUserId());
				}
				groups.add(user.getGroupId());
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
		return groups;
	}

	/**
	 * Not supported: the directory's passwords are not available.
	 */
	public String getUserPassword(Long userId) throws LDAPOperationException {
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	/**
	 * The users whose entries hold this e-mail address.
	 */
	public ArrayList<IMUser> getUsersByEmail(String email) throws LDAPOperationException {
		return findUsers("(" + MAIL_ATTRIBUTE + "=" + escapeFilterValue(email) + ")", null);
	}

	/**
	 * Removes the user's row, with its details and memberships, and its entry. The row is created
	 * again, with its id, password and details, when the directory refuses.
	 */
	public void remove(Long userId) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			UserData userDataBackup = user.getData();
			HashMap<String, String> detailsBackup = backupDetails(userId);
			user.remove();

			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				for (SearchResult group : searchGroupsOf(ctx, userDataBackup.getExternalId())) {
					modify(group.getNameInNamespace(), new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(memberAttribute, userDataBackup.getExternalId())));
					((Context) group.getObject()).close();
				}
				ctx.destroySubcontext(userDataBackup.getExternalId());
				ctx.close();
			} catch (Exception e) {
				try {
					UserBMPData data = new UserBMPData();
					data.setUserId(userDataBackup.getUserId());
					data.setPassword(userDataBackup.getPassword());
					data.setEmailAddress(userDataBackup.getEmailAddress());
					data.setExternalId(userDataBackup.getExternalId());
					data.setLoginName(userDataBackup.getLoginName());
					data.setUserName(userDataBackup.getUserName());
					data.setGroupId(userDataBackup.getGroupId());
					data.setInternal(userDataBackup.getInternal());
					data.setSuspension(userDataBackup.getSuspension());
					UserBMPUtil.getLocalHome().create(data);
					UserGroupSessionUtil.getLocalHome().create().createDetails(userId, detailsBackup);
				} catch (CreateException | DIFModelException e1) {
					throw new LDAPOperationException(e1);
				}
				throw new LDAPOperationException(e);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (EJBException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Removes the user from the member attribute of the group's entry.
	 */
	public void removeGroup(Short groupId, Long userId) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			modify(group.getExternalId(), new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(memberAttribute, user.getExternalId())));
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Changes the login, name and e-mail that are not null, and moves the user to a new group. A
	 * new login renames the entry, whose DN holds it, when DN modifications are allowed, and the
	 * groups that list the user then list its new DN.
	 */
	public void update(IMUser imUser) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(imUser.getUserId()));
			String userDN = user.getExternalId();
			String newDN = (imUser.getLoginName() == null) ? null : calculateDN(imUser.getLoginName());

			if (newDN != null && LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications()
					&& !new LdapName(userDN).equals(new LdapName(newDN))) {
				LdapContext ctx = LDAPUtils.getDirContext();
				ctx.rename(userDN, newDN);
				List<SearchResult> ldapGroups = searchGroupsOf(ctx, userDN);
				ctx.close();
				for (SearchResult group : ldapGroups) {
					modify(group.getNameInNamespace(), new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(memberAttribute, userDN)),
							new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(memberAttribute, newDN)));
					((Context) group.getObject()).close();
				}
				UserData userData = user.getData();
				userData.setLoginName(imUser.getLoginName());
				userData.setExternalId(newDN);
				user.setData(userData);
				userDN = newDN;
			}

			ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();
			if (imUser.getLoginName() != null) {
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(loginAttribute, imUser.getLoginName())));
			}
			if (imUser.getUserName() != null) {
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(nameAttribute, imUser.getUserName())));
			}
			if (imUser.getEmailAddress() != null) {
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(MAIL_ATTRIBUTE, imUser.getEmailAddress())));
			}
			String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();
			if (userDnProfile != null && !"".equals(userDnProfile) && imUser.getGroupId() != null) {
				GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(imUser.getGroupId()));
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(userDnProfile, group.getExternalId())));
			}
			if (itens.size() > 0) {
				modify(userDN, itens.toArray(new ModificationItem[itens.size()]));
			}

			if (imUser.getGroupId() != null && user.getGroupId() != null && !user.getGroupId().equals(imUser.getGroupId())) {
				Short oldGroupid = user.getGroupId();
				UserData userData = user.getData();
				userData.setGroupId(imUser.getGroupId());
				user.setData(userData);
				removeGroup(oldGroupid, user.getUserId());
				addGroup(user.getGroupId(), user.getUserId());
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Replaces the user's password in the directory; a null password changes nothing.
	 */
	public void updatePassword(Long userId, String newPassword) throws LDAPOperationException {
		checkWritable();
		if (newPassword != null) {
			try {
				UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
				modify(user.getExternalId(), new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(PASSWORD_ATTRIBUTE, newPassword)));
			} catch (NamingException e) {
				throw new LDAPOperationException(e);
			} catch (FinderException e) {
				throw new LDAPOperationException(e);
			}
		}
	}

	/**
	 * The filter component that identifies user entries, such as "objectClass=user".
	 */
	protected abstract String getLDAPUserIdentifier();

	/**
	 * The id of the group whose DN the entry holds in the user-profile DN attribute, when that
	 * attribute is set and the group is known; else groupId.
	 */
	protected Short verifyGroupIdFromUserDnProfile(Short groupId, Attributes attributes) throws NamingException, FinderException {
		String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();
		if (userDnProfile != null && !"".equals(userDnProfile) && attributes.get(userDnProfile) != null) {
			GroupBMPLocal group = GroupServiceMasterImpl.findByExternalId((String) attributes.get(userDnProfile).get());
			if (group != null) {
				return group.getGroupId();
			}
		}
		return groupId;
	}
}
