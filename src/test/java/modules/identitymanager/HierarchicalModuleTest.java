/*
 * Extends the shared LDAP-module tests to modules whose groups form a hierarchy. baseGroup creates
 * the group in the DIF module first, then its directory entry in the given container, and returns
 * the id. The tests then follow how entry names are chosen, how entries move, and where user
 * entries are written.
 */
package modules.identitymanager;

import static modules.identitymanager.DifModuleTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.junit.jupiter.api.Test;

import model.transferobjects.IMGroup;
import modules.identitymanager.implementation.util.LDAPUtils;

/** The jobs of the AD and OpenLDAP modules, whose groups' entries sit beside their base group's. */
abstract class HierarchicalModuleTest extends LdapModuleTest {

	@Override
	Short baseGroup(String name, String container) throws Exception {
		dif.group().create(imGroup(name, null));
		groups.createBasedInInternalGroup(id(name), container);
		return id(name);
	}

	/** The DN attribute, login attribute, name attribute and object class of a user entry. */
	abstract List<String> userEntryNames();

	static void assertDN(String expected, Short groupId) throws Exception {
		// Comparing as LdapName ignores case and spacing differences in the DNs.
		assertEquals(new LdapName(expected), new LdapName(dn(groupId)));
	}

	@Test
	void givesAnAlternativeNameWhenTheDNIsTaken() throws Exception {
		Short base = baseGroup("Taken", GROUPS);
		dif.group().create(imGroup("Taken", base));
		Short copy = dif.group().getByNameAndParent("Taken", base).get(0).getGroupId();
		// The child's entry goes into its base group's container, where cn=Taken is already taken.
		// The entry and the group's name therefore become Taken1.
		groups.createBasedInInternalGroup(copy);
		assertDN("cn=Taken1," + GROUPS, copy);
		assertEquals("Taken1", groups.getById(copy).getName());

		dif.group().create(imGroup("Taken", null));
		Short root = dif.group().getBaseGroups().stream().filter(g -> g.getName().equals("Taken") && !g.getGroupId().equals(base)).findFirst().get().getGroupId();
		groups.createBasedInInternalGroup(root, GROUPS);
		// Taken and Taken1 are both taken, so the suffix grows to 2.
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
		// With moves disallowed, the parent changes but the entry stays in the old container.
		assertDN("cn=Mover," + GROUPS, group.getGroupId());
		Directories.set("ldap.allowDistinguishedNameModifications", "true");
		groups.update(group);
		// Once allowed, the entry moves into the container of the new parent's base group.
		assertDN("cn=Mover,ou=users,dc=example,dc=org", group.getGroupId());
		assertTrue(groups.groupExistsOnExternal(dn(group.getGroupId())));
		assertFalse(groups.groupExistsOnExternal("cn=Mover," + GROUPS));
		assertEquals(target, groups.getById(group.getGroupId()).getParentGroupId());

		// a new parent under the same base group keeps the DN
		Short sibling = group("MoveSibling", target);
		group.setParentGroupId(sibling);
		groups.update(group);
		assertEquals(List.of("Mover"), names(groups.getChildGroups(sibling)));
	}

	@Test
	void writesUserEntriesWithTheDirectorysNames() throws Exception {
		List<String> names = userEntryNames();
		Long id = user("named", baseGroup("NamedUsers", GROUPS));
		// The user entry sits under ou=users whatever its group is.
		assertEquals(new LdapName(names.get(0) + "=named,ou=users,dc=example,dc=org"), new LdapName(userDN(id)));
		LdapContext ctx = LDAPUtils.getDirContext();
		Attributes entry = ctx.getAttributes(userDN(id));
		ctx.close();
		assertEquals(List.of("named", "Name of named", "named@example.org"), List.of(entry.get(names.get(1)).get(), entry.get(names.get(2)).get(), entry.get("mail").get()));
		assertTrue(entry.get("objectClass").contains(names.get(3)));
	}

	@Test
	void findsUsersByEmail() throws Exception {
		Long id = user("mailer", baseGroup("MailUsers", GROUPS));
		assertEquals(id, users.getUsersByEmail("mailer@example.org").get(0).getUserId());
		// An email search matches the whole address, so a prefix finds nothing.
		assertEquals(List.of(), users.getUsersByEmail("mailer@"));
	}
}
