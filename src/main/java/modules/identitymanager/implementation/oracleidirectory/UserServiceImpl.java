package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsResponseControl;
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
import model.interfaces.UserDetailBMPLocal;
import model.interfaces.UserDetailBMPLocalHome;
import model.interfaces.UserDetailBMPUtil;
import model.interfaces.UserLocal;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMUser;

import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;
import modules.identitymanager.implementation.masterimpl.UserServiceLdapImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.dif.presentation.stages.AbstractErrorHandler;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationSSLException;

import util.sql.OrderByClause;

/**
 * User service for the Oracle directory, working with users of the orcluserv2 object class.
 */
public class UserServiceImpl extends UserServiceLdapImpl {

	/** The Constant IDENTIFIER_CLASS_USER using for new Users */
	private static final String IDENTIFIER_CLASS_USER = "orcluserv2";

	/** The Constant IDENTIFIER_FINAL using for search Users */
	private static final String IDENTIFIER_FINAL = "objectClass=" + IDENTIFIER_CLASS_USER;

	/** The Constant LOGIN_ATTRIBUTE using for login */
	private static final String LOGIN_ATTRIBUTE = "uid";

	/** The Constant MAIL_ATTRIBUTE using for email */
	private static final String MAIL_ATTRIBUTE = "mail";

	/** The Constant NAME_ATTRIBUTE */
	private static final String NAME_ATTRIBUTE = "sn";

	/** The Constant PASSWORD_ATTRIBUTE using for password */
	private static final String PASSWORD_ATTRIBUTE = "userPassword";

