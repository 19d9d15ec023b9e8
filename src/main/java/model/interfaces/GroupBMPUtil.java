package model.interfaces;

/**
 * Gives the home of the group rows under the bean-managed entity's name.
 */
public class GroupBMPUtil extends GroupUtil {
}
