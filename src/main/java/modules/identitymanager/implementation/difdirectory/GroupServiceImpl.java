/*
 * Serves group operations from the application's own user/group store. Every data method gets a
 * fresh UserGroupSessionLocal from UserGroupSessionUtil's local home and delegates to it. It then
 * turns any returned GroupData into IMGroup transfer objects and rethrows the checked
 * CreateException, NamingException, FinderException or RemoveException as LDAPOperationException
 * built from the original. No state is kept between calls. Operations based on internal or
 * external groups always throw, and a static main fills, prints, sorts and reprints a list of
 * random groups.
 */
package modules.identitymanager.implementation.difdirectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupData;
import model.transferobjects.IMGroup;

import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * The Class GroupServiceImpl.
 */
public class GroupServiceImpl extends GroupServiceMasterImpl {
	
	/**
	 * Main.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		// Builds 6000 groups with ids 0 to 5999; all fit in a Short, so new Short(i+"") cannot
		// throw NumberFormatException here.
		ArrayList<IMGroup> lista = new ArrayList<IMGroup>();
		for(int i=0;i<6000;i++)
		{
		  // A new Random is made on every pass, and each name is three chars, one drawn from each
		  // of three code ranges through nextInt below.
		  Random r = new Random();
		  String name = "" + (char)nextInt(r,65,90) + (char)nextInt(r,97,122) + (char)nextInt(r,48,57);
		  IMGroup group = new IMGroup();
		  group.setGroupId(new Short(i+""));
		  group.setName(name);
		  lista.add(group);
		}
		
		System.out.println("Antes:\n");
		for(IMGroup groupObj : lista) {
			System.out.println(groupObj.getName());
		}
		
		// Sorts by IMGroup's natural ordering, the same ordering getAll, getBaseGroups and
		// getByNameAndParent apply, so the two printouts show its effect.
		Collections.sort(lista);
		
		System.out.println("Depois:\n");
		
		for(IMGroup groupObj : lista) {
			System.out.println(groupObj.getName());
		}
	}
	
	/**
	 * Next int.
	 *
	 * @param r the random generator
	 * @param lower the lower bound
	 * @param higher the higher bound
	 * @return the int
	 */
	public static int nextInt(Random r,int lower,int higher)
	{
	  // The unsigned shift by one drops the sign bit, giving a value from 0 to Integer.MAX_VALUE
	  // inclusive, so the ratio below lies in [0, 1].
	  int ran = r.nextInt() >>> 1;
	  // Scales the ratio onto the width higher - lower, computed in double so the subtraction
	  // cannot overflow int.
	  double x = ((double)ran/Integer.MAX_VALUE)*((double)higher-lower);
	  // The cast truncates toward zero, so the result lies in lower..higher and reaches higher
	  // only when ran equals Integer.MAX_VALUE; e.g. lower 48, higher 57 and ran half of MAX gives
	  // x 4.5, returning 52.
	  return (int)x+lower; 
	}


	@Override
	public void create(IMGroup group) throws LDAPOperationException {
		try {
			// Each checked exception caught below is rethrown as an LDAPOperationException built
			// from it, so callers deal with a single exception type.
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			usrLocal.createGroup(group.getName(), group.getDescription(), group.getInternal(), group.getParentGroupId());
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public void createBasedInInternalGroup(Short groupId) throws LDAPOperationException {
		// Always throws, whatever the arguments; the two-argument overload below does the same.
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	@Override
	public void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException {
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	@Override
	public ArrayList<IMGroup> getAll() throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getAllGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(new IMGroup(group));
			}
			// Sorting is done only on a non-empty list; getByName and getChildGroups, by contrast,
			// keep the order the session returns.
			if (imGroups.size() > 0)
				Collections.sort(imGroups);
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
	public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getBaseGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(new IMGroup(group));
			}
			if (imGroups.size() > 0)
				Collections.sort(imGroups);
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
		try {
			// Lookup and bean creation are chained; a null GroupData reaches the caller as null
			// rather than as an exception.
			GroupData group = UserGroupSessionUtil.getLocalHome().create().getGroup(groupId);
			if (group == null)
				return null;
			return new IMGroup(group);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public ArrayList<IMGroup> getByName(String name) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Uses the same finder as getByNameAndParent with a null parent id, and the result is
			// not sorted.
			ArrayList<GroupData> groups = usrLocal.getGroupsByNameAndParentID(name, null);
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(new IMGroup(group));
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
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getGroupsByNameAndParentID(name, parentID);
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(new IMGroup(group));
			}
			if (imGroups.size() > 0)
				Collections.sort(imGroups);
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
	public ArrayList<IMGroup> getChildGroups(Short groupId) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Order is whatever getSubGroupsIncluded returns; no sort is applied.
			ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(new IMGroup(group));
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
	public boolean groupExistsOnExternal(String externalId) throws LDAPOperationException {
		// Always throws, so no external check is made through this module.
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	@Override
	public void remove(Short groupId) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// deleteGroup can also raise RemoveException, which is wrapped the same way as the
			// others.
			usrLocal.deleteGroup(groupId);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public void update(IMGroup group) throws LDAPOperationException {
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Sends every field as read from group, nulls included, with none of the per-field
			// checks that UserServiceImpl.update makes.
			usrLocal.updateGroup(group.getGroupId(), group.getName(), group.getDescription(), group.getInternal(), group.getParentGroupId());
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

}
