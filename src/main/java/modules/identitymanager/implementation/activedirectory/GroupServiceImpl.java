/*
 * Manages groups that live both as database rows and as entries in an LDAP directory, and keeps
 * the two in step. Every write method first reads the read-only setting and refuses to run unless
 * it is exactly "FALSE". Create, remove and rename change the database row and the directory entry
 * in turn, and undo the database step by hand if the directory step fails. Read methods search the
 * directory or read one entry by its DN, then match each entry to a database group whose external
 * id is that DN. Directory contexts come from LDAPUtils for each call and are closed afterwards.
 */
package modules.identitymanager.implementation.activedirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.transferobjects.IMGroup;

import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * The row lookups by DN (findByExternalId) are inherited from GroupServiceMasterImpl. The stored
 * external id must equal the entry's full DN for reads to match.
 */
public class GroupServiceImpl extends GroupServiceMasterImpl {

	private static int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 0x00000004;
	private static int ADS_GROUP_TYPE_GLOBAL_GROUP = 0x00000002;
	private static int ADS_GROUP_TYPE_LOCAL_GROUP = 0x00000004;
	/**
	 * 0x80000000 does not fit in a positive int, so this holds Integer.MIN_VALUE. Adding the
	 * global flag (2) gives -2147483646, which is the string written as groupType.
	 */
	private static int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;
	private static int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 0x00000008;
	static final String CHILD_ATTRIBUTE = "member";
	public static final String DESCRITION_ATTRIBUTE = "description";
	private static final String GROUP_IDENTIFIER = "group";

	/**
	 * Filters wrap this in parentheses, giving "(objectClass=group)".
	 */
	public static final String IDENTIFIER = "objectClass=group";
	public static final String NAME_ATTRIBUTE = "sAMAccountName";

