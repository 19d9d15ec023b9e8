/*
 * Runs the shared hierarchical-module tests on the Active Directory module. A directory is started
 * in memory once before all the tests, and the settings are pointed at its port. Its user entries
 * are expected to be named by CN, with the login in sAMAccountName, the name in displayName and
 * the object class user.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modules.identitymanager.implementation.activedirectory.IdentityManagerModuleImpl;
import modules.identitymanager.interfaces.IdentityManagerModule;

/** The AD module against the in-memory stand-in for Active Directory. */
class ActiveDirectoryModuleTest extends HierarchicalModuleTest {

	@BeforeAll
	static void start() throws Exception {
		Directories.startInMemory();
	}

	@Override
	IdentityManagerModule module() {
		return new IdentityManagerModuleImpl();
	}

	@Override
	List<String> userEntryNames() {
		return List.of("CN", "sAMAccountName", "displayName", "user");
	}

	@Test
	void capabilities() throws Exception {
		// Expects the name AD, a hierarchy, no readable passwords and a writable directory.
		assertEquals(List.of("AD", true, false, false), List.of(module.getIdentityManagerModuleName(), module.hasHierarchyStructure(), module.isPasswordAvailable(), module.isReadOnly()));
	}
}
