/*
 * Runs one set of create, read, update, remove and login tests against a directory-backed identity
 * module that each subclass supplies through module() and baseGroup(). Every write goes through
 * the module's group or user service. Results are then checked on the database side through a
 * second module built on the DIF implementation, and on the directory side through DN lookups, raw
 * JNDI contexts and password checks. Helpers create groups and users with predictable names,
 * passwords and descriptions, and map ids to DNs through the external id kept on each entity row.
 * Tests that change a Directories setting put it back in a finally block so the next test starts
 * from the default.
 */
package modules.identitymanager;

import static modules.identitymanager.DifModuleTest.logins;
import static modules.identitymanager.DifModuleTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import util.sql.OrderByClause;

/** The jobs that the AD, OpenLDAP and OID modules share, each run against the module's directory. */
abstract class LdapModuleTest {

	/**
	 * Container DN under which base groups are made; the tests also build a DN that is not there
	 * from it, as "cn=Missing," plus this value.
	 */
	static final String GROUPS = "ou=groups,dc=example,dc=org";

	/**
	 * Field initializers call the abstract module() while the superclass part of the object is
	 * built, before any subclass field is set, so overrides must build their module without
	 * reading subclass state. JUnit makes a new instance for each test, so each test gets fresh
	 * module, group and user services.
	 */
	final IdentityManagerModule module = module();
	final GroupService groups = module.group();
	final UserService users = module.user();
	/**
	 * Database-side view, used to confirm rows and look up ids without going through the module
	 * under test.
	 */
	final IdentityManagerModule dif = new modules.identitymanager.implementation.difdirectory.IdentityManagerModuleImpl();

	abstract IdentityManagerModule module();

	/** A group without a parent, made with its entry under container the way a caller makes it. */
	abstract Short baseGroup(String name, String container) throws Exception;

	/**
	 * Builds an unsaved group whose description is "about " plus the name, so "Created" gets
	 * "about Created", which createsAGroupUnderItsParent reads back.
	 */
	static IMGroup imGroup(String name, Short parent) {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription("about " + name);
		group.setParentGroupId(parent);
		return group;
	}

	/** The id of the database group with this name. */
	Short id(String name) throws Exception {
		// Keeps only an exact name match because a name search can return more than one group;
		// get() throws NoSuchElementException when no row has that name, which fails the calling
		// test.
		return dif.group().getByName(name).stream().filter(g -> g.getName().equals(name)).findFirst().get().getGroupId();
	}

	/**
	 * Creates through the module under test, then finds the new id by name in the database, so
	 * names must be unique among the groups a test run makes.
	 */
	Short group(String name, Short parent) throws Exception {
		groups.create(imGroup(name, parent));
		return id(name);
	}

	Long user(String login, Short group) throws Exception {
		IMUser user = new IMUser();
		user.setLoginName(login);
		user.setUserName("Name of " + login);
		user.setEmailAddress(login + "@example.org");
		user.setGroupId(group);
		return users.create(user, "pw-" + login).getUserId();
	}

	/**
	 * The group row's external id holds the DN of its directory entry.
	 */
	static String dn(Short groupId) throws Exception {
		return GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getExternalId();
	}

