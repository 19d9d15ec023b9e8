/*
 * Entry point of the directory-backed identity module. It hands out one group service and one user
 * service per module object, each created on first request and reused after that, and reports
 * fixed capabilities plus the read-only setting. Its static helpers, shared with the services, run
 * searches under the configured groups or users base DN and build user DNs.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class IdentityManagerModuleImpl implements IdentityManagerModule {

    public static String calculateDN(String name) throws NamingException, FinderException, CreateException {
        // Escapes the name as an RDN value, so "Doe, J" gives "cn=Doe\, J," followed by the users
        // base DN.
        return "cn=" + Rdn.escapeValue(name) + "," + LDAPConfigurations.getUsersBaseDN();
    }

    public static List<SearchResult> ldapGroupSearch(LdapContext ctx, String search) throws NamingException,
            LDAPOperationException, IOException {
        // The filter is applied below the groups base DN; search scope and result collection are
        // left to LDAPUtils.ldapSearch.
        return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getGroupsBaseDN(), search);
    }

    public static List<SearchResult> ldapUserSearch(LdapContext ctx, String search) throws NamingException,
            LDAPOperationException, IOException {
        return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getUsersBaseDN(), search);
    }

    private GroupServiceImpl groupService = null;

    private UserServiceImpl userService = null;

    public String getIdentityManagerModuleName() {
        return "OID";
    }

    public GroupService group() {
        if (groupService == null) {
            groupService = new GroupServiceImpl();
        }
        return groupService;
    }

    public Boolean hasHierarchyStructure() throws LDAPOperationException {
        return false;
    }

    public Boolean isPasswordAvailable() {
        return false;
    }

    public Boolean isReadOnly() {
        // Same test as the write guards in GroupServiceImpl: anything other than exactly "FALSE",
        // null included, reports read-only.
        return !"FALSE".equals(LDAPConfigurations.getReadOnly());
    }

    public UserService user() {
        if (userService == null) {
            userService = new UserServiceImpl();
        }
        return userService;
    }
}
