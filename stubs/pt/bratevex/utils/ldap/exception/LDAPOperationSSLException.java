/*
 * Stand-in for the maker's LDAP utilities library, which can't be had: only the members that the
 * identity-manager modules call.
 */
package pt.bratevex.utils.ldap.exception;

/**
 * An operation that failed on the directory's SSL handshake.
 */
public class LDAPOperationSSLException extends LDAPOperationException {

	private static final long serialVersionUID = 1L;

	public LDAPOperationSSLException(Throwable cause) {
		super(cause);
	}
}
