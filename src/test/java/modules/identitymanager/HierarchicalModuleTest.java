package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.naming.ldap.LdapName;

import org.junit.jupiter.api.Test;

import model.transferobjects.IMGroup;

/** The jobs of the AD and OpenLDAP modules, whose groups' entries sit beside their base group's. */
abstract class HierarchicalModuleTest extends LdapModuleTest {

	@Override
	Short baseGroup(String name, String container) throws Exception {
		dif.group().create(imGroup(name, null));
		groups.createBasedInInternalGroup(id(name), container);
		return id(name);
	}

	static void assertDN(String expected, Short groupId) throws Exception {
		assertEquals(new LdapName(expected), new LdapName(dn(groupId)));
	}

	@Test
	void givesAnAlternativeNameWhenTheDNIsTaken() throws Exception {
		Short base = baseGroup("Taken", GROUPS);
		dif.group().create(imGroup("Taken", base));
		Short copy = dif.group().getByNameAndParent("Taken", base).get(0).getGroupId();
		groups.createBasedInInternalGroup(copy);
		assertDN("cn=Taken1," + GROUPS, copy);
		assertEquals("Taken1", groups.getById(copy).getName());

		dif.group().create(imGroup("Taken", null));
		Short root = dif.group().getBaseGroups().stream().filter(g -> g.getName().equals("Taken") && !g.getGroupId().equals(base)).findFirst().get().getGroupId();
		groups.createBasedInInternalGroup(root, GROUPS);
		assertDN("cn=Taken2," + GROUPS, root);
	}

	@Test
	void movesAGroupToItsNewParentWhenAllowed() throws Exception {
		Short base = baseGroup("MoveFrom", GROUPS);
		Short target = baseGroup("MoveTo", "ou=users,dc=example,dc=org");
		IMGroup group = groups.getById(group("Mover", base));
		group.setParentGroupId(target);
		Directories.set("ldap.allowDistinguishedNameModifications", "false");
		groups.update(group);
		assertDN("cn=Mover," + GROUPS, group.getGroupId());
		Directories.set("ldap.allowDistinguishedNameModifications", "true");
		groups.update(group);
		assertDN("cn=Mover,ou=users,dc=example,dc=org", group.getGroupId());
		assertTrue(groups.groupExistsOnExternal(dn(group.getGroupId())));
		assertFalse(groups.groupExistsOnExternal("cn=Mover," + GROUPS));
		assertEquals(target, groups.getById(group.getGroupId()).getParentGroupId());
	}

	@Test
	void findsUsersByEmail() throws Exception {
		Long id = user("mailer", baseGroup("MailUsers", GROUPS));
		assertEquals(id, users.getUsersByEmail("mailer@example.org").get(0).getUserId());
		assertEquals(List.of(), users.getUsersByEmail("mailer@"));
	}
}
