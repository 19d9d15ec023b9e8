package modules.identitymanager.implementation.masterimpl;

import modules.identitymanager.interfaces.UserService;

/**
 * What the user services of every module share.
 */
public abstract class UserServiceMasterImpl implements UserService {
}
