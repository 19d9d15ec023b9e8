/*
 * Runs the shared and hierarchy tests against the OpenLDAP module, with a slapd server started
 * once before any test of the class. The capability check pins the module's name and its flags:
 * hierarchical, no passwords exposed, writable.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modules.identitymanager.implementation.openldapdirectory.IdentityManagerModuleImpl;
import modules.identitymanager.interfaces.IdentityManagerModule;

/** The OpenLDAP module against Debian's slapd. */
class OpenLdapModuleTest extends HierarchicalModuleTest {

	/**
	 * Static so it runs once before JUnit builds any test instance, and therefore before the
	 * module field is initialized.
	 */
	@BeforeAll
	static void start() throws Exception {
		Directories.startSlapd();
	}

	@Override
	IdentityManagerModule module() {
		return new IdentityManagerModuleImpl();
	}

	@Override
	List<String> userEntryNames() {
		return List.of("uid", "uid", "sn", "inetOrgPerson");
	}

	@Test
	void capabilities() throws Exception {
		assertEquals(List.of("OPENLDAP", true, false, false), List.of(module.getIdentityManagerModuleName(), module.hasHierarchyStructure(), module.isPasswordAvailable(), module.isReadOnly()));
	}
}
