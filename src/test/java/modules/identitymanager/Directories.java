package modules.identitymanager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import modules.identitymanager.implementation.util.LDAPConfigurations;

/** Starts the directory of a test class on this machine and points a settings file of its own at it. */
final class Directories {

	private static Path settings;

	/** Settings with the shipped values but the directory URL, and a new file database. */
	static void useSettings(int port) throws Exception {
		Properties properties = new Properties();
		properties.load(Directories.class.getResourceAsStream("/identitymanager.properties"));
		Path dir = Files.createTempDirectory("identitymanager");
		settings = dir.resolve("test.properties");
		properties.setProperty("ldap.url", "ldap://127.0.0.1:" + port);
		properties.setProperty("jdbc.url", "jdbc:h2:" + dir.resolve("db"));
		properties.store(Files.newOutputStream(settings), null);
		System.setProperty(LDAPConfigurations.SETTINGS_PROPERTY, settings.toString());
	}

	static void set(String key, String value) throws Exception {
		Properties properties = new Properties();
		properties.load(Files.newInputStream(settings));
		properties.setProperty(key, value);
		properties.store(Files.newOutputStream(settings), null);
	}

	/** Debian's slapd with ldap/slapd.conf and its base entries, on a free loopback port. */
	static void startSlapd() throws Exception {
		Path dir = Files.createTempDirectory("slapd");
		Files.createDirectory(dir.resolve("slapd-data"));
		String conf = Path.of("ldap/slapd.conf").toAbsolutePath().toString();
		Process add = new ProcessBuilder("slapadd", "-f", conf, "-l", Path.of("ldap/base.ldif").toAbsolutePath().toString()).directory(dir.toFile()).inheritIO().start();
		if (add.waitFor() != 0) {
			throw new IllegalStateException("slapadd failed");
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process slapd = new ProcessBuilder("slapd", "-f", conf, "-h", "ldap://127.0.0.1:" + port + "/", "-d", "0").directory(dir.toFile()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(slapd::destroy));
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
		useSettings(port);
	}

	/** The in-memory stand-in for Active Directory and Oracle Internet Directory, seeded from stubs/. */
	static void startInMemory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=org");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=org", "secret");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
		useSettings(server.getListenPort());
	}
}
