/*
 * Lets the signed-in user set a new password that is typed twice. The validate button runs
 * validateChange, which checks the two fields, and only when it returns true calls changePassword,
 * which PUTs the new password to the users endpoint. On success the stored network authorization
 * is updated with the current username and the new password, so later requests use the new
 * credentials.
 */
package com.pelrevex.battle.fragments.game.options.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;

import java.util.HashMap;

public class BPasswordChangeFragment extends BFragment {

    private EditText pass1, pass2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.f_options_password, container, false);

        v.setClickable(true);

        pass1 = (EditText) v.findViewById(R.id.password);
        pass2 = (EditText) v.findViewById(R.id.passwordAgain);

        Button validate = (Button) v.findViewById(R.id.validateBtn);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateChange()) {
                    changePassword();
                }
            }
        });

        BTracking.trackScreen(getScreenName());

        return v;
    }

    @Override
    protected String getScreenName() {
        return "Change password";
    }

    /**
     * Checks in a fixed order and reports only the first problem: an empty first field, then an
     * empty confirmation, then a mismatch. For example "abc" and "abd" pass both emptiness checks,
     * fail equals, show the not-verified toast and move focus back to the first field.
     */
    private boolean validateChange() {
        boolean valid = false;

        String passwd1 = pass1.getText().toString();
        String passwd2 = pass2.getText().toString();

        if (passwd1.isEmpty()) {
            Toast.makeText(BApplication.sharedApplication, R.string.error_missing_password, Toast.LENGTH_SHORT).show();
            pass1.requestFocus();
        } else if (passwd2.isEmpty()) {
            Toast.makeText(BApplication.sharedApplication, R.string.error_missing_password_validation, Toast.LENGTH_SHORT).show();
            pass2.requestFocus();
        } else if (passwd1.equals(passwd2) == false) {
            Toast.makeText(BApplication.sharedApplication, R.string.error_password_not_verified, Toast.LENGTH_SHORT).show();
            pass1.requestFocus();
        } else {
            valid = true;
        }

        return valid;
    }

    private void changePassword() {
        // Captured as final before the request, so the success handler uses the password that was
        // sent even if the field is edited while the request is in flight.
        final String pwd = pass1.getText().toString();

        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("password", pwd);

        BStringRequest request = new BStringRequest(Request.Method.PUT, BNetwork.URL_USERS, params, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> request, VolleyError error, String data) {
                Toast.makeText(BApplication.sharedApplication, R.string.password_change_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BRequest<String> request, String data) {
                // Authorization is updated only after the server accepts the change; on failure
                // the old credentials stay in use.
                BNetwork.updateAuthorization(BUserManager.currentUser.username, pwd);
                Toast.makeText(BApplication.sharedApplication, R.string.password_changed, Toast.LENGTH_SHORT).show();
            }
        });
        request.execute();
    }
}
