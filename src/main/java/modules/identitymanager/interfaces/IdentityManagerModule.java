package modules.identitymanager.interfaces;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * An identity-manager module, loaded by the host application to keep its users and groups.
 */
public interface IdentityManagerModule {

	String getIdentityManagerModuleName();

	GroupService group();

	Boolean hasHierarchyStructure() throws LDAPOperationException;

	Boolean isPasswordAvailable();

	Boolean isReadOnly();

	UserService user();
}
