package model.interfaces;

/**
 * A user row under the name of the bean-managed entity's local object.
 */
public class UserBMPLocal extends UserLocal {

	UserBMPLocal(UserData data) {
		super(data);
	}
}
