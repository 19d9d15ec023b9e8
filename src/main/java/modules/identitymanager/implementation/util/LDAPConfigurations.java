package modules.identitymanager.implementation.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the identity-manager modules: the directory connection, its base DNs and flags,
 * and the JDBC URL of the database. They are read on every call from identitymanager.properties in
 * the resources, or from the file that the system property identitymanager.settings names.
 */
public class LDAPConfigurations {

	/** The system property that names another settings file. */
	public static final String SETTINGS_PROPERTY = "identitymanager.settings";

	private static String get(String key) {
		String file = System.getProperty(SETTINGS_PROPERTY);
		Properties properties = new Properties();
		try (InputStream in = (file == null) ? LDAPConfigurations.class.getResourceAsStream("/identitymanager.properties") : new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("The settings can't be read", e);
		}
		return properties.getProperty(key);
	}

	public static String getUrl() {
		return get("ldap.url");
	}

	public static String getBindDN() {
		return get("ldap.bindDN");
	}

	public static String getPassword() {
		return get("ldap.password");
	}

	public static String getBaseDN() {
		return get("ldap.baseDN");
	}

	public static String getGroupsBaseDN() {
		return get("ldap.groupsBaseDN");
	}

	public static String getUsersBaseDN() {
		return get("ldap.usersBaseDN");
	}

	/** Writes are allowed only when this is exactly "FALSE". */
	public static String getReadOnly() {
		return get("ldap.readOnly");
	}

	/** The attribute of a user entry that holds the DN of the user's group, or empty. */
	public static String getUserProfileDnAttribute() {
		return get("ldap.userProfileDnAttribute");
	}

	public static String getJdbcUrl() {
		return get("jdbc.url");
	}

	/** Whether a group's entry may move when its parent changes. */
	public boolean getAllowDistinguishedNameModifications() {
		return Boolean.parseBoolean(get("ldap.allowDistinguishedNameModifications"));
	}
}
