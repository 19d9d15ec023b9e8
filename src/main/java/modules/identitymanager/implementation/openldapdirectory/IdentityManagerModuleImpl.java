/*
 * Provides the OpenLDAP flavor of the identity manager module. It hands out a group service and a
 * user service, each created on first request and kept for the module instance's lifetime, and
 * reports fixed capabilities. It also offers static helpers that GroupServiceImpl uses to build
 * group DNs and to search the directory under a configured base DN.
 */
package modules.identitymanager.implementation.openldapdirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class IdentityManagerModuleImpl implements IdentityManagerModule {

    /**
     * Places a new group beside the base group of groupId: the first RDN of the base group's DN is
     * dropped and cn=name is prepended. For example, name Sales and base DN
     * cn=Base,ou=groups,dc=ex give cn=Sales,ou=groups,dc=ex. The base DN must contain a comma, or
     * substring(-1) throws.
     */
    public static String calculateDN(String name, Short groupId) throws NamingException, FinderException, CreateException {
        Short baseGroupId = UserGroupSessionUtil.getLocalHome().create().getGroupBaseGroup(groupId);
        GroupLocalHome home = GroupUtil.getLocalHome();
        GroupLocal group = home.findByPrimaryKey(new GroupPK(baseGroupId));

        return "cn=" + name + group.getExternalId().substring(group.getExternalId().indexOf(","));
    }

    /**
     * The two search helpers differ only in the base DN searched: the groups base DN here, the
     * overall base DN below.
     */
    public static List<SearchResult> ldapGroupSearch(LdapContext ctx, String search) throws NamingException, LDAPOperationException, IOException {
        return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getGroupsBaseDN(), search);
    }

    public static List<SearchResult> ldapSearch(LdapContext ctx, String search) throws NamingException, LDAPOperationException, IOException {
        return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getBaseDN(), search);
    }

    private GroupServiceImpl groupService = null;

    private UserServiceImpl  userService  = null;

    public IdentityManagerModuleImpl() {

    }

    @Override
    public String getIdentityManagerModuleName() {
        return "OPENLDAP";
    }

    @Override
    public GroupService group() {
        if (groupService == null) {
            groupService = new GroupServiceImpl();
        }

        return groupService;
    }

    @Override
    public Boolean hasHierarchyStructure() throws LDAPOperationException {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isPasswordAvailable() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isReadOnly() {
        // Same test as the write methods in GroupServiceImpl: only the exact string "FALSE" means
        // writable.
        return !"FALSE".equals(LDAPConfigurations.getReadOnly());
    }

    @Override
    public UserService user() {
        if (userService == null) {
            userService = new UserServiceImpl();
        }

        return userService;
    }
}
