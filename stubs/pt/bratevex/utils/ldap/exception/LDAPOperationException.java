/*
 * Stand-in for the maker's LDAP utilities library, which can't be had: only the members that the
 * identity-manager modules call.
 */
package pt.bratevex.utils.ldap.exception;

/**
 * The checked exception that every identity-manager operation reports its failures with.
 */
public class LDAPOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPOperationException(String message) {
		super(message);
	}

	public LDAPOperationException(Throwable cause) {
		super(cause);
	}
}
