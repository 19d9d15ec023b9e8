/*
 * Serves user operations and per-user key/value details from the application's own user/group
 * store. Each data method creates a fresh UserGroupSessionLocal and makes one or a few calls on
 * it. It converts UserData, UserBMPData or UserDetailData into IMUser or IMUserDetail, and
 * rethrows checked EJB, naming and model exceptions as LDAPOperationException. Passwords pass
 * through CryptoUtil: encrypted for the login match and decrypted with KEY_STRING for
 * getUserPassword. getByDetails reuses getById for each match, and changeDetail picks updateDetail
 * or createDetails on the session depending on whether the key exists.
 */
package modules.identitymanager.implementation.difdirectory;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.exceptions.DIFModelException;
import model.interfaces.UserBMPData;
import model.interfaces.UserData;
import model.interfaces.UserDetailData;
import model.interfaces.UserGroupData;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.identitymanager.implementation.masterimpl.UserServiceMasterImpl;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

import util.cripto.CryptoUtil;
import util.sql.OrderByClause;

/**
 * The Class UserServiceImpl.
 */
public class UserServiceImpl extends UserServiceMasterImpl {
	
	/** The key string. */
	private final String KEY_STRING = "PLACEHOLDER_KEY";

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#addGroup(java.lang.Short, java.lang.Long)
	 */
	@Override
	public void addGroup(Short groupId, Long userId) throws LDAPOperationException {
		// The argument order is group first, user second, the same as in removeGroup.
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.addGroupUser(groupId, userId);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
		
	}


	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#canAuthenticateOnExternalSystem(java.lang.String, java.lang.String)
	 */
	@Override
	public Boolean canAuthenticateOnExternalSystem(String loginName, String password) throws LDAPOperationException {
		// Always throws; no credential check against another system is made here.
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}


