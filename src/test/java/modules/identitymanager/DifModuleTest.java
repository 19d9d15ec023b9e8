/*
 * Tests the DIF module's group and user services. Directories writes one settings file before all
 * the tests, with the directory URL at port 1 and a new H2 file database. Every test in the class
 * shares that database, so each one uses group names and logins of its own. The group and user
 * helpers create an entry through the services and return its new id.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.ejb.session.UserGroupSessionUtil;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import modules.identitymanager.implementation.difdirectory.IdentityManagerModuleImpl;
import modules.identitymanager.implementation.difdirectory.UserServiceImpl;
import modules.identitymanager.interfaces.GroupService;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import util.sql.OrderByClause;

/** The DIF module's jobs, on a database of its own. */
class DifModuleTest {

	private final IdentityManagerModuleImpl module = new IdentityManagerModuleImpl();
	private final GroupService groups = module.group();
	private final UserServiceImpl users = (UserServiceImpl) module.user();

	@BeforeAll
	static void settings() throws Exception {
		// The port only fills ldap.url; the jobs below go to the database that jdbc.url names.
		Directories.useSettings(1);
	}

	static List<String> names(List<IMGroup> groups) {
		return groups.stream().map(IMGroup::getName).collect(Collectors.toList());
	}

	static List<String> logins(List<IMUser> users) {
		return users.stream().map(IMUser::getLoginName).collect(Collectors.toList());
	}

	Short group(String name, Short parent) throws Exception {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription("about " + name);
		group.setParentGroupId(parent);
		groups.create(group);
		// getByName matches substrings, sorted by name. get(0) is therefore the new group only
		// while no other group in the shared database contains this name and sorts before it.
		return groups.getByName(name).get(0).getGroupId();
	}

	Long user(String login, Short group) throws Exception {
		IMUser user = new IMUser();
		user.setLoginName(login);
		user.setUserName("Name of " + login);
		user.setGroupId(group);
		return users.create(user, "pw-" + login).getUserId();
	}

	@Test
	void capabilities() throws Exception {
		assertEquals("DIF", module.getIdentityManagerModuleName());
		assertTrue(module.isPasswordAvailable());
		assertEquals(false, module.isReadOnly());
		// The DIF module has no hierarchy answer to give and throws instead.
		assertThrows(LDAPOperationException.class, module::hasHierarchyStructure);
		// Writes are allowed only for exactly "FALSE", so the lower-case value makes the module
		// read-only. The settings file is read on every call, so the change takes effect at once.
		Directories.set("ldap.readOnly", "false");
		assertEquals(true, module.isReadOnly());
		// Restores the writable value, because the file is shared with the tests that follow.
		Directories.set("ldap.readOnly", "FALSE");
	}

	@Test
	void createsAGroupUnderItsParent() throws Exception {
		Short parent = group("Alpha", null);
		IMGroup created = groups.getById(group("Alpha child", parent));
		assertEquals(List.of("Alpha child", "about Alpha child", parent), List.of(created.getName(), created.getDescription(), created.getParentGroupId()));
	}

	@Test
	void readsGroups() throws Exception {
		Short root = group("Zeta", null);
		Short child = group("Beta", root);
		assertEquals("Beta", groups.getById(child).getName());
		// An unknown id yields null rather than an exception.
		assertNull(groups.getById((short) 999));
		List<String> all = names(groups.getAll());
		// getAll is ordered by name, not by creation: Beta comes first although Zeta was created
		// before it.
		assertTrue(all.indexOf("Beta") < all.indexOf("Zeta"));
		assertTrue(names(groups.getBaseGroups()).contains("Zeta"));
		// Base groups are only the groups without a parent.
		assertTrue(!names(groups.getBaseGroups()).contains("Beta"));
		assertEquals(List.of("Beta"), names(groups.getChildGroups(root)));
		// Gamma sits two levels below Zeta, so its base group is reached by walking up through
		// Beta to the top.
		assertEquals(root, UserGroupSessionUtil.getLocalHome().create().getGroupBaseGroup(group("Gamma", child)));
	}

