package modules.identitymanager.implementation.openldapdirectory;

import modules.identitymanager.implementation.masterimpl.UserServiceLdapImpl;

/**
 * OpenLDAP user service: users are inetOrgPerson entries named uid=<login> under the users base
 * DN, with the login in uid and the name in sn; a group lists them in member.
 */
public class UserServiceImpl extends UserServiceLdapImpl {

    private static final String IDENTIFIER_CLASS_USER = "inetOrgPerson";

    public UserServiceImpl() {
        super("uid", "uid", "sn", new String[] { "top", "person", "organizationalPerson", IDENTIFIER_CLASS_USER },
                GroupServiceImpl.IDENTIFIER, GroupServiceImpl.CHILD_ATTRIBUTE);
    }

    @Override
    protected String getLDAPUserIdentifier() {
        return "objectClass=" + IDENTIFIER_CLASS_USER;
    }
}
