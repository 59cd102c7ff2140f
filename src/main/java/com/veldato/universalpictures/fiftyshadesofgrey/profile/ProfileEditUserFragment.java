/*
 * Shows the signed-in user's profile as editable fields and lets the user pick a birth date, take
 * a new profile photo and save everything back to the Kinvey user. onCreateView fills the fields
 * from the cached user through KinveyUser getters, and it asks the server for the user so that the
 * current photo can be loaded. Tapping the photo sets shouldUpdateProfilePictureActivity and opens
 * the camera, and the returned image is uploaded with its file id put on the local user object.
 * Save validates the fields, copies them onto that same user object and calls updateKinveyUser,
 * which on success refreshes the photo URL when flagged and returns to the profile screen.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.kinvey.java.core.MediaHttpUploader;
import com.kinvey.java.core.UploaderProgressListener;
import com.kinvey.java.model.FileMetaData;
import com.kinvey.java.model.KinveyMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.FSOGApplication;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.CameraActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.DatePickerFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfileEditUserFragment extends Fragment implements DatePickerFragment.OnSelectDateListener {

	public static final String TAG = "ProfileEditUserFragment";

	View view = null;

	// UI and Bitmap
	private Bitmap	     mBitmapProfile;
	private ImageView	 mProfileImage;
	private ImageLoader mImageLoader;

	private EditText	etFirstName;
	private EditText	etLastName;
	private EditText	etEmail;
	private EditText	etUserName;
	private EditText	mEtDOB;
	private EditText	mEtPhone;
	private EditText	mEtAddress;
	private EditText	mEtCity;
	private Spinner	 mSPState;
	private EditText	mEtZipCode;

	/**
	 * Birth date passed to the date picker as its starting value; it changes only when
	 * onDateSelected accepts a date old enough.
	 */
	Calendar mBirthday;

	private Client mKinveyClient;

	/**
	 * Set on every tap of the photo, even if the camera is then cancelled, and cleared after a
	 * successful save has resolved the photo URL.
	 */
	private boolean shouldUpdateProfilePictureActivity;

	/**
	 * Built only when a new spinner is found in a freshly inflated view; it is also used to map
	 * the stored state text to a spinner position.
	 */
	ArrayAdapter<CharSequence> statesAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_profile_edituser, container, false);

		mKinveyClient = ((FSOGApplication) getActivity().getApplication()).getKinveyService();

		TextView textViewCellPhone = (TextView) view.findViewById(R.id.TextViewCellPhone);
		// Prefixes an asterisk to the cell phone label when the user has sms_allowed set, matching
		// the case in which validation makes the phone mandatory.
		textViewCellPhone.setText(new StringBuilder().append(mKinveyClient.user().get("sms_allowed") == Boolean.valueOf(true) ? "*" : "")
				.append(getString(R.string.cell_pnone)).toString());

		ImageButton btnBack = (ImageButton) view.findViewById(R.id.actionbar_back_button);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		mImageLoader = ImageLoader.getInstance(getActivity());

		mProfileImage = (ImageView) view.findViewById(R.id.profile_photo);
		mProfileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shouldUpdateProfilePictureActivity = true;
				Intent takeSelfieIntent = new Intent(getActivity(), CameraActivity.class);
				takeSelfieIntent.putExtra("extraCameraMode", Global.ASSIGNMENT_TAKE_SELFIE_CODE);
				// The result comes back through onActivityResult, which uploads the picture and
				// shows it right away.
				getActivity().startActivityForResult(takeSelfieIntent, Global.EDIT_USER_PROFILE_TAKE_PICTURE);
			}
		});

		// Restores the 100x100 copy made by uploadImage when the view is rebuilt, before the
		// server image arrives.
		if (mBitmapProfile != null) {
			mProfileImage.setImageBitmap(mBitmapProfile);
		}

		// Gather user image
		KinveyUserCallback callback = new KinveyUserCallback() {
			@Override
			public void onSuccess(User u) {
				try {
					u.get("user_profile_image");
					displayProfileImage((String) u.get("user_profile_image"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {

			}
		};

		// The server copy of the user is read only for the photo id; the text fields below use the
		// locally cached user.
		Global.mKinveyClient.user().retrieve(callback);

		// FIRST NAME
		etFirstName = (EditText) view.findViewById(R.id.EditText_FirstName);
		etFirstName.setText(KinveyUser.getFirstName(mKinveyClient));

		// LAST NAME
		etLastName = (EditText) view.findViewById(R.id.EditText_LastName);
		etLastName.setText(KinveyUser.getLastName(mKinveyClient));

		// EMAIL
		etEmail = (EditText) view.findViewById(R.id.EditText_Email);
		etEmail.setText(KinveyUser.getEmail(mKinveyClient));

		// USERNAME
		etUserName = (EditText) view.findViewById(R.id.EditText_UserName);
		etUserName.setText(KinveyUser.getUserName(mKinveyClient));

		// DATE OF BIRTH
		mEtDOB = (EditText) view.findViewById(R.id.ep_et_dob);
		// The stored string is kept both as a Calendar for the picker and, unchanged, as the
		// field's text.
		mBirthday = Utils.parseDate(KinveyUser.getDateOfBirth(mKinveyClient));
		mEtDOB.setText(KinveyUser.getDateOfBirth(mKinveyClient));
		mEtDOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field stays disabled until onDateDialogDismiss re-enables it, so taps made
				// while the picker is open don't open a second one.
				mEtDOB.setEnabled(false);
				DatePickerFragment dialog = DatePickerFragment.newInstance(ProfileEditUserFragment.this, mBirthday);
				dialog.show(getActivity().getFragmentManager(), "datePicker");
			}
		});

		// PHONE
		mEtPhone = (EditText) view.findViewById(R.id.et_cellphone);
		mEtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mEtPhone.setText(KinveyUser.getPhone(mKinveyClient));

		// ADDRESS
		mEtAddress = (EditText) view.findViewById(R.id.EditText_Address);
		mEtAddress.setText(KinveyUser.getAddress(mKinveyClient));

		// CITY
		mEtCity = (EditText) view.findViewById(R.id.EditText_City);
		mEtCity.setText(KinveyUser.getCity(mKinveyClient));

		// The spinner of each new view gets its adapter.
		if (mSPState != view.findViewById(R.id.EditText_State)) {
			// STATE
			mSPState = (Spinner) view.findViewById(R.id.EditText_State);
			statesAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.us_states, android.R.layout.simple_spinner_item);
			statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSPState.setAdapter(statesAdapter);
		}
		// Selects the saved state by matching its exact text against the entries of the us_states
		// array.
		mSPState.setSelection(statesAdapter.getPosition(KinveyUser.getState(mKinveyClient)));

		// ZIPCODE
		mEtZipCode = (EditText) view.findViewById(R.id.EditText_Zipcode);
		mEtZipCode.setText(KinveyUser.getZipCode(mKinveyClient));

		Button btnSave = (Button) view.findViewById(R.id.actionbar_right_button);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.trackButtonPressNamed("Save User");

				Utils.hideSoftInput(getActivity(), etFirstName);
				Utils.hideSoftInput(getActivity(), etLastName);
				Utils.hideSoftInput(getActivity(), etEmail);
				Utils.hideSoftInput(getActivity(), etUserName);
				// Nothing is written to the user object unless every check passes; the first
				// failing field gets focus and a toast.
				if (isProfileContainValidInformation()) {
					GoogleAnalyticsUtils.trackInfoNamed("User Can Save Changes");
					// update Kinvey user object with text fields information
					mKinveyClient.user().put("first_name", etFirstName.getText().toString());
					mKinveyClient.user().put("last_name", etLastName.getText().toString());
					mKinveyClient.user().put("email", etEmail.getText().toString());
					mKinveyClient.user().setUsername(etUserName.getText().toString());
					mKinveyClient.user().put("DOB", mEtDOB.getText().toString());
					mKinveyClient.user().put("phone", mEtPhone.getText().toString());
					mKinveyClient.user().put("street_address", mEtAddress.getText().toString());
					mKinveyClient.user().put("city", mEtCity.getText().toString());
					mKinveyClient.user().put("state", mSPState.getSelectedItem().toString());
					mKinveyClient.user().put("zipcode", mEtZipCode.getText().toString());
					ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.saving_user_information),
							getString(R.string.PleaseWait_));

					// The dialog is handed over so that the success and failure callbacks can
					// dismiss it.
					updateKinveyUser(progressDialog);
					Crashlytics.log("Save User");
				}
			}
		});

		return view;
	}

	/**
	 * Checks the fields in screen order and stops at the first failure. The names and user name
	 * must be non-empty, the email must pass Utils.isValidEmail and a DOB must be set. With
	 * sms_allowed the phone is required and must be valid. Otherwise an empty phone passes, but a
	 * non-empty one must still be valid.
	 */
	private boolean isProfileContainValidInformation() {
		boolean isValid = false;
		if (TextUtils.isEmpty(etFirstName.getText().toString())) {
			etFirstName.requestFocus();
			Toast.makeText(getActivity(), getString(R.string.first_name_message_empty_field), Toast.LENGTH_LONG).show();
			return isValid;

		}
		if (TextUtils.isEmpty(etLastName.getText().toString())) {
			etLastName.requestFocus();
			Toast.makeText(getActivity(), getString(R.string.last_name_message_empty_field), Toast.LENGTH_LONG).show();
			return isValid;
		}

		if (!Utils.isValidEmail(etEmail.getText().toString())) {
			etEmail.requestFocus();
			Toast.makeText(getActivity(), getString(R.string.invalid_email_address), Toast.LENGTH_LONG).show();
			return isValid;
		}

		if (TextUtils.isEmpty(etUserName.getText().toString())) {
			etUserName.requestFocus();
			Toast.makeText(getActivity(), getString(R.string.user_name_can_t_be_empty), Toast.LENGTH_LONG).show();
			return isValid;
		}

		if (TextUtils.isEmpty(mEtDOB.getText().toString())) {
			mEtDOB.requestFocus();
			Toast.makeText(getActivity(), getString(R.string.registration_provide_DOB), Toast.LENGTH_LONG).show();
			return isValid;
		} else {
			String phone = mEtPhone.getText().toString();
			if (mKinveyClient.user().get("sms_allowed") == Boolean.valueOf(true)) {// if user asked for SMS
				// a valid phone number is required
				if (Utils.isNullOrEmpty(phone) || !Utils.isPhoneNumberValid(phone)) {
					mEtPhone.requestFocus();
					Toast.makeText(getActivity(), getString(R.string.registration_provide_Phone), Toast.LENGTH_LONG).show();
					return isValid;
				}
			} else if (!Utils.isNullOrEmpty(phone) && !Utils.isPhoneNumberValid(phone)) {
				mEtPhone.requestFocus();
				Toast.makeText(getActivity(), getString(R.string.registration_provide_Phone), Toast.LENGTH_LONG).show();
				return isValid;
			}
		}
		isValid = true;
		return isValid;
	}

	/**
	 * Sends the edited user to the server; the failure text covers both a taken user name and any
	 * other server error.
	 */
	public void updateKinveyUser(final ProgressDialog progressDialog) {
		// do update for user

		KinveyUserCallback userCallback = new KinveyUserCallback() {
			@Override
			public void onFailure(Throwable error) {
				GoogleAnalyticsUtils.trackSystemActionNamed("Error Saving User");
				Crashlytics.logException(error);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Utils.showAlert(getActivity(), "Error", "Username already exists or server error.", -1);
			}

			@Override
			public void onSuccess(User user) {
				GoogleAnalyticsUtils.trackSystemActionNamed("User Saved Successfully");
				// retrieve all Kinvey user
				mKinveyClient.user().retrieve(null);
				if (shouldUpdateProfilePictureActivity == true) {
					// Runs only after a photo tap; it updates the shared image URL from the id
					// that is now saved on the user.
					resolveProfileImage((String) user.get("user_profile_image"));
					shouldUpdateProfilePictureActivity = false;
				}
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				// Closing happens only on success; on failure the screen stays open so the user
				// can correct the input.
				goBack();
			}
		};
		mKinveyClient.user().update(userCallback);
	}

	/**
	 * Turns a Kinvey file id into its download URL, stores that URL in the KinveyUser singleton
	 * and loads it into the photo view. A null or empty id does nothing.
	 */
	public void displayProfileImage(String fileId) {

		if (!Utils.isNullOrEmpty(fileId)) {
			Utils.OnResolveImageListener onResolveImageListener = new Utils.OnResolveImageListener() {

				@Override
				public void onSuccess(FileMetaData fileMeta) {
					String imageUrl = fileMeta.getDownloadURL();
					Log.i(TAG, imageUrl);
					// Display Image

					KinveyUser.getInstance().setImageUrl(imageUrl);
					mImageLoader.DisplayImage(imageUrl, mProfileImage, true);
				}

				@Override
				public void onFailure(Throwable error) {
					// The user may have left this screen before the answer came.
					if (getActivity() != null)
						Toast.makeText(getActivity().getApplicationContext(), "Profile image downloading error.", Toast.LENGTH_SHORT).show();

				}
			};

			Utils.resolveImagePath(getActivity(), fileId, onResolveImageListener);
		}
	}

	/**
	 * Unlike displayProfileImage, this only records the URL in the singleton, because by the time
	 * the answer arrives this screen's views are gone.
	 */
	private void resolveProfileImage(String fileId) {
		// The save closes this screen at once, so the context is taken before the answer comes.
		final Context context = getActivity().getApplicationContext();
		Utils.OnResolveImageListener onResolveImageListener = new Utils.OnResolveImageListener() {

			@Override
			public void onSuccess(FileMetaData fileMeta) {
				KinveyUser.getInstance().setImageUrl(fileMeta.getDownloadURL());
			}

			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(context, "Profile image downloading error.", Toast.LENGTH_SHORT).show();

			}
		};

		Utils.resolveImagePath(getActivity(), fileId, onResolveImageListener);
	}

	@Override
	public void onDateSelected(Date d) {
		Calendar birthday = Calendar.getInstance();
		birthday.setTime(d);

		Calendar minimalAcceptableDate = Calendar.getInstance();

		minimalAcceptableDate.roll(Calendar.YEAR, -Global.MINIMAL_AGE);

		if (minimalAcceptableDate.before(birthday)) { // Child registration
			AlertFragmentHelper.Builder builder = new AlertFragmentHelper.Builder(getChildFragmentManager(), R.string.registration_not_over_14,
					R.string.must_be_14);
			builder.build().show(getChildFragmentManager(), "minimalAgeError");
			return;
		}

		mBirthday = birthday;
		// Locale.US keeps the digits in this yyyy/MM/dd text the same on every device, since this
		// text is what gets saved as DOB.
		mEtDOB.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(d));
	}

	@Override
	public void onDateDialogDismiss() {
		mEtDOB.setEnabled(true);
		if (mEtDOB.isFocusable()) {
			// When the field can't take focus, a tap goes to its click listener to reopen the
			// picker instead of bringing up the keyboard.
			mEtDOB.setFocusable(false);
		}
	}

	private void goBack() {
		// Refreshes the profile screen through MainTabActivity's static fragment reference before
		// leaving, so the saved values show at once.
		MainTabActivity.mProfileFragment.displayUserInfo();
		getActivity().onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtils.trackScreenNamed("User Account Details");
		Crashlytics.log("User Account Details");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result carrying an image URI is handled; a cancelled camera leaves the
		// photo as it was.
		if (resultCode == Activity.RESULT_OK) {

			Uri imageUri = data.getData();
			if (imageUri != null) {
				String imagePath = Utils.getImagePathFromUri(getActivity(), imageUri);

				uploadImage(imagePath);
				// The preview is shown from the local URI at once, before the upload finishes.
				mProfileImage.setImageURI(imageUri);

			}
		}
	}

	public void uploadImage(String bitmapPath) {
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Uploading Profile Image", "Please wait...");

		// Loading the bitmap
		try {
			Bitmap bOriginal = BitmapFactory.decodeFile(bitmapPath);
			if (bOriginal != null) {
				// The scaled copy is made with filtering off and kept for views rebuilt later, and
				// the full-size original is then recycled.
				mBitmapProfile = Bitmap.createScaledBitmap(bOriginal, 100, 100, false);
			} else {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				// A file that can't be decoded ends the upload silently, after the progress dialog
				// has been dismissed.
				return;
			}
			bOriginal.recycle();

			// creating fileMetaData
			FileMetaData fm = new FileMetaData();

			File file = new File(bitmapPath);

			// The file name is the same for each upload by a given user, but each upload gets its
			// own random id, and that id is what the user record stores.
			final String fileName = "profile_image_user_" + Global.mKinveyClient.user().getId() + ".png";

			final String imageId = Utils.generateUuidString();

			fm.setId(imageId);
			fm.setFileName(fileName);
			fm.setMimetype("image/png");

			KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();
			// The file is made readable by everyone so that its download URL can be loaded for
			// display.
			acl.setGloballyReadable(true);
			fm.setAcl(acl);

			Global.mKinveyClient.file().upload(fm, file, new UploaderProgressListener() {

				@Override
				public void onFailure(Throwable error) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();

					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Image uploading failed", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();

				}

				@Override
				public void onSuccess(Void result) {

					GoogleAnalyticsUtils.trackInfoNamed("Done With Profile Picture Camera");

					// Sets the id only on the local user object; it reaches the server when Save
					// calls updateKinveyUser.
					Global.mKinveyClient.user().put("user_profile_image", imageId);
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}

				@Override
				public void progressChanged(MediaHttpUploader uploader) throws IOException {}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

	}
}
