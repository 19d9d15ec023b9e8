package modules.identitymanager.example;

import java.util.Map;

import model.transferobjects.IMGroup;

import modules.identitymanager.interfaces.IdentityManagerModule;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * The host's part, in short: loads the module named on the command line (DIF, AD, OPENLDAP or
 * OID) by its class name, as a host does, and calls it.
 */
public class Example {

	private static final Map<String, String> PACKAGES = Map.of("DIF", "difdirectory", "AD", "activedirectory", "OPENLDAP", "openldapdirectory", "OID", "oracleidirectory");

	public static void main(String[] args) throws Exception {
		String className = "modules.identitymanager.implementation." + PACKAGES.get(args[0]) + ".IdentityManagerModuleImpl";
		IdentityManagerModule module = (IdentityManagerModule) Class.forName(className).getDeclaredConstructor().newInstance();

		System.out.println("Module: " + module.getIdentityManagerModuleName());
		System.out.println("Read only: " + module.isReadOnly());
		System.out.println("Password available: " + module.isPasswordAvailable());
		try {
			System.out.println("Hierarchy: " + module.hasHierarchyStructure());
		} catch (LDAPOperationException e) {
			System.out.println("Hierarchy: " + e.getMessage());
		}
		for (IMGroup group : module.group().getAll()) {
			System.out.println("Group " + group.getGroupId() + ": " + group.getName() + " (parent " + group.getParentGroupId() + ")");
		}
	}
}
