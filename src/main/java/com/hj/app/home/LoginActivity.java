/*
 * Drives the first-run sign-up screen and, when started with the PARAM_IS_EDIT extra, the
 * profile-edit screen. It gathers nickname, gender, age, status message and a profile photo, and
 * validates them in saveProfile. It then calls ApiClient to register or update, and on a
 * successful registration or auto-login it stores the server's user fields in MyApplication and
 * hands off to MainActivity. The photo path runs from a permission check to the source dialog,
 * then camera or gallery, then the system crop activity, then upload. That chain keeps its file
 * names in captureFileName and cropFileName between the onActivityResult calls. Network callbacks
 * are marshalled back with runOnUiThread before they touch views or show toasts.
 */
package com.hj.app.home;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.BackPressExitHelper;
import com.hj.app.common.CommonUtils;
import com.hj.app.common.XorCipher;
import com.hj.app.dialog.SelectListDialog;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, BackPressExitHelper.OnBackPressCloseListener {

	/**
	 * Created only outside edit mode; onBackPressed reads it only on that same branch, so it is
	 * never dereferenced while null.
	 */
	private BackPressExitHelper backPressHelper;

	/**
	 * Read from the PARAM_IS_EDIT extra; it decides whether the back button shows, whether gender
	 * can change, which upload tag is sent, and whether saving updates the profile or registers a
	 * new account.
	 */
	private boolean editMode = false;
	/**
	 * isMale false means female, and that is the default for sign-up. The two notification flags
	 * are only forwarded to MainActivity in goToMain.
	 */
	private boolean isMale, fromNotification, fromAlarm;
	private ImageView profileImage;
	private EditText nicknameEdit;
	private TextView manView, womenView, ageView, msgView;
	/**
	 * profileUrl stays empty until an upload returns a URL; saveProfile refuses a female sign-up
	 * while it is empty.
	 */
	private String selectedAge, selectedMsg, profileUrl = "";
	/**
	 * Timestamp-based base names that survive between activity results: launchCamera or
	 * launchGallery sets captureFileName, and the crop step sets cropFileName for the upload that
	 * follows.
	 */
	private String captureFileName = "", cropFileName = "", callUserId = "";

	/**
	 * Request codes told apart in onActivityResult; the storage permission request uses the
	 * separate literal 2002.
	 */
	private final int requestCapture = 1000;
	private final int requestGallery = 2000;
	private final int requestCrop = 3000;
	/**
	 * Fragment tags used both to add a picker and to find it again on back press; the picker
	 * callback also receives them as its item key.
	 */
	private final String ageTag = "SELECT_AGE";
	private final String msgTag = "SELECT_MSG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Absent extra yields false, so plain launches behave as sign-up.
		editMode = getIntent().getBooleanExtra("PARAM_IS_EDIT", false);
		isMale = false;
		selectedAge = getString(R.string.please_select);
		selectedMsg = getString(R.string.please_select);

		// Any failure reading extras is swallowed and the fields keep their defaults; callUserId
		// is null when the extra is missing.
		try {
			fromNotification = getIntent().getBooleanExtra("isnoti", false);
			fromAlarm = getIntent().getBooleanExtra("alarm", false);
			callUserId = getIntent().getStringExtra("calluserid");
		} catch (Exception e) {
		}

		// The token can be null before registration finishes, so it is stored only when non-empty.
		String regId = FirebaseInstanceId.getInstance().getToken();

		if (regId != null && regId.length() > 0)
			MyApplication.setPushKey(regId);

		if (!editMode) {
			backPressHelper = new BackPressExitHelper(this, getString(R.string.text_back_press),
					this);
		}

		initViews();

		// Auto-login skips the form; showLoading here is paired with closeLoading inside login's
		// callback.
		if (MyApplication.getAutoLogin() && !editMode) {
			showLoading();
			login();
		}
	}

	@Override
	public void onBackPressClose() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open picker, one per press, before it leaves or triggers the exit
		// helper.
		Fragment picker = getSupportFragmentManager().findFragmentByTag(ageTag);
		if (picker != null) {
			removePickerFragment(ageTag);
			return;
		}

		picker = getSupportFragmentManager().findFragmentByTag(msgTag);
		if (picker != null) {
			removePickerFragment(msgTag);
			return;
		}

		if (editMode) {
			super.onBackPressed();
		} else {
			backPressHelper.handleBackPress();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is acted on; a cancelled camera, gallery or crop does nothing and leaves
		// the flow where it stopped.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					// The gallery pick is copied into the capture file path, and the case has no
					// break, so it falls through into the capture case and both sources share the
					// same crop step.
					case requestGallery:
						try {
							File sourceFile = uriToFile(data.getData());
							File destFile = new File(getCaptureUri(captureFileName).getPath());

							CommonUtils.copyFile(sourceFile, destFile);
						} catch (Exception e) {
							Toast.makeText(this, "Please restart the app.", Toast.LENGTH_SHORT).show();
							return;
						}
					case requestCapture:
						// Requests a square crop: a 1:1 aspect and 720 by 720 output, written to a
						// fresh crop file.
						Intent intent = new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(getCaptureUri(captureFileName), "image/*");

						intent.putExtra("outputX", 720);
						intent.putExtra("outputY", 720);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);

						// A new timestamp name per crop, so earlier crop files are not
						// overwritten.
						cropFileName = CommonUtils.getFormattedDate("yyyyMMddHHmmss");

						intent.putExtra("output", getCropUri(cropFileName));
						startActivityForResult(intent, requestCrop);
						break;
					case requestCrop:
						// Only the intermediate capture file is removed; the cropped file is still
						// needed as the upload source.
						deleteTempFile(captureFileName);

						String cropPath = getCropUri(cropFileName).getPath();
						// Remote name is the device UUID, then the crop timestamp, then ".jpg",
						// which keeps names distinct per device and per second.
						String fileName = CommonUtils.getDeviceUuid(this) + cropFileName + ".jpg";
						// The server gets "after" for an edit-mode upload and "before" for a
						// sign-up upload.
						String uploadTag = editMode ? "after" : "before";
						showLoading();
						new ApiClient(this).uploadProfile(uploadTag, fileName, cropPath, new ResponseCallback() {
							@Override
							public void onResponseResult(final boolean success, final String response) {
								// The callback may arrive off the main thread, and the views and
								// toasts below need the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeLoading();

										if (success) {
											try {
												JSONObject json = new JSONObject(response);
												if ("success".equals(json.getString("result"))) {
													profileUrl = json.getString("profile_img_url");

													// An empty URL in a successful reply falls back to
													// the default avatar.
													if (profileUrl != null && profileUrl.length() > 0) {
														Picasso.get().load(Uri.parse(profileUrl))
																.fit().placeholder(R.mipmap.ic_profile_default).into(profileImage);

														// In edit mode the new URL goes straight into app
														// state; during sign-up it is only held in
														// profileUrl until signUp sends it.
														if (editMode) {
															MyApplication.setProfileImageUrl(profileUrl);
														}
													} else {
														profileImage.setImageResource(R.mipmap.ic_profile_default);
													}
												} else {
													Toast.makeText(LoginActivity.this, "failed upload", Toast.LENGTH_SHORT).show();
												}
											} catch (JSONException e) {
												Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
											}
										} else {
											Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						});
						break;
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
			// Answers the storage request from ensureStoragePermission. Any entry below zero
			// (PERMISSION_DENIED is -1) shows a dialog pointing to the app's settings page and
			// stops. Otherwise the image source dialog opens.
			case 2002:
				for (int i = 0; i < results.length; ++i) {
					if (results[i] < 0) {
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle(R.string.alarm)
								.setMessage("저장소 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
								.setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setData(Uri.parse("package:" + getPackageName()));
										startActivity(intent);
									}
								})
								.setPositiveButton(R.string.cancel, null)
								.setCancelable(true)
								.create()
								.show();
						return;
					}
				}

				showImageSourceDialog();
				break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, results);
	}

	@Override
	public void onClick(View view) {
		// Every click dismisses the soft keyboard first, so pickers and dialogs are not covered.
		hideKeyboard();

		switch (view.getId()) {
			case R.id.rl_back:
				onBackPressed();
				break;
			case R.id.rl_save:
				saveProfile();
				break;
			case R.id.tv_women:
				// Gender is fixed after sign-up; edit mode only shows a toast.
				if (editMode) {
					Toast.makeText(this, R.string.change_no_gender, Toast.LENGTH_SHORT).show();
					return;
				}

				if (isMale) {
					isMale = false;
				}

				updateGenderButtons();
				break;
			case R.id.tv_man:
				if (editMode) {
					Toast.makeText(this, R.string.change_no_gender, Toast.LENGTH_SHORT).show();
					return;
				}

				if (!isMale) {
					isMale = true;
				}

				updateGenderButtons();
				break;
			case R.id.ll_select_age:
				showPickerFragment(ageTag);
				break;
			case R.id.ll_select_msg:
				showPickerFragment(msgTag);
				break;
			case R.id.iv_profile_camera:
			case R.id.iv_profile:
				// getPermission
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					ensureStoragePermission();

				} else {
					showImageSourceDialog();
				}
				break;
		}
	}

	private void ensureStoragePermission() {
		String[] perms = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

		// The dialog opens at once only when both storage permissions are already held; otherwise
		// the result comes back through onRequestPermissionsResult with code 2002.
		if (checkPermission(this, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE))
			showImageSourceDialog();
		else
			ActivityCompat.requestPermissions(this, perms, 2002);
	}

	private void initViews() {
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.rl_back);

		// The back button is visible only when editing; a new user leaves through the double-press
		// exit helper instead.
		if (editMode) {
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(this);
		} else {
			btnBack.setVisibility(View.GONE);
		}

		View btnSave = findViewById(R.id.rl_save);
		btnSave.setOnClickListener(this);

		womenView = (TextView) findViewById(R.id.tv_women);
		womenView.setOnClickListener(this);
		manView = (TextView) findViewById(R.id.tv_man);
		manView.setOnClickListener(this);
		findViewById(R.id.ll_select_age).setOnClickListener(this);
		findViewById(R.id.ll_select_msg).setOnClickListener(this);
		findViewById(R.id.iv_profile_camera).setOnClickListener(this);

		ageView = (TextView) findViewById(R.id.tv_age);
		msgView = (TextView) findViewById(R.id.tv_msg);

		profileImage = (ImageView) findViewById(R.id.iv_profile);
		profileImage.setOnClickListener(this);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);

		// Edit mode pre-fills the form from MyApplication. A stored sex of "f" means female and
		// any other value means male. The age gets the localized years suffix appended, which
		// editProfile strips off again.
		if (editMode) {
			nicknameEdit.setText(MyApplication.getNickname());

			if (MyApplication.getSex().equals("f")) {
				isMale = false;
			} else {
				isMale = true;
			}

			selectedAge = MyApplication.getAge() + getResources().getString(R.string.years);
			selectedMsg = MyApplication.getUserMsg();

			Picasso.get().load(Uri.parse(MyApplication.getProfileImageUrl()))
					.fit().placeholder(R.mipmap.ic_profile_default).into(profileImage);
		}

		// In sign-up mode both labels show the please_select placeholder, which saveProfile treats
		// as "not chosen".
		ageView.setText(selectedAge);
		msgView.setText(selectedMsg);

		updateGenderButtons();
	}

	private void showImageSourceDialog() {
		String[] actions = new String[]{getResources().getString(R.string.gallery), getResources().getString(R.string.camera)
				, getResources().getString(R.string.cancel)};

		// Item index 0 starts the gallery and 1 the camera; index 2 (cancel) only dismisses.
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (which == 0) {
							launchGallery();
						} else if (which == 1) {
							launchCamera();
						}
					}
				}).show();
	}

	/**
	 * The shared ll_gender_bg background image and the two text colours together show which side
	 * is selected.
	 */
	private void updateGenderButtons() {
		if (isMale) {
			findViewById(R.id.ll_gender_bg).setBackgroundResource(R.mipmap.btn01_r);
			manView.setTextColor(getResources().getColor(R.color.color_man));
			womenView.setTextColor(getResources().getColor(R.color.color_text));
		} else {
			findViewById(R.id.ll_gender_bg).setBackgroundResource(R.mipmap.btn01_l);
			manView.setTextColor(getResources().getColor(R.color.color_text));
			womenView.setTextColor(getResources().getColor(R.color.color_women));
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
	}

	/**
	 * Adds a SelectListDialog fragment over rl_content_bg under the given tag. Each item is
	 * encoded as "value#ttitle", and the current label is passed in as selectedItem.
	 */
	private void showPickerFragment(String tag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		SelectListDialog dialog = new SelectListDialog();
		dialog.itemKey = tag;

		if (tag.equals(ageTag)) {
			String[] ageList = new String[41];

			// 41 entries cover ages 20 to 60 inclusive: i = 0 gives 20 and i = 40 gives 60, each
			// titled like "25" plus the years suffix.
			for (int i = 0; i < 41; ++i) {
				int age = 20 + i;
				ageList[i] = age + "#t" + age + getResources().getString(R.string.years);
			}

			dialog.items = ageList;
			dialog.selectedItem = selectedAge;

		} else if (tag.equals(msgTag)) {
			String[] msgList = getResources().getStringArray(R.array.array_msg);
			String[] items = new String[msgList.length];

			for (int i = 0; i < msgList.length; ++i) {
				items[i] = msgList[i] + "#t" + msgList[i];
			}

			dialog.items = items;
			dialog.selectedItem = selectedMsg;
		}

		dialog.setListener(new SelectListDialog.SelectListener() {
			@Override
			public void onItemSelected(String tag, String value, String title) {
				// The title, not the value, is stored, so selectedAge keeps the suffix and
				// compares equal to the item title when the picker reopens.
				if (tag.equals(ageTag)) {
					selectedAge = title;
					ageView.setText(selectedAge);

				} else if (tag.equals(msgTag)) {
					selectedMsg = title;
					msgView.setText(selectedMsg);
				}
			}
		});

		transaction.add(R.id.rl_content_bg, dialog, tag);
		transaction.commit();
	}

	/**
	 * Callers check first that a fragment with this tag exists; remove is given whatever the
	 * lookup returns.
	 */
	private void removePickerFragment(String tag) {
		Fragment picker = getSupportFragmentManager().findFragmentByTag(tag);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(picker);
		transaction.commit();
	}

	/**
	 * Both URI helpers resolve a base name to a file under CommonUtils' image save path; crop and
	 * capture files differ only by their names.
	 */
	private Uri getCropUri(String fileName) {
		String photoPath = CommonUtils.getImageSavePath(getApplicationContext(), fileName);
		return Uri.fromFile(new File(photoPath));
	}

	private Uri getCaptureUri(String fileName) {
		String photoPath = CommonUtils.getImageSavePath(getApplicationContext(), fileName);
		return Uri.fromFile(new File(photoPath));
	}

	/**
	 * Deletion is attempted three ways: the plain path, then the canonical path, then by name
	 * among the app's private files. Each later attempt runs only if the file still exists.
	 */
	private void deleteTempFile(String fileName) {
		File tempFile = new File(getCaptureUri(fileName).getPath());
		tempFile.delete();

		if (tempFile.exists()) {
			try {
				tempFile.getCanonicalFile().delete();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (tempFile.exists()) {
				getApplicationContext().deleteFile(tempFile.getName());
			}
		}
	}

	/**
	 * Looks up the file system path of a picked image through MediaStore's DATA column. A null URI
	 * queries the whole external image table newest-first, so the first row is the most recently
	 * modified image. It returns null when the cursor is null or empty.
	 */
	private File uriToFile(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Uri newUri = uri;

		if (newUri == null) {
			newUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor c = getContentResolver().query(newUri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");

		if (c == null || c.getCount() < 1) {
			if (c != null) {
				c.close();
			}
			return null;
		}

		int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		c.moveToFirst();

		String path = c.getString(column_index);

		if (c != null) {
			c.close();
		}

		return new File(path);
	}

	/**
	 * The camera writes the full image straight to the capture URI, which the crop step reads
	 * afterwards.
	 */
	private void launchCamera() {
		captureFileName = CommonUtils.getFormattedDate("yyyyMMddHHmmss");

		Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureUri(captureFileName));
		startActivityForResult(captureIntent, requestCapture);
	}

	/**
	 * A capture name is set even for the gallery so the picked image has a destination to be
	 * copied to before cropping.
	 */
	private void launchGallery() {
		captureFileName = CommonUtils.getFormattedDate("yyyyMMddHHmmss");

		Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(gallery, requestGallery);
	}


	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity. finish() removes this screen, so
	 * back does not return to it. callUserId is forwarded only for notification launches.
	 */
	private void goToMain() {
		Intent main = new Intent(this, MainActivity.class);
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (fromNotification) {
			main.putExtra("calluserid", callUserId);
		}

		main.putExtra("isnoti", fromNotification);
		main.putExtra("alarm", fromAlarm);
		startActivity(main);
		finish();
	}

	/**
	 * Checks run in this order: trimmed nickname of at least 3 chars, nickname still non-empty
	 * after removeSurrogates, age chosen, message chosen, and for female sign-up an uploaded
	 * photo. The length is measured before removeSurrogates, so the empty-result check catches
	 * input that only passed on stripped characters.
	 */
	private void saveProfile() {
		String nickname = nicknameEdit.getText().toString().trim();

		if (nickname.length() < 3) {
			Toast.makeText(this, getResources().getString(R.string.input_nickname_min_3), Toast.LENGTH_SHORT).show();
			return;
		}

		String encNickname = CommonUtils.removeSurrogates(nickname);

		if (encNickname.length() == 0) {
			// The field is reset to the stripped, now empty, text before the toast.
			nicknameEdit.setText(CommonUtils.removeSurrogates(nickname));
			Toast.makeText(this, getResources().getString(R.string.input_nickname_min_3), Toast.LENGTH_SHORT).show();
			return;
		}

		// Matching the please_select placeholder means the user never picked a value; only a toast
		// is shown and nothing is sent.
		if (selectedAge == null || selectedAge.length() < 1 || selectedAge.equalsIgnoreCase(getString(R.string.please_select))) {
			Toast.makeText(this, getResources().getString(R.string.please_select), Toast.LENGTH_SHORT).show();
		} else if (selectedMsg == null || selectedMsg.length() < 1 || selectedMsg.equalsIgnoreCase(getString(R.string.please_select))) {
			Toast.makeText(this, getResources().getString(R.string.please_select), Toast.LENGTH_SHORT).show();
		} else {
			String tempNickname = CommonUtils.removeSurrogates(nickname);

			if (editMode) {
				editProfile(tempNickname);
			} else {
				String gender = isMale ? "m" : "f";
				String pid = MyApplication.getPid();

				// Only female sign-ups need a photo; male sign-ups may send an empty profileUrl.
				if (gender.equals("f") && TextUtils.isEmpty(profileUrl)) {
					Toast.makeText(this, "프로필사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}

				signUp(tempNickname, profileUrl, selectedMsg, gender, pid);
			}
		}
	}

	/**
	 * Sends the update with the years suffix removed, so a label "30" plus the suffix is sent as
	 * "30". On "success" it mirrors nickname, age and message into MyApplication and closes.
	 * "exist" and "block" get their own toasts, and any other result gets a generic failure toast.
	 */
	private void editProfile(final String nickname) {
		final String age = selectedAge.replace(getResources().getString(R.string.years), "");
		showLoading();
		new ApiClient(this).updateProfile(MyApplication.getAppKey(this), nickname.trim(), age, selectedMsg, new ResponseCallback() {
					@Override
					public void onResponseResult(final boolean success, final String response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeLoading();

								if (success) {
									try {
										JSONObject json = new JSONObject(response);
										if ("success".equals(json.getString("result"))) {
											Toast.makeText(LoginActivity.this, getString(R.string.profile_edit_success), Toast.LENGTH_SHORT).show();

											MyApplication.setNickname(nickname);
											MyApplication.setAge(age);
											MyApplication.setUserMsg(selectedMsg);

											finish();
										} else if ("exist".equals(json.getString("result"))) {
											Toast.makeText(LoginActivity.this, getString(R.string.text_nickname_already_exist), Toast.LENGTH_SHORT).show();
										} else if ("block".equals(json.getString("result"))) {
											Toast.makeText(LoginActivity.this, getString(R.string.text_nickname_has_block_word), Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(LoginActivity.this, getString(R.string.profile_edit_fail), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
		);
	}

	/**
	 * Registers the account, treating both "success" and a "msg" of "existid" as leading to
	 * auto-login. On those paths loading is left open for login() to close. Every other outcome
	 * closes loading and shows a dialog, using the server's msg text for unrecognized failures.
	 */
	private void signUp(final String nickname, String profile, String message, String gender, String pid) {
		String age = selectedAge.replace(getResources().getString(R.string.years), "");

		showLoading();
		new ApiClient(LoginActivity.this).registerAccount(nickname, profile, message, age, "", gender, pid, new ResponseCallback() {
					@Override
					public void onResponseResult(final boolean success, final String response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (success) {
									try {
										JSONObject json = new JSONObject(response);
										if ("success".equals(json.getString("result"))) {
											MyApplication.setAutoLogin(true);
											login();
										} else {
											if ("existid".equals(json.getString("msg"))) {
												MyApplication.setAutoLogin(true);
												login();
											} else {
												closeLoading();

												if ("existnickname".equals(json.getString("msg"))) {
													AlertDialog.Builder nicknameExistDialog = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT)
															.setTitle(getResources().getString(R.string.signup_fail))
															.setMessage(getResources().getString(R.string.text_nickname_already_exist))
															.setPositiveButton(getResources().getString(R.string.ok), null);
													nicknameExistDialog.show();

												} else if ("block words".equals(json.getString("msg"))) {
													AlertDialog.Builder nicknameBlockWord = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT)
															.setTitle(getResources().getString(R.string.signup_fail))
															.setMessage(getResources().getString(R.string.text_nickname_has_block_word))
															.setPositiveButton(getResources().getString(R.string.ok), null);
													nicknameBlockWord.show();
												} else {
													AlertDialog.Builder blockAlert = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT)
															.setTitle(getResources().getString(R.string.signup_fail))
															.setMessage(json.getString("msg"))
															.setPositiveButton(getResources().getString(R.string.ok), null);
													blockAlert.show();
												}

												if (editMode)
													finish();
											}
										}
									} catch (JSONException e) {
										closeLoading();
										Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

										if (editMode)
											finish();
									}
								} else {
									closeLoading();
									Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();

									if (editMode)
										finish();
								}
							}
						});
					}
				}

		);
	}


	/**
	 * 전화상으로 로그인된것인가 아닌가를 판정하고 auth_key등의 정보들을 갈무리한다.
	 */
	private void login() {
		// A successful reply is copied field by field into MyApplication before goToMain. A
		// missing key throws JSONException, and the user stays on this screen with a toast.
		new ApiClient(this).requestLogin(new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeLoading();

						if (success) {
							try {
								JSONObject json = new JSONObject(response);

								if ("success".equals(json.getString("result"))) {
									MyApplication.setAutoLogin(true);
									//자체저장
									MyApplication.setAuthKey(json.getString("auth_key"));
									MyApplication.setNickname(json.getString("nickname"));
									MyApplication.setAge(json.getString("age"));
									MyApplication.setPoint(json.getString("point"));
									MyApplication.setSex(json.getString("sex"));
									MyApplication.setLevel(json.getString("level"));
									MyApplication.setProfileImageUrl(json.getString("profile_img_url"));
									MyApplication.setUserMsg(json.getString("profile_msg"));
									MyApplication.setLocation(json.getString("location"));
									MyApplication.setGiftAllow(json.getString("allow_gift"));
									MyApplication.setVideoAllow(json.getString("allow_video"));
									MyApplication.setPayable(json.getString("payable"));
									// rsacode and video_max_delay are trimmed before storing; the
									// other values are stored as received.
									MyApplication.setRsaKey(json.getString("rsacode").trim());
									MyApplication.setReadyTime(json.getString("video_max_delay").trim());
									MyApplication.setRankWeekPoint(json.getString("week_point"));
									MyApplication.setRankDailyPoint(json.getString("daily_point"));
									MyApplication.setBalloonList(json.getString("balloon_list"));
									MyApplication.setBalloonPoint(json.getString("balloon_point"));
									goToMain();
								} else {
									// A failed login shows a non-cancelable dialog whose only
									// exits are composing a support mail or closing the screen;
									// both finish the activity.
									AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT);
									builder.setPositiveButton("메일보내기", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The mail is pre-filled with the nickname as subject
											// and a device identifier passed through
											// XorCipher.encrypt in the body.
											Intent email = new Intent(Intent.ACTION_SEND);
											/* Fill it with Data */
											email.setType("text/html");
											email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
											email.putExtra(Intent.EXTRA_SUBJECT, "닉넴:" + MyApplication.getNickname());
											email.putExtra(Intent.EXTRA_TEXT, "디바이스 정보는 삭제하지 마세요!\n" + "*****디바이스 정보*****\n"
													+ XorCipher.encrypt(CommonUtils.getImei(LoginActivity.this)) + "\n**********\n문의내용: ");

											//구글 지메일로 보낸다는 부분
											try {
												// setPackage limits the intent to one mail app. If
												// startActivity throws, the catch falls back to a
												// generic chooser.
												email.setPackage("com.google.android.gm"); //지메일만 보낸다는 부분이다.
												if (email.resolveActivity(getPackageManager()) != null) {
													startActivity(email); // 이 부분이 실행되어 구글 지메일로 보내진다.
												} else {
													startActivity(email);
												}
											} catch (Exception e) {
												e.printStackTrace();
												startActivity(Intent.createChooser(email, "Send Email"));
											}
											finish();
										}
									});
									builder.setNegativeButton("앱 끄기", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									});

									builder.setTitle(getResources().getString(R.string.alarm));
									builder.setMessage("앱이 반복적으로 접속이 안되면 고객센터로 메일을 보내주세요.");
									builder.setCancelable(false);
									builder.show();
								}
							} catch (JSONException e) {
								Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
