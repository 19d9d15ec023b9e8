package model.interfaces;

/**
 * The values of a user row, under the name that the bean-managed entity gives them.
 */
public class UserBMPData extends UserData {

	private static final long serialVersionUID = 1L;
}
