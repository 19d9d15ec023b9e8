/*
 * Checks two programs by their printed text: the group-sort demo's main, captured in this JVM by
 * swapping System.out, and the example, started in a separate JVM that must list a group saved by
 * this one. The database is shut down before the child starts, and the child gets the same class
 * path and settings property, so both JVMs read the same stored data.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import model.transferobjects.IMGroup;
import modules.identitymanager.example.Example;
import modules.identitymanager.implementation.difdirectory.GroupServiceImpl;
import modules.identitymanager.implementation.difdirectory.IdentityManagerModuleImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;

/** The group-sort demo, and the example run as the host would run it, in a JVM of its own. */
class ProgramsTest {

	@Test
	void demoPrintsRandomGroupNamesThenSortsThem() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output goes to a buffer and is restored in finally, so later tests print
		// normally even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			GroupServiceImpl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Splits at the second marker line; the part before it still starts with the first marker,
		// which is removed next.
		String[] parts = printed.toString().split("Depois:\n");
		List<String> before = Arrays.asList(parts[0].replace("Antes:\n", "").strip().split("\n"));
		List<String> after = Arrays.asList(parts[1].strip().split("\n"));
		assertEquals(6000, before.size());
		// Each name is one capital, one lowercase letter and one digit, such as "Ab3".
		assertTrue(before.stream().allMatch(name -> name.matches("[A-Z][a-z][0-9]")));
		List<String> sorted = new ArrayList<>(before);
		// A null comparator sorts by natural String order, the order the demo's second list must
		// match.
		sorted.sort(null);
		assertEquals(sorted, after);
	}

	@Test
	void exampleListsWhatTheModuleKeptInTheDatabase() throws Exception {
		Directories.useSettings(1);
		IMGroup group = new IMGroup();
		group.setName("Kept across JVMs");
		new IdentityManagerModuleImpl().group().create(group);
		// SHUTDOWN closes the database from this JVM before the child process opens it.
		DriverManager.getConnection(LDAPConfigurations.getJdbcUrl()).createStatement().execute("SHUTDOWN");

		Process example = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-D" + LDAPConfigurations.SETTINGS_PROPERTY + "=" + System.getProperty(LDAPConfigurations.SETTINGS_PROPERTY),
				Example.class.getName(), "DIF").redirectErrorStream(true).start();
		// All output is read before waitFor so a full pipe can't stall the child; error output is
		// merged in and each assertion prints it on failure.
		String printed = new String(example.getInputStream().readAllBytes());
		assertEquals(0, example.waitFor(), printed);
		// The hierarchy line shows the message of the exception the DIF module raises instead of a
		// yes or no.
		assertTrue(printed.startsWith("Module: DIF\nRead only: false\nPassword available: true\nHierarchy: This method is not supported by this implementation!\n"), printed);
		// "(parent null)" appears because the saved group was given no parent.
		assertTrue(printed.contains(": Kept across JVMs (parent null)"), printed);
	}
}