	/**
	 * As for groups, the user row's external id is the DN of the user's entry.
	 */
	static String userDN(Long userId) throws Exception {
		return UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId)).getExternalId();
	}

	/**
	 * Opens a fresh directory context, applies a single add, replace or remove of one attribute
	 * value to the entry, and closes the context.
	 */
	static void modifyEntry(String dn, int operation, String attribute, String value) throws Exception {
		LdapContext ctx = LDAPUtils.getDirContext();
		ctx.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(operation, new BasicAttribute(attribute, value)) });
		ctx.close();
	}

	/** The connections that the directory holds open, as this machine's TCP tables list them. */
	static long openConnections() throws Exception {
		// The kernel's TCP tables write each address as hex IP, a colon and four uppercase hex
		// port digits, so the directory's port is formatted the same way: 389 becomes ":0185".
		String port = String.format(":%04X", URI.create(LDAPConfigurations.getUrl()).getPort());
		long open = 0;
		// Reads both the IPv4 and the IPv6 table, since the directory may listen on either.
		for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
			// Each line is trimmed before splitting because rows start with padding spaces that
			// would otherwise give an empty first column and shift the indices. Column 1 is the
			// local address and column 3 the state, where 01 means ESTABLISHED, so this counts
			// established connections whose local end is the directory's port. The header row
			// never ends with the port.
			open += Files.readAllLines(Path.of(table)).stream().map(line -> line.trim().split("\\s+")).filter(row -> row[1].endsWith(port) && row[3].equals("01")).count();
		}
		return open;
	}

	/**
	 * Passes only if the call throws LDAPOperationException with exactly this message; another
	 * exception type, or none, fails.
	 */
	static void assertRefused(String message, Executable write) {
		assertEquals(message, assertThrows(LDAPOperationException.class, write).getMessage());
	}

	@Test
	void refusesEveryWriteInReadOnlyMode() throws Exception {
		// The membership is removed while writes are still allowed, so the read checked below has
		// a group whose entry no longer lists the user.
		Short base = baseGroup("ReadOnly", GROUPS);
		Long id = user("readonly", base);
		users.removeGroup(base, id);
		Directories.set("ldap.readOnly", "false");
		try {
			assertTrue(module.isReadOnly());
			// a read that would give the group's entry its user back leaves the directory alone
			assertEquals(List.of(base), users.getGroups(id));
			String message = "Operation not allowed. Ldap properties in read only mode.";
			// Each write is wrapped in a lambda so assertRefused can catch it; reads such as
			// getById inside the lambdas still run, and only the write that follows must be
			// refused with the shared message.
			assertRefused(message, () -> groups.create(imGroup("Refused", base)));
			assertRefused(message, () -> groups.createBasedInInternalGroup(base));
			assertRefused(message, () -> groups.createBasedInInternalGroup(base, GROUPS));
			assertRefused(message, () -> groups.update(groups.getById(base)));
			assertRefused(message, () -> groups.remove(base));
			assertRefused(message, () -> users.create(new IMUser(), "pw"));
			assertRefused(message, () -> users.createBasedInExternalUser("readonly", base));
			assertRefused(message, () -> users.createBasedInInternalUser(id));
			assertRefused(message, () -> users.update(users.getById(id)));
			assertRefused(message, () -> users.updatePassword(id, "pw"));
			assertRefused(message, () -> users.addGroup(base, id));
			assertRefused(message, () -> users.removeGroup(base, id));
			assertRefused(message, () -> users.remove(id));
		} finally {
			// Runs even when an assertion fails, so the following tests don't inherit read-only
			// mode.
			Directories.set("ldap.readOnly", "FALSE");
		}
		assertFalse(module.isReadOnly());
	}

	@Test
	void createsAGroupUnderItsParent() throws Exception {
		Short base = baseGroup("CreateBase", GROUPS);
		Short id = group("Created", base);
		IMGroup read = groups.getById(id);
		// Compares the three values as one list so a failure shows all of them together.
		assertEquals(List.of("Created", "about Created", base), List.of(read.getName(), read.getDescription(), read.getParentGroupId()));
		assertTrue(groups.groupExistsOnExternal(dn(id)));

		// the directory refuses a second entry with the same DN
		assertThrows(LDAPOperationException.class, () -> group("Created", base));
		// The refused duplicate leaves exactly one row with that name, so a failed create keeps no
		// database row.
		assertEquals(List.of("Created"), names(dif.group().getByName("Created")));
	}

	@Test
	void givesADatabaseGroupItsEntry() throws Exception {
		Short base = baseGroup("LinkBase", GROUPS);
		// The row is written only through the database-side module, so the group has no directory
		// entry until the next call gives it one.
		dif.group().create(imGroup("Linked", base));
		groups.createBasedInInternalGroup(id("Linked"));
		assertEquals("Linked", groups.getById(id("Linked")).getName());
		// dn() reads the row's external id after the link, and that id must then name an entry
		// that exists.
		assertTrue(groups.groupExistsOnExternal(dn(id("Linked"))));
	}

	@Test
	void readsGroups() throws Exception {
		Short base = baseGroup("ReadBase", GROUPS);
		Short child = group("ReadChild", base);
		assertEquals(base, groups.getById(child).getParentGroupId());
		assertEquals(List.of("ReadChild"), names(groups.getChildGroups(base)));
		List<String> all = names(groups.getAll());
		// The first check makes sure the parent is listed at all, since indexOf gives -1 for a
		// missing name; the second requires getAll to list the parent before its child.
		assertTrue(all.indexOf("ReadBase") >= 0 && all.indexOf("ReadBase") < all.indexOf("ReadChild"));
		assertTrue(names(groups.getBaseGroups()).contains("ReadBase"));
		assertFalse(names(groups.getBaseGroups()).contains("ReadChild"));
	}

	@Test
	void searchesGroupNamesAsSubstrings() throws Exception {
		Short base = baseGroup("FindBase", GROUPS);
		group("Star*Group", base);
		group("Starry", base);
		// The asterisk is matched as a literal character: "r*G" finds only "Star*Group", and
		// "Starry", which has an r but no "*G", is left out.
		assertEquals(List.of("Star*Group"), names(groups.getByName("r*G")));
		assertEquals(List.of("Star*Group", "Starry"), names(groups.getByNameAndParent("Star", base)));
		// A parent id with no children, 999 here, yields an empty list rather than an error.
		assertEquals(List.of(), names(groups.getByNameAndParent("Star", (short) 999)));
	}

	@Test
	void updatesAGroup() throws Exception {
		Short base = baseGroup("UpdateBase", GROUPS);
		IMGroup group = groups.getById(group("UpdateOld", base));
		group.setName("UpdateNew");
		group.setDescription("renamed");
		groups.update(group);
		IMGroup read = groups.getById(group.getGroupId());
		assertEquals(List.of("UpdateNew", "renamed"), List.of(read.getName(), read.getDescription()));
		assertEquals(List.of("UpdateNew"), names(groups.getByName("UpdateNew")));
		// After the rename the old name finds nothing, so the update replaced the name rather than
		// adding one.
		assertEquals(List.of(), names(groups.getByName("UpdateOld")));
	}

	@Test
	void removesAGroupAndRestoresItWhenTheDirectoryRefuses() throws Exception {
		Short base = baseGroup("RemoveBase", GROUPS);
		Short id = group("Removed", base);
		String dn = dn(id);
		groups.remove(id);
		assertFalse(groups.groupExistsOnExternal(dn));
		assertEquals(List.of(), names(dif.group().getByName("Removed")));

		// a directory refuses to delete an entry that has entries under it
		Short kept = group("Kept", base);
		String keptDN = dn(kept);
		LdapContext ctx = LDAPUtils.getDirContext();
		// The third argument makes attribute names case-insensitive; an organizationalUnit entry
		// needs only its objectClass here.
		BasicAttributes child = new BasicAttributes("objectClass", "organizationalUnit", true);
		// Creating a child under Kept's entry makes it a non-leaf entry, which the directory won't
		// delete.
		ctx.createSubcontext("ou=child," + keptDN, child).close();
		ctx.close();
		assertThrows(LDAPOperationException.class, () -> groups.remove(kept));
		// After the refused removal the row is back under the same id and still points at the same
		// DN.
		assertEquals(kept, id("Kept"));
		assertEquals(keptDN, dn(kept));
	}

	@Test
	void tellsWhetherADNStandsInTheDirectory() throws Exception {
		String dn = dn(baseGroup("Exists", GROUPS));
		// Counts before the checks; the limit below allows fewer connections afterwards but never
		// more.
		long open = openConnections();
		assertTrue(groups.groupExistsOnExternal(dn));
		assertFalse(groups.groupExistsOnExternal("cn=Missing," + GROUPS));
		// neither answer leaves a connection open (a collector may close ones that others left)
		assertTrue(openConnections() <= open);
	}

	@Test
	void createsAUserInTheDatabaseAndTheDirectory() throws Exception {
		Short base = baseGroup("UserBase", GROUPS);
		Long id = user("creat", base);
		// The id that the module under test returned is the one the database holds for that login.
		assertEquals(id, dif.user().getByLoginname("creat").getUserId());
		assertEquals("Name of creat", users.getByLoginname("creat").getUserName());
		// With every filter null the search lists all users of the group, here just the one
		// created.
		assertEquals(List.of("creat"), logins(users.getByGroupIdAndUserAndLogin(base, null, null, null)));

		assertThrows(LDAPOperationException.class, () -> user("creat", base));
		// The refused duplicate still leaves a single row for the login.
		assertEquals(1, dif.user().count(null, null, "creat"));
		assertTrue(users.canAuthenticateOnExternalSystem("creat", "pw-creat"));

		// a refused create takes away the entry that it made
		assertThrows(LDAPOperationException.class, () -> user("ghost", (short) 999));
		// Group 999 is taken not to exist; since the password then fails, no entry for the login
		// is left behind.
		assertFalse(users.canAuthenticateOnExternalSystem("ghost", "pw-ghost"));
	}

	@Test
	void linksUsersAcrossTheTwoStores() throws Exception {
		Short base = baseGroup("LinkUsers", GROUPS);
		// an entry without a row, as one made in the directory itself
		UserUtil.getLocalHome().findByPrimaryKey(new UserPK(user("outside", base))).remove();
		// Only the row was removed, so the lookups by login and by login and password return null
		// while the directory entry stays.
		assertNull(dif.user().getByLoginname("outside"));
		assertNull(users.getByLoginname("outside"));
		assertNull(users.getByLoginnameAndPassword("outside", "pw-outside"));
		IMUser external = users.createBasedInExternalUser("outside", base);
		// createBasedInExternalUser made a new row for the entry, and its id is what the database
		// reports for the login.
		assertEquals(external.getUserId(), dif.user().getByLoginname("outside").getUserId());
		assertEquals("outside", users.getById(external.getUserId()).getLoginName());

		IMUser internal = new IMUser();
		internal.setLoginName("inside");
		internal.setUserName("Inside");
		internal.setGroupId(base);
		// The database-side module makes the row only; createBasedInInternalUser then writes the
		// matching entry, after which the module's lookup returns the user's name.
		Long id = dif.user().create(internal, "pw-inside").getUserId();
		users.createBasedInInternalUser(id);
		assertEquals("Inside", users.getByLoginname("inside").getUserName());
	}

	@Test
	void readsAUser() throws Exception {
		Long id = user("reader", baseGroup("ReadUsers", GROUPS));
		assertEquals("reader", users.getById(id).getLoginName());
		assertEquals(id, users.getByLoginname("reader").getUserId());
		// A login lookup treats "*" literally, so "read*" matches no user instead of finding
		// "reader".
		assertNull(users.getByLoginname("read*"));
	}

	@Test
	void searchesPagesAndCountsUsers() throws Exception {
		Short base = baseGroup("PageUsers", GROUPS);
		user("pager1", base);
		user("pager2", base);
		user("pager3", base);
		user("pager4", baseGroup("OtherUsers", GROUPS));
		assertEquals(List.of("pager1", "pager2", "pager3"), logins(users.getByGroupIdAndUserAndLogin(base, null, "pager", null)));
		assertTrue(logins(users.getByGroupIdAndUserAndLogin(null, null, null, null)).containsAll(List.of("pager1", "pager4")));
		// With three users in the group, OrderByClause(2, 1) gives two and (2, 2) gives one, which
		// fits pages of two rows with a 1-based page number.
		assertEquals(1, users.getByGroupIdAndUserAndLogin(base, null, null, new OrderByClause(2, 2)).size());
		assertEquals(2, users.getByGroupIdAndUserAndLogin(base, null, null, new OrderByClause(2, 1)).size());
		// Group 0 applies no group filter, so pager4 in another group is found; "of pager4" and
		// "ager" match as substrings of "Name of pager4" and "pager4".
		assertEquals(List.of("pager4"), logins(users.getByGroupIdAndUserAndLogin((short) 0, "of pager4", "ager", null)));
		assertEquals(3, users.count(base, null, null));
		Short empty = baseGroup("EmptyUsers", GROUPS);
		// A group without users yields an empty list and a zero count, not null.
		assertEquals(List.of(), users.getByGroupIdAndUserAndLogin(empty, null, null, null));
		assertEquals(0, users.count(empty, null, null));
	}

	@Test
	void authenticatesWithTheRightPasswordOnly() throws Exception {
		Long id = user("auth", baseGroup("AuthUsers", GROUPS));
		assertEquals(id, users.getByLoginnameAndPassword("auth", "pw-auth").getUserId());
		assertTrue(users.canAuthenticateOnExternalSystem("auth", "pw-auth"));
		assertFalse(users.canAuthenticateOnExternalSystem("auth", "wrong"));
		// An empty password is simply refused by canAuthenticateOnExternalSystem, but makes
		// getByLoginnameAndPassword throw.
		assertFalse(users.canAuthenticateOnExternalSystem("auth", ""));
		assertThrows(LDAPOperationException.class, () -> users.getByLoginnameAndPassword("auth", ""));
		// An unknown login gives null rather than an exception.
		assertNull(users.getByLoginnameAndPassword("nobody", "pw-auth"));
	}

	@Test
	void updatesAUserAndItsPassword() throws Exception {
		Short from = baseGroup("FromUsers", GROUPS);
		Short to = baseGroup("ToUsers", GROUPS);
		Long id = user("before", from);
		// The change starts from a new object carrying only the id, so each field it sets replaces
		// the stored one, including the group.
		IMUser change = new IMUser();
		change.setUserId(id);
		change.setLoginName("after");
		change.setUserName("After");
		change.setEmailAddress("after@example.org");
		change.setGroupId(to);
		users.update(change);
		users.updatePassword(id, "secret2");
		IMUser read = users.getByLoginnameAndPassword("after", "secret2");
		assertEquals(List.of(id, "After", "after@example.org", to), List.of(read.getUserId(), read.getUserName(), read.getEmailAddress(), read.getGroupId()));
		// The user now belongs to the new group only, so the move dropped the old membership.
		assertEquals(List.of(to), users.getGroups(id));
		assertEquals(List.of("after"), logins(users.getByGroupIdAndUserAndLogin(to, null, null, null)));
	}

	@Test
	void removesAUserAndItsEntry() throws Exception {
		Short own = baseGroup("RemoveUsers", GROUPS);
		Long id = user("removed", own);
		// The extra membership gives the removal a second group that must stop listing the user's
		// entry.
		users.addGroup(baseGroup("RemoveExtra", GROUPS), id);
		String dn = userDN(id);
		users.remove(id);
		assertNull(users.getByLoginname("removed"));
		assertNull(dif.user().getById(id));
		LdapContext ctx = LDAPUtils.getDirContext();
		// JNDI throws NameNotFoundException when no entry has the DN, which shows the entry is
		// gone.
		assertThrows(javax.naming.NameNotFoundException.class, () -> ctx.getAttributes(dn));
		ctx.close();
		// no group lists the removed entry any more
		assertEquals(List.of(own), users.getGroups(user("removed", own)));

		// a refused removal gives the row back with its id and details
		Long kept = user("keptuser", own);
		// The cast reaches createDetails and getDetails on the DIF user service, which the
		// interface type doesn't offer.
		modules.identitymanager.implementation.difdirectory.UserServiceImpl details = (modules.identitymanager.implementation.difdirectory.UserServiceImpl) dif.user();
		// The detail row lets the test check that a refused removal brings details back along with
		// the row.
		details.createDetails(kept, new HashMap<>(Map.of("city", "Porto")));
		LdapContext child = LDAPUtils.getDirContext();
		// A child entry under the user's DN makes the directory refuse the delete, as with groups
		// above.
		child.createSubcontext("ou=child," + userDN(kept), new BasicAttributes("objectClass", "organizationalUnit", true)).close();
		child.close();
		assertThrows(LDAPOperationException.class, () -> users.remove(kept));
		assertEquals(kept, dif.user().getByLoginname("keptuser").getUserId());
		// The restored row still has its one detail.
		assertEquals(1, details.getDetails(kept).size());
	}

	@Test
	void keepsGroupMemberships() throws Exception {
		Short own = baseGroup("OwnUsers", GROUPS);
		Short extra = baseGroup("ExtraUsers", GROUPS);
		Long id = user("member", own);
		users.addGroup(extra, id);
		// Sorted so the check doesn't depend on the order getGroups returns; it expects own's id
		// to sort before extra's.
		assertEquals(List.of(own, extra), users.getGroups(id).stream().sorted().collect(java.util.stream.Collectors.toList()));
		users.removeGroup(extra, id);
		assertEquals(List.of(own), users.getGroups(id));
	}

	@Test
	void readsTheGroupFromTheUserProfileDN() throws Exception {
		Short own = baseGroup("ProfileOwn", GROUPS);
		Short other = baseGroup("ProfileOther", GROUPS);
		// Tells the module to take a user's group from the DN held in the seeAlso attribute of the
		// user entry.
		Directories.set("ldap.userProfileDnAttribute", "seeAlso");
		try {
			Long id = user("profiled", own);
			assertEquals(own, users.getById(id).getGroupId());
			// Pointing the attribute at the other group's DN is enough to change the group getById
			// reports, with no database write by the test.
			modifyEntry(userDN(id), DirContext.REPLACE_ATTRIBUTE, "seeAlso", dn(other));
			assertEquals(other, users.getById(id).getGroupId());
		} finally {
			// Resets the attribute name to empty after the test, even on failure.
			Directories.set("ldap.userProfileDnAttribute", "");
		}
	}
}
