// Stand-in for the sign-in service that answers the action "com.calnelix.login", which is not part
// of this code. It asks for a user name and password, gets a JWT from the back end's token
// endpoint, stores it in LOGGED_USER as RefreshTokenJob does and schedules that job.
package com.calnelix.signin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.util.VolleyErrorHandler;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SignInActivity extends Activity {
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signin);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        userName = new EditText(this);
        userName.setHint(R.string.user_name);
        password = new EditText(this);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setText(R.string.signin);
        signIn.setOnClickListener(v -> signIn());
        layout.addView(userName);
        layout.addView(password);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn() {
        final String name = userName.getText().toString().trim();
        final String secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) {
            (name.isEmpty() ? userName : password).setError(getString(R.string.empty_field));
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.recipes.example/wp-api/jwt-auth/v1/token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject reply = new JsonParser().parse(response).getAsJsonObject();
                        String token = reply.get("token").getAsString();
                        long expires = reply.get("token_expires").getAsLong() * 1000;
                        SharedPreferences.Editor editor = getSharedPreferences("LOGGED_USER", MODE_PRIVATE).edit();
                        editor.putString("jwt_token", token);
                        editor.putLong("token_expires", expires);
                        editor.putString("authorized_user", response);
                        // A new sign-in sends the device token again.
                        editor.remove("token_sent");
                        editor.apply();

                        PersistableBundleCompat extras = new PersistableBundleCompat();
                        extras.putString("jwt_token", token);
                        extras.putLong("token_expires", expires);
                        new JobRequest.Builder("refresh_token_tag")
                                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                                .setExtras(extras)
                                .setUpdateCurrent(true)
                                .build()
                                .schedule();
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SignInActivity.this, VolleyErrorHandler.getMessage(error, SignInActivity.this), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", name);
                params.put("password", secret);
                return params;
            }
        };
        ((ZakiApplication) getApplication()).getRequestQueue().add(request);
    }
}
