/*
 * Entry point of the directory-backed identity module. Its static helpers build group DNs and run
 * searches from the configured base DN for the group service. It also creates the group and user
 * services and reports what the module supports.
 */
package modules.identitymanager.implementation.activedirectory;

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
	 * Finds the group's base group and replaces the first RDN of that base group's DN with "CN="
	 * plus name. For example, "CN=Base,OU=G,DC=d" with name "X" gives "CN=X,OU=G,DC=d". The base
	 * DN must contain a comma.
	 */
	public static String calculateDN(String name, Short groupId) throws NamingException, FinderException, CreateException {
		Short baseGroupId = UserGroupSessionUtil.getLocalHome().create().getGroupBaseGroup(groupId);
		GroupLocalHome home = GroupUtil.getLocalHome();
		GroupLocal group = home.findByPrimaryKey(new GroupPK(baseGroupId)); 
		return "CN=" + name + group.getExternalId().substring(group.getExternalId().indexOf(","));
	}

	public static List<SearchResult> ldapSearch(LdapContext ctx, String search) throws NamingException, LDAPOperationException, IOException {
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getBaseDN(), search);
	}
	
	private GroupServiceImpl groupService = null;
	private UserServiceImpl userService = null;
	
	public String getIdentityManagerModuleName() {
		return "AD";
	}

	/**
	 * Created on the first call and then reused by this module instance.
	 */
	public GroupService group() {
		if (groupService == null) {
			groupService = new GroupServiceImpl();
		}
		
		return groupService;
	}

	public Boolean hasHierarchyStructure() throws LDAPOperationException {
		return true;
	}

	public Boolean isPasswordAvailable() {
		return false;
	}

	/**
	 * Uses the same exact "FALSE" test that guards GroupServiceImpl's writes.
	 */
	public Boolean isReadOnly() {
		if ("FALSE".equals(LDAPConfigurations.getReadOnly())) {
			return false;
		}
		
		return true;
	}

	public UserService user() {
		if (userService == null) {
			userService = new UserServiceImpl();
		}

		return userService;
	}
}
