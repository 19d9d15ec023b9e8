package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.transferobjects.IMGroup;
import modules.identitymanager.implementation.activedirectory.IdentityManagerModuleImpl;
import modules.identitymanager.interfaces.IdentityManagerModule;

/** The AD module against the in-memory stand-in for Active Directory. */
class ActiveDirectoryModuleTest extends LdapModuleTest {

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
		dif.group().create(imGroup(name, null));
		groups.createBasedInInternalGroup(id(name), container);
		return id(name);
	}

	@Test
	void capabilities() throws Exception {
		assertEquals(List.of("AD", true, false, false), List.of(module.getIdentityManagerModuleName(), module.hasHierarchyStructure(), module.isPasswordAvailable(), module.isReadOnly()));
	}

	@Test
	void givesAnAlternativeNameWhenTheDNIsTaken() throws Exception {
		Short base = baseGroup("Taken", GROUPS);
		dif.group().create(imGroup("Taken", base));
		Short copy = dif.group().getByNameAndParent("Taken", base).get(0).getGroupId();
		groups.createBasedInInternalGroup(copy);
		assertEquals("CN=Taken1," + GROUPS, dn(copy));
		assertEquals("Taken1", groups.getById(copy).getName());
	}

	@Test
	void movesAGroupToItsNewParentWhenAllowed() throws Exception {
		Short base = baseGroup("MoveFrom", GROUPS);
		Short target = baseGroup("MoveTo", "ou=users,dc=example,dc=org");
		IMGroup group = groups.getById(group("Mover", base));
		group.setParentGroupId(target);
		Directories.set("ldap.allowDistinguishedNameModifications", "false");
		groups.update(group);
		assertEquals("CN=Mover," + GROUPS, dn(group.getGroupId()));
		Directories.set("ldap.allowDistinguishedNameModifications", "true");
		groups.update(group);
		assertEquals("CN=Mover,ou=users,dc=example,dc=org", dn(group.getGroupId()));
		assertTrue(groups.groupExistsOnExternal(dn(group.getGroupId())));
		assertEquals(target, groups.getById(group.getGroupId()).getParentGroupId());
	}

	@Test
	void findsUsersByEmail() throws Exception {
		Long id = user("mailer", baseGroup("MailUsers", GROUPS));
		assertEquals(id, users.getUsersByEmail("mailer@example.org").get(0).getUserId());
		assertEquals(List.of(), users.getUsersByEmail("mailer@"));
	}
}
