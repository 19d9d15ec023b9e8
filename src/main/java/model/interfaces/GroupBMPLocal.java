package model.interfaces;

/**
 * A group row under the name of the bean-managed entity's local object.
 */
public class GroupBMPLocal extends GroupLocal {

	GroupBMPLocal(GroupData data) {
		super(data);
	}
}
