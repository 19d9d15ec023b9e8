/*
 * Declares the group operations that each identity-manager module offers, with groups keyed by
 * Short ids and every failure reported as LDAPOperationException. A group can be created from a
 * new IMGroup or from a group that the internal store already holds.
 */
package modules.identitymanager.interfaces;

import java.util.ArrayList;

import model.transferobjects.IMGroup;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * The groups of an identity-manager module.
 */
public interface GroupService {

	void create(IMGroup group) throws LDAPOperationException;

	void createBasedInInternalGroup(Short groupId) throws LDAPOperationException;

	/**
	 * The hierarchical tests pass a container DN here and expect the new entry at cn=<name>,<dn>.
	 */
	void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException;

	ArrayList<IMGroup> getAll() throws LDAPOperationException;

	ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException;

	IMGroup getById(Short groupId) throws LDAPOperationException;

	ArrayList<IMGroup> getByName(String name) throws LDAPOperationException;

	ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws LDAPOperationException;

	ArrayList<IMGroup> getChildGroups(Short groupId) throws LDAPOperationException;

	/**
	 * Takes a DN; the tests expect false for a DN that a moved group's entry has left.
	 */
	boolean groupExistsOnExternal(String externalId) throws LDAPOperationException;

	void remove(Short groupId) throws LDAPOperationException;

	void update(IMGroup group) throws LDAPOperationException;
}
