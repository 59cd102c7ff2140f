/*
 * Collects the second registration step (birth date, phone, street address, city, state and ZIP
 * code), checks it, and saves it onto the current user of the shared Kinvey client before opening
 * the main tabs. onCreate binds the views, and prefillBasicUserData fills them from values already
 * stored on that user. A sign-up click validates the form with isRegistrationCanBePerformed,
 * copies the field text into the m* string fields, and then calls createUser, either at once or
 * after an incomplete-form prompt. createUser either updates an existing guest user or first
 * creates an account. Both paths write the m* fields through putBasicUserData before
 * updateKinveyUser sends them. A successful update clears guest status, starts MainTabActivity and
 * finishes this screen.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.landing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.kinvey.java.core.KinveyJsonResponseException;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper.OnPromptDialogListener;
import com.veldato.universalpictures.fiftyshadesofgrey.common.DatePickerFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.common.DatePickerFragment.OnSelectDateListener;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.profile.ProfileExternalWebsiteFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.Years;

/**
 * Implements OnSelectDateListener so that DatePickerFragment reports the chosen date through
 * onDateSelected and its closing through onDateDialogDismiss.
 */
public class RegisterWithEmailNextActivity extends FragmentActivity
        implements OnSelectDateListener
{
    /**
     * mCellPhone through mDOB hold a snapshot of the form taken on each valid sign-up click.
     * putBasicUserData reads these fields and not the views, so they must be filled before it
     * runs.
     */
    String          mCellPhone;
    String          mAddress;
    String          mCity;
    String          mState;
    String          mZIPCode;
    String          mDOB;
    /**
     * Stays null until a date is picked, and is passed back to DatePickerFragment.newInstance so
     * that the picker reopens on the last chosen date.
     */
    Calendar        mBirthday;
    /**
     * A new dialog is created on each createUser call and is dismissed in the failure callbacks or
     * after a successful update.
     */
    ProgressDialog  mProgressDialog;
    Context         mContext;
    Years           age;
    boolean         mAgree= false;
    private EditText mEtDOB, mEtCellPhone, mEtAddress, mEtCity, mEtZIPCode;
    private CheckBox mCbOver17, mCbSMSAllowed, mCbTermsAccepted;
    private Spinner mSPState;
    private Button mBtnSignup;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_email_next);

        mContext= this;

        mEtDOB= (EditText) findViewById(R.id.et_dob);
        mEtDOB.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabling the field stops a second tap or focus event from opening another
                // picker until onDateDialogDismiss enables it again.
                mEtDOB.setEnabled(false);
                DatePickerFragment dialog= DatePickerFragment.newInstance(RegisterWithEmailNextActivity.this, mBirthday);
                dialog.show(getFragmentManager(), "datePicker");
            }
        });
        // Opens the same picker when the field gains focus without a click. onDateDialogDismiss
        // makes the field non-focusable afterwards, so later opens come only from clicks.
        mEtDOB.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if(hasFocus)
                {
                    mEtDOB.setEnabled(false);
                    DatePickerFragment dialog= DatePickerFragment.newInstance(RegisterWithEmailNextActivity.this, mBirthday);
                    dialog.show(getFragmentManager(), "datePicker");
                }
            }
        });

        mEtCellPhone= (EditText) findViewById(R.id.et_cellphone);
        // Formats the number while it is typed, so the stored phone text includes the formatting
        // characters that the watcher inserts.
        mEtCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mEtAddress= (EditText) findViewById(R.id.et_address);
        mEtCity= (EditText) findViewById(R.id.et_city);

        mSPState= (Spinner) findViewById(R.id.sp_state);
        ArrayAdapter<CharSequence> adapter= ArrayAdapter.createFromResource(this, R.array.us_states, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSPState.setAdapter(adapter);

        mEtZIPCode= (EditText) findViewById(R.id.et_zipcode);

        mBtnSignup= (Button) findViewById(R.id.btn_email_signup);
        mBtnSignup.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On failure the validation shows its own alert, so nothing else happens for this
                // click.
                if (isRegistrationCanBePerformed())
                {
                    mDOB= mEtDOB.getText().toString();
                    mCellPhone= mEtCellPhone.getText().toString();
                    mAddress= mEtAddress.getText().toString();
                    mCity= mEtCity.getText().toString();
                    // The state always comes from the spinner selection and is not part of the
                    // emptiness check below.
                    mState= mSPState.getSelectedItem().toString();
                    mZIPCode= mEtZIPCode.getText().toString();

                    Utils.hideSoftInput(mContext, mEtDOB);
                    Utils.hideSoftInput(mContext, mEtCellPhone);
                    Utils.hideSoftInput(mContext, mEtAddress);
                    Utils.hideSoftInput(mContext, mEtCity);
                    Utils.hideSoftInput(mContext, mEtZIPCode);

                    // The birth date already passed validation, so in practice the prompt appears
                    // only when the phone, address, city or ZIP is blank. For example, with SMS
                    // unchecked and the phone left blank, the form passes validation and still
                    // reaches the prompt.
                    if (!mDOB.equals("") && !mCellPhone.equals("") && !mAddress.equals("") && !mCity.equals("")
                            && !mZIPCode.equals(""))
                    {
                        createUser();
                    } else
                    {
                        // The positive button, labelled no_thanks, goes ahead with createUser
                        // despite the blanks. The negative button, give_info_btn, does nothing, so
                        // the user stays on the form to fill it in.
                        OnPromptDialogListener promptListener= new OnPromptDialogListener()
                        {
                            @Override
                            public void doPositiveClick(int dialogId)
                            {
                                createUser();
                            }

                            @Override
                            public void doNegativeClick(int dialogId)
                            {
                            }
                        };

                        AlertFragmentHelper.Builder promptBuilder =
                                new AlertFragmentHelper.Builder(getSupportFragmentManager(), R.string.incomplete_form_message,
                                        R.string.incomplete_form_title);
                        promptBuilder.promptDialogListener(promptListener).positiveButton(R.string.no_thanks)
                                .negativeButton(R.string.give_info_btn).build().show();
                    }
                }
            }
        });

        mCbOver17= (CheckBox) findViewById(R.id.cb_over17);
        mCbSMSAllowed= (CheckBox) findViewById(R.id.cb_sms_allowed);
        mCbSMSAllowed.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Only the hint changes here. isRegistrationCanBePerformed is what actually
                // requires a phone number when SMS is allowed.
                mEtCellPhone.setHint(isChecked ? R.string.hint_required: R.string.hint_optional);
            }
        });

        mCbTermsAccepted= (CheckBox) findViewById(R.id.cb_accept_terms);
        mCbTermsAccepted.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Sign-up can be clicked only while the terms box is checked.
                mBtnSignup.setEnabled(isChecked);
            }
        });

        findViewById(R.id.eula_p2).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GoogleAnalyticsUtils.trackButtonPressNamed("Terms");

                // A null or empty setting falls back to the fixed terms address below.
                String termsUrl = Utils.getAppSetting(RegisterWithEmailNextActivity.this, "appSettingsTerms");
                Fragment profileWebsiteFragment = new ProfileExternalWebsiteFragment();

                Bundle args = new Bundle();
                if (!Utils.isNullOrEmpty(termsUrl)) {
                    args.putString("website_url", termsUrl);
                } else {
                    args.putString("website_url", "http://preview.example/#/termsofservice");
                }
                profileWebsiteFragment.setArguments(args);

                // The terms page is shown inside the container view on top of the form.
                // onBackPressed hides the container again instead of leaving the activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, profileWebsiteFragment).commit();
                findViewById(R.id.container).setVisibility(View.VISIBLE);
                Crashlytics.log("Eula");
            }
        });

        findViewById(R.id.eula_layout).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping anywhere on the terms row toggles the checkbox. This fires the listener
                // above, which updates the sign-up button.
                mCbTermsAccepted.setChecked(!mCbTermsAccepted.isChecked());
            }
        });

        // This runs after every view is bound, because it sets their text and the state of the
        // over-17 checkbox.
        prefillBasicUserData();
    }

    @Override
    public void onBackPressed() {
        View container = findViewById(R.id.container);
        // The first Back press closes an open terms page, and only a Back press with the page
        // hidden finishes the activity.
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    public void createUser()
    {
        mProgressDialog= new ProgressDialog(mContext);
        mProgressDialog.setTitle("Signing Up");
        mProgressDialog.setMessage(this.getString(R.string.PleaseWait_));
        mProgressDialog.setIndeterminate(false);
        // Being cancelable lets the user dismiss the dialog, but the callbacks below still run and
        // act on the result.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();

        Utils.setMailHasBeenVisited(false, this);

        // A guest already has a user object, so its fields are only written and updated. Otherwise
        // an account is first created from the username and password stored as properties on the
        // current user.
        if (Utils.isGuestUser(this))
        {
            putBasicUserData();
            updateKinveyUser();
        } else
        {
            String userName= (String) Global.mKinveyClient.user().get("username");
            String password= (String) Global.mKinveyClient.user().get("password");

            Global.mKinveyClient.user().create(userName, password, new KinveyUserCallback()
            {

                @Override
                public void onFailure(Throwable error)
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                    }

                    // Shows either the already-exists dialog or a toast. The activity stays open
                    // so the user can try again.
                    handleUsernameAlreadyExist(error);

                    // The form data is written onto the user object, but updateKinveyUser is not
                    // called on this path.
                    putBasicUserData();
                }

                @Override
                public void onSuccess(User user)
                {
                    // The fields must be written before updateKinveyUser so that the update
                    // carries them.
                    putBasicUserData();

                    updateKinveyUser();
                }
            });

        }
    }

    /**
     * Runs the checks in order (age, then birth date, then phone), shows one alert for the first
     * check that fails, and returns true only when all of them pass.
     */
    private boolean isRegistrationCanBePerformed()
    {
        boolean canBePerformed= false;

        // The age comes from the "age" shared preference and not from the date field. A missing
        // key reads as 0.
        int age= getSharedPreferences("preferences",MODE_PRIVATE).getInt("age", 0);
        if (age < Global.MINIMAL_AGE)
        {
            AlertFragmentHelper.Builder promptBuilder =
                    new AlertFragmentHelper.Builder(getSupportFragmentManager(), R.string.registration_not_over_14, R.string.must_be_14);
            promptBuilder.build().show();
        } else
        {
            if (TextUtils.isEmpty(String.valueOf(mEtDOB.getText())))
            {
                mEtDOB.requestFocus();
                AlertFragmentHelper.Builder promptBuilder =
                        new AlertFragmentHelper.Builder(getSupportFragmentManager(), R.string.registration_provide_DOB, R.string.registration);
                promptBuilder.build().show();
            } else
            {
                // Example: with SMS unchecked and the phone blank, both halves are false and the
                // check passes. With SMS checked and the phone blank, the first half is true and
                // the check fails.
                String phone= mEtCellPhone.getText().toString();
                // A valid phone is required when SMS is allowed; otherwise it only has to be valid if given
                if ((mCbSMSAllowed.isChecked() &&
                        (TextUtils.isEmpty(phone) || !Utils.isPhoneNumberValid(phone))
                ) || (!TextUtils.isEmpty(phone) && !Utils.isPhoneNumberValid(phone)))

                {
                    mEtCellPhone.requestFocus();
                    AlertFragmentHelper.Builder promptBuilder =
                            new AlertFragmentHelper.Builder(getSupportFragmentManager(), R.string.registration_provide_Phone, R.string.registration);
                    promptBuilder.build().show();
                } else
                {
                    canBePerformed= true;
                }
            }
        }

        return canBePerformed;
    }

    /**
     * Only a KinveyJsonResponseException whose message contains "UserAlreadyExists" gets the
     * dialog. Every other error gets the generic toast.
     */
    private void handleUsernameAlreadyExist(Throwable error)
    {
        if (error instanceof KinveyJsonResponseException)
        {
            KinveyJsonResponseException exception= (KinveyJsonResponseException) error;
            if (exception.getMessage().contains("UserAlreadyExists"))
            {
                AlertFragmentHelper.Builder promptBuilder =
                        new AlertFragmentHelper.Builder(getSupportFragmentManager(),
                                                        R.string.user_exists_message_empty_field,
                                                        R.string.user_exists_title_empty_field);
                promptBuilder.build().show();
                return;
            }
        }

        Toast.makeText(mContext,"Could not sign up.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the form snapshot and both checkbox states onto the current user object. The later
     * update call is what sends them.
     */
    private void putBasicUserData()
    {
        Global.mKinveyClient.user().put("DOB", mDOB);
        Global.mKinveyClient.user().put("phone", mCellPhone);
        Global.mKinveyClient.user().put("street_address", mAddress);
        Global.mKinveyClient.user().put("city", mCity);
        Global.mKinveyClient.user().put("state", mState);
        Global.mKinveyClient.user().put("zipcode", mZIPCode);

        // The over-17 checkbox sets receive_text_and_gifts, and the SMS checkbox sets sms_allowed.
        Global.mKinveyClient.user().put("receive_text_and_gifts", mCbOver17.isChecked());
        Global.mKinveyClient.user().put("sms_allowed", mCbSMSAllowed.isChecked());
    }

    /**
     * Fills a field only when the stored value is non-empty, so blanks never overwrite what is
     * typed. The state spinner and the SMS box are not prefilled.
     */
    public void prefillBasicUserData()
    {
        String dob= (String) Global.mKinveyClient.user().get("DOB");
        if (!Utils.isNullOrEmpty(dob))
        {
            mEtDOB.setText(dob);
            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
            // With a stored birth date, the over-17 box is checked and editable only when the
            // stored age is at least MINIMAL_AGE_TO_RECEIVE_EMAILS. Without one, the box is
            // checked and editable.
            mCbOver17.setChecked(preferences.getInt("age", 0) >= Global.MINIMAL_AGE_TO_RECEIVE_EMAILS);
            mCbOver17.setEnabled(preferences.getInt("age", 0) >= Global.MINIMAL_AGE_TO_RECEIVE_EMAILS);
        } else
        {
            mCbOver17.setChecked(true);
            mCbOver17.setEnabled(true);
        }

        String cellPhone= (String) Global.mKinveyClient.user().get("phone");
        if (!Utils.isNullOrEmpty(cellPhone))
        {
            mEtCellPhone.setText(cellPhone);
        }
        String address= (String) Global.mKinveyClient.user().get("street_address");
        if (!Utils.isNullOrEmpty(address))
        {
            mEtAddress.setText(address);
        }
        String city= (String) Global.mKinveyClient.user().get("city");
        if (!Utils.isNullOrEmpty(city))
        {
            mEtCity.setText(city);
        }
        String zipCode= (String) Global.mKinveyClient.user().get("zipcode");
        if (!Utils.isNullOrEmpty(zipCode))
        {
            mEtZIPCode.setText(zipCode);
        }
    }

    /**
     * Sends the current user's properties to the backend. Navigation to the main tabs happens only
     * in onSuccess.
     */
    public void updateKinveyUser()
    {
        Global.mKinveyClient.user().update(new KinveyUserCallback()
        {

            @Override
            public void onFailure(Throwable error)
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                handleUsernameAlreadyExist(error);
            }

            @Override
            public void onSuccess(User user)
            {
                try
                {
                    user.get("user_profile_image");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                Global.mKinveyClient.user().retrieve(null);

                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // Guest status is cleared only after the backend confirms the update. After a
                // failed update, a retry takes the guest branch of createUser again.
                fixGuestUserState();

                Utils.cleanInboxMessages(RegisterWithEmailNextActivity.this);
                Intent intent= new Intent(mContext, MainTabActivity.class);
                // Marks this launch of MainTabActivity with just_registered=true.
                intent.putExtra("just_registered", true);
                startActivity(intent);
                // Finishing this screen means Back from the main tabs does not return to the form.
                finish();
            }
        });
    }

    private void fixGuestUserState()
    {
        if(Utils.isGuestUser(this))
        {
            Utils.removeGuestUser(this);
        }
    }

    /**
     * The date is shown as yyyy/MM/dd in the US locale, so 5 March 1990 becomes "1990/03/05". The
     * over-17 box follows the stored age preference and not the date that was just picked.
     */
    @Override
    public void onDateSelected(Date date)
    {
        mBirthday = Calendar.getInstance();
        mBirthday.setTime(date);
        mEtDOB.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date));
        SharedPreferences preferences = getSharedPreferences("preferences",MODE_PRIVATE);
        boolean isOlder17 = preferences.getInt("age", 0) >= Global.MINIMAL_AGE_TO_RECEIVE_EMAILS;
        mCbOver17.setChecked(isOlder17);
        mCbOver17.setEnabled(isOlder17);
    }

    @Override
    public void onDateDialogDismiss()
    {
        // Re-enables the field that was disabled when the picker opened. Clearing focusability
        // stops the focus listener from opening the picker again.
        mEtDOB.setEnabled(true);
        if (mEtDOB.isFocusable())
        {
            mEtDOB.setFocusable(false);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume and not only on creation, so returning to this screen logs the app
        // activation and the screen view again.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        GoogleAnalyticsUtils.trackScreenNamed("Registration Screen Two");
        Crashlytics.log("Registration Screen Two");
    }

}
