/*
 * Manages groups that live in two places at once: a config record held through entity beans and an
 * entry under the groups base DN of the directory. The two are linked by storing the entry's full
 * DN as the record's external id. Write methods check the read-only setting first, then change one
 * side and then the other, undoing a config change by hand when the directory step fails. Read
 * methods search or look up the directory, keep only entries that have a config record, and merge
 * both sides into IMGroup objects. Methods open their own directory context rather than sharing
 * one.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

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

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class GroupServiceImpl extends GroupServiceMasterImpl {

    public static final String CHILD_ATTRIBUTE = "uniquemember";
    public static final String DESCRITION_ATTRIBUTE = "description";

    private static final String GROUP_IDENTIFIER = "orclGroup";
    /**
     * Used wrapped in parentheses, "(objectClass=orclGroup)", as the filter that picks out group
     * entries; getByNameAndParent also ANDs it with a name term.
     */
    public static final String IDENTIFIER = "objectClass=" + GROUP_IDENTIFIER;

    /**
     * Directory attribute read as the group's name by the LDAPUtils conversion and replaced by
     * update; the name search of getByNameAndParent matches on it, not on cn.
     */
    public static final String NAME_ATTRIBUTE = "displayname";

    // escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Walks the value one char at a time and swaps each filter metacharacter for a backslash
        // and its two-digit hex code, so "a(b)" becomes "a\28b\29"; every other char, "=" and "&"
        // included, is copied as is. A null value throws, so callers check for null first.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public void create(IMGroup group) throws LDAPOperationException {

        // Writes go ahead only when the read-only setting is exactly "FALSE"; null, "false" or any
        // other value counts as read-only. Every write method here uses this same test, and so
        // does isReadOnly in the module.
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {

            GroupLocalHome groupHome = GroupUtil.getLocalHome();

            // Rdn.escapeValue escapes DN special characters, so a name like "Sales, EU" gives
            // "CN=Sales\, EU," plus the groups base DN instead of being split into two RDNs.
            String dn = "CN=" + Rdn.escapeValue(group.getName()) + "," + LDAPConfigurations.getGroupsBaseDN();

            // create group config
            GroupBMPData data = new GroupBMPData();
            data.setName(group.getName());
            data.setExternalId(dn);
            data.setInternal(group.getInternal());
            data.setParentGroupId(group.getParentGroupId());

            // The config record is written first and already carries the DN as external id, so its
            // generated group id exists for the rollback below if the directory write fails.
            GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);

            // create group on the directory
            try {

                // Passing true makes attribute IDs case-insensitive, so "objectclass" here and
                // "objectClass" in the search filter name the same attribute.
                Attributes attrs = new BasicAttributes(true);

                Attribute oc = new BasicAttribute("objectclass");
                oc.add(GROUP_IDENTIFIER);
                oc.add("orclPrivilegeGroup");
                oc.add("orclGroup");
                oc.add("groupOfUniqueNames");
                oc.add("top");

                attrs.put(oc);

                // "cn" and "displayname" will always be the same

                attrs.put("cn", group.getName());
                attrs.put(NAME_ATTRIBUTE, group.getName());
                attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());
                attrs.put("orclisvisible", "true");

                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    // Adds the entry with all its attributes in one request; if an entry with this
                    // DN already exists the call fails, and control goes to the rollback.
                    ctx.createSubcontext(dn, attrs);
                }
                finally {
                    ctx.close();
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                // something is wrong so remove data from configs
                try {
                    // Deletes the config record just created, so it does not point at a directory
                    // entry that was never made, then reports the directory error.
                    groupHome.findByPrimaryKey(new GroupPK(newGroup.getGroupId())).remove();
                    // This exception is not caught by the two handlers below, so it leaves the
                    // method with the directory error as cause. Those handlers cover a failed
                    // removal and still report the directory error e, not e1.
                    throw new LDAPOperationException(e);
                }
                catch (EJBException e1) {
                    throw new LDAPOperationException(e);
                }
                catch (RemoveException e1) {
                    throw new LDAPOperationException(e);
                }
            }
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            // A FinderException here can only come from the rollback lookup above, since that is
            // the one finder call in this method.
            throw new LDAPOperationException(e);
        }
        catch (CreateException e) {
            throw new LDAPOperationException(e);
        }
    }

    /**
     * Publishes an existing config-only group to the directory. It builds the same entry as create
     * from the stored name and description, and only after the entry exists does it store the DN
     * as the record's external id. If the directory write fails, the record is left untouched.
     */
    public void createBasedInInternalGroup(Short groupId) throws LDAPOperationException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }
    
        try {
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            String dn = "CN=" + Rdn.escapeValue(group.getName()) + "," + LDAPConfigurations.getGroupsBaseDN();
    
            Attributes attrs = new BasicAttributes(true);
    
            Attribute oc = new BasicAttribute("objectclass");
            oc.add(GROUP_IDENTIFIER);
            oc.add("orclPrivilegeGroup");
            oc.add("orclGroup");
            oc.add("groupOfUniqueNames");
            oc.add("top");
    
            attrs.put(oc);
    
            // "cn" and "displayname" will always be the same
    
            attrs.put("cn", group.getName());
            attrs.put(NAME_ATTRIBUTE, group.getName());
            attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());
            attrs.put("orclisvisible", "true");
    
            // create group on the directory
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.createSubcontext(dn, attrs);
            }
            finally {
                ctx.close();
            }
    
            // update group externalID
			GroupData groupData = group.getData();
			// Runs only after createSubcontext has succeeded, so the external id is never set to
			// an entry that failed to be created.
			groupData.setExternalId(dn);
			group.setData(groupData);

        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
    }
    
    /**
     * Always throws: with the read-only message when writes are blocked, otherwise with the
     * unsupported message, so callers must use the single-argument form.
     */
    public void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException {
    	if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
              throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
    	}
		throw new LDAPOperationException("This method is not supported by this implementation!");
    }

    public ArrayList<IMGroup> getAll() throws LDAPOperationException {

        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

        try {

            // Matches every group entry below the groups base DN, with no name condition.
            String search = "(" + IDENTIFIER + ")";

            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx, search);
            ctx.close();

            for (SearchResult result : ldapGroups) {

                // A directory entry is skipped when no config record has its full DN as external
                // id, so only groups known to both sides are listed.
                GroupBMPLocal group = findByExternalId(result.getNameInNamespace());

                if (group != null) {
                    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
                }

                ((Context) result.getObject()).close();
            }

            // Sorted by IMGroup's own ordering; an empty search gives a new empty list, never
            // null.
            if (groups.size() > 0) {
                Collections.sort(groups);
            }

            return groups;
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
        catch (LDAPOperationException e) {
            throw new LDAPOperationException(e);
        }
        catch (IOException e) {
            throw new LDAPOperationException(e);
        }
    }

    public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException {
        try {

            // Base groups come from the session bean's config data. Each one is then loaded
            // through getById, which costs one directory read per group and throws if any group's
            // entry is missing.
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
        }
        catch (CreateException e) {
            throw new LDAPOperationException(e);
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
    }

    public IMGroup getById(Short groupId) throws LDAPOperationException {

        IMGroup imGroup = null;

        try {

            // A wrapped FinderException results when no record has this id. The record's external
            // id is then used as the full DN of the entry to read, and a missing entry surfaces as
            // a wrapped NamingException.
            GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                imGroup =
                        LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE);
            }
            finally {
                ctx.close();
            }
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }

        return imGroup;
    }

    public ArrayList<IMGroup> getByName(String name) throws LDAPOperationException {
        // Same as getByNameAndParent with no parent condition.
        return getByNameAndParent(name, null);
    }

    /**
     * The name narrows the directory search, while the parent id is checked afterwards against
     * each config record. A non-null parentID keeps only groups whose record has that parent, and
     * null keeps them all.
     */
    public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws LDAPOperationException {

        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

        try {

            StringBuffer search = new StringBuffer();

            if (name != null && !name.equals("")) {
                // The name is wrapped in wildcards for a substring match and escaped, so "*", "(",
                // ")" and "\" in it match literally. For example, "a*b" gives
                // "(&(displayname=*a\2ab*)(objectClass=orclGroup))". A null or empty name gives just
                // "(objectClass=orclGroup)".
                search.append("(" + NAME_ATTRIBUTE + "=*" + escapeFilterValue(name) + "*)");
            }

            if (search.length() > 0) {
                search.insert(0, "(&");
                search = search.append("(" + IDENTIFIER + ")");
                search = search.append(")");
            }
            else {
                search.append("");
                search = search.append("(" + IDENTIFIER + ")");
            }

            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx, search.toString());
            ctx.close();

            for (SearchResult result : ldapGroups) {

                GroupBMPLocal group = findByExternalId(result.getNameInNamespace());

                // The parent test uses equals on the record's parent id, so a record with no
                // parent never matches a non-null parentID.
                if (group != null && (parentID == null || (parentID != null && parentID.equals(group.getParentGroupId())))) {
                    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
                }
                ((Context) result.getObject()).close();
            }

            if (groups.size() > 0) {
                Collections.sort(groups);
            }

            return groups;
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
        catch (LDAPOperationException e) {
            throw new LDAPOperationException(e);
        }
        catch (IOException e) {
            throw new LDAPOperationException(e);
        }
    }

    /**
     * Asks the session bean for the subgroups included under groupId and resolves each one through
     * getById. Subgroups with no external id exist only in config and are left out. Unlike the
     * other list methods, the result keeps the session bean's order and is not sorted.
     */
    public ArrayList<IMGroup> getChildGroups(Short groupId) throws LDAPOperationException {
        ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

        try {
            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();

            ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);

            for (GroupData group : groups) {
                if (group.getExternalId() != null) {
                    imGroups.add(getById(group.getGroupId()));
                }
            }

        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
        catch (CreateException e) {
            throw new LDAPOperationException(e);
        }

        return imGroups;
    }

    public boolean groupExistsOnExternal(String externalId) throws LDAPOperationException {
        // Any naming error, whether a missing entry or a failure to connect, yields false rather
        // than an exception.
        boolean result = false;
        try {
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                Object obj = ctx.lookup(externalId);
                result = obj != null;
                // the entry's context holds the connection too
                ((Context) obj).close();
            }
            finally {
                ctx.close();
            }
        }
        catch (NamingException e) {
            result = false;
        }

        return result;

    }

    public void remove(Short groupId) throws LDAPOperationException {

        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {

            // The config record is deleted before the directory entry, and its data is copied
            // first so the record can be rebuilt if the directory delete fails.
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            // backup group data
            GroupData groupDataBackup = group.getData();

            // delete group config
            group.remove();

            // delete group on the directory
            try {

                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    // The entry is removed by the external id saved in the backup, since the
                    // record itself is already gone.
                    ctx.destroySubcontext(groupDataBackup.getExternalId());
                }
                finally {
                    ctx.close();
                }

            }
            catch (Exception e) {

                // something is wrong so rollback the data on config

                try {

                    GroupBMPData data = new GroupBMPData();

                    // The record is rebuilt with every backed-up value, including the original
                    // group id, so the restored record keeps the id it had.
                    data.setGroupId(groupDataBackup.getGroupId());
                    data.setName(groupDataBackup.getName());
                    data.setExternalId(groupDataBackup.getExternalId());
                    data.setInternal(groupDataBackup.getInternal());
                    data.setParentGroupId(groupDataBackup.getParentGroupId());
                    data.setBaseGroup(groupDataBackup.getBaseGroup());
                    data.setDescription(groupDataBackup.getDescription());

                    GroupBMPUtil.getLocalHome().create(data);
                    // This exception is not caught by the CreateException handler, so both paths
                    // end by reporting the directory error e.
                    throw new LDAPOperationException(e);
                }
                catch (CreateException e1) {
                    throw new LDAPOperationException(e);
                }
            }
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
        catch (EJBException e) {
            throw new LDAPOperationException(e);
        }
        catch (RemoveException e) {
            // RemoveException comes from deleting the config record, before the directory is
            // touched.
            throw new LDAPOperationException(e);
        }
    }

    /**
     * Replaces the display name and description on the directory entry, then may move the group to
     * a new parent in config. cn, and with it the entry's DN and the stored external id, stay as
     * they were.
     */
    public void update(IMGroup newGroup) throws LDAPOperationException {

        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            GroupLocalHome home = GroupUtil.getLocalHome();
            GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup.getGroupId()));

            // REPLACE_ATTRIBUTE sets each attribute to exactly the given value and creates it if
            // it is absent; both changes go in one modify request.
            ModificationItem[] mods = new ModificationItem[2];
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(NAME_ATTRIBUTE, newGroup.getName()));
            mods[1] =
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(DESCRITION_ATTRIBUTE, newGroup
                            .getDescription()));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.modifyAttributes(group.getExternalId(), mods);
            }
            finally {
                ctx.close();
            }

            // A null parent id in newGroup keeps the current parent, and an equal one skips the
            // config write.
            if (newGroup.getParentGroupId() != null) {
                if (!newGroup.getParentGroupId().equals(group.getParentGroupId())) {
                    GroupData data = group.getData();
                    data.setParentGroupId(newGroup.getParentGroupId());
                    group.setData(data);
                }
            }
        }
        catch (NamingException e) {
            throw new LDAPOperationException(e);
        }
        catch (FinderException e) {
            throw new LDAPOperationException(e);
        }
    }
}
