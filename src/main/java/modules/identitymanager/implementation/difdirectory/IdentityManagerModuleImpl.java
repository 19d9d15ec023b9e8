/*
 * Supplies this module's GroupService and UserService, each built on first request and then
 * returned as the same instance. It also reports fixed capabilities: the name "DIF", passwords
 * available, a read-only flag taken from configuration, and a hierarchy query that always throws.
 */
package modules.identitymanager.implementation.difdirectory;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * The Class IdentityManagerModuleImpl.
 */
public class IdentityManagerModuleImpl  implements IdentityManagerModule {

	/** The group service. */
	private GroupServiceImpl groupService = null;
	
	/** The user service. */
	private UserServiceImpl userService = null;
	
	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#getIdentityManagerModuleName()
	 */
	@Override
	public String getIdentityManagerModuleName() {
		return "DIF";
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#group()
	 */
	@Override
	public GroupService group() {
		// Created on the first call; later calls return the cached instance.
		if (groupService == null)
			groupService = new GroupServiceImpl();
		return groupService;
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#hasHierarchyStructure()
	 */
	@Override
	public Boolean hasHierarchyStructure() throws LDAPOperationException {
		// Always throws instead of answering true or false.
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#isPasswordAvailable()
	 */
	@Override
	public Boolean isPasswordAvailable() {
		return true;
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#isReadOnly()
	 */
	@Override
	public Boolean isReadOnly() {
		// Read-only unless the configured value is exactly "FALSE"; equals is case-sensitive, so
		// "false" or a null value both yield true.
		return !"FALSE".equals(LDAPConfigurations.getReadOnly());
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#user()
	 */
	@Override
	public UserService user() {
		// Created on the first call; later calls return the cached instance.
		if (userService == null)
			userService = new UserServiceImpl();
		return userService;
	}

}
