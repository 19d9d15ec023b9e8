/*
 * Keeps group records in two stores in step: an EJB entity holds each group's id, parent and the
 * DN of its directory entry (its external id), and the LDAP directory holds a groupOfNames entry
 * with a cn and a description. Write methods first refuse when the read-only setting is anything
 * but "FALSE", then change one store and then the other. In create, remove and a parent move they
 * undo the EJB change when the directory step fails. Read methods search or look up directory
 * entries and pair each with the EJB whose external id matches, through LDAPUtils.convertLDAPtoIM.
 * Directory contexts are opened per operation from LDAPUtils.getDirContext and closed once the
 * operation is done.
 */
package modules.identitymanager.implementation.openldapdirectory;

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
import javax.naming.ldap.LdapName;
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

/**
 * Inherits findByExternalId from GroupServiceMasterImpl, which getAll and getByNameAndParent use
 * to match a directory entry to its EJB; a null return there means no EJB points at that entry,
 * and the entry is skipped.
 */
public class GroupServiceImpl extends GroupServiceMasterImpl {

    /**
     * member is the groupOfNames membership attribute; new entries get it with an empty value so
     * the entry carries the attribute that object class requires.
     */
    public final static String  CHILD_ATTRIBUTE        = "member";
    public final static String  DESCRITION_ATTRIBUTE   = "description";
    private final static String GROUP_IDENTIFIER       = "groupOfNames";
    /**
     * A bare filter item, without parentheses; callers wrap it as "(" + IDENTIFIER + ")" before
     * using it as a filter.
     */
    public final static String  IDENTIFIER             = "objectClass=" + GROUP_IDENTIFIER;
    /**
     * cn is both the name attribute read and written and the naming attribute of the entry's DN,
     * which is why update renames the entry when the name changes.
     */
    public final static String  NAME_ATTRIBUTE         = "cn";

    public GroupServiceImpl() {

    }

    // escapes the LDAP filter special characters of a value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Each of the five characters with filter meaning becomes a backslash and two hex digits,
        // and all other characters pass unchanged. For example "a*(b)" becomes "a\2a\28b\29", so a
        // user-supplied name matches literally inside the substring filter of getByNameAndParent.
        // A null value throws at toCharArray; the only caller passes non-empty names.
        StringBuilder escaped = new StringBuilder();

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

