package eu.cylavio.ridewithme.common;

/**
 * One account listed in a login or register reply (hits.users[]).
 */
public class RegisterAccount {
    public final long userId;
    public final String userName;

    public RegisterAccount(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public String toString() {
        return userName + " (" + userId + ")";
    }
}
