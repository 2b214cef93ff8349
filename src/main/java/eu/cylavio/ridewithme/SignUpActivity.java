/*
 * Validates the three fields locally, then registers through RegisterUserTask with DO_REGISTER.
 * The button stays disabled until the task reports back, so a second tap cannot send a duplicate
 * request. The user is signed in through myProfile and the screen closes only on a successful
 * result whose Action is "loginok". Every other outcome shows a dialog and leaves the form for
 * another try.
 */
package eu.cylavio.ridewithme;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.RegisterAction;
import eu.cylavio.ridewithme.common.RegisterResult;
import eu.cylavio.ridewithme.common.VersionInformation;
import eu.cylavio.ridewithme.http.RegisterUserTask;

/**
 * Creates an account from an email (handed on by SignInActivity as "user_email"), a name and a
 * password; on success the new user is signed in.
 */
public class SignUpActivity extends AppCompatActivity implements RegisterUserTask.RegisterUserTaskResponseListener {

    private EditText input_name, input_email, input_password;
    private Button btnSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        input_name = findViewById(R.id.input_name);
        input_email = findViewById(R.id.input_email);
        input_password = findViewById(R.id.input_password);
        btnSignUp = findViewById(R.id.btnSignUp);

        // The email is prefilled only when an extra was passed; otherwise the field keeps what the
        // layout gives it.
        String email = getIntent().getStringExtra("user_email");
        if (email != null)
            input_email.setText(email);

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateForm marks every bad field before refusing, not just the first one.
                if (!validateForm())
                    return;
                btnSignUp.setEnabled(false);
                // The three empty strings are passed as they stand for the task's further text
                // parameters. This activity is both the context and the listener that receives the
                // result.
                new RegisterUserTask(input_name.getText().toString(), input_email.getText().toString(),
                        input_password.getText().toString(), "", "", "",
                        VersionInformation.GetAppVersion(SignUpActivity.this),
                        SignUpActivity.this, RegisterAction.DO_REGISTER).execute();
            }
        });
    }

    /**
     * Each check runs on its own, so all errors show at once; for example, an empty form gets
     * three error marks. The name is trimmed but the password is not, so a password of four spaces
     * passes the length check of 4.
     */
    private boolean validateForm() {
        boolean valid = true;
        String email = input_email.getText().toString();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            input_email.setError(getString(R.string.enter_valid_email));
            valid = false;
        }
        if (input_name.getText().toString().trim().isEmpty()) {
            input_name.setError(getString(R.string.enter_your_name));
            valid = false;
        }
        if (input_password.getText().length() < 4) {
            input_password.setError(getString(R.string.password_too_short));
            valid = false;
        }
        return valid;
    }

    @Override
    public void registerUserTaskResponseReceived(RegisterResult result) {
        // Re-enabled first, so every return path below leaves the form usable again.
        btnSignUp.setEnabled(true);
        // A null result is reported as a communication failure.
        if (result == null) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.unknown_comminication_error));
            return;
        }
        // Both conditions must hold before the result counts as a login. The server's Message is
        // shown when present, and the generic text otherwise.
        if (!result.Success || !"loginok".equals(result.Action)) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error),
                    result.Message != null ? result.Message : getString(R.string.unknown_error_try_again));
            return;
        }
        // The login is processed before the password is saved to the profile. The password field
        // is read again at this point, so its current text is what gets stored.
        MapsActivityHelper.myProfile.ProcessLoginOk(this, result);
        MapsActivityHelper.myProfile.setSavedPassword(this, input_password.getText().toString());
        Toast.makeText(this, R.string.account_created, Toast.LENGTH_LONG).show();
        finish();
    }
}
