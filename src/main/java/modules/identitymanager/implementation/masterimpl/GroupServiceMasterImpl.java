package modules.identitymanager.implementation.masterimpl;

import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;

import modules.identitymanager.interfaces.GroupService;

/**
 * What the group services of every module share.
 */
public abstract class GroupServiceMasterImpl implements GroupService {

	/** The group row whose external id is the DN, or null when there is none. */
	public static GroupBMPLocal findByExternalId(String dn) throws NamingException, FinderException {
		LdapName name = new LdapName(dn);
		for (GroupData group : GroupUtil.getLocalHome().find("WHERE EXTERNAL_ID IS NOT NULL ORDER BY GROUP_ID")) {
			if (name.equals(new LdapName(group.getExternalId()))) {
				return GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(group.getGroupId()));
			}
		}
		return null;
	}
}
