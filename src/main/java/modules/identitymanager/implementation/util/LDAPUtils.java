package modules.identitymanager.implementation.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import model.interfaces.GroupLocal;
import model.interfaces.UserBMPData;
import model.interfaces.UserData;
import model.interfaces.UserUtil;
import model.transferobjects.IMGroup;

/**
 * The directory helpers of the LDAP modules: connections, searches and the links between entries
 * and database rows.
 */
public class LDAPUtils {

	/** The entries that one page of a search holds. */
	private static final int PAGE_SIZE = 500;

	private static LdapContext connect(String dn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, LDAPConfigurations.getUrl());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialLdapContext(env, null);
	}

	/** A connection bound with the settings' DN and password. */
	public static LdapContext getDirContext() throws NamingException {
		return connect(LDAPConfigurations.getBindDN(), LDAPConfigurations.getPassword());
	}

	/**
	 * A connection bound as dn with password. An empty password is refused here, since a simple
	 * bind takes it as an anonymous one and would succeed.
	 */
	public static LdapContext login(String dn, String password) throws NamingException {
		if (password == null || password.isEmpty()) {
			throw new AuthenticationException("An empty password does not authenticate " + dn);
		}
		return connect(dn, password);
	}

	/**
	 * The entries under base that filter matches, read page by page with the paged-results
	 * control. Each result holds its entry's context as its object, which the caller closes.
	 */
	public static List<SearchResult> ldapSearch(LdapContext ctx, String base, String filter) throws NamingException, IOException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningObjFlag(true);

		List<SearchResult> results = new ArrayList<SearchResult>();
		byte[] cookie = null;
		do {
			ctx.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL) });
			NamingEnumeration<SearchResult> page = ctx.search(base, filter, controls);
			while (page.hasMore()) {
				results.add(page.next());
			}
			cookie = null;
			Control[] responses = ctx.getResponseControls();
			if (responses != null) {
				for (Control response : responses) {
					if (response instanceof PagedResultsResponseControl) {
						cookie = ((PagedResultsResponseControl) response).getCookie();
					}
				}
			}
		} while (cookie != null && cookie.length > 0);
		ctx.setRequestControls(null);

		return results;
	}

	/**
	 * Another name to try when name's DN is taken: its numeric suffix grows by one at each try
	 * ("Staff", "Staff1", "Staff2", ...), so retrying always ends.
	 */
	public static String generateAlternativeName(String name) {
		Matcher matcher = Pattern.compile("(.*?)(\\d*)").matcher(name);
		matcher.matches();
		return matcher.group(1) + (matcher.group(2).isEmpty() ? BigInteger.ONE : new BigInteger(matcher.group(2)).add(BigInteger.ONE));
	}

	/** The group of the row, with the name and description of its entry. */
	public static IMGroup convertLDAPtoIM(GroupLocal group, Attributes attributes, String nameAttribute, String descriptionAttribute) throws NamingException {
		IMGroup imGroup = new IMGroup(group.getData());
		imGroup.setName((String) attributes.get(nameAttribute).get());
		Attribute description = attributes.get(descriptionAttribute);
		imGroup.setDescription((description == null) ? null : (String) description.get());
		return imGroup;
	}

	/** The user row whose external id is the DN of the result's entry, or null when there is none. */
	public static UserData findByExternalId(SearchResult result) throws NamingException, FinderException, CreateException {
		LdapName dn = new LdapName(result.getNameInNamespace());
		for (UserBMPData user : UserUtil.getLocalHome().find("WHERE EXTERNAL_ID IS NOT NULL ORDER BY USER_ID")) {
			if (dn.equals(new LdapName(user.getExternalId()))) {
				return user;
			}
		}
		return null;
	}

	public static LDAPConfigurations getDIF2LDAPConfigurations() {
		return new LDAPConfigurations();
	}
}
