package model.interfaces;

/**
 * The values of a group row, under the name that the bean-managed entity gives them.
 */
public class GroupBMPData extends GroupData {

	private static final long serialVersionUID = 1L;
}
