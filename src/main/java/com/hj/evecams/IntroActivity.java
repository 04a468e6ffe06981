/*
 * Drives app start-up as a chain of server calls. onCreate sends a one-time home-screen shortcut
 * broadcast and then either opens AgreementActivity or makes sure permissions are granted
 * (requested at runtime on API 23+). After that it runs checkServerStatus, checkUpgrade,
 * loadPrices, optionally checkRegisterInfo, and loginUser, each started from the previous step's
 * UI-thread callback. Server values are stored through MyApplication static setters. Success ends
 * in MainActivity or LoginActivity, and failures close the loading view and show a dialog or
 * toast. A custom broadcast action can also start the chain at checkServerStatus.
 */
package com.hj.evecams;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.common.XorCipher;
import com.hj.app.home.AgreementActivity;
import com.hj.app.home.LoginActivity;
import com.hj.app.home.MainActivity;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {

    /**
     * Lets any sender of this custom action restart start-up at the server check, for example
     * while AgreementActivity is in front of this activity.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("google1204ACT_CHECK_PERMISSION")) {
                checkServerStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        IntentFilter filter = new IntentFilter();
        filter.addAction("google1204ACT_CHECK_PERMISSION");
        // Registered at runtime, so it fires only between onCreate and onDestroy, where it is
        // unregistered.
        registerReceiver(permissionReceiver, new IntentFilter(filter));

        SharedPreferences prefs = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        prefs.getString("check_shortcut", "");

        // The flag is empty only on the first launch, because "exist" is written right after this
        // block on every start. The shortcut request therefore goes out once per install.
        if (prefs.getString("check_shortcut", "").isEmpty() == true) {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(this, getClass().getName());
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));//앱이름

            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(IntroActivity.this, R.mipmap.ic_launcher);//앱의 icon
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.putExtra("duplicate", false);
            // Uses the legacy launcher shortcut broadcast. "duplicate" set to false asks the
            // launcher not to add a second icon.
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);

        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("check_shortcut", "exist");
        // commit writes synchronously, so the flag is saved before the permission and server steps
        // begin.
        editor.commit();

        // When permission has not been recorded yet, only the agreement screen is started. This
        // activity is not finished here, so its receiver can still pick up the check-permission
        // broadcast.
        if (com.hj.evecams.MyApplication.getAllowPermission()) {

            // Below API 23, permissions are granted at install time, so start-up goes straight to
            // the server check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestAppPermissions();
            } else {
                checkServerStatus();
            }

        } else {
            startActivity(new Intent(this, AgreementActivity.class));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(permissionReceiver);
    }

    /**
     * If checkPermission returns true for the five permissions, the allowed flag is stored and the
     * chain starts at once. Otherwise the system dialog is shown with request code 2002, and
     * onRequestPermissionsResult continues from there.
     */
    private void requestAppPermissions() {

        boolean pCheck = checkPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);

        if (!pCheck) {

            ActivityCompat.requestPermissions(IntroActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO}, 2002);

        } else {

            com.hj.evecams.MyApplication.setAllowPermission();
            checkServerStatus();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2002 must match the code used in requestAppPermissions. Results for other codes go only
        // to super.
        if (requestCode == 2002) {

            // If grantResults is empty, the loop does nothing and the code goes on to record
            // permission and check the server.
            for (int i = 0; i < grantResults.length; i++) {
                // PERMISSION_DENIED is -1, so a negative value means denied. A single denial shows
                // the dialog and returns, so setAllowPermission and the server check never run.
                if (grantResults[i] < 0) {

                    new AlertDialog.Builder(IntroActivity.this)
                            .setTitle(R.string.alarm)
                            .setMessage("일부 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                            .setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Opens this app's system details page. The intro is then
                                    // finished, so the user has to relaunch after changing
                                    // permissions.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                    finish();

                                }
                            })
                            .setPositiveButton(R.string.cancel, null)
                            .setCancelable(false)
                            .create()
                            .show();
                    return;
                }
            }

            com.hj.evecams.MyApplication.setAllowPermission();
            checkServerStatus();
        }

        // Reached for every request code except after the denial dialog, which returns early.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already on the stack instead of stacking a
     * new one. finish removes the intro from back navigation.
     */
    private void openLogin() {
        Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("PARAM_IS_EDIT", false);
        startActivity(intent);
        finish();
    }

    /**
     * Same flags and finish as openLogin. This is the end of a successful login.
     */
    private void openMain() {
        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The first server step needs a network. Without one, a dialog appears whose OK button
     * finishes the activity, and no loading view has been shown yet. Otherwise requestBlockCheck
     * runs. "success" moves on to checkUpgrade, and any other result shows the server's "msg"
     * through showErrorDialog.
     */
    private void checkServerStatus() {
        if (!CommonUtils.isNetworkAvailable(IntroActivity.this)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(IntroActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Network Error").setMessage(getResources().getString(R.string.text_no_network))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            return;
                        }
                    }).show();

            return;
        }

        showLoading();

        ApiClient apiClient = new ApiClient(IntroActivity.this);
        apiClient.requestBlockCheck(new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean result, final String output) {
                // Posting to the UI thread lets the dialogs, toasts and activity starts below run
                // whichever thread ApiClient calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == true) {
                            try {
                                JSONObject responseJson = new JSONObject(output);
                                if ("success".equals(responseJson.getString("result"))) {
                                    // The loading view stays up, because the next steps keep using
                                    // it until loginUser or a failure closes it.
                                    checkUpgrade();
                                } else {
                                    closeLoading();
                                    showErrorDialog(responseJson.getString("msg"));
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }


    /**
     * org.json's getString turns a JSON boolean into its text, so both true and "true" for
     * "upgrade" show the dialog. In that case the dialog's only button opens "url" with
     * ACTION_VIEW and finishes the activity. Otherwise the RTC server info, pay-call time and
     * search mode are stored, and loadPrices follows. getInt also accepts numeric strings.
     */
    private void checkUpgrade() {
        ApiClient apiClient = new ApiClient(this);
        apiClient.requestCloneInfo(new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean result, final String output) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == true) {
                            try {
                                JSONObject responseJson = new JSONObject(output);
                                if ("true".equals(responseJson.getString("upgrade").toString())) {
                                    closeLoading();
                                    final String url = responseJson.getString("url").toString();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                                            startActivity(intent);
                                            finish();
                                        }
                                    });

                                    builder.setTitle(getResources().getString(R.string.upgrade));
                                    builder.setMessage(responseJson.getString("upgrade_msg").toString());
                                    // Not cancelable and with a single button, so the back key
                                    // cannot dismiss the dialog and skip past the upgrade.
                                    builder.setCancelable(false);
                                    builder.show();
                                } else {

                                    String rtcInfo = responseJson.getString("rtc_server_info").toString();
                                    int time_pay_call = responseJson.getInt("time_paycall");
                                    int searchMode = responseJson.getInt("search_mode");
                                    MyApplication.setRtcServerInfo(rtcInfo);
                                    MyApplication.setPayCallTime(time_pay_call);
                                    MyApplication.setLiveListMode(searchMode);

                                    loadPrices();
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }


    /**
     * Each reward is its price times the reward percentage times 0.01, rounded to a whole number
     * and turned into a string. For example, price_audio "100" and reward_audio "30" give
     * round(100 × 30 × 0.01) = 30, stored as "30". A price of "150" with "33" gives 49.5, which
     * rounds to "50".
     */
    private void loadPrices() {
        ApiClient apiClient = new ApiClient(this);
        apiClient.getPointSetting(new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean result, final String output) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == true) {
                            try {
                                JSONObject responseJson = new JSONObject(output);
                                if ("success".equals(responseJson.getString("result"))) {
                                    String price_audio = responseJson.getString("price_audio");
                                    String reward_audio = "" + Math.round(Double.valueOf(price_audio) * (Double.valueOf(responseJson.getString("reward_audio")) * 0.01));

                                    String price_video = responseJson.getString("price_video");
                                    String reward_video = "" + Math.round(Double.valueOf(price_video) * (Double.valueOf(responseJson.getString("reward_video")) * 0.01));

                                    String price_chat = responseJson.getString("price_chat");
                                    String reward_chat = "" + Math.round(Double.valueOf(price_chat) * (Double.valueOf(responseJson.getString("reward_chat")) * 0.01));

                                    String price_photo = responseJson.getString("price_photo");
                                    String reward_photo = "" + Math.round(Double.valueOf(price_photo) * (Double.valueOf(responseJson.getString("reward_photo")) * 0.01));

                                    String price_msg = responseJson.getString("price_msg");
                                    String reward_msg = "" + Math.round(Double.valueOf(price_msg) * (Double.valueOf(responseJson.getString("reward_msg")) * 0.01));

                                    MyApplication.setVideoPrice(price_video);
                                    MyApplication.setAudioPrice(price_audio);
                                    MyApplication.setChatPrice(price_chat);
                                    MyApplication.setPhotoPrice(price_photo);
                                    MyApplication.setMsgPrice(price_msg);

                                    MyApplication.setVideoReward(reward_video);
                                    MyApplication.setAudioReward(reward_audio);
                                    MyApplication.setChatReward(reward_chat);
                                    MyApplication.setPhotoReward(reward_photo);
                                    MyApplication.setMsgReward(reward_msg);

                                    // With auto-login on, the register-info check is skipped and
                                    // login is tried directly.
                                    if (MyApplication.getAutoLogin()) {
                                        loginUser();
                                    } else {
                                        checkRegisterInfo();
                                    }
                                } else {
                                    // A non-success result closes the intro without any message.
                                    closeLoading();
                                    finish();
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for registration info. "success" goes on to loginUser, and any other result
     * sends the user to LoginActivity.
     */
    private void checkRegisterInfo() {
        ApiClient apiClient = new ApiClient(IntroActivity.this);
        apiClient.requestRegisterInfo(new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean result, final String output) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == true) {
                            try {
                                JSONObject responseJson = new JSONObject(output);
                                if ("success".equals(responseJson.getString("result"))) {

                                    Log.e("locationTag", "2");
                                    loginUser();
                                } else {
                                    closeLoading();
                                    openLogin();
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                });
            }
        });
    }

    /**
     * Last network step of every successful path, so the loading view is closed first. "success"
     * stores the user's profile, points, permissions and keys, then opens MainActivity. "register"
     * turns auto-login off and opens LoginActivity, and any other result shows the server's "msg".
     * Unlike the earlier steps, the failure branches here show only a toast and do not finish the
     * activity.
     */
    private void loginUser() {
        ApiClient apiClient = new ApiClient(this);
        apiClient.requestLogin(new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean result, final String output) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if (result == true) {
                            try {
                                JSONObject responseJson = new JSONObject(output);
                                if ("success".equals(responseJson.getString("result"))) {
                                    MyApplication.setAutoLogin(true);
                                    MyApplication.setAuthKey(responseJson.getString("auth_key"));
                                    MyApplication.setNickname(responseJson.getString("nickname"));
                                    MyApplication.setAge(responseJson.getString("age"));
                                    MyApplication.setPoint(responseJson.getString("point"));
                                    MyApplication.setSex(responseJson.getString("sex"));
                                    MyApplication.setLevel(responseJson.getString("level"));
                                    MyApplication.setProfileImageUrl(responseJson.getString("profile_img_url"));
                                    MyApplication.setUserMsg(responseJson.getString("profile_msg"));
                                    MyApplication.setLocation(responseJson.getString("location"));
                                    MyApplication.setGiftAllow(responseJson.getString("allow_gift"));
                                    MyApplication.setVideoAllow(responseJson.getString("allow_video"));
                                    MyApplication.setPayable(responseJson.getString("payable"));
                                    // trim removes surrounding whitespace from these two values
                                    // before they are stored.
                                    MyApplication.setRsaKey(responseJson.getString("rsacode").trim());
                                    MyApplication.setReadyTime(responseJson.getString("video_max_delay").trim());
                                    MyApplication.setRankWeekPoint(responseJson.getString("week_point"));
                                    MyApplication.setRankDailyPoint(responseJson.getString("daily_point"));
                                    MyApplication.setBalloonList(responseJson.getString("balloon_list"));
                                    MyApplication.setBalloonPoint(responseJson.getString("balloon_point"));

                                    openMain();
                                } else if ("register".equals(responseJson.getString("result"))) {
                                    com.hj.evecams.MyApplication.setAutoLogin(false);
                                    openLogin();
                                } else {
                                    showErrorDialog(responseJson.getString("msg"));
                                }
                            } catch (JSONException e) {
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }


                        } else {
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a non-cancelable error dialog, and both of its buttons finish the activity. The mail
     * button builds an ACTION_SEND with the nickname in the subject and the XorCipher-encrypted
     * IMEI from CommonUtils.getImei in the body. It then starts that mail.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton("메일보내기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"admin@helpdesk.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "닉넴:" + com.hj.evecams.MyApplication.getNickname());
                intent.putExtra(Intent.EXTRA_TEXT,
                        "디바이스 정보는 삭제하지 마세요!"
                                + "\n*****디바이스 정보*****\n" + XorCipher.encrypt(CommonUtils.getImei(IntroActivity.this))
                                + "\n**********\n문의내용: ");

                try {
                    // setPackage limits resolution to the Gmail app. resolveActivity returns null
                    // when no matching activity exists, and then a chooser is shown. A failure to
                    // start also falls back to the chooser.
                    intent.setPackage("com.google.android.gm");
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else
                        startActivity(Intent.createChooser(intent, "Send Email"));
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(Intent.createChooser(intent, "Send Email"));
                }
                // Runs after the mail intent is started, whichever branch launched it.
                finish();
            }
        });

        builder.setNegativeButton("앱 끄기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        builder.setTitle(getResources().getString(R.string.alarm));
        // The server's reason when it gives one, else the fixed text.
        builder.setMessage(TextUtils.isEmpty(message) ? "앱이 반복적으로 접속이 안되면 고객센터로 메일을 보내주세요." : message);
        builder.setCancelable(false);
        builder.show();
    }
}
