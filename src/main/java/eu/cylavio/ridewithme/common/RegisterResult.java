package eu.cylavio.ridewithme.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a RegisterUserTask. Action is what the server did ("loginok",
 * "sendpassreset", ...); RequestAction is what was asked.
 */
public class RegisterResult {
    public final RegisterAction RequestAction;

    public boolean Success = false;
    public String Message;
    public String Action;
    public String Uid;
    public String Sessionkey;
    public String UserEmail;
    public String UserName;
    public String FbHeadicon;
    public String Password;
    public long UserId = 0;
    public final List<RegisterAccount> Users = new ArrayList<RegisterAccount>();

    public RegisterResult(RegisterAction requestAction) {
        this.RequestAction = requestAction;
    }
}
