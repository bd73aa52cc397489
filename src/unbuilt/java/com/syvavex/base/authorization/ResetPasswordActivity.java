/*
 * Lets a user request a password reset by entering a username plus either an email or a phone
 * number; a radio group shows one input block at a time. The two public request methods take a
 * View, the signature of a click handler. Each trims and checks its fields, shows a progress
 * dialog, and runs an AsyncTask that sends both values URL-encoded to the lost-password endpoint
 * and reads an integer "code" from the JSON reply. Code 0 shows a success dialog whose OK button
 * closes the activity, 101 shows a wrong-user message, and any other value, including -1 for any
 * exception, shows a generic failure.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.support.ContactUsActivity;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {
    private TableLayout emailResetBlock;
    private TableLayout phoneResetBlock;
    private EditText loginEditIfMail;
    private EditText loginEditIfPhone;
    private EditText emailEdit;
    private EditText phoneEdit;

    private TextView contactusView;

    private RadioGroup resetRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);

        emailResetBlock = (TableLayout) findViewById(R.id.emailResetBlock);
        phoneResetBlock = (TableLayout) findViewById(R.id.phoneResetBlock);

        loginEditIfMail = (EditText) findViewById(R.id.loginEditIfMail);
        loginEditIfPhone = (EditText) findViewById(R.id.loginEditIfPhone);

        emailEdit = (EditText) findViewById(R.id.emailEdit);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);

        contactusView = (TextView) findViewById(R.id.contactusView);
        resetRadioGroup = (RadioGroup) findViewById(R.id.resetRadioButtonGroup);

        // Switches which block is visible; ids other than the two radio buttons leave both blocks
        // as they are.
        resetRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {
                        if (id == R.id.resetEmailRadioButton) {
                            phoneResetBlock.setVisibility(View.GONE);
                            emailResetBlock.setVisibility(View.VISIBLE);
                        } else if (id == R.id.resetPhoneRadioButton) {
                            emailResetBlock.setVisibility(View.GONE);
                            phoneResetBlock.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // Selects email mode at start; the listener above fires when the checked id changes and
        // sets the block visibility.
        resetRadioGroup.check(R.id.resetEmailRadioButton);

        // The about:blank anchor only styles the text as a link. No movement method is set, so the
        // tap goes to the view's click listener below, which opens ContactUsActivity.
        Spanned spannedText = Html.fromHtml(String.format("%s <a href=\"about:blank\">%s</a>", 
        		getString(R.string.recover_password_contactus_hint), 
        		getString(R.string.recover_password_contactus)));
        contactusView.setText(spannedText);
        
        contactusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(ResetPasswordActivity.this, ContactUsActivity.class);				
				startActivity(intent);
			}
		});
    }

    /**
     * Both values are trimmed before the check, so input made only of spaces counts as empty and
     * gets the fill-all-fields error without any request being sent.
     */
    public void recoverPasswordWithEmail(View v) {
        final String user = loginEditIfMail.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        if (
        		TextUtils.isEmpty(user) 
        		|| 
        		TextUtils.isEmpty(email)) {
            MessageBox.show(this, R.string.error,
                    R.string.recover_password_fill_all_fields_email);
        } else {
            // Held as a final local so onPostExecute can dismiss it once the request finishes.
            final Dialog progressDialog = SafeProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait));
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        // Both values are encoded before being placed in the query; for example
                        // the username "a b" is sent as "a+b".
                        URL validationUrl = new URL(
                                String.format(
                                        "https://games.example/cgi-bin/lostpwd.plx" +
                                                "?usr=%s&email=%s&json=1", URLEncoder.encode(user), URLEncoder.encode(email)));
                        URLConnection connection = validationUrl.openConnection();
                        // 20-second connect and 40-second read timeouts; hitting either throws,
                        // which the catch below turns into -1.
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(40000);
                        String ret = InputStreamUtils.toString(connection.getInputStream());

                        // The reply must be a JSON object with an integer "code"; malformed JSON
                        // or a missing key throws JSONException and also ends as -1.
                        JSONObject json = new JSONObject(ret);
                        return json.getInt("code");
                    } catch (Exception ex) {
                        // Every failure (network, timeout, parsing) becomes -1, which reaches the
                        // default case and shows the generic not-restored message.
                        return -1;
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // Dismissed only if still showing, so a dialog that is already closed is not
                    // dismissed a second time.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The Integer is unboxed for the switch; it is never null because both return
                    // paths give an int.
                    switch (result) {
                        case 0:
                            AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                            // The title and message put the entered username and email after the
                            // resource texts, for example title + " alice".
                            builder.setTitle(String.format("%s %s", getString(R.string.recover_password_restored_title), user));
                            builder.setMessage(String.format("%s %s", getString(R.string.recover_password_restored_message), email));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The activity closes only after the user confirms the success
                                    // dialog, so the entered values stay on screen until then.
                                    finish();
                                }
                            });
                            builder.show();
                            break;

                        // Code 101 gets its own message about the username and email combination;
                        // every other nonzero code shares the default message.
                        case 101:
                            MessageBox.show(ResetPasswordActivity.this, R.string.error
                                    , R.string.recover_wrong_user_or_email);
                            break;
                        default:
                            MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_password_not_restored);
                            break;
                    }
                }
            }.execute();
        }
    }

    /**
     * Same flow as the email variant, but it reads the phone-mode fields, sends a phone parameter,
     * and uses phone-specific messages.
     */
    public void recoverPasswordWithPhone(View v) {
        final String user = loginEditIfPhone.getText().toString().trim();
        final String phone = phoneEdit.getText().toString().trim();
        if (
        		TextUtils.isEmpty(user) 
        		|| 
        		TextUtils.isEmpty(phone)) {
            MessageBox.show(this, R.string.error, R.string.recover_password_fill_all_fields_phone);
        } else {
            final Dialog progressDialog = SafeProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait));

            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        // Same request as the email path, with "phone" in place of "email";
                        // encoding turns a leading "+" in a number into "%2B".
                        URL validationUrl = new URL(
                                String.format(
                                        "https://games.example/cgi-bin/lostpwd.plx" +
                                                "?usr=%s&phone=%s&json=1", URLEncoder.encode(user), URLEncoder.encode(phone)));
                        URLConnection connection = validationUrl.openConnection();
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(40000);
                        String ret = InputStreamUtils.toString(connection.getInputStream());                        
                        JSONObject json = new JSONObject(ret);
                        // The same rules apply: any missing "code" or any exception ends as -1.
                        return json.getInt("code");
                    } catch (Exception ex) {
                        return -1;
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Code 0 echoes the phone number in the success message, and code 101 uses the
                    // phone-specific wrong-user text.
                    switch (result) {
                        case 0:
                            AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                            builder.setTitle(String.format("%s %s", getString(R.string.recover_password_restored_title), user));
                            builder.setMessage(String.format("%s %s", getString(R.string.recover_password_restored_message), phone));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            });
                            builder.show();
                            break;

                        case 101:
                            MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_wrong_user_or_phone);
                            break;
                        default:
                            MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_password_not_restored);
                            break;
                    }
                }
            }.execute();
        }
    }
    
	/**
	 * Returning false tells BaseActivity that this screen needs no authorization, so it can be
	 * opened before login.
	 */
	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
