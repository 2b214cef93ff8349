/*
 * A plain Dialog that reads the remembered credentials once, in onCreate, and reports through a
 * single callback carrying the record it was opened for. Both buttons dismiss the dialog before
 * calling back, and a null callback simply closes it. The dialog reads "endomondo_settings" but
 * writes nothing there; the checkbox state is only passed on to the callback.
 */
package eu.cylavio.ridewithme.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.RideWithMeHistoryRecord;

/**
 * Asks for the Endomondo login and password before a ride is uploaded there, filled from the
 * ones remembered in the "endomondo_settings" preferences. Upload hands them to the result
 * (ok = true) when both are given; Cancel hands back ok = false.
 */
public class EndomondoLoginDialog extends Dialog {

    /**
     * Receives both outcomes. Login and password are null when ok is false, and data is the record
     * given to the constructor.
     */
    public interface EndomondoLoginDialogResult {
        void endomondoPasswordsMatch(boolean ok, String endomondoPassword, String endomondoLogin,
                                     boolean isEndomondoRemember, RideWithMeHistoryRecord data);
    }

    private final RideWithMeHistoryRecord record;
    private final EndomondoLoginDialogResult result;

    public EndomondoLoginDialog(FragmentActivity activity, RideWithMeHistoryRecord record, EndomondoLoginDialogResult result) {
        super(activity);
        this.record = record;
        this.result = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_endomondo_login);

        final EditText edtLogin = findViewById(R.id.edtEndomondoLogin);
        final EditText edtPassword = findViewById(R.id.edtEndomondoPassword);
        final CheckBox chkRemember = findViewById(R.id.chkEndomondoRemember);
        Button btnUpload = findViewById(R.id.btnEndomondoUpload);
        Button btnCancel = findViewById(R.id.btnEndomondoCancel);

        SharedPreferences prefs = getContext().getSharedPreferences("endomondo_settings", Context.MODE_PRIVATE);
        // The fields are prefilled only when rememberMe is set; a missing key gives empty text.
        boolean remember = prefs.getBoolean("rememberMe", false);
        chkRemember.setChecked(remember);
        if (remember) {
            edtLogin.setText(prefs.getString("login", ""));
            edtPassword.setText(prefs.getString("password", ""));
        }

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is trimmed but the password is taken as typed, so spaces around a
                // password are kept.
                String login = edtLogin.getText().toString().trim();
                String password = edtPassword.getText().toString();
                // Validation stops at the first missing field and keeps the dialog open with an
                // error mark on that field.
                if (login.isEmpty()) {
                    edtLogin.setError(getContext().getString(R.string.endomondo_login_missing));
                    return;
                }
                if (password.isEmpty()) {
                    edtPassword.setError(getContext().getString(R.string.endomondo_password_missing));
                    return;
                }
                dismiss();
                if (result != null)
                    result.endomondoPasswordsMatch(true, password, login, chkRemember.isChecked(), record);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still reports the checkbox state, with null credentials. A back press
                // dismisses the Dialog through neither button, so in that case no callback is
                // made.
                dismiss();
                if (result != null)
                    result.endomondoPasswordsMatch(false, null, null, chkRemember.isChecked(), record);
            }
        });
    }
}