	/**
	 * Escapes the characters that have a special meaning inside an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Each special character becomes a backslash plus its two-digit hex code, and other
		// characters are copied as they are. For example, "a*b" becomes "a\2ab".
		StringBuffer escaped = new StringBuffer();

		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}

		return escaped.toString();
	}

	/**
	 * Creates the database row first, with a DN built from the name and the parent's base group,
	 * and then creates the directory entry at that DN. If any directory step fails, the row is
	 * removed and the directory error is thrown wrapped.
	 */
	public void create(IMGroup group) throws LDAPOperationException {
		// A null value or a lowercase "false" also blocks the write, because only the exact string
		// "FALSE" passes.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		// true makes attribute ids case-insensitive.
		Attributes attrs = new BasicAttributes(true);

		try {
			String dn = IdentityManagerModuleImpl.calculateDN(group.getName(), group.getParentGroupId());

			GroupBMPData data = new GroupBMPData();
			data.setName(group.getName());
			data.setExternalId(dn);
			data.setInternal(group.getInternal());
			data.setParentGroupId(group.getParentGroupId());

			// The row has to exist before the directory write, because the rollback below finds it
			// through newGroup's id.
			GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);

			try {
				attrs.put("objectClass", "group");
				attrs.put("name", group.getName());
				attrs.put("sAMAccountName", group.getName());
				attrs.put("description", group.getDescription());
				// A security-enabled global group, which gives the string "-2147483646".
				attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP + ADS_GROUP_TYPE_SECURITY_ENABLED));

				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					// If this throws, the finally block still closes the context before the
					// rollback runs.
					ctx.createSubcontext(dn, attrs);
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				//if there is an error on LDAP rollback db
				e.printStackTrace();
				try {
					// Undoes the row created above so no database group is left pointing at a DN
					// that was never created, then reports the directory error.
					GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(newGroup.getGroupId())).remove();
					throw new LDAPOperationException(e);
				} catch (EJBException e1) {
					throw new LDAPOperationException(e);
				} catch (RemoveException e1) {
					throw new LDAPOperationException(e);
				}
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Gives an existing database group a directory entry under its parent's base group. The DN
	 * that was actually created, possibly with an alternative name, is saved as the row's external
	 * id. The row's own name is left as it was.
	 */
	public void createBasedInInternalGroup(Short groupId) throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		Attributes attrs = new BasicAttributes(true);

		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			String name = group.getName();

			String dn = createGroupOnExternal(attrs, group, name);

			// The change is read into a copy, edited, and written back through setData.
			GroupData groupData = group.getData();
			groupData.setExternalId(dn);
			group.setData(groupData);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Like the one-argument form, but places the entry directly under the given container DN. No
	 * DN is calculated from the parent group.
	 */
	public void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		Attributes attrs = new BasicAttributes(true);

		try {

			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			// For example, name "Staff" with dn "OU=Groups,DC=x" gives "CN=Staff,OU=Groups,DC=x".
			String groupdn = "CN=" + group.getName() + "," + dn;
			String groupName = group.getName();

			LdapContext ctx = LDAPUtils.getDirContext();
			boolean validDN = false;
			// list() succeeds only while an entry exists at groupdn, so each success switches to
			// an alternative name and probes again. NameNotFoundException marks the first free DN.
			while (!validDN) {
				try {
					ctx.list(groupdn);
					groupName = LDAPUtils.generateAlternativeName(groupName);
					groupdn = "CN=" + groupName + "," + dn;
				} catch (NameNotFoundException e) {
					validDN = true;
				}
			}

			attrs.put("objectClass", "group");
			attrs.put("name", groupName);
			attrs.put("sAMAccountName", groupName);
			// A null or empty description falls back to the group's name.
			attrs.put("description", ((group.getDescription() == null || group.getDescription().length() <= 0) ? group.getName() : group.getDescription()));
			attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP + ADS_GROUP_TYPE_SECURITY_ENABLED));

			try {
				// This reuses the context opened for the probing loop, and the finally block
				// closes it.
				ctx.createSubcontext(groupdn, attrs);
			} finally {
				ctx.close();
			}

			// The DN is stored only after the directory entry has been created.
			GroupData groupData = group.getData();
			groupData.setExternalId(groupdn);
			group.setData(groupData);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Returns the DN it created. If the DN is already taken, it calls itself again with LDAPUtils'
	 * alternative name and recalculates the DN. put() replaces the earlier values in the shared
	 * attrs. The description fallback still uses the row's original name.
	 */
	private String createGroupOnExternal(Attributes attrs, GroupLocal group, String name) throws NamingException, FinderException, CreateException {
		try {
			String dn = IdentityManagerModuleImpl.calculateDN(name, group.getParentGroupId());

			attrs.put("objectClass", "group");
			attrs.put("name", name);
			attrs.put("sAMAccountName", name);
			attrs.put("description", ((group.getDescription() == null || group.getDescription().length() <= 0) ? group.getName() : group.getDescription()));
			attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP + ADS_GROUP_TYPE_SECURITY_ENABLED));

			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// On NameAlreadyBoundException, the finally block closes this context before the
				// recursive call opens a new one.
				ctx.createSubcontext(dn, attrs);
			} finally {
				ctx.close();
			}

			return dn;
		} catch (NameAlreadyBoundException e) {
			return createGroupOnExternal(attrs, group, LDAPUtils.generateAlternativeName(name));
		}

	}

	/**
	 * Lists every group entry under the base DN. Entries with no database row carrying their DN
	 * are skipped, and the result is sorted by IMGroup's natural order.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<IMGroup> getAll() throws LDAPOperationException {

		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

		try {
			String search = "(" + IDENTIFIER + ")";
			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search);

			for (SearchResult searchResult : ldapGroups) {
				DIFLogger.getLogger().debug("Found Group with DN: " + searchResult.getNameInNamespace());

				GroupBMPLocal group = findByExternalId(searchResult.getNameInNamespace());

				DIFLogger.getLogger().debug("Group found on DIFdb: " + (group != null));

				if (group != null) {
					groups.add(LDAPUtils.convertLDAPtoIM(group, searchResult.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
				}
				((Context) searchResult.getObject()).close();
			}
			ctx.close();

			if (groups.size() > 0) {
				Collections.sort(groups);
			}

			return groups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Gets base groups from the session bean and reads each one back through getById. One failing
	 * group aborts the whole call, unlike in getChildGroups.
	 */
	public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getBaseGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

			for (GroupData group : groups) {
				imGroups.add(getById(group.getGroupId()));
			}

			if (imGroups.size() > 0) {
				Collections.sort(imGroups);
			}

			return imGroups;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
        } catch (FinderException e) {
        	throw new LDAPOperationException(e);
        }
	}

	/**
	 * Reads all attributes of the entry at the row's stored DN and merges them with the row. The
	 * "description" literal here matches DESCRITION_ATTRIBUTE.
	 */
	public IMGroup getById(Short groupId) throws LDAPOperationException {
		IMGroup imGroup = null;
		try {
			GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE, "description");
			} finally {
				ctx.close();
			}

			return imGroup;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
        }
	}

	public ArrayList<IMGroup> getByName(String name) throws LDAPOperationException {
		return getByNameAndParent(name, null);
	}

	/**
	 * Searches for group entries whose sAMAccountName contains name, escaped so that filter
	 * characters in it match literally. A null parentID keeps every match that has a row;
	 * otherwise only rows whose direct parent equals parentID are kept.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws LDAPOperationException {
		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

		try {
			StringBuffer search = new StringBuffer();

			// Null or empty name means no name condition. Example filter for "a(b":
			// "(&(sAMAccountName=*a\28b*)(objectClass=group))"; otherwise just "(objectClass=group)".
			if ((name != null) && !name.equals("")) {
				search.append("(" + NAME_ATTRIBUTE + "=*" + escapeFilterValue(name) + "*)");
			}

			if (search.length() > 0) {
				search.insert(0, "(&");
				search = search.append("(" + IDENTIFIER + ")");
				search = search.append(")");
			} else {
				search.append("");
				search = search.append("(" + IDENTIFIER + ")");
			}

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search.toString());
			ctx.close();
			for (SearchResult searchResult : ldapGroups) {
				// Each entry is handled on its own: a failure is logged at info level and that
				// entry is dropped, while the rest are still returned.
				try {
					GroupBMPLocal group = findByExternalId(searchResult.getNameInNamespace());

					if (group != null) {
						if (parentID == null) {
							groups.add(LDAPUtils.convertLDAPtoIM(group, searchResult.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
						} else {
							if (parentID != null && parentID.equals(group.getParentGroupId())) {
								groups.add(LDAPUtils.convertLDAPtoIM(group, searchResult.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
							}
						}
					}

					((Context) searchResult.getObject()).close();
				} catch (Exception e) {
					DIFLogger.getLogger().info("Problema no grupo com external id " + searchResult.getNameInNamespace() + "  " + e.getMessage());
				}
			}

			if (groups.size() > 0) {
				Collections.sort(groups);
			}

			return groups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
        } catch (IOException e) {
        	throw new LDAPOperationException(e);
        }
	}

	/**
	 * Returns the groups given by the session bean for groupId, skipping rows with no external id.
	 * A group whose directory read fails is logged at debug level and left out. Unlike the other
	 * lists, the result is not sorted.
	 */
	public ArrayList<IMGroup> getChildGroups(Short groupId) throws LDAPOperationException {
		ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);

			for (GroupData group : groups) {
				if (group.getExternalId() != null) {
					try {
						imGroups.add(getById(group.getGroupId()));
					} catch (Exception e) {
						DIFLogger.getLogger().debug(e);
					}
				}
			}
			return imGroups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
        } catch (FinderException e) {
        	throw new LDAPOperationException(e);
        } catch (CreateException e) {
        	throw new LDAPOperationException(e);
        }
	}

	/**
	 * Any NamingException, including a DN that is not found, gives false rather than an exception.
	 */
	public boolean groupExistsOnExternal(String externalId) throws LDAPOperationException {
		boolean result = false;
		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				Object obj = ctx.lookup(externalId);
				result = obj != null;
				// the entry's context holds the connection too
				((Context) obj).close();
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Deletes the database row first and then the directory entry. If the directory delete fails,
	 * the row is recreated from a snapshot with the same id, and the directory error is thrown.
	 */
	public void remove(Short groupId) throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

			// The snapshot has to be taken before remove(), because it is the only source for
			// recreating the row.
			GroupData groupDataBackup = group.getData();

			group.remove();

			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					ctx.destroySubcontext(groupDataBackup.getExternalId());
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				try {
					// Every field is copied, including base group and description, so the
					// recreated row matches the removed one.
					GroupBMPData data = new GroupBMPData();
					data.setGroupId(groupDataBackup.getGroupId());
					data.setName(groupDataBackup.getName());
					data.setExternalId(groupDataBackup.getExternalId());
					data.setInternal(groupDataBackup.getInternal());
					data.setParentGroupId(groupDataBackup.getParentGroupId());
					data.setBaseGroup(groupDataBackup.getBaseGroup());
					data.setDescription(groupDataBackup.getDescription());
					GroupBMPUtil.getLocalHome().create(data);

					throw new LDAPOperationException(e);
				} catch (CreateException e1) {
					// If recreation fails, the caller still gets the directory error, and the row
					// stays deleted.
					throw new LDAPOperationException(e);
        		}
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
        } catch (FinderException e) {
        	throw new LDAPOperationException(e);
        } catch (EJBException e) {
        	throw new LDAPOperationException(e);
        } catch (RemoveException e) {
        	throw new LDAPOperationException(e);
        }
	}

	/**
	 * Replaces sAMAccountName and description on the entry, leaving its CN as it was. The entry is
	 * moved only when DN changes are allowed and a different, non-null parent is given. A failed
	 * move restores the row's old DN and parent.
	 */
	public void update(IMGroup newGroup) throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			GroupLocalHome home = GroupUtil.getLocalHome();
			GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup.getGroupId()));

			ModificationItem[] mods = new ModificationItem[2];

			// REPLACE sets the attribute to exactly this value, whatever was there before.
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sAMAccountName", newGroup.getName()));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("description", newGroup.getDescription()));

			LdapContext ctxToModify = LDAPUtils.getDirContext();
			try {
				ctxToModify.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctxToModify.close();
			}

			if (LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications() && newGroup.getParentGroupId() != null && !newGroup.getParentGroupId().equals(group.getParentGroupId())) {
				String oldGroupDN = group.getExternalId();
				Short oldParentGroupId = group.getParentGroupId();
				// The new DN uses the new name, so a move also brings the CN in line with the new
				// name.
				String newGroupDN = IdentityManagerModuleImpl.calculateDN(newGroup.getName(), newGroup.getParentGroupId());

				// The row keeps the new parent even when the DN stays the same.
				GroupData data = group.getData();
				data.setParentGroupId(newGroup.getParentGroupId());
				group.setData(data);

				// The DNs are equal when the name is unchanged and both parents resolve to the
				// same base group, because only the base group's DN suffix enters calculateDN.
				if (!oldGroupDN.equals(newGroupDN)) {
					// The row is updated before the rename, and the catch below puts back the old
					// DN and parent.
					data.setExternalId(newGroupDN);
					group.setData(data);

					try {
						LdapContext ctxToRename = LDAPUtils.getDirContext();
						ctxToRename.rename(oldGroupDN, newGroupDN);
						ctxToRename.close();
					} catch (Exception e) {
						data = group.getData();
						data.setExternalId(oldGroupDN);
						data.setParentGroupId(oldParentGroupId);
						group.setData(data);

						throw new LDAPOperationException(e);
					}
				}
			}

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
        } catch (FinderException e) {
        	throw new LDAPOperationException(e);
        } catch (CreateException e) {
        	throw new LDAPOperationException(e);
        }
	}
}
