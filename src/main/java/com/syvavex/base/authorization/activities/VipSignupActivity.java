/*
 * Collects the remaining registration details (name, birth year, gender, country, and for US users
 * a state and postal code) and submits them to the server as a VIP registration. onCreate starts
 * an "account" request, and its result is flattened into user_info. initPickers then builds the
 * country, state and year picker dialogs, and initLocationView decides whether the US-only fields
 * are shown. Submitting validates the form, runs a "checkzip" request first for US users, then
 * sends "vip_reg". On success it logs in again with the stored credentials and opens the account
 * screen. Each picker shares its selection with its dialog's OK button through the Adapter's
 * stored position.
 */
package com.syvavex.base.authorization.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.LoginTask;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipSignupActivity extends BaseActivity {
    /**
     * Code used when a request returned no map or a map without "code". It matches no explicit
     * case, so it always reaches the generic failure branch of the switch.
     */
    public static final int BAD_RESPONSE = 99;
    EditText firstNameEdit;
    EditText lastNameEdit;
    Button editYear;
    EditText postalCodeEdit;
    TextView postalCodeLabel;
    Button countryButton;
    Button stateButton;
    CheckBox termsCheckBox;
    TextView termsTextView;
    FrameLayout stateFrame;
    FrameLayout postalCodeFrame;
    RadioGroup genderGroup;
    CenteredListView statePicker;
    CenteredListView countryPicker;
    Adapter stateAdapter;
    Adapter countryAdapter;
    Adapter yearAdapter;
    /**
     * Decides which validation rules apply on submit and whether the zip check runs.
     * initLocationView sets it from the account's geo_country ("US"); the country dialog sets it
     * from the display name ("USA").
     */
    private Boolean isCountryUSA = false;
    /**
     * Set after a failed zip check. The next submit then skips checkZip and registers with the
     * same postal code.
     */
    private Boolean userWasWarned = false;
    /**
     * Account fields from the "account" request, with nested JSON objects flattened into
     * "<key>_<innerKey>" entries such as "geo_country". It stays empty if the request fails.
     */
    private Map<String, String> user_info = new HashMap<>();
    /**
     * Country code sent as "country" in vip_reg. It keeps this default unless the account's
     * geo_country matches a list entry or the country dialog's OK is pressed.
     */
    private String countryValue = "Not USA";
    /**
     * Only its first letter is sent, so "Male" becomes "M" and "Female" becomes "F".
     */
    private String genderValue = "Male";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below must follow setContentView, because findViewById searches the
        // layout it installed.
        setContentView(R.layout.complete_registration_layout);
        countryButton = findViewById(R.id.countryButton);
        stateButton = findViewById(R.id.stateButton);
        firstNameEdit = findViewById(R.id.firstNameEdit);
        lastNameEdit = findViewById(R.id.lastNameEdit);
        editYear = findViewById(R.id.year);
        postalCodeEdit = findViewById(R.id.postalCodeEdit);
        termsCheckBox = findViewById(R.id.termsCheckBox);
        postalCodeLabel = findViewById(R.id.postalCodeLabel);
        termsTextView = findViewById(R.id.termsText);
        stateFrame = findViewById(R.id.stateFrame);
        postalCodeFrame = findViewById(R.id.postalCodeFrame);
        genderGroup = findViewById(R.id.genderGroup);
        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter and the Next and Done actions all hide the keyboard. Returning true
                // consumes the action, so for Next the framework does not move focus to another
                // field.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null)
                                && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The flag 2 is the value of InputMethodManager.HIDE_NOT_ALWAYS.
                    imm.hideSoftInputFromWindow(lastNameEdit.getApplicationWindowToken(), 2);
                    return true;
                }
                return false;
            }
        });

        // Runs asynchronously. The picker dialogs and the click listeners for the country, year
        // and state buttons are installed only when this request returns (initPickers), whether or
        // not it succeeded.
        getPLayerInfo();

        // An unchecked or unknown radio id leaves genderValue as it was, so it stays "Male" until
        // Female is chosen.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_male_button) {
                    genderValue = "Male";
                } else if (checkedId == R.id.radio_female_button) {
                    genderValue = "Female";
                }
            }
        });
        logEvent("CR_start_complete_registration");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void cancelButtonClick(View view) {
        finish();
    }

    /**
     * wrongFlag works as a "valid" flag: it starts true and is cleared by the first failed check.
     * Its alertMessage is then shown instead of submitting.
     */
    public void sumbitButtonClick(View view) {
        Boolean wrongFlag = true;
        String alertMessage = null;
        // US users must also fill state and postal code; other users need only name, year and
        // country. Country and year are checked through their button texts, which the picker
        // dialogs set.
        if (isCountryUSA) {
            if (firstNameEdit.getText().length() <= 0 || lastNameEdit.getText().length() <= 0 ||
                    editYear.getText().length() <= 0 ||
                    postalCodeEdit.getText().length() <= 0 || stateButton.getText().length() <= 0 ||
                    countryButton.getText().length() <= 0) {

                alertMessage = getResources().getString(R.string.vip_signup_validation);
                wrongFlag = false;
            }

        } else {
            if (firstNameEdit.getText().length() <= 0 || lastNameEdit.getText().length() <= 0 ||
                    editYear.getText().length() <= 0 || countryButton.getText().length() <= 0) {

                alertMessage = getResources().getString(R.string.vip_signup_validation);
                wrongFlag = false;
            }

        }

        // The terms check runs only if the field checks passed, so a missing field takes priority
        // over the unchecked terms box in the message.
        if (wrongFlag && !termsCheckBox.isChecked()) {
            alertMessage = getResources().getString(R.string.vip_signup_validation3);
            wrongFlag = false;
        }

        if (wrongFlag) {
            // For US users the zip check runs first. After one failed check (userWasWarned), a
            // second submit registers anyway, and the server may still reject the zip with code
            // 38.
            if (isCountryUSA) {
                if (userWasWarned) {
                    signUpVIP();
                } else {
                    checkZip();
                }
            } else {
                signUpVIP();
            }
        } else {
            MessageBox.show(this, "Error", alertMessage);
        }
    }

    private void signUpVIP() {
        // The progress dialog opens before the request and is dismissed in onPostExecute, before
        // any result is shown. doInBackground returns null on any exception, which onPostExecute
        // maps to BAD_RESPONSE.
        new AsyncTask<Void, Void, Map<String, String>>() {
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = SafeProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
            }

            @Override
            protected Map<String, String> doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("first_name", firstNameEdit.getText().toString());
                params.put("last_name", lastNameEdit.getText().toString());
                params.put("yob", editYear.getText().toString());
                params.put("gender", genderValue.substring(0, 1));
                // countryValue starts from the account's "geo_country" when it has one, and is
                // updated when the country dialog's OK is pressed.
                params.put("country", countryValue);
                params.put("state", stateButton.getText().toString());
                params.put("zip", postalCodeEdit.getText().toString());
                // Always sends 1, since submission is only reached with the terms box checked.
                params.put("terms", Integer.toString(1));
                try {
                    return ApiWrapper.requestAction("vip_reg", params);
                } catch (Exception e) {
                    Log.e("ContentValues", "VIP registration failed.");
                    logEvent("CR_fail_complete_registration");
                }
                return null;
            }

            protected void onPostExecute(Map<String, String> info) {
                super.onPostExecute(info);
                dialog.dismiss();
                // For example, a null map or {"msg": ...} without "code" yields 99, and {"code":
                // "38"} yields 38.
                int code = info != null && info.get("code") != null ? Integer.parseInt(info.get("code")) : BAD_RESPONSE;

                switch (code) {
                    case 0: {
                        // Not cancelable, so the user must press OK to continue. That OK triggers
                        // the re-login and navigation.
                        AlertDialog alertDialog = new AlertDialog.Builder(VipSignupActivity.this)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        HTTPClient http = HTTPClient.getInstance();
                                        // Logs in again with the user, password and session held
                                        // by the HTTPClient singleton, then opens the account
                                        // screen and closes this one without waiting for the login
                                        // to finish.
                                        LoginTask loginTask = new LoginTask(VipSignupActivity.this, http.getUser(), http.getPassword(), http.getSession(), null);
                                        loginTask.setShowsProgressDialog();
                                        loginTask.launch(null);
                                        getNavigator().startManageAccountActivity();
                                        finish();
                                    }
                                })
                                .setMessage(R.string.vip_signup_congratulations)
                                .setTitle(R.string.success)
                                .create();
                        alertDialog.show();
                        logEvent("CR_success_complete_registration");
                        break;
                    }
                    case 33: {
                        MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_email);
                        break;
                    }
                    case 38: {
                        MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
                        break;
                    }

                    default:
                        MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed);
                        // Only this branch logs the fail event here; codes 33 and 38 show their
                        // own messages without it. A request exception is also logged from
                        // doInBackground and then reaches this branch as 99.
                        logEvent("CR_fail_complete_registration");
                }
            }
        }.execute();
    }

    /**
     * Asks the server whether the entered zip fits the chosen state. A zero code goes straight on
     * to signUpVIP; any other result, including no response, sets userWasWarned and shows the
     * bad-zip message.
     */
    private void checkZip() {
        new AsyncTask<Void, Void, Map<String, String>>() {
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = SafeProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
            }

            @Override
            protected Map<String, String> doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("zip", postalCodeEdit.getText().toString());
                params.put("state", stateButton.getText().toString());
                try {
                    return ApiWrapper.requestAction("checkzip", params);
                } catch (Exception e) {
                    Log.e("ContentValues", "Zip code checking failed.");
                }
                return null;
            }

            protected void onPostExecute(Map<String, String> info) {
                super.onPostExecute(info);
                dialog.dismiss();
                int code = info != null && info.get("code") != null ? Integer.parseInt(info.get("code")) : BAD_RESPONSE;

                switch (code) {
                    case 0: {
                        signUpVIP();
                        break;
                    }
                    default:
                        userWasWarned = true;
                        MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
                }
            }
        }.execute();
    }

    public void termsButtonClick(View view) {
        logEvent("CR_click_read_terms");
        Intent termsIntent = new Intent(this, WebViewActivity.class);
        termsIntent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
        startActivity(termsIntent);
    }

    public void codeClick(View view) {
        Intent showCodeIntent = new Intent(this, ConfirmSignupActivity.class);
        // Passes the account's "nopass" value. It is null if the account request has not returned
        // or had no such field.
        showCodeIntent.putExtra("noPass", user_info.get("nopass"));
        startActivity(showCodeIntent);
    }

    /**
     * Sets the initial visibility of the state and postal fields from the account's country code.
     * A missing code counts as non-US and hides them.
     */
    private void initLocationView() {
        String loc = user_info.get("geo_country");
        if (loc == null)
            loc = "";
        if (loc.equals("US")) {
            isCountryUSA = true;
            stateFrame.setVisibility(View.VISIBLE);
            postalCodeFrame.setVisibility(View.VISIBLE);
        } else {
            isCountryUSA = false;
            stateFrame.setVisibility(View.GONE);
            postalCodeFrame.setVisibility(View.GONE);
        }
    }

    private void initPickers() {
        AlertDialog.Builder countryDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View countryRootView = inflater.inflate(R.layout.centered_list_layout, null);
        countryPicker = countryRootView.findViewById(R.id.yearPicker);

        // The country list is used both for display names and, through CountriesManager.getCode,
        // for mapping a name back to the code sent to the server.
        countryAdapter = new Adapter(this, CountriesManager.countryList());
        countryPicker.setAdapter(countryAdapter);
        countryPicker.setCellHeight(DIPConvertor.dptopx(48));
        // Pre-selects the account's country. getIndexCountry returns 0 when there is no match, so
        // the first list entry is shown instead.
        countryPicker.setSelectedIndex(getIndexCountry(user_info.get("geo_country")));
        countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));

        countryButton.setText(CountriesManager.countryList().get(getIndexCountry(user_info.get("geo_country"))));
        countryAdapter.setCurrentPosition(getIndexCountry(user_info.get("geo_country")));
        // countryValue takes the account code only when the pre-selected entry really maps to it.
        // With no geo_country, entry 0's code is compared with null, so countryValue keeps its
        // default.
        if (CountriesManager.getCode(countryButton.getText().toString()).equals(user_info.get("geo_country"))) {
            countryValue = user_info.get("geo_country");
        }
        countryPicker.setInfinite(false);
        // Runs after isCountryUSA's dependency, user_info, has been filled, and before any dialog
        // can change the country.
        initLocationView();
        countryDialogBuilder.setCancelable(true);
        countryDialogBuilder.setView(countryRootView);
        final Dialog countryDialog = countryDialogBuilder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog reads the adapter's stored position, which the picker's
                        // item-selected listener updates while the user scrolls. Cancel leaves the
                        // button and countryValue unchanged, but the stored position keeps the
                        // scrolled value.
                        countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));

                        // The comparison uses the display name "USA", not a code, so the list
                        // entry must read exactly that for the US fields to appear.
                        if (countryButton.getText().toString().equals("USA")) {
                            isCountryUSA = true;
                            countryValue = "US";
                            stateFrame.setVisibility(View.VISIBLE);
                            postalCodeFrame.setVisibility(View.VISIBLE);
                        } else {
                            isCountryUSA = false;
                            countryValue = CountriesManager.getCode(countryButton.getText().toString());
                            stateFrame.setVisibility(View.GONE);
                            postalCodeFrame.setVisibility(View.GONE);

                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            public void onItemSelected(CenteredListView centeredListView, int index) {
                countryAdapter.setCurrentPosition(index);
            }
        });

        AlertDialog.Builder stateDialogBuilder = new AlertDialog.Builder(this);
        inflater = LayoutInflater.from(this);
        View stateRootView = inflater.inflate(R.layout.centered_list_layout, null);
        statePicker = stateRootView.findViewById(R.id.yearPicker);

        stateAdapter = new Adapter(this, CountriesManager.USAStates());
        statePicker.setAdapter(stateAdapter);
        statePicker.setCellHeight(DIPConvertor.dptopx(48));
        // The state picker starts at the first state. The state button text changes only when this
        // dialog's OK is pressed.
        statePicker.setSelectedIndex(0);

        stateAdapter.setCurrentPosition(0);
        statePicker.setInfinite(false);
        stateDialogBuilder.setCancelable(true);
        stateDialogBuilder.setView(stateRootView);
        final Dialog stateDialog = stateDialogBuilder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            public void onItemSelected(CenteredListView centeredListView, int index) {
                stateAdapter.setCurrentPosition(index);
            }
        });

        AlertDialog.Builder yearDialogBuilder = new AlertDialog.Builder(this);
        inflater = LayoutInflater.from(this);
        View yearRootView = inflater.inflate(R.layout.centered_list_layout, null);
        CenteredListView yearPicker = yearRootView.findViewById(R.id.yearPicker);
        GregorianCalendar calendar = new GregorianCalendar();
        int currentYear = calendar.get(Calendar.YEAR);
        List<String> years = new ArrayList<String>();
        // Years run in ascending order from the fixed start year up to the current year inclusive,
        // so the list grows by one entry each year.
        for (int i = 1923; i <= currentYear; ++i)
            years.add(Integer.toString(i));

        yearAdapter = new Adapter(this, years);
        yearPicker.setAdapter(yearAdapter);
        yearPicker.setCellHeight(DIPConvertor.dptopx(48));
        // Pre-selects roughly the middle of the range. With 101 years (indexes 0..100), the index
        // is 100 / 2 = 50.
        int currentYearIndex = (currentYear - 1923) / 2;
        yearPicker.setSelectedIndex(currentYearIndex);
        yearAdapter.setCurrentPosition(currentYearIndex);
        yearPicker.setInfinite(false);
        yearDialogBuilder.setCancelable(true);
        yearDialogBuilder.setView(yearRootView);
        // Only the year dialog gets a title; the country and state dialogs have none.
        yearDialogBuilder.setTitle(getString(R.string.signup_birth_label));
        final Dialog yearDialog = yearDialogBuilder
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editYear.setText(yearAdapter.getItem(yearAdapter.getCurrentPoition()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        yearPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            public void onItemSelected(CenteredListView centeredListView, int i) {
                yearAdapter.setCurrentPosition(i);
            }
        });


        // These listeners replace any click handling on the three buttons, so tapping them opens
        // the matching picker dialog.
        countryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                countryDialog.show();
            }
        });
        editYear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                yearDialog.show();
            }
        });
        stateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stateDialog.show();
            }
        });
    }

    @Override
    public boolean isAuthorizationRequires() {
        return false;
    }

    private void getPLayerInfo() {
        new AsyncTask<Void, Void, Map<String, String>>() {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Map<String, String> doInBackground(Void... voids) {
                try {
                    // A null parameter map is passed because the account request takes no
                    // arguments. Any exception becomes a null result and the try-again message.
                    return ApiWrapper.requestAction("account", null);
                } catch (Exception e) {
                    Log.e("ContentValues", "getting player info failed.");
                }
                return null;
            }

            protected void onPostExecute(Map<String, String> info) {
                super.onPostExecute(info);

                if (info != null) {
                    // On a non-zero code user_info stays empty, but initPickers still runs below,
                    // so the form falls back to the non-US layout.
                    if (Integer.parseInt(info.get("code")) == 0) {

                        for (String key : info.keySet()) {
                            // Nested JSON values are flattened into "<key>_<innerKey>" entries
                            if (key.equals("address") || key.equals("real_name")
                                    || key.equals("question") || key.equals("avatar") || key.equals("geo")) {
                                try {
                                    JSONObject jo = new JSONObject(info.get(key));
                                    Iterator it = jo.keys();
                                    while (it.hasNext()) {
                                        String innerKey = (String) it.next();
                                        user_info.put(key + "_" + innerKey, jo.getString(innerKey));
                                    }
                                } catch (JSONException e) {
                                    JSONObject emptyObject = new JSONObject();
                                }
                            } else {
                                // Other keys are copied as-is, including "code" and "nopass".
                                user_info.put(key, info.get(key));
                            }
                        }
                    }
                } else {
                    MessageBox.show(VipSignupActivity.this, R.string.error, R.string.try_again);
                }
                // Called on every outcome, so the pickers and button listeners exist even after a
                // failed request.
                initPickers();
            }
        }.execute();
    }


    /**
     * Maps a country code to its list index by converting each display name to a code. It stops at
     * the first entry whose code is null and returns 0, so entries after it are never matched.
     * With no match it also returns 0.
     */
    private Integer getIndexCountry(String id) {
        for (int i = 0; i < CountriesManager.countryList().size(); i++) {
            if (CountriesManager.getCode(CountriesManager.countryList().get(i)) == null)
                return 0;
            if (CountriesManager.getCode(CountriesManager.countryList().get(i)).equals(id))
                return i;
        }
        return 0;
    }

    /**
     * An ArrayAdapter that also remembers the picker's current selection. The picker listeners
     * write it and the dialogs' OK buttons read it, because the dialog buttons have no direct
     * access to the picker's selection.
     */
    private class Adapter extends ArrayAdapter<String> {
        /**
         * The selected index. It is independent of the position parameter of getView, which names
         * the row being drawn.
         */
        int position;

        Adapter(Context ctx, List<String> item) {
            super(ctx, R.layout.year_list_cell, item);
        }

        int getCurrentPoition() {
            return position;
        }

        void setCurrentPosition(int pos) {
            position = pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StringListCell view;
            if (convertView != null)
                view = (StringListCell) convertView;
            else
                view = (StringListCell) getLayoutInflater().inflate(R.layout.string_list_cell, null);
            view.setItem(getItem(position));
            return view;
        }
    }
}
