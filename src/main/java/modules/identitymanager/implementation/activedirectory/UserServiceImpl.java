package modules.identitymanager.implementation.activedirectory;

import modules.identitymanager.implementation.masterimpl.UserServiceLdapImpl;

/**
 * Active Directory user service: users are "user" entries named CN=<login> under the users base
 * DN, with the login in sAMAccountName and the name in displayName; a group lists them in member.
 */
public class UserServiceImpl extends UserServiceLdapImpl {

	private static final String IDENTIFIER_CLASS_USER = "user";

	public UserServiceImpl() {
		super("CN", "sAMAccountName", "displayName", new String[] { "top", "person", "organizationalPerson", IDENTIFIER_CLASS_USER },
				GroupServiceImpl.IDENTIFIER, GroupServiceImpl.CHILD_ATTRIBUTE);
	}

	@Override
	protected String getLDAPUserIdentifier() {
		return "objectClass=" + IDENTIFIER_CLASS_USER;
	}
}