	/**
	 * Extracts the paged results cookie from the response controls.
	 * 
	 * @param controls
	 *            the response controls, may be null
	 * @return the cookie, or an empty array when none was found
	 * @throws NamingException
	 */
	static byte[] parseControls(Control[] controls) throws NamingException {

		// If several paged results controls are present, the cookie of the last one wins.
		byte[] cookie = null;

		if (controls != null) {
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
					cookie = prrc.getCookie();
				}
			}
		}

		// Empty array when no cookie was found in controls
		return (cookie == null) ? new byte[0] : cookie;
	}

	/**
	 * Escapes a value for use inside an LDAP search filter.
	 * 
	 * @param value
	 *            the value to escape, may be null
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value) {

		// Null is passed through, and string concatenation in the callers then writes the literal
		// text "null" into the filter.
		if (value == null) {
			return null;
		}

		// Each character is mapped on its own, so the backslash added for "*" is never escaped
		// again. Example: "a*b(" becomes "a\2ab\28".
		StringBuilder escaped = new StringBuilder();

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}

		return escaped.toString();
	}

	/**
	 * Adds the user as a member of the LDAP group.
	 * 
	 * @param groupId
	 * @param userId
	 * @throws LDAPOperationException
	 */
	public void addGroup(Short groupId, Long userId) throws LDAPOperationException {

		// Writes are allowed only when the setting is exactly "FALSE". Null, "false" or any other
		// value blocks them.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

			// Specify the changes to make
			ModificationItem[] mods = new ModificationItem[1];

			// -- Perform attribute modification
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("uniquemember", user.getExternalId()));

			// Perform the update
			LdapContext ctx = LDAPUtils.getDirContext();

			try {
				ctx.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Looks up the user by login and binds with the given password.
	 * 
	 * @param loginName
	 * @param password
	 * @return the search result of the user, or null if no user has this login
	 * @throws LDAPOperationException
	 */
	private SearchResult authenticateOnExternalSystem(String loginName, String password) throws LDAPOperationException {

		SearchResult result = null;

		try {
			SearchResult searchResult = getByLogin(loginName);
			if (searchResult != null) {
				// The bind is the password check: a rejected bind throws, so result is set only
				// after the directory accepted the credentials.
				LdapContext ctx = LDAPUtils.login(searchResult.getNameInNamespace(), password);
				result = searchResult;
				ctx.close();
			}
			return result;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Checks whether the credentials authenticate on the directory.
	 * 
	 * @param loginName
	 * @param password
	 * @return true if authentication succeeded, false on any failure
	 * @throws LDAPOperationException
	 */
	public Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws LDAPOperationException {

		Boolean result = false;

		try {
			// Every failure counts as "cannot authenticate", including an unknown login, a
			// duplicate login and an unreachable directory.
			result = (authenticateOnExternalSystem(loginName, password) != null);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Builds an IMUser from the LDAP user attributes.
	 * 
	 * @param userId
	 * @param groupId
	 * @param userAttributes
	 * @return the converted user
	 * @throws NamingException
	 * @throws FinderException
	 * @throws LDAPOperationException
	 * @see modules.identitymanager.implementation.masterimpl.UserServiceLdapImpl#convertLDAPtoIM(java.lang.Long, java.lang.Short, javax.naming.directory.Attributes)
	 */
	@Override
	protected IMUser convertLDAPtoIM(Long userId, Short groupId, Attributes userAttributes) throws NamingException,
			FinderException, LDAPOperationException {
		
		IMUser user = new IMUser();
		user.setUserId(userId);
		user.setGroupId(verifyGroupIdFromUserDnProfile(groupId, userAttributes));
		// uid and sn are required here. An entry without either one fails with a
		// NullPointerException, which the declared exceptions do not cover.
		user.setLoginName((String) userAttributes.get(LOGIN_ATTRIBUTE).get());
		user.setUserName((String) userAttributes.get(NAME_ATTRIBUTE).get());
		user.setInternal(null);
		user.setSuspension(null);

		// Mail is optional, unlike login and name.
		if (userAttributes.get(MAIL_ATTRIBUTE) != null) {
			user.setEmailAddress((String) userAttributes.get(MAIL_ATTRIBUTE).get());
		} else {
			user.setEmailAddress(null);
		}

		return (user);
	}

	/**
	 * Counts the users matching the given filters.
	 * 
	 * @param groupId
	 * @param username
	 * @param loginname
	 * @return the number of matching users
	 * @throws LDAPOperationException
	 */
	public int count(Short groupId, String username, String loginname) throws LDAPOperationException {
		// Counting runs the full unpaged search and converts every match, so its cost grows with
		// the result size.
		return (getByGroupIdAndUserAndLogin(groupId, username, loginname, null).size());
	}

	/**
	 * Creates the user in the database and in the directory. The database record is removed again if the directory
	 * creation fails.
	 * 
	 * @param userData
	 * @param password
	 * @return the created user
	 * @throws LDAPOperationException
	 */
	public IMUser create(IMUser userData, String password) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {

			// Define das informações basicas do usuário no bean gerenciado.
			String userDN = IdentityManagerModuleImpl.calculateDN(userData.getLoginName());

			UserBMPData data = new UserBMPData();
			data.setGroupId(userData.getGroupId());
			data.setLoginName(userData.getLoginName());
			// The database keeps only placeholders for name and password. The real values go to
			// the directory below, and a null e-mail is stored as a single space.
			data.setUserName(" ");
			data.setPassword(" ");
			data.setInternal(userData.getInternal() == null ? false : userData.getInternal().booleanValue());
			data.setSuspension(userData.getSuspension() == null ? false : userData.getSuspension().booleanValue());
			data.setEmailAddress((userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
			data.setExternalId(userDN);
			// The database record is created first because its id is needed for the group
			// membership. If the directory step fails, it is removed again.
			UserBMPLocal newUser = UserBMPUtil.getLocalHome().create(data);

			userData.setUserId(newUser.getUserId());
			boolean entryMade = false;

			try {
				// Cria o novo usuário no LDAP
				Attributes attrs = new BasicAttributes(true); // case-ignore

				// Create the object to be bound
				Attribute oc = new BasicAttribute("objectclass");
				oc.add(IDENTIFIER_CLASS_USER);
				oc.add("orcluser");
				oc.add("organizationalperson");
				oc.add("inetorgperson");
				oc.add("person");
				oc.add("top");

				attrs.put(oc);

				attrs.put("uid", userData.getLoginName());
				attrs.put("cn", userData.getLoginName());
				attrs.put("sn", userData.getUserName());
				attrs.put("givenname", userData.getUserName());
				attrs.put("mail", (userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
				attrs.put("userPassword", password);

				attrs.put("orclisenabled", "ENABLED");

				String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();

				// The profile attribute is written only when it is configured and a group is
				// given. Its value is the group's DN.
				if (userDnProfile != null && !"".equals(userDnProfile) 
						&& userData.getGroupId() != null) {

					GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(userData.getGroupId()));

					attrs.put(userDnProfile, group.getExternalId());
				}

				// Perform the create
				LdapContext ctx = LDAPUtils.getDirContext();

				ctx.createSubcontext(userDN, attrs);

				ctx.close();
				entryMade = true;

				// Membership is added only after the entry exists, because uniquemember refers to
				// the new DN.
				addGroup(userData.getGroupId(), userData.getUserId());
			} catch (Exception e) {
				try {
					// This undoes the database insert before reporting. An SSL handshake failure
					// anywhere in the cause chain gets its own exception type, so callers can tell
					// certificate problems apart from other errors.
					newUser.remove();
					if (entryMade) {
						LdapContext ctx = LDAPUtils.getDirContext();
						ctx.destroySubcontext(userDN);
						ctx.close();
					}

					SSLHandshakeException sslHandShakeException = 
							(SSLHandshakeException) AbstractErrorHandler
							.getExceptionWithinStack(SSLHandshakeException.class, e);

					if (sslHandShakeException != null) {
						throw new LDAPOperationSSLException(sslHandShakeException);
					} else {
						throw new LDAPOperationException(e);
					}
				} catch (EJBException | RemoveException e1) {
					throw new LDAPOperationException(e);
				}
			}

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}

		return userData;
	}

	/**
	 * Creates the database record for a user that already exists in the directory.
	 * 
	 * @param login
	 * @param groupId
	 * @return the created user
	 * @throws LDAPOperationException
	 */
	public IMUser createBasedInExternalUser(String login, Short groupId) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		IMUser imUser = null;

		try {
			SearchResult result = getByLogin(login);

			// Linking requires exactly one directory entry with this login, and getByLogin throws
			// on duplicates.
			if (result == null) {
				throw new LDAPOperationException("Does not exist an user with this login");
			}

			// Define das informações basicas do usuário no bean gerenciado.
			String userDN = result.getNameInNamespace();

			UserBMPData data = new UserBMPData();
			data.setGroupId(groupId);
			data.setLoginName(login);
			data.setUserName(" ");
			data.setPassword(" ");
			data.setInternal(false);
			data.setSuspension(false);
			data.setEmailAddress(" ");
			data.setExternalId(userDN);
			UserBMPLocal newUser = UserBMPUtil.getLocalHome().create(data);

			// The returned user is read from the directory attributes, not from the placeholders
			// just stored.
			imUser = convertLDAPtoIM(newUser.getUserId(), newUser.getGroupId(), result.getAttributes());

			((Context) result.getObject()).close();

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}

		return imUser;
	}

	/**
	 * Creates the directory entry for a user that exists only in the database.
	 * 
	 * @param userId
	 * @throws LDAPOperationException
	 */
	public void createBasedInInternalUser(Long userId) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			UserData userData = user.getData();

			// Define das informações basicas do usuário no bean gerenciado.
			String userDN = IdentityManagerModuleImpl.calculateDN(userData.getLoginName());

			// Cria o novo usuário no LDAP
			Attributes attrs = new BasicAttributes(true); // case-ignore

			// Create the object to be bound
			Attribute oc = new BasicAttribute("objectclass");
			oc.add(IDENTIFIER_CLASS_USER);
			oc.add("orcluser");
			oc.add("organizationalperson");
			oc.add("inetorgperson");
			oc.add("person");
			oc.add("top");

			attrs.put(oc);

			attrs.put("uid", userData.getLoginName());
			attrs.put("cn", userData.getLoginName());
			attrs.put("sn", userData.getUserName());
			attrs.put("givenname", userData.getUserName());
			attrs.put("mail", (userData.getEmailAddress() == null) ? " " : userData.getEmailAddress());
			attrs.put("userPassword", userData.getPassword());

			attrs.put("orclisenabled", "ENABLED");

			String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();

			if (userDnProfile != null && !"".equals(userDnProfile) 
					&& userData.getGroupId() != null) {

				GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(userData.getGroupId()));

				attrs.put(userDnProfile, group.getExternalId());
			}

			// Perform the create
			LdapContext ctx = LDAPUtils.getDirContext();

			ctx.createSubcontext(userDN, attrs);

			ctx.close();

			// Once the entry exists, the database drops the copied name and password and keeps
			// only the DN as its external id, which addGroup then lists in the group.
			userData.setUserName(" ");
			userData.setPassword(" ");
			userData.setExternalId(userDN);
			user.setData(userData);

			addGroup(userData.getGroupId(), userData.getUserId());

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Searches the directory users by group, name and login, optionally returning only the requested page.
	 * 
	 * @param groupId
	 * @param username
	 * @param loginname
	 * @param orderBy
	 * @return the matching users
	 * @throws LDAPOperationException
	 */
	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String username, String loginname,
			OrderByClause orderBy) throws LDAPOperationException {

		ArrayList<IMUser> users = new ArrayList<IMUser>();

		try {
			StringBuffer search = new StringBuffer();
			ArrayList<String> usersGroupMembers = new ArrayList<String>();

			// A null or zero group id means the results are not filtered by group.
			if (groupId != null && groupId.intValue() != 0) {
				GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
				LdapContext ctx = LDAPUtils.getDirContext();
				Attribute members = ctx.getAttributes(group.getExternalId()).get("uniquemember");

				ctx.close();

				// A group without members has no users.
				if (members == null) {
					return users;
				}
				NamingEnumeration groupAttributes = members.getAll();

				if (groupAttributes != null) {
					while (groupAttributes.hasMore()) {
						usersGroupMembers.add((String) groupAttributes.next());
					}
				}
			}

			if (usersGroupMembers.size() > 0) {
				for (int i = 0; i < usersGroupMembers.size(); i++) {

					// Member RDNs are joined in one OR clause, so a user matches when any member
					// RDN matches.
					if (i == 0) {
						search.append("(|");
					}

					// First RDN of the member DN
					String userDN = usersGroupMembers.get(i);
					// Example: the member "uid=jdoe,cn=Users,dc=example" becomes "(uid=jdoe)".
					// Each member DN must contain a comma, because indexOf returns -1 otherwise
					// and substring then throws.
					search.append("(" + userDN.substring(0, userDN.indexOf(",")) + ")");
				}
				search.append(")");
			}

			if (username != null && !username.equals("")) {
				search.append("(sn=*" + escapeFilterValue(username) + "*)");
			}

			if (loginname != null && !loginname.equals("")) {
				search.append("(uid=*" + escapeFilterValue(loginname) + "*)");
			}

			// With a group and username "ann", the filter becomes
			// "(&(|(uid=a)(uid=b))(sn=*ann*)(objectClass=orcluserv2))". The trailing user-class
			// clause and its closing parenthesis are always appended below, so the filter opens
			// with "(&" with or without conditions.
			search.insert(0, "(&");

			search.append("(" + getLDAPUserIdentifier() + "))");

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapUsers = IdentityManagerModuleImpl.ldapUserSearch(ctx, search.toString());

			ctx.close();

			if (orderBy != null) {
				// Pages are numbered from 1, and only entries with a database record count as
				// rows. Example: with 10 rows per page and page 2 requested, the first 10 matched
				// entries are skipped, the next 10 are collected, and the loop stops.
				int pageCount = 1;
				int resultCount = 0;
				for (SearchResult result : ldapUsers) {
					UserData user = LDAPUtils.findByExternalId(result);
					if (user != null) {
						resultCount++;
						if (pageCount == orderBy.getPagerQuery().getNumList()) {
							users.add(convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes()));
						}
					}
					// This is checked even when the entry had no database record, but resultCount
					// only moves on matched entries, so unmatched ones never end a page.
					if (resultCount == orderBy.getRowsPerPage()) {
						pageCount++;
						resultCount = 0;
						if (pageCount > orderBy.getPagerQuery().getNumList()) {
							break;
						}
					}
					((Context) result.getObject()).close();
				}
			} else {
				for (SearchResult result : ldapUsers) {
					UserData user = LDAPUtils.findByExternalId(result);
					if (user != null) {
						users.add(convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes()));
					}
					((Context) result.getObject()).close();
				}
			}

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}

		return users;
	}

	/**
	 * Reads the user from the directory by its database id.
	 * 
	 * @param userId
	 * @return the user
	 * @throws LDAPOperationException
	 */
	public IMUser getById(Long userId) throws LDAPOperationException {

		IMUser result = null;

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			LdapContext ctx = LDAPUtils.getDirContext();

			// Only users linked to a directory entry can be read here.
			if (user.getExternalId() == null || user.getExternalId().equals("")) {
				ctx.close();
				throw new LDAPOperationException("The user " + userId + " doesn't belogns to a external system!");
			}

			result = convertLDAPtoIM(user.getUserId(), user.getGroupId(), ctx.getAttributes(user.getExternalId()));

			ctx.close();

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		}

		return result;
	}

	/**
	 * Searches the directory user with the given login.
	 * 
	 * @param loginName
	 * @return the search result, or null if not found
	 * @throws LDAPOperationException
	 *             if more than one user has the login
	 */
	private SearchResult getByLogin(String loginName) throws LDAPOperationException {

		SearchResult result = null;

		try {
			Boolean userLoaded = false;

			// The login is escaped, so "*" matches literally and cannot widen the search.
			String search = "(&(" + getLDAPUserIdentifier() + ")(" + LOGIN_ATTRIBUTE + "=" + escapeFilterValue(loginName)
					+ "))";

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapUsers = IdentityManagerModuleImpl.ldapUserSearch(ctx, search);

			ctx.close();

			for (SearchResult searchResult : ldapUsers) {
				if (!userLoaded) {
					userLoaded = true;
					result = searchResult;
				} else {
					// A login must identify exactly one entry. A second match is wrapped into
					// LDAPOperationException by the catch below.
					throw new Exception("Exists more than one user with the same login!");
				}
			}

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e1) {
			throw new LDAPOperationException(e1);
		} catch (Exception e) {
			throw new LDAPOperationException(e);
		}

		return result;
	}

	/**
	 * Reads the user with the given login.
	 * 
	 * @param loginName
	 * @return the user, or null if not found
	 * @throws LDAPOperationException
	 */
	public IMUser getByLoginname(String loginName) throws LDAPOperationException {

		IMUser imUser = null;

		SearchResult result = getByLogin(loginName);

		if (result != null) {
			try {
				UserData user = LDAPUtils.findByExternalId(result);

				// An entry without a database record is no user of this module.
				if (user != null) {
					imUser = convertLDAPtoIM(user.getUserId(), user.getGroupId(), result.getAttributes());
				}

				((Context) result.getObject()).close();

			} catch (NamingException e) {
				throw new LDAPOperationException(e);
			} catch (FinderException e) {
				throw new LDAPOperationException(e);
			} catch (CreateException e) {
				throw new LDAPOperationException(e);
			}
		}

		return imUser;
	}

	/**
	 * Authenticates the user and reads it.
	 * 
	 * @param loginName
	 * @param password
	 * @return the user, or null if not found
	 * @throws LDAPOperationException
	 */
	public IMUser getByLoginnameAndPassword(String loginName, String password) throws LDAPOperationException {

		IMUser imUser = null;

		SearchResult searchResult = authenticateOnExternalSystem(loginName, password);

		if (searchResult != null) {
			try {
				UserData user = LDAPUtils.findByExternalId(searchResult);
				if (user != null) {
					imUser = convertLDAPtoIM(user.getUserId(), user.getGroupId(), searchResult.getAttributes());
				}

				((Context) searchResult.getObject()).close();

			} catch (NamingException e) {
				throw new LDAPOperationException(e);
			} catch (FinderException e) {
				throw new LDAPOperationException(e);
			} catch (CreateException e) {
				throw new LDAPOperationException(e);
			}
		}

		return imUser;
	}

	/**
	 * Lists the groups of the user. The user's base group is added to the directory when missing there.
	 * 
	 * @param userId
	 * @return the group ids
	 * @throws LDAPOperationException
	 */
	public ArrayList<Short> getGroups(Long userId) throws LDAPOperationException {

		ArrayList<Short> groups = new ArrayList<Short>();
		boolean baseGroupInLDAP = false;

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			String search = "(&(objectClass=orclGroup)" + "(uniquemember=" + user.getExternalId() + "))";

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx, search);

			ctx.close();

			for (SearchResult searchResult : ldapGroups) {
				String groupDN = searchResult.getNameInNamespace();
				GroupBMPLocal group = GroupServiceMasterImpl.findByExternalId(groupDN);

				if (group != null) {
					// This records whether the user's database group is among the directory groups
					// that list the user as a member.
					if (!baseGroupInLDAP && group.getGroupId().equals(user.getGroupId())) {
						baseGroupInLDAP = true;
					}

					groups.add(group.getGroupId());

					ctx.close();
				}

				((Context) searchResult.getObject()).close();
			}

			// If the base group is missing in the directory, membership is added there when writes
			// are allowed, and the group is returned either way, so the database group always
			// appears in the result.
			if (!baseGroupInLDAP) {
				if ("FALSE".equals(LDAPConfigurations.getReadOnly())) {
					addGroup(user.getGroupId(), user.getUserId());
				}
				groups.add(user.getGroupId());
			}

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}

		return groups;
	}

	/**
	 * Returns the filter that identifies user entries.
	 * 
	 * @return the user filter
	 * @see modules.identitymanager.implementation.masterimpl.UserServiceLdapImpl#getLDAPUserIdentifier()
	 */
	@Override
	protected String getLDAPUserIdentifier() {
		return IDENTIFIER_FINAL;
	}

	/**
	 * Not supported by this implementation.
	 * 
	 * @param userId
	 * @return never returns
	 * @throws LDAPOperationException
	 *             always
	 */
	public String getUserPassword(Long userId) throws LDAPOperationException {
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	/**
	 * Not implemented; always returns null.
	 * 
	 * @param email
	 * @return null
	 * @throws LDAPOperationException
	 */
	public ArrayList<IMUser> getUsersByEmail(String email) throws LDAPOperationException {
		return null;
	}

	/**
	 * Removes the user from the database and the directory. The database record is recreated if the directory removal
	 * fails.
	 * 
	 * @param userId
	 * @throws LDAPOperationException
	 */
	public void remove(Long userId) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			// The data is copied before anything is removed so the record can be rebuilt if the
			// directory step fails.
			UserData userDataBackup = user.getData();

			HashMap<String, String> detailsBackup = backupDetails(userId);

			// Remove all modules attributes
			UserDetailBMPLocalHome homeDetail = UserDetailBMPUtil.getLocalHome();
			// Module details are removed first so no detail row is left referring to a removed
			// user.
			Collection coll = homeDetail.findByUser(userId);

			for (Iterator iter = coll.iterator(); iter.hasNext();) {
				UserDetailBMPLocal detail = (UserDetailBMPLocal) iter.next();
				detail.remove();
			}

			user.remove();

			try {
				// Perform the Remove
				LdapContext ctx = LDAPUtils.getDirContext();
				String search = "(&(objectClass=orclGroup)" + "(uniquemember=" + userDataBackup.getExternalId() + "))";

				for (SearchResult group : IdentityManagerModuleImpl.ldapGroupSearch(ctx, search)) {
					ctx.modifyAttributes(group.getNameInNamespace(), new ModificationItem[] { new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("uniquemember", userDataBackup.getExternalId())) });
					((Context) group.getObject()).close();
				}

				ctx.destroySubcontext(userDataBackup.getExternalId());

				ctx.close();

			} catch (Exception e) {
				// Rollback
				try {
					// The rollback recreates the database record from the backup, with its id,
					// password and details, and the directory error is still thrown afterwards.
					// That LDAPOperationException is not a CreateException, so it leaves the inner
					// catch unchanged.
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
					throw new LDAPOperationException(e);
				} catch (CreateException | DIFModelException e1) {
					throw new LDAPOperationException(e1);
				}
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
	 * Removes the user from the members of the LDAP group.
	 * 
	 * @param groupId
	 * @param userId
	 * @throws LDAPOperationException
	 */
	public void removeGroup(Short groupId, Long userId) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

			// Specify the changes to make
			ModificationItem[] mods = new ModificationItem[1];

			// Perform delete attribute
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("uniquemember", user.getExternalId()));

			// Perform the update
			LdapContext ctx = LDAPUtils.getDirContext();

			try {
				ctx.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctx.close();
			}

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Updates the directory attributes of the user and moves it to the new group when it changed.
	 * 
	 * @param imUser
	 * @throws LDAPOperationException
	 */
	public void update(IMUser imUser) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(imUser.getUserId()));

			ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();

			// Null fields are left out, so they keep their current directory value instead of
			// being cleared.
			if (imUser.getLoginName() != null) {
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(LOGIN_ATTRIBUTE,
						imUser.getLoginName())));
			}

			if (imUser.getUserName() != null) {
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(NAME_ATTRIBUTE,
						imUser.getUserName())));
			}

			if (imUser.getEmailAddress() != null) {
				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(MAIL_ATTRIBUTE,
						imUser.getEmailAddress())));
			}

			String userDnProfile = LDAPConfigurations.getUserProfileDnAttribute();

			if (userDnProfile != null && !"".equals(userDnProfile) && imUser.getGroupId() != null) {

				GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(imUser.getGroupId()));

				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(userDnProfile, group
						.getExternalId())));
			}

			// No directory call is made when there is nothing to change.
			if (itens.size() > 0) {

				ModificationItem[] mods = new ModificationItem[itens.size()];

				for (int i = 0; i < itens.size(); i++) {
					mods[i] = itens.get(i);
				}

				// Execute modification
				LdapContext ctx = LDAPUtils.getDirContext();

				ctx.modifyAttributes(user.getExternalId(), mods);

				ctx.close();
			}

			// The group move happens only when both ids are present and differ. The old id is read
			// before setData so its membership can be removed afterwards.
			if (imUser.getGroupId() != null && user.getGroupId() != null
					&& !user.getGroupId().equals(imUser.getGroupId())) {

				Short oldGroupid = user.getGroupId();
				UserData userData = user.getData();
				userData.setGroupId(imUser.getGroupId());
				user.setData(userData);
				// The old membership is removed before the new one is added. addGroup reads the
				// group id after setData.
				removeGroup(oldGroupid, user.getUserId());
				addGroup(user.getGroupId(), user.getUserId());
			}

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Replaces the directory password of the user; does nothing when the new password is null.
	 * 
	 * @param userId
	 * @param newPassword
	 * @throws LDAPOperationException
	 */
	public void updatePassword(Long userId, String newPassword) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		// A null password leaves the directory untouched and raises no error.
		if (newPassword != null) {
			try {
				UserLocal user = UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));

				ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();

				itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(PASSWORD_ATTRIBUTE,
						newPassword)));

				if (itens.size() > 0) {

					ModificationItem[] mods = new ModificationItem[itens.size()];

					for (int i = 0; i < itens.size(); i++) {
						mods[i] = itens.get(i);
					}

					// Execute modification
					LdapContext ctx = LDAPUtils.getDirContext();

					ctx.modifyAttributes(user.getExternalId(), mods);

					ctx.close();
				}

			} catch (NamingException e) {
				throw new LDAPOperationException(e);
			} catch (FinderException e) {
				throw new LDAPOperationException(e);
			}
		}
	}

}