	@Test
	void searchesGroupNamesAsSubstrings() throws Exception {
		Short parent = group("Offers", null);
		group("50%_off", parent);
		group("500 off", null);
		// "%_" must find only "50%_off". This shows that % and _ are taken literally; as SQL
		// wildcards they would also match "500 off".
		assertEquals(List.of("50%_off"), names(groups.getByName("%_")));
		// Both names contain "50". "50%_off" sorts first because '%' comes before '0'.
		assertEquals(List.of("50%_off", "500 off"), names(groups.getByName("50")));
		// "OFF" still matches despite the case. "500 off" is left out because it has no parent.
		assertEquals(List.of("50%_off"), names(groups.getByNameAndParent("OFF", parent)));
	}

	@Test
	void updatesAGroup() throws Exception {
		Short parent = group("Parent", null);
		IMGroup group = groups.getById(group("Old", null));
		group.setName("New");
		group.setDescription("renamed");
		group.setParentGroupId(parent);
		groups.update(group);
		IMGroup read = groups.getById(group.getGroupId());
		assertEquals(List.of("New", "renamed", parent), List.of(read.getName(), read.getDescription(), read.getParentGroupId()));
	}

	@Test
	void removesAGroup() throws Exception {
		Short id = group("Removed", null);
		groups.remove(id);
		assertNull(groups.getById(id));
		assertEquals(List.of(), groups.getByName("Removed"));
	}

	@Test
	void createsAUserInItsGroup() throws Exception {
		Short group = group("Staff", null);
		Long id = user("ann", group);
		// Null name and login filters list every member of the group.
		assertEquals(List.of("ann"), logins(users.getByGroupIdAndUserAndLogin(group, null, null, null)));
		assertEquals(List.of(group), users.getGroups(id));
	}

	@Test
	void readsAUser() throws Exception {
		Long id = user("bob", group("Readers", null));
		assertEquals("Name of bob", users.getById(id).getUserName());
		assertEquals(id, users.getByLoginname("bob").getUserId());
		assertNull(users.getByLoginname("nobody"));
	}

	@Test
	void searchesPagesAndCountsUsers() throws Exception {
		Short group = group("Pages", null);
		Short other = group("Other", null);
		user("page1", group);
		user("page2", group);
		// page3's own group is Other. Pages is added as a second membership, and the search by
		// group must still find it.
		users.addGroup(group, user("page3", other));
		// An empty login filter behaves like null.
		assertEquals(List.of("page1", "page2", "page3"), logins(users.getByGroupIdAndUserAndLogin(group, null, "", null)));
		// Rows 3 and 4 of the sorted list: only page3 exists there.
		assertEquals(List.of("page3"), logins(users.getByGroupIdAndUserAndLogin(group, null, null, new OrderByClause(2, 2))));
		// The first page of two rows holds page1 and page2.
		assertEquals(List.of("page1", "page2"), logins(users.getByGroupIdAndUserAndLogin(group, null, null, new OrderByClause(2, 1))));
		// Group 0 stands for any group. "OF PAGE2" matches "Name of page2" as a case-insensitive
		// substring, and "age" matches the login as a substring. Only page2 passes both filters.
		assertEquals(List.of("page2"), logins(users.getByGroupIdAndUserAndLogin((short) 0, "OF PAGE2", "age", null)));
		// The count uses the same filters; the login filter "page" covers all three users.
		assertEquals(3, users.count(group, null, "page"));
	}

	@Test
	void findsUsersByEmail() throws Exception {
		Long id = user("mailer", group("Mail", null));
		IMUser change = new IMUser();
		change.setUserId(id);
		change.setEmailAddress("mailer@example.org");
		// The change sets only the id and the email. The later email lookup relies on update
		// writing the email to that id.
		users.update(change);
		assertEquals(List.of(id), users.getUsersByEmail("mailer@example.org").stream().map(IMUser::getUserId).collect(Collectors.toList()));
	}