	/**
	 * Change detail.
	 *
	 * @param userId the user id
	 * @param key the key
	 * @param value the value
	 * @throws LDAPOperationException the LDAP operation exception
	 */
	public final void changeDetail(Long userId,String key,String value) throws LDAPOperationException
	{
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome()
					.create();
			// Reads all existing details of the user to learn whether key is already present.
			ArrayList<UserDetailData> details = usrLocal.getUserDetails(userId);
			Boolean keyExists = false;
			// The loop keeps going after a match, and the flag only ever turns from false to true;
			// keys are compared with equals, so case and spacing must match exactly.
			for(UserDetailData detail:details)
				if(detail.getKey().equals(key))
					keyExists = true;

			// Example: with stored keys phone and email, key "email" updates that value, while key
			// "fax" creates a new detail, so the session is asked to update only keys it holds and
			// to create only new ones.
			if(keyExists)
				usrLocal.updateDetail(userId, key, value);
			else
			{
				// createDetails takes a map, so the single pair is wrapped in a one-entry map.
				HashMap<String,String> newDetails = new HashMap<String, String>();
				newDetails.put(key, value);
				usrLocal.createDetails(userId, newDetails);
			}
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (DIFModelException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#count(java.lang.Short, java.lang.String, java.lang.String)
	 */
	@Override
	public int count(Short groupId, String username, String loginname) throws LDAPOperationException {

		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome()
					.create();
			// Filtering by group, user name and login name is left to the session, and its count
			// is returned unchanged.
			return usrLocal.getUserCount(groupId, username, loginname);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#create(model.transferobjects.IMUser, java.lang.String)
	 */
	@Override
	public IMUser create(IMUser userData,String newPassword) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome()
					.create();
			// newPassword is handed to createUser exactly as received; no CryptoUtil call is made
			// here.
			UserData user = usrLocal.createUser(userData.getLoginName(), userData.getUserName(), userData.getGroupId(), newPassword, userData.getInternal(), userData.getSuspension());
			// A null from the session yields null, not an exception.
			if(user == null)
				return null;
			return new IMUser(user);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#createBasedInExternalUser(java.lang.String, java.lang.Short)
	 */
	@Override
	public IMUser createBasedInExternalUser(String login, Short groupId) throws LDAPOperationException {
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#createBasedInInternalUser(java.lang.Long)
	 */
	@Override
	public void createBasedInInternalUser(Long userId) throws LDAPOperationException {
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	/**
	 * Creates the details.
	 *
	 * @param userId the user id
	 * @param details the details
	 * @throws LDAPOperationException the LDAP operation exception
	 */
	public final void createDetails(Long userId,HashMap<String,String> details) throws LDAPOperationException
	{
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome()
					.create();
			// Passes the caller's map straight to the session.
			usrLocal.createDetails(userId, details);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (DIFModelException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}
	
	/**
	 * Gets the by details.
	 *
	 * @param details the details
	 * @return the by details
	 * @throws LDAPOperationException the LDAP operation exception
	 */
	public final ArrayList<IMUser> getByDetails(HashMap<String,String> details) throws LDAPOperationException
	{
		ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Each matching UserBMPData is turned into an IMUser through getById, which opens its
			// own session for that id; every entry is whatever getById returns, null included.
			ArrayList<UserBMPData> users = usrLocal.getUsers(details);
			for (UserBMPData user : users) {
				imUsers.add(getById(user.getUserId()));
			}
			return imUsers;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	
	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getByGroupIdAndUserAndLogin(java.lang.Short, java.lang.String, java.lang.String, util.sql.OrderByClause)
	 */
	@Override
	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String username, String loginname, OrderByClause orderBy) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
			// Ordering comes from orderBy, applied by the session; nothing is sorted here.
			ArrayList<UserData> users = usrLocal.getUser(groupId, username, loginname, orderBy);
			for (UserData user : users) {
				imUsers.add(new IMUser(user));
			}
			return imUsers;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getById(java.lang.Long)
	 */
	@Override
	public IMUser getById(Long userId) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// A missing user gives null, not an exception.
			UserData user = usrLocal.getUser(userId);
			if(user == null)
				return null;
			return new IMUser(user);

		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getByLoginname(java.lang.String)
	 */
	@Override
	public IMUser getByLoginname(String loginName) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Lookup by login name, giving null when none matches.
			UserData user = usrLocal.getUser(loginName);
			if(user == null)
				return null;
			return new IMUser(user);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}

	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getByLoginnameAndPassword(java.lang.String, java.lang.String)
	 */
	@Override
	public IMUser getByLoginnameAndPassword(String loginName, String password) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// The session receives the password encrypted with the one-argument
			// CryptoUtil.encript, not the plain text.
			UserData user = usrLocal.getUser(loginName, CryptoUtil.encript(password));
			// On a match, the record's password is replaced with the caller's plain text before
			// wrapping, so the returned IMUser holds that value rather than the one read from the
			// store.
			if(user == null)
				return null;
			else
				user.setPassword(password);
			return new IMUser(user);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Gets the details.
	 *
	 * @param userId the user id
	 * @return the details
	 * @throws LDAPOperationException the LDAP operation exception
	 */
	public final ArrayList<IMUserDetail> getDetails(Long userId) throws LDAPOperationException
	{
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<UserDetailData> details = usrLocal.getUserDetails(userId);
			ArrayList<IMUserDetail>  imDetails = new ArrayList<IMUserDetail>();
			// Each stored detail becomes one IMUserDetail, in the session's order; a user with no
			// details gets an empty list.
			for(UserDetailData detail : details)
				imDetails.add(new IMUserDetail(detail));
			return imDetails;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}

	}

	

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getGroups(java.lang.Long)
	 */
	@Override
	public ArrayList<Short> getGroups(Long userId) throws LDAPOperationException {
		// Set once the user's base group is found among the membership rows.
		boolean baseGroupInLDAP = false;
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData userData = usrLocal.getUser(userId);
			// Null, not an empty list, signals an unknown user.
			if(userData == null)
				return null;
			ArrayList<UserGroupData> groups = usrLocal.getUserGroups(userId);
			ArrayList<Short> imGroups = new ArrayList<Short>();
			for (UserGroupData group : groups) {
				// Short.equals compares values, so a match needs the same numeric id.
				if(baseGroupInLDAP == false && group.getGroupId().equals(userData.getGroupId()))
					baseGroupInLDAP = true;
				imGroups.add(group.getGroupId());
			}

			// Example: base group 3 with memberships 5 and 7 gives [5, 7, 3], while memberships 3
			// and 5 give [3, 5]; the base group is appended last only when absent.
			if(baseGroupInLDAP == false)
				imGroups.add(userData.getGroupId());

			return imGroups;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}

	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getUserPassword(java.lang.Long)
	 */
	@Override
	public String getUserPassword(Long userId) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			UserData user = usrLocal.getUser(userId);
			if(user == null)
				return null;
			// Decrypts the stored password with KEY_STRING and returns the result to the caller as
			// plain text.
			String passwd = CryptoUtil.deencript(user.getPassword(),KEY_STRING);
			return passwd;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#getUsersByEmail(java.lang.String)
	 */
	@Override
	public ArrayList<IMUser> getUsersByEmail(String email) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
			// Every user with that address, none or several, becomes one IMUser.
			ArrayList<UserData> users = usrLocal.getUserByEmailAddress(email);
			for (UserData user : users) {
				imUsers.add(new IMUser(user));
			}
			return imUsers;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#remove(java.lang.Long)
	 */
	@Override
	public void remove(Long userId) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// deleteUser can also raise RemoveException, which is wrapped like the rest.
			usrLocal.deleteUser(userId);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}


	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#removeGroup(java.lang.Short, java.lang.Long)
	 */
	@Override
	public void removeGroup(Short groupId, Long userId) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// removeGroupUser can also raise RemoveException, which is wrapped like the rest.
			usrLocal.removeGroupUser(groupId, userId);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}


	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#update(model.transferobjects.IMUser)
	 */
	@Override
	public void update(IMUser imUser) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Stays false unless at least one of the five optional fields below is non-null.
			boolean existsDataToChange = false;

			// The fresh UserData holds only the id and the non-null fields of imUser; the password
			// is never copied here, since updatePassword sets it separately.
			UserData user = new UserData();
			user.setUserId(imUser.getUserId());

			if(imUser.getGroupId()!=null)
			{
				existsDataToChange = true;
				user.setGroupId(imUser.getGroupId());
			}
			if(imUser.getInternal()!=null)
			{
				existsDataToChange = true;
				user.setInternal(imUser.getInternal());
			}
			if(imUser.getLoginName()!=null)
			{
				existsDataToChange = true;
				user.setLoginName(imUser.getLoginName());
			}
			if(imUser.getUserName()!=null)
			{
				existsDataToChange = true;
				user.setUserName(imUser.getUserName());
			}
			if(imUser.getEmailAddress()!=null)
			{
				existsDataToChange = true;
				user.setEmailAddress(imUser.getEmailAddress());
			}
			// With nothing set, updateUser is not called at all; e.g. an IMUser carrying only a
			// userId changes nothing.
			if(existsDataToChange)
				usrLocal.updateUser(user);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}

	}

	/**
	 * Update detail.
	 *
	 * @param userId the user id
	 * @param key the key
	 * @param value the value
	 * @throws LDAPOperationException the LDAP operation exception
	 */
	public final void updateDetail(Long userId,String key,String value) throws LDAPOperationException
	{
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Unlike changeDetail, no check for an existing key is made; what happens for an
			// absent key is up to the session.
			usrLocal.updateDetail(userId, key, value);

		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (DIFModelException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}


	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.UserService#updatePassword(java.lang.Long, java.lang.String)
	 */
	@Override
	public void updatePassword(Long userId, String newPassword) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Only the id and password are set, and newPassword is passed as received, with no
			// CryptoUtil call here.
			UserData user = new UserData();
			user.setUserId(userId);
			user.setPassword(newPassword);
			usrLocal.updateUser(user);

		} catch (CreateException e) {
			throw new LDAPOperationException(e);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);

		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}				
	}
}
