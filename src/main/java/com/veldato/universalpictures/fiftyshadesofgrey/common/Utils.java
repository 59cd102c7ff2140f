/*
 * Static helpers shared across the app: checks for email, URL, name and phone text; small dialog
 * and keyboard helpers; flags and strings kept in a private preference file; cache files for saved
 * bitmaps and file metadata; and asynchronous lookups that turn a backend file id into a download
 * URL through the client held in Global. Preference helpers all go through initSharedPreference,
 * which falls back to the app's default file when no name is given. Badge and reward image loads
 * read the shared lists in Global, so they need those lists filled first, and cleanCurrentSession
 * empties them.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.db.DBDataSource;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Endpoint that getShortUrl posts the long URL to as JSON.
	 */
	public static final String SHORTENER_URL = "https://www.googleapis.com/urlshortener/v1/url";

	/**
	 * Used by isPhoneNumberValid with matches(), so the whole string must fit: a leading area or
	 * country part, then digit groups with optional dash or space separators, and an optional
	 * extension suffix.
	 */
	private static final Pattern PHONE_NUMBER = Pattern.compile("((\\+\\d{1,3}(-| )?\\(?\\d\\)?(-| )?\\d{1,5})|(\\(?\\d{2,6}\\)?)|(\\d{1,2}(-| )\\d{1,3}))(-| )?(\\d{3,4})(-| )?(\\d{4})(( x| ext)\\d{1,5}){0,1}");
	/**
	 * Allows only letters, spaces, commas, periods, apostrophes and hyphens, so "O'Neil-Smith"
	 * passes and "John3" fails.
	 */
	private static final Pattern NAMES = Pattern.compile("[a-zA-Z ,.'-]+");

	// Validate if email is correct; an empty value counts as valid
	public static boolean isValidEmail(CharSequence target) {
		boolean isValid = false;
		// Null or empty input skips the pattern and counts as valid, so an optional email field
		// passes; only non-empty text must match the platform email pattern.
		if (target != null && target.length() > 0) {
			isValid = Patterns.EMAIL_ADDRESS.matcher(target).matches();
		} else {
			isValid = true;
		}
		return isValid;
	}

	// Validate if url is correct
	public static boolean isValidURL(String target) {
		boolean isValid = false;
		// Unlike isValidEmail, null or empty input is invalid here.
		if (target != null && target.length() > 0) {
			isValid = Patterns.WEB_URL.matcher(target).matches();
		}
		return isValid;
	}

	// Validate if TextField is blank
	public static boolean isBlankField(EditText et) {
		// No trimming, so a field holding only spaces is not blank here, while isValidName rejects
		// it.
		String inputString = et.getText().toString();
		if (inputString == null || inputString.length() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Trims before matching, so whitespace-only input is invalid; any exception, such as a null
	 * EditText, is swallowed and gives false.
	 */
	public static boolean isValidName(EditText et) {
		boolean valid = false;
		try {
			String target = et.getText().toString().trim();
			if (target.length() > 0) {
				valid = NAMES.matcher(target).matches();
			}
		} catch (Exception e) {
		}
		return valid;
	}

	// Hide soft input
	public static void hideSoftInput(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token ties the request to the window that holds the field.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * A negative resIcon leaves the dialog without an icon; the OK button's listener is empty, so
	 * tapping it only dismisses the dialog.
	 */
	public static void showAlert(Context context, String title,
			String message, int resIcon) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting alert dialog icon
		if (resIcon >= 0) {
			alertDialog.setIcon(resIcon);
		}

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Generate a string with unique ID
	 */
	public static String generateUuidString() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Check if application is installed
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// True whenever getPackageInfo returns without throwing.
		PackageManager pm = context.getPackageManager();
		boolean appInstalled = false;
		try {
			// NameNotFoundException is the only signal that the package is absent.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	public static int getColorFromHexString(String strColor) {
		int out = 0;
		try {
            // "0xFF0000" becomes "#FF0000", which parses to opaque red; null input or unparseable
            // text leaves 0, fully transparent black.
            strColor = strColor.replace("0x","#");
			out = Color.parseColor(strColor);
		} catch (Exception e) {
		}

		return out;
	}

	/**
	 * Clears the flag on every call, so it returns true only on the first call after install or
	 * data clear; a second call in the same launch already returns false, so read it once.
	 */
	public static boolean isFirstRun(Context context){
		boolean ret = false;
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		ret = prefs.getBoolean("app_first_run", true);
		// apply writes to disk in the background, but the in-memory value changes at once, so a
		// following call sees false.
		prefs.edit().putBoolean("app_first_run", false).apply();
		return ret;
	}

	public static boolean isGuestUser(Context context){
		boolean ret = false;
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		// Defaults to false when the flag was never set or was removed by removeGuestUser.
		ret = prefs.getBoolean("is_guest_user", false);
		return ret;
	}

	public static void setGuestUser(boolean isGuestUser, Context context){
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		prefs.edit().putBoolean("is_guest_user", isGuestUser).commit();
	}

	public static void removeGuestUser(Context context) {
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		prefs.edit().remove("is_guest_user").commit();
	}

	public static boolean mailHasBeenVisited(Context context){
		boolean ret = false;
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		// Defaults to true when never set, so a fresh install reports the mail as visited until
		// setMailHasBeenVisited(false) is called.
		ret = prefs.getBoolean("mail_has_been_visited", true);
		return ret;
	}

	public static void setMailHasBeenVisited(boolean mailHasBeenVisited, Context context){
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		prefs.edit().putBoolean("mail_has_been_visited", mailHasBeenVisited).commit();
	}

	public static void removeMailHasBeenVisited(Context context) {
		SharedPreferences prefs = initSharedPreference(context, "com.veldato.universalpictures.fiftyshadesofgrey");
		prefs.edit().remove("mail_has_been_visited").commit();
	}

	public static void setGcmRegistrationId(Context context, String id) {
		// A null or empty id is ignored by setSharedPreferenceItem, so a previously stored id
		// stays.
		setSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey",
				"gcmRegistrationId", id);
	}

	public static String getGcmRegistrationId(Context context) {
		return getSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey",
				"gcmRegistrationId");
	}

	/**
	 * Every preference helper opens its file here; a null or empty name falls back to the app's
	 * default file, opened in private mode.
	 */
	private static SharedPreferences initSharedPreference(Context context, String sharedPreferenceName){
		return context.getSharedPreferences(
				isNullOrEmpty(sharedPreferenceName) ?
						"com.veldato.universalpictures.fiftyshadesofgrey" :
						sharedPreferenceName,
				Context.MODE_PRIVATE);
	}

	public static String getSharedPreferenceItem(Context context, String sharedPreferenceName, String key) {
		String out = null;
		// A null or empty key returns null without opening the file; a missing key also gives
		// null.
		if (!isNullOrEmpty(key)) {
			SharedPreferences prefs = initSharedPreference(context,sharedPreferenceName);
			out = prefs.getString(key, null);
		}

		return out;
	}

	public static void setSharedPreferenceItem(Context context, String sharedPreferenceName, String key, String value) {
		// An empty or null value is not stored, so this setter cannot clear an entry;
		// removeAppSetting or the remove helpers do that.
		if (!isNullOrEmpty(key) && !isNullOrEmpty(value)) {
			SharedPreferences prefs = initSharedPreference(context,sharedPreferenceName);
			prefs.edit().putString(key, value).commit();
		}
	}

	/**
	 * The list holds usernames each ended by ';', e.g. "anna;ben;"; split drops the trailing empty
	 * piece, giving [anna, ben], and contains needs an exact match. Needs a logged-in user on the
	 * Global client.
	 */
	public static boolean isWelcomeShown(Context context) {
		String list = getSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey",
				"welcome_showed_list");
		boolean isUserRecorded = false;
		if (list != null) {
			List<String> stringList = Arrays.asList(list.split(";"));
			isUserRecorded = stringList.contains(Global.mKinveyClient.user().getUsername());

		}
		return isUserRecorded;
	}

	public static void setWelcomeShown(Context context) {
		String list = getSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey",
				"welcome_showed_list");
		if (list == null) {
			list="";
		}
		// Appends the current username, so "anna;" becomes "anna;ben;".
		list += Global.mKinveyClient.user().getUsername() + ";";
		setSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey",
				"welcome_showed_list", list);
	}

	public static void setAppSetting(Context context, String key, String value) {
		setSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey", key, value);
	}

	public static String getAppSetting(Context context, String key) {
		return getSharedPreferenceItem(context, "com.veldato.universalpictures.fiftyshadesofgrey", key);
	}

	public static void removeAppSetting(Context context, String key) {
		if (!isNullOrEmpty(key)) {
			// A null name opens the same default file that setAppSetting and getAppSetting use.
			SharedPreferences prefs = initSharedPreference(context, null);
			prefs.edit().remove(key).apply();
		}
	}

	/**
	 * Saves the bitmap as a JPEG at quality 100 in the external cache when storage is mounted,
	 * else the internal cache, and returns its file URI. Older files starting with imageName are
	 * deleted first, and a random UUID suffix gives each save a new path, e.g.
	 * "avatar_<uuid>.jpg". Write errors are only printed; the URI is returned either way.
	 */
	public static Uri getImageUri(Context inContext, Bitmap inImage, String imageName) {
		if (inContext == null) {
			throw new IllegalArgumentException("Context is empty");
		}

		File directory;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			directory = inContext.getExternalCacheDir();
		} else {
			directory = inContext.getCacheDir();
		}

		if (!directory.exists()) {
			directory.mkdirs();
		}

		// delete all files with name
		deleteImageWithName(inContext, imageName);

		File mypath = new File(directory, imageName + "_" + UUID.randomUUID().toString() + ".jpg");

		try {
			FileOutputStream fos = new FileOutputStream(mypath);
			inImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Uri.fromFile(mypath);
	}

	/**
	 * Delete all images from chache folder with the same name
	 *
	 * @param inContext
	 */
	public static boolean deleteImageWithName(Context inContext, final String imageName) {
		// Stays false when nothing matched or no cache directory was available.
		boolean deleted = false;

		File directory;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			directory = inContext.getExternalCacheDir();
		} else {
			directory = inContext.getCacheDir();
		}

		if (null != directory) {

			if (!directory.exists()) {
				directory.mkdirs();
			}

			File[] matchingFiles = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Prefix match: the name "avatar" also removes "avatar_big.jpg" and any other
					// file whose name starts with that text.
					return name.startsWith(imageName);
				}
			});
			if(null != matchingFiles){
				for (File f : matchingFiles) {
					try {
						// The OR keeps the result true once any single deletion has succeeded.
						deleted |= f.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return deleted;
	}

	public static boolean isNullOrEmpty(final String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Looks up the file's download URL asynchronously, saves it on the matching badge and shows
	 * the image in imgView. A null client or empty id only logs; a failed request is ignored.
	 */
	public static void getBadgeImageFromServer(Context context, final String badgeImageId,
											   final ImageView imgView, int badgePosition) {
		if (Global.mKinveyClient != null && !isNullOrEmpty(badgeImageId)) {

			// A negative position means the caller does not know the index, so it is looked up by
			// id. The badge is taken before the async call, since the list may be cleared (e.g. on
			// logout) before the answer; there is none when the id is not in the list.
			final int itemPosition = verifyAndReturnBadgePosition(badgeImageId, badgePosition);
			final BadgeEntity badge = itemPosition >= 0 && itemPosition < Global.mBadgeList.size()
					? Global.mBadgeList.get(itemPosition) : null;

			try {
				Global.mKinveyClient.file().downloadMetaData(badgeImageId,
					new KinveyClientCallback<FileMetaData>() {
						@Override
						public void onSuccess(FileMetaData metaData) {
							// Logs the URL with its query part removed when it carries
							// credentials.
							Log.i("fiftyshadesofgrey", removeGoogleCredsFromUrl(metaData.getDownloadURL()));

							if (badge != null) {
								badge.setImageUrl(metaData.getDownloadURL());
							}

							// Either may be null; then only the badge's stored URL is updated.
							if (context != null && imgView != null) {
								ImageLoader.getInstance(context).DisplayImage(metaData.getDownloadURL(), imgView, true);
							}
						}

						@Override
						public void onFailure(Throwable e) {
						}
					});
			} catch (Exception e) {
				// Reached when the request cannot be started; no callback runs then.
				e.printStackTrace();
			}
		} else {
			Log.i("fiftyshadesofgrey", "getImageFromServer failed");
		}
	}

	/**
	 * Same flow as getBadgeImageFromServer, but the URL is stored on the matching entry of the
	 * reward list.
	 */
	public static void getRewardImageFromServer(Context context, final String rewardImageId,
												final ImageView imgView, int rewardPosition) {
		if (Global.mKinveyClient != null && !isNullOrEmpty(rewardImageId)) {

			// A negative position is resolved by id, and the reward taken, before the request, as
			// for badges.
			final int itemPosition = verifyAndReturnRewardPosition(rewardImageId, rewardPosition);
			final RewardEntity reward = itemPosition >= 0 && itemPosition < Global.mRewardList.size()
					? Global.mRewardList.get(itemPosition) : null;

			try {
				Global.mKinveyClient.file().downloadMetaData(rewardImageId,
						new KinveyClientCallback<FileMetaData>() {
							@Override
							public void onSuccess(FileMetaData metaData) {
								Log.i("fiftyshadesofgrey", removeGoogleCredsFromUrl(metaData.getDownloadURL()));

								if (reward != null) {
									reward.setImageUrl(metaData.getDownloadURL());
								}

								if (context != null && imgView != null) {
									// With a null context or view only the reward's URL is saved.
									ImageLoader.getInstance(context).DisplayImage(metaData.getDownloadURL(), imgView, true);
								}
							}

							@Override
							public void onFailure(Throwable e) {
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i("fiftyshadesofgrey", "getImageFromServer failed");
		}
	}

	/**
	 * Linear search whose result is the first index whose id equals badgeId, or -1 if none does.
	 * Setting i to Integer.MAX_VALUE ends the loop: the following i++ wraps it to
	 * Integer.MIN_VALUE, which fails the i >= 0 check. E.g. a match at index 2 stops the scan and
	 * returns 2.
	 */
	public static int getBadgePositionByBadgeId(String badgeId) {
		int returnValue = -1;

		for (int i = 0; (i < Global.mBadgeList.size()) && (i >= 0); i++) {
			if (Global.mBadgeList.get(i).getId().equals(badgeId)) {
				returnValue = i;
				i = Integer.MAX_VALUE;
			}
		}
		return returnValue;
	}

	public static int getRewardPositionByRewardId(String rewardId) {
		int returnValue = -1;

		// Same search as for badges, ended by the same wrap-around of i.
		for (int i = 0; (i < Global.mRewardList.size()) && (i >= 0); i++) {
			if (Global.mRewardList.get(i).getId().equals(rewardId)) {
				returnValue = i;
				i = Integer.MAX_VALUE;
			}
		}
		return returnValue;
	}

	/**
	 * A non-negative position is passed through unchecked; the caller's bounds check turns an
	 * out-of-range one into no badge.
	 */
	private static int verifyAndReturnBadgePosition(String badgeId, int badgePosition) {
		return badgePosition < 0 ? getBadgePositionByBadgeId(badgeId) : badgePosition;
	}

	/**
	 * Like the badge version, the bounds of a passed-in position are checked only by the caller.
	 */
	private static int verifyAndReturnRewardPosition(String rewardId, int rewardPosition) {
		return rewardPosition < 0 ? getRewardPositionByRewardId(rewardId) : rewardPosition;
	}

	@SuppressWarnings("deprecation")
	public static String getImagePathFromUri(Context context, Uri imageUri) {
		String realPath = null;
		try {
			// The content resolver is queried only when this call throws.
			realPath = RealPathUtil.getRealPath(context, imageUri);

		} catch (Exception e) {
			// Fall back to querying the content resolver for the data column
			String[] filePathColumn = { "_data" };
			Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// Null is returned when the cursor is null or empty or has no "_data" column.
				if (cursor.moveToFirst() && columnIndex >= 0) {
					realPath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		}
		return realPath;
	}

	public static void verifyCameraDirectoryExists() {
		// mkdir creates only the last level, so Camera is made only when DCIM already exists.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM/Camera/");
		if (!file.exists()) {
			file.mkdir();
		}
	}

	public static String convertHexWithoutSharp (String value) {
		// Text swap only, no parsing: "0xAABBCC" becomes "#AABBCC"; null or empty input gives
		// null.
		return isNullOrEmpty(value) ? null : value.replace("0x", "#");
	}

	public static void cleanCurrentSession(Context context) {
		// Resets the submission flag, empties the shared lists, removes the guest flag and deletes
		// stored inbox messages; badge and reward lookups find nothing afterwards.
		Global.mSubmissionsLoaded = false;

		Global.mActivitySubmissionList.clear();
		Global.mActivityList.clear();

		Global.mUserLevelTypeList.clear();
		Global.mRewardList.clear();
		Global.mBadgeList.clear();

		removeGuestUser(context);

		cleanInboxMessages(context);

	}

	public static void cleanInboxMessages(Context context) {
		// The data source is opened and closed around this single delete.
		DBDataSource datasource = new DBDataSource(context);
		datasource.open();
		datasource.deleteAllMessages();
		datasource.close();
	}

	public static void resolveProfileImagePath(final Context context, final OnResolveImageListener listener) {
		// Reads the "user_profile_image" attribute of the current user, so a logged-in user is
		// required.
		String imageId = (String) Global.mKinveyClient.user().get("user_profile_image");
		resolveImagePath(context, imageId, listener);
	}


	/**
	 * Tries the cached metadata file first and answers at once when the image for its URL is still
	 * cached; otherwise it fetches metadata from the server, rewrites the cache file and calls
	 * back. With an empty id the listener is never called.
	 */
	public static void resolveImagePath(final Context context, final String imageId, final OnResolveImageListener listener) {
		if (!isNullOrEmpty(imageId)) {
			try {
				FileMetaData fileMeta;
				File file = Global.mFileCache.getFileById(imageId);
				if (null != file && file.exists()) {
					try {
						Log.d("fiftyshadesofgrey", "load metadata from " + file.getAbsolutePath());
						fileMeta = new FileMetaData(imageId);

						// Parses the JSON text written below by metaData.toString(), reading the
						// "_downloadURL" and "filename" keys.
						JSONObject json = new JSONObject(Files.toString(file, Charset.forName("utf-8")));
						String url = json.optString("_downloadURL");
						Bitmap cachedBitmap = ImageLoader.getInstance(context).getCachedBitmap(url);
						// Cached metadata is used only when the bitmap for its URL is still in the
						// image cache; otherwise control falls through to the network request.
						if (cachedBitmap != null) {
							fileMeta.setDownloadURL(url);
							fileMeta.setFileName(json.optString("filename"));
							Log.i("fiftyshadesofgrey", removeGoogleCredsFromUrl(fileMeta.getDownloadURL()) + "is taken from cache");
							listener.onSuccess(fileMeta);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.w("fiftyshadesofgrey", file.getAbsolutePath() + " was not found in cache");

				Global.mKinveyClient.file().downloadMetaData(imageId, new KinveyClientCallback<FileMetaData>() {
					@Override
					public void onFailure(Throwable e) {
						listener.onFailure(e);
					}

					@Override
					public void onSuccess(FileMetaData metaData) {
						File cacheFile = Global.mFileCache.getFileById(imageId);
						// Old content is removed and the file recreated before the fresh metadata
						// is written.
						if (cacheFile.exists()) {
							cacheFile.delete();
						}
						try {
							cacheFile.createNewFile();
							Files.write(metaData.toString(), cacheFile, Charset.forName("utf-8"));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Write errors are only printed; the listener still receives the fetched
						// metadata.
						listener.onSuccess(metaData);
					}
				});
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public static String getRelativeDateText(Date date) {
		String time;
		long now = Calendar.getInstance().getTimeInMillis();
		// Age in whole seconds; a date in the future gives a negative value and so "< 1 min".
		long diff = (now - date.getTime()) / 1000;
		if (diff < 60) {
			time = "< 1 min";
		} else if (diff < 120) {
			time = "1 min";
		} else if (diff < 60 * 45) {
			long min = diff / 60;
			time = min + "mins";
		} else if (diff < 60 * 90) {
			time = "1 hr";
		} else if (diff < 60 * 60 * 24) {
			long hour = diff / 3600;
			time = hour + " hours";
		} else if (diff < 60 * 60 * 48) {
			time = "yesterday";
		} else if (diff < 60 * 60 * 24 * 30) {
			long day = diff / 86400;
			time = day + " days";
		} else if (diff < 60 * 60 * 24 * 30 * 12) {
			long month = diff / 2592000;
			time = month + " months";
		} else {
			time = "over year";
		}
		return time;
	}

	public static String removeGoogleCredsFromUrl (String url) {
		// The case-insensitive check for "googleaccessid" decides whether to cut; the cut at the
		// first '?' drops the whole query string, for logging.
		return !TextUtils.isEmpty(url) && url.toLowerCase().contains("googleaccessid") ?
				url.substring(0, url.indexOf('?')):
				url;
	}

	/**
	 * Sums file sizes recursively through subfolders; a null folder or one that cannot be listed
	 * counts as 0.
	 */
	public static long folderSize (File folder) {
		long length = 0;
		// listFiles gives null for a file, a missing folder or one that cannot be read.
		File[] files = null != folder ? folder.listFiles() : null;
		if (null != files) {
			for (File file : files) {
				if (null != file) {
					if (file.isFile()) {
						length += file.length();
					} else {
						length += folderSize(file);
					}
				}
			}
		}
		return length;
	}

	/**
	 * Deletes files recursively but leaves every directory in place, nested ones emptied; the
	 * result is true in every case, so it carries no success information.
	 */
	public static boolean clearFolder (File folder, boolean deleteFiles) {
		if (null != folder && folder.exists()) {
			File[] files = folder.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						clearFolder(files[i], true);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return true;
	}

	public static boolean isPhoneNumberValid(String phoneNumber) {
		// matches() requires the whole string to fit the pattern; a number embedded in other text
		// fails.
		return PHONE_NUMBER.matcher(phoneNumber).matches();
	}

	/**
	 * Blocking network call, so on Android it must run off the main thread. Posts {"longUrl": url}
	 * and returns the "id" field of the reply, or an empty string when the reply has none.
	 */
	public static String getShortUrl(String url) throws IOException, JSONException {
		// Create an instance of HttpClient.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// create an instance of HttpPost.
		HttpPost httpPost = new HttpPost(SHORTENER_URL);

		StringEntity postingString = new StringEntity(new JSONObject().put("longUrl", url).toString());

		httpPost.setEntity(postingString);
		httpPost.setHeader("Content-Type", "application/json");

		// Execute POST method and wait the returned HTTP response from the
		// server.
		HttpResponse httpResponse = httpClient.execute(httpPost);

		// Get the response entity from HTTP response.
		HttpEntity httpEntity = httpResponse.getEntity();

		JSONObject json = new JSONObject(CharStreams.toString(new InputStreamReader(httpEntity.getContent())));
		// The connection manager is shut down only after the reply body has been read.
		httpClient.getConnectionManager().shutdown();
		return json.optString("id");
	}

	/**
	 * Tries "yyyy/MM/dd" first, then "MMM dd, yyyy" in US English; empty or unparseable text
	 * leaves the current time, and a second failure is reported to Crashlytics.
	 */
	public static Calendar parseDate(String dateText) {
		Calendar calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(dateText)) {
			try {
				calendar.setTime(new SimpleDateFormat("yyyy/MM/dd",  Locale.US).parse(dateText));
			} catch (ParseException e) {
				try {
					calendar.setTime(new SimpleDateFormat("MMM dd, yyyy", Locale.US).parse(dateText));
				} catch (ParseException e1) {
					Crashlytics.logException(e1);
				}
			}
		}
		return calendar;
	}


	/**
	 * Callback for resolveImagePath; onSuccess runs on the caller's thread when served from cache,
	 * otherwise from the client's callback.
	 */
	public interface OnResolveImageListener {
		void onFailure(Throwable e);
		void onSuccess(FileMetaData fileMetaData);
	}
}