	@Test
	void authenticatesWithTheRightPasswordOnly() throws Exception {
		user("auth", group("Auth", null));
		// A match returns the user with the plain password that was given at creation.
		assertEquals("pw-auth", users.getByLoginnameAndPassword("auth", "pw-auth").getPassword());
		assertNull(users.getByLoginnameAndPassword("auth", "wrong"));
		// An empty password fails like a wrong one, and so does null below.
		assertNull(users.getByLoginnameAndPassword("auth", ""));
		assertNull(users.getByLoginnameAndPassword("auth", null));
	}

	@Test
	void updatesAUserAndItsPassword() throws Exception {
		Short moved = group("Moved", null);
		Long id = user("before", group("Before", null));
		IMUser change = new IMUser();
		change.setUserId(id);
		change.setLoginName("after");
		change.setUserName("After");
		change.setGroupId(moved);
		users.update(change);
		users.updatePassword(id, "secret2");
		// The lookup uses the new login and the new password, so both writes must have taken
		// effect.
		IMUser read = users.getByLoginnameAndPassword("after", "secret2");
		assertEquals(List.of(id, "After", moved), List.of(read.getUserId(), read.getUserName(), read.getGroupId()));
	}

	@Test
	void readsAStoredPasswordBack() throws Exception {
		Long id = user("stored", group("Stored", null));
		assertEquals("pw-stored", users.getUserPassword(id));
		// getById's password differs from the plain one; only getUserPassword turns it back into
		// plain text.
		assertNotEquals("pw-stored", users.getById(id).getPassword());
	}

	@Test
	void removesAUserWithItsDetailsAndMemberships() throws Exception {
		Short group = group("Gone", null);
		Short extra = group("GoneToo", null);
		Long id = user("gone", group);
		users.addGroup(extra, id);
		users.createDetails(id, new HashMap<>(Map.of("k", "v")));
		users.remove(id);
		assertNull(users.getById(id));
		assertEquals(List.of(), users.getDetails(id));
		// Removing the user must also drop its details and its membership in the extra group, so
		// extra counts 0.
		assertEquals(0, users.count(extra, null, null));
	}

	@Test
	void keepsGroupMemberships() throws Exception {
		Short own = group("Own", null);
		Short extra = group("Extra", null);
		Long id = user("member", own);
		users.addGroup(extra, id);
		// The added group is listed before the user's own group.
		assertEquals(List.of(extra, own), users.getGroups(id));
		users.removeGroup(extra, id);
		assertEquals(List.of(own), users.getGroups(id));
	}

	@Test
	void keepsUserDetails() throws Exception {
		Short group = group("Details", null);
		Long id = user("detailed", group);
		Long other = user("plain", group);
		users.createDetails(id, new HashMap<>(Map.of("city", "Porto")));
		users.createDetails(other, new HashMap<>(Map.of("city", "Lisboa")));
		// changeDetail overwrites an existing key (city becomes Braga) and adds a missing one
		// (floor=2).
		users.changeDetail(id, "city", "Braga");
		users.changeDetail(id, "floor", "2");
		users.updateDetail(id, "floor", "3");
		// Details come back ordered by key, and floor holds updateDetail's 3.
		assertEquals("city=Braga floor=3", users.getDetails(id).stream().map(d -> d.getKey() + "=" + d.getValue()).collect(Collectors.joining(" ")));
		// A user must match every given pair; the other user's city is Lisboa.
		assertEquals(List.of("detailed"), logins(users.getByDetails(new HashMap<>(Map.of("city", "Braga", "floor", "3")))));
		// updateDetail refuses a key the user lacks.
		assertThrows(LDAPOperationException.class, () -> users.updateDetail(other, "floor", "1"));
		// createDetails refuses a key the user already has.
		assertThrows(LDAPOperationException.class, () -> users.createDetails(other, new HashMap<>(Map.of("city", "Faro"))));
		// The refused calls leave the stored Lisboa value unchanged.
		assertEquals(new ArrayList<>(List.of("Lisboa")), new ArrayList<>(users.getDetails(other).stream().map(d -> d.getValue()).collect(Collectors.toList())));
	}
}
