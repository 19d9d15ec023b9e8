package model.interfaces;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import model.Database;

/**
 * The home of the group rows: creates and finds them.
 */
public class GroupLocalHome {

	/** Inserts a row with the values of data; the database gives its id, unless data has one. */
	public GroupBMPLocal create(GroupData data) throws CreateException {
		GroupData created = data.clone();
		if (data.getGroupId() != null) {
			// a row restored with the id that it had
			Database.update("INSERT INTO DIF_GROUP (GROUP_ID) VALUES (?)", data.getGroupId());
			GroupBMPLocal restored = new GroupBMPLocal(created);
			restored.setData(data);
			return restored;
		}
		created.setGroupId((short) Database.insert("INSERT INTO DIF_GROUP (NAME, DESCRIPTION, INTERNAL, PARENT_GROUP_ID, BASE_GROUP, EXTERNAL_ID) VALUES (?, ?, ?, ?, ?, ?)",
				data.getName(), data.getDescription(), data.getInternal(), data.getParentGroupId(), data.getBaseGroup(), data.getExternalId()));
		return new GroupBMPLocal(created);
	}

	public GroupBMPLocal findByPrimaryKey(GroupPK pk) throws FinderException {
		ArrayList<GroupData> groups = find("WHERE GROUP_ID = ?", pk.getGroupId());
		if (groups.isEmpty()) {
			throw new ObjectNotFoundException("There is no group " + pk.getGroupId());
		}
		return new GroupBMPLocal(groups.get(0));
	}

	/** The rows that the clause (a WHERE and ORDER BY with parameters) selects. */
	public ArrayList<GroupData> find(String clause, Object... params) {
		return Database.query("SELECT * FROM DIF_GROUP " + clause, GroupLocalHome::read, params);
	}

	private static GroupData read(ResultSet rs) throws SQLException {
		GroupData data = new GroupData();
		data.setGroupId(rs.getObject("GROUP_ID", Short.class));
		data.setName(rs.getString("NAME"));
		data.setDescription(rs.getString("DESCRIPTION"));
		data.setInternal(rs.getObject("INTERNAL", Boolean.class));
		data.setParentGroupId(rs.getObject("PARENT_GROUP_ID", Short.class));
		data.setBaseGroup(rs.getObject("BASE_GROUP", Short.class));
		data.setExternalId(rs.getString("EXTERNAL_ID"));
		return data;
	}
}
