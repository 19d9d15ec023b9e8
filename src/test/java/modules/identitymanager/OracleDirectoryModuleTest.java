/*
 * Runs the shared tests against the OID module with an in-memory directory started once for the
 * class. Groups here are flat, so every base group is an ordinary group without a parent, and a
 * parent change stays in the database.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.transferobjects.IMGroup;
import modules.identitymanager.implementation.oracleidirectory.IdentityManagerModuleImpl;
import modules.identitymanager.interfaces.IdentityManagerModule;

/** The OID module against the in-memory stand-in for Oracle Internet Directory. */
class OracleDirectoryModuleTest extends LdapModuleTest {

	@BeforeAll
	static void start() throws Exception {
		Directories.startInMemory();
	}

	@Override
	IdentityManagerModule module() {
		return new IdentityManagerModuleImpl();
	}

	@Override
	Short baseGroup(String name, String container) throws Exception {
		return group(name, null);
	}

	@Test
	void capabilities() throws Exception {
		assertEquals(List.of("OID", false, false, false), List.of(module.getIdentityManagerModuleName(), module.hasHierarchyStructure(), module.isPasswordAvailable(), module.isReadOnly()));
		// Only the overload that takes a container is refused here, with the module's generic
		// not-supported message.
		assertRefused("This method is not supported by this implementation!", () -> groups.createBasedInInternalGroup((short) 1, GROUPS));
		// Lookup by mail returns null rather than a list.
		assertNull(users.getUsersByEmail("any@example.org"));
	}

	@Test
	void changesTheParentOfAGroupInTheDatabaseOnly() throws Exception {
		Short base = baseGroup("MoveFrom", GROUPS);
		Short target = baseGroup("MoveTo", GROUPS);
		IMGroup group = groups.getById(group("Mover", base));
		group.setParentGroupId(target);
		groups.update(group);
		assertEquals(target, groups.getById(group.getGroupId()).getParentGroupId());
		// The entry keeps its DN under the container, with an uppercase "CN=", since the parent
		// change reaches only the database.
		assertEquals("CN=Mover," + GROUPS, dn(group.getGroupId()));
	}
}
