package eu.cylavio.ridewithme.common;

/**
 * What a RegisterUserTask asks the server for.
 */
public enum RegisterAction {
    DO_LOGIN,
    DO_FB_LOGIN,
    DO_GPLUS_LOGIN,
    DO_REGISTER,
    PASSWORD_RESET
}