    @Override
    public void create(IMGroup group) throws LDAPOperationException {

        // Writes go ahead only when the setting is exactly "FALSE"; null, "false" or any other
        // value blocks them. This is the same test that isReadOnly in IdentityManagerModuleImpl
        // uses.
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        Attributes attrs = new BasicAttributes(true);

        try {
            // The DN is cn=name plus the suffix of the parent's base group DN. It is computed
            // before anything is written, so a failure here leaves both stores untouched.
            String dn = IdentityManagerModuleImpl.calculateDN(group.getName(), group.getParentGroupId());

            GroupBMPData data = new GroupBMPData();

            data.setName(group.getName());
            data.setExternalId(dn);
            data.setInternal(group.getInternal());
            data.setParentGroupId(group.getParentGroupId());

            // The EJB is created before the directory entry, so the catch below has to remove it
            // again when the directory write fails.
            GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);

            try {
                attrs.put("objectClass", GROUP_IDENTIFIER);
                attrs.put(CHILD_ATTRIBUTE, "");
                attrs.put(NAME_ATTRIBUTE, group.getName());
                attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());

                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    // A taken DN fails here with NameAlreadyBoundException and goes to the
                    // rollback; unlike createGroupOnExternal, no alternative name is tried.
                    ctx.createSubcontext(dn, attrs);
                } finally {
                    ctx.close();
                }
            } catch (Exception e) {
                e.printStackTrace();

                // in case of problem creating group on ldap, we must remove
                // the newly created ejb
                try {
                    // Removes the EJB just created so that no EJB points at a DN that was never
                    // created. Whether or not the removal fails, the original LDAP error is what
                    // gets thrown.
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

    @Override
    public void createBasedInInternalGroup(Short groupId) throws LDAPOperationException {

        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        Attributes attrs = new BasicAttributes(true);

        try {
            // The group already exists as an EJB; this gives it a directory entry and then records
            // on the EJB where that entry landed.
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            String name = group.getName();

            // The returned DN may carry an alternative name if the first cn was taken, so the
            // stored external id comes from this return value, not from the group's name.
            String dn = createGroupOnExternal(attrs, group, name);

            GroupData groupData = group.getData();

            // The EJB is changed only after the entry exists, so a directory failure leaves the
            // EJB as it was.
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

    @Override
    public void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException {

        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        Attributes attrs = new BasicAttributes(true);

        try {
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));

            // The caller chooses the parent DN, so the entry goes directly under dn rather than
            // beside the base group as calculateDN places it. For example, name Sales and dn
            // ou=groups,dc=ex give CN=Sales,ou=groups,dc=ex.
            String groupdn = "CN=" + group.getName() + "," + dn;
            String groupName = group.getName();

            LdapContext ctx = LDAPUtils.getDirContext();
            boolean validDN = false;

            // Probes for a free DN: a successful list means an entry already exists there, so a
            // new name is generated and tried. Only NameNotFoundException ends the loop; any other
            // NamingException leaves the method.
            while (!validDN) {
                try {
                    ctx.list(groupdn);
                    groupName = LDAPUtils.generateAlternativeName(groupName);
                    groupdn = "CN=" + groupName + "," + dn;
                } catch (NameNotFoundException e) {
                    validDN = true;
                }
            }

            attrs.put("objectClass", GROUP_IDENTIFIER);
            attrs.put(CHILD_ATTRIBUTE, "");
            attrs.put(NAME_ATTRIBUTE, groupName);
            // The description falls back to the group name when it is null or empty.
            attrs.put(DESCRITION_ATTRIBUTE, (group.getDescription() != null && group.getDescription().length() > 0 ? group.getDescription() : group.getName()));

            try {
                // The context opened before the probe loop is reused for the create and closed
                // here.
                ctx.createSubcontext(groupdn, attrs);
            } finally {
                ctx.close();
            }

            GroupData groupData = group.getData();

            // Stores the DN actually created, which may carry a generated name in place of the
            // group's own.
            groupData.setExternalId(groupdn);
            group.setData(groupData);
        } catch (NamingException e) {
            throw new LDAPOperationException(e);
        } catch (FinderException e) {
            throw new LDAPOperationException(e);
        }

    }

    /**
     * Fills attrs and creates the entry at the DN that calculateDN gives for name. On
     * NameAlreadyBoundException it calls itself with LDAPUtils.generateAlternativeName(name) and
     * reuses attrs, whose put replaces the previous cn value. It returns the DN that was created,
     * and the caller stores that as the external id. Other NamingExceptions, FinderException and
     * CreateException propagate.
     */
    private String createGroupOnExternal(Attributes attrs, GroupLocal group, String name) throws NamingException, FinderException, CreateException {
        try {
            String dn = IdentityManagerModuleImpl.calculateDN(name, group.getParentGroupId());

            attrs.put("objectClass", GROUP_IDENTIFIER);
            attrs.put(CHILD_ATTRIBUTE, "");
            attrs.put(NAME_ATTRIBUTE, name);
            attrs.put(DESCRITION_ATTRIBUTE, (group.getDescription() != null && group.getDescription().length() > 0 ? group.getDescription() : group.getName()));

            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                ctx.createSubcontext(dn, attrs);
            } finally {
                ctx.close();
            }

            return dn;

        } catch (NameAlreadyBoundException e) {
            return createGroupOnExternal(attrs, group, LDAPUtils.generateAlternativeName(name));
        }

    }

    @Override
    public ArrayList<IMGroup> getAll() throws LDAPOperationException {
        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

        try {
            // Selects groupOfNames entries under LDAPConfigurations.getBaseDN(), because it goes
            // through ldapSearch rather than ldapGroupSearch.
            String search = "(" + IDENTIFIER + ")";

            LdapContext ctx = LDAPUtils.getDirContext();
            List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapSearch(ctx, search);

            for (SearchResult result : ldapGroups) {
                // The lookup is by the entry's full DN, so only groups known to both stores reach
                // the result.
                GroupBMPLocal group = this.findByExternalId(result.getNameInNamespace());

                if (group != null) {
                    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
                }
                ((Context) result.getObject()).close();
            }

            // Each result's object is closed as a Context inside the loop before the search
            // context is closed here.
            ctx.close();

            if (groups.size() > 0) {
                // Ordered by IMGroup's natural ordering.
                Collections.sort(groups);
            }
        } catch (NamingException e) {
            throw new LDAPOperationException(e);
        } catch (FinderException e) {
            throw new LDAPOperationException(e);
        } catch (LDAPOperationException e) {
            // An LDAPOperationException from the search or the conversion is wrapped again rather
            // than rethrown as it is.
            throw new LDAPOperationException(e);
        } catch (IOException e) {
            throw new LDAPOperationException(e);
        }

        return groups;
    }

    @Override
    public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException {
        try {
            // The session bean supplies the base groups. Each is then read back by getById, one
            // directory lookup per group, so one missing entry makes the whole call throw.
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

    @Override
    public IMGroup getById(Short groupId) throws LDAPOperationException {
        IMGroup imGroup = null;

        try {
            // The EJB's external id addresses the directory entry. A missing EJB gives
            // FinderException and a missing entry gives NamingException; both are wrapped.
            GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE);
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

    @Override
    public ArrayList<IMGroup> getByName(String name) throws LDAPOperationException {
        // A null parent turns off the parent test in getByNameAndParent.
        return getByNameAndParent(name, null);
    }

    @Override
    public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws LDAPOperationException {
        ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

        try {
            StringBuffer search = new StringBuffer();

            // For example, name "adm" gives "(&(cn=*adm*)(objectClass=groupOfNames))", a substring
            // match on cn. A null or empty name gives just "(objectClass=groupOfNames)", which
            // lists groups as getAll does.
            if (name != null && !name.equals("")) {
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

            // The search context is closed before the results are read; each result's own object
            // is closed inside the loop.
            ctx.close();

            for (SearchResult result : ldapGroups) {
                GroupBMPLocal group = this.findByExternalId(result.getNameInNamespace());

                // The test uses the EJB's parent id, not the entry's place in the tree. A group
                // whose parent is 5 is kept only when parentID is 5 or null.
                if ((group != null) && (((parentID == null) || ((parentID != null) && parentID.equals(group.getParentGroupId()))))) {
                    groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
                }
                ((Context) result.getObject()).close();
            }

            if (groups.size() > 0) {
                Collections.sort(groups);
            }
        } catch (NamingException e) {
            throw new LDAPOperationException(e);
        } catch (FinderException e) {
            throw new LDAPOperationException(e);
        } catch (LDAPOperationException e) {
            throw new LDAPOperationException(e);
        } catch (IOException e) {
            throw new LDAPOperationException(e);
        }

        return groups;
    }

    @Override
    public ArrayList<IMGroup> getChildGroups(Short groupId) throws LDAPOperationException {

        ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

        try {

            UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();

            // Groups without an external id have no directory entry, so they are skipped rather
            // than read through getById. Unlike the other list methods, the result is not sorted.
            ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);

            for (GroupData group : groups) {
                if (group.getExternalId() != null) {
                    imGroups.add(this.getById(group.getGroupId()));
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

    @Override
    public boolean groupExistsOnExternal(String externalId) throws LDAPOperationException {
        boolean result = false;

        try {
            LdapContext ctx = LDAPUtils.getDirContext();
            try {
                // Any NamingException, whether a missing DN or a connection failure, yields false
                // rather than an error.
                Object obj = ctx.lookup(externalId);
                result = (obj != null);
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

    @Override
    public void remove(Short groupId) throws LDAPOperationException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }

        try {
            GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
            GroupData groupDataBackup = group.getData();
            // The EJB is removed before the directory entry, and its data is kept in
            // groupDataBackup so it can be rebuilt if the directory delete fails.
            group.remove();

            try {
                LdapContext ctx = LDAPUtils.getDirContext();
                try {
                    ctx.destroySubcontext(groupDataBackup.getExternalId());
                } finally {
                    ctx.close();
                }
            } catch (Exception e) {
                // in case of problem removing group on ldap, we must restore ejb
                try {
                    // Rebuilds the EJB under its original group id with name, external id,
                    // internal flag, parent, base-group flag and description from the backup. It
                    // then throws the directory error; a CreateException during the restore also
                    // reports the directory error.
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

    @Override
    public void update(IMGroup newGroup) throws LDAPOperationException {
        if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
            throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
        }
        try {
            GroupLocalHome home = GroupUtil.getLocalHome();
            GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup.getGroupId()));

            // cn names the entry, and a directory refuses to replace it, so a new name first
            // renames the entry when the configuration allows DN changes.
            String namedDN = "cn=" + Rdn.escapeValue(newGroup.getName()) + group.getExternalId().substring(group.getExternalId().indexOf(","));

            // The DNs are compared as parsed LdapNames rather than as strings. After a rename the
            // EJB's external id is updated, so the modify below addresses the renamed entry.
            if (LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications() && !new LdapName(namedDN).equals(new LdapName(group.getExternalId()))) {
                LdapContext ctxToRename = LDAPUtils.getDirContext();
                ctxToRename.rename(group.getExternalId(), namedDN);
                ctxToRename.close();

                GroupData data = group.getData();
                data.setExternalId(namedDN);
                group.setData(data);
            }

            ModificationItem[] mods = new ModificationItem[2];
            // Both attributes are replaced whole. After a rename, cn already holds the new value
            // as the naming value.
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(NAME_ATTRIBUTE, newGroup.getName()));
            mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(DESCRITION_ATTRIBUTE, newGroup.getDescription()));

            LdapContext ctxToModify = LDAPUtils.getDirContext();

            try {
                // getExternalId reads the EJB after any rename above, so it names the current
                // entry.
                ctxToModify.modifyAttributes(group.getExternalId(), mods);
            } finally {
                ctxToModify.close();
            }

            if (LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications()) {
                // A move happens only when a new parent is given and it differs from the stored
                // parent; a null new parent leaves the parent as it is.
                if ((newGroup.getParentGroupId() != null) && (!newGroup.getParentGroupId().equals(group.getParentGroupId()))) {
                    String oldGroupDN = group.getExternalId();
                    Short oldParentGroupId = group.getParentGroupId();
                    // The new DN is built from the new name and the new parent's base group. It
                    // may still equal the old DN when both parents share one base group, so the
                    // EJB takes the new parent first.
                    String newGroupDN = IdentityManagerModuleImpl.calculateDN(newGroup.getName(), newGroup.getParentGroupId());
                    GroupData data = group.getData();
                    data.setParentGroupId(newGroup.getParentGroupId());
                    group.setData(data);

                    // An equal DN means both parents share one base group, so only the EJB's
                    // parent changes and no rename is needed.
                    if (!oldGroupDN.equals(newGroupDN)) {
                        data.setExternalId(newGroupDN);
                        group.setData(data);

                        try {
                            LdapContext ctxToRename = LDAPUtils.getDirContext();
                            // If this rename fails, the catch puts back the old external id and
                            // parent before rethrowing, so the EJB points at the entry that still
                            // exists.
                            ctxToRename.rename(oldGroupDN, newGroupDN);
                            ctxToRename.close();
                        } catch (Exception e) {
                            // in case of problem renaming group on ldap, we
                            // must restore ejb
                            data = group.getData();
                            data.setExternalId(oldGroupDN);
                            data.setParentGroupId(oldParentGroupId);
                            group.setData(data);

                            throw new LDAPOperationException(e);
                        }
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
