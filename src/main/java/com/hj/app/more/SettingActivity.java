/*
 * Shows the app's notification and chat settings as toggle buttons and handles account withdrawal.
 * Five toggles are kept in the "setting" shared preferences as "1" or "0" strings, and a button's
 * selected state is its current value. The video-request toggle instead follows MyApplication's
 * "y"/"n" value and changes only after the server accepts the new setting. Withdrawal asks for
 * confirmation and turns off auto-login. Once the server confirms, it closes the main screen and
 * this one.
 */
package com.hj.app.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.home.MainActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Setting
 * 
 * */
public class SettingActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Each switch button shows its setting through its selected state; onClick flips it and saves
	 * the new value.
	 */
	Button vibrateSwitch;
	Button soundSwitch;
	Button alarmSwitch;
	Button videoRequestSwitch;
	Button videoAlarmSwitch;
	Button chattingSwitch;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
	}
	
	private void initViews(){
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_license_view).setOnClickListener(this);
		findViewById(R.id.tv_user_exit).setOnClickListener(this);
		findViewById(R.id.rl_alarm).setOnClickListener(this);
		findViewById(R.id.rl_sound).setOnClickListener(this);
		findViewById(R.id.rl_vibrate).setOnClickListener(this);
		findViewById(R.id.rl_video_chatting_request).setOnClickListener(this);
		findViewById(R.id.rl_video_chatting_alarm).setOnClickListener(this);
		findViewById(R.id.rl_chatting_setting).setOnClickListener(this);
		
		((TextView)findViewById(R.id.tv_app_version)).setText(CommonUtils.getAppVersionName(this));
		
		alarmSwitch = (Button)findViewById(R.id.bn_switch_alarm);
		alarmSwitch.setOnClickListener(this);
		soundSwitch = (Button)findViewById(R.id.bn_switch_sound);
		soundSwitch.setOnClickListener(this);
		vibrateSwitch = (Button)findViewById(R.id.bn_switch_vibrate);
		vibrateSwitch.setOnClickListener(this);
		videoRequestSwitch = (Button)findViewById(R.id.bn_switch_video_request);
		videoRequestSwitch.setOnClickListener(this);
		videoAlarmSwitch = (Button)findViewById(R.id.bn_switch_video_alarm);
		videoAlarmSwitch.setOnClickListener(this);
		chattingSwitch = (Button)findViewById(R.id.bn_switch_chatting_setting);
		chattingSwitch.setOnClickListener(this);
		
		// A missing key counts as on, so a fresh install shows alert, sound, vib and
		// background_call selected.
		if(getSharedPreferences("setting", MODE_PRIVATE).getString("alert", "1").equals("1")){
			alarmSwitch.setSelected(true);
		}else{
			alarmSwitch.setSelected(false);
		}
		if(getSharedPreferences("setting", MODE_PRIVATE).getString("sound", "1").equals("1")){
			soundSwitch.setSelected(true);
		}else{
			soundSwitch.setSelected(false);
		}
		if(getSharedPreferences("setting", MODE_PRIVATE).getString("vib", "1").equals("1")){
			vibrateSwitch.setSelected(true);
		}else{
			vibrateSwitch.setSelected(false);
		}
		if(getSharedPreferences("setting", MODE_PRIVATE).getString("background_call", "1").equals("1")){
			videoAlarmSwitch.setSelected(true);
		}else{
			videoAlarmSwitch.setSelected(false);
		}
		// Unlike the others, "enter" defaults to "0", which is off.
		if(getSharedPreferences("setting", MODE_PRIVATE).getString("enter", "0").equals("1")){
			chattingSwitch.setSelected(true);
		}else{
			chattingSwitch.setSelected(false);
		}
		// Any value other than "y" shows the switch off.
		if(MyApplication.getVideoAllow().equals("y")){
			videoRequestSwitch.setSelected(true);
		}else{
			videoRequestSwitch.setSelected(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_switch_vibrate:
			// The button is flipped first and its new state is then saved, so the stored value is
			// the one now shown.
			vibrateSwitch.setSelected(!vibrateSwitch.isSelected());
			saveSetting("vib", vibrateSwitch.isSelected());
			break;
		case R.id.bn_switch_sound:
			soundSwitch.setSelected(!soundSwitch.isSelected());
			saveSetting("sound", soundSwitch.isSelected());
			break;
		case R.id.bn_switch_alarm:
			alarmSwitch.setSelected(!alarmSwitch.isSelected());
			saveSetting("alert", alarmSwitch.isSelected());
			break;
		case R.id.bn_switch_video_alarm:
			videoAlarmSwitch.setSelected(!videoAlarmSwitch.isSelected());
			saveSetting("background_call", videoAlarmSwitch.isSelected());
			break;
		case R.id.bn_switch_chatting_setting:
			chattingSwitch.setSelected(!chattingSwitch.isSelected());
			saveSetting("enter", chattingSwitch.isSelected());
			break;
		case R.id.bn_switch_video_request:
			// The server keeps this one (login reads it back as allow_video) and refuses calls to a
			// member who turned it off, so it is saved there first and then in MyApplication.
			final boolean allow = !videoRequestSwitch.isSelected();
			// The switch is not flipped here: allow is the wanted value, applied on screen and in
			// MyApplication only after the server answers "success". A network failure, any other
			// result or bad JSON leaves both as they were.
			showLoading();
			new ApiClient(this).saveVideoSetting(allow ? "1" : "0", new ResponseCallback() {
				@Override
				public void onResponseResult(final boolean success, final String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeLoading();
							if(!success){
								Toast.makeText(SettingActivity.this,
										getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
								return;
							}
							try{
								if("success".equals(new JSONObject(response).getString("result"))){
									videoRequestSwitch.setSelected(allow);
									MyApplication.setVideoAllow(allow ? "y" : "n");
								} else {
									Toast.makeText(SettingActivity.this, "Checking Server.",
										Toast.LENGTH_SHORT).show();
								}
							} catch(JSONException e){
								Toast.makeText(SettingActivity.this,
										e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			break;
		case R.id.tv_user_exit:
			showExitDialog();
			break;
		}
	}

	/* 설정 값 저장
	 * 
	 * @key
	 * @value
	 * */
	private void saveSetting(String key, Boolean value){
		// commit writes synchronously; true stores "1" and false stores "0", the same strings
		// initViews reads back.
		getSharedPreferences("setting", MODE_PRIVATE).edit().putString(key, value ? "1" : "0").commit();
	}
	
	private void showExitDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alarm);
		builder.setMessage(R.string.text_user_exit);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Auto-login is switched off as soon as the user confirms, before the server is
				// asked, so it stays off even if the request then fails.
				dialog.cancel();
				MyApplication.setAutoLogin(false);
				leaveAccount();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Sends the app key to the server's leave-account call while the loading overlay shows; a
	 * network failure only shows a connection toast and leaves both screens open.
	 */
	private void leaveAccount(){
		showLoading();
		ApiClient client = new ApiClient(this);
		client.leaveAccount(MyApplication.getAppKey(this), new ResponseCallback() {
			
			@Override
			public void onResponseResult(final boolean success, final String response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeLoading();
						
						if(!success){
							Toast.makeText(SettingActivity.this, 
									getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Any reply that reached the server turns auto-login off again, whatever
						// its result.
						MyApplication.setAutoLogin(false);
						try{
							JSONObject body = new JSONObject(response);
							if("success".equals(body.getString("result"))){
								// Both screens are closed only on "success"; MainActivity is
								// reached through its static getInstance.
								MainActivity.getInstance().finish();
								finish();
							} else {
								Toast.makeText(SettingActivity.this, "Checking Server.",
									Toast.LENGTH_SHORT).show();
							}
						} catch(JSONException e){
							Toast.makeText(SettingActivity.this, 
									e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});	
			}
		});
	}
}
