package model.interfaces;

/**
 * Gives the home of the user rows under the bean-managed entity's name.
 */
public class UserBMPUtil extends UserUtil {
}
