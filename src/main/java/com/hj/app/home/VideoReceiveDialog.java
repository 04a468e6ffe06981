/*
 * Shows a full-screen incoming video or audio call with the caller's nickname, age, gender and
 * photo taken from intent extras, and wakes and unlocks the screen for it. While it is open,
 * AppConfig.incomingCallPeerId holds the caller's id and getInstance returns the activity.
 * onCreate starts the ring and vibration if the settings allow, then a Timer that counts down from
 * 20 and closes the dialog with a toast at zero. Refuse, report and receive each pass a code to
 * finishActivity, which hands the choice on and then calls closeDialog, the shared teardown that
 * stops the timer, sound and vibration, clears the shared state and finishes.
 */
package com.hj.app.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.base.BaseActivity;
import com.hj.evecams.AppConfig;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class VideoReceiveDialog extends BaseActivity{
	/**
	 * Set in onCreate and cleared first thing in closeDialog, so a non-null value means teardown
	 * has not yet run.
	 */
	private static VideoReceiveDialog instance = null;
	
	public static VideoReceiveDialog getInstance(){
		return instance;
	}
	
	private String peerId ;
	private String nickname;
	private String age;
	private String gender;
	private String profileImageUrl;	
	private String imgConfirm;
	private boolean fromPush = false;
	/**
	 * Seconds left before auto-close; it is decremented on the Timer thread and read on the main
	 * thread when the label is redrawn.
	 */
	private int remainingSeconds;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run where views may
	 * be changed.
	 */
	private final Handler uiHandler = new Handler();
	private boolean isVideo = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Keeps the screen on, turns it on and shows the call over the lock screen, dismissing the
		// keyguard, so a call is visible on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);		
		setContentView(R.layout.dialog_video_receive);
		instance = this;

		Intent intent = getIntent();
		peerId = intent.getStringExtra("peer_id");
		nickname = intent.getStringExtra("nicname");
		age = intent.getStringExtra("age");
		gender = intent.getStringExtra("sex");
		profileImageUrl = intent.getStringExtra("imgurl");
		imgConfirm = intent.getStringExtra("img_confirm");
		fromPush = intent.getBooleanExtra("push", false);
		isVideo = intent.getBooleanExtra("is_video",true);

		// The label first shows 20, but the first Timer tick runs at once and drops it to 19.
		remainingSeconds = 20;

		AppConfig.incomingCallPeerId = peerId;

		findViewById(R.id.ll_refuse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithRefuse();
			}
		});
		
		findViewById(R.id.ll_receive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithReceive();
			}
		});
		
		findViewById(R.id.ll_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithReport();
			}
		});
		if(isVideo) {
			( (TextView)findViewById(R.id.tv_title)).setText(R.string.receive_video_call);
		} else {
			( (TextView)findViewById(R.id.tv_title)).setText(R.string.receive_audio_call);
		}
		countText = (TextView)findViewById(R.id.tv_second);
		countText.setText(String.format(getResources().getString(R.string.receive_video_call_count), remainingSeconds));

		((TextView)findViewById(R.id.tv_nickname)).setText(nickname);
		((TextView)findViewById(R.id.tv_age)).setText(age);
		
		// Only "f" selects the female icon and colour; any other value gets the male ones.
		if(gender.equals("f")) {
			((ImageView)findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_w);
			((TextView)findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_women));
		} else {
			((ImageView)findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_m);
			((TextView)findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_man));
		}
		
		ImageView iv_profile = (ImageView)findViewById(R.id.iv_profile);
		// A missing or empty URL shows the default picture; with a URL, img_confirm "0" shows a
		// review placeholder instead of loading the photo.
		if(profileImageUrl==null||profileImageUrl.length()<1){
			iv_profile.setImageResource(R.mipmap.ic_profile_default);
		}else{
			if(imgConfirm.equals("0")) {
				iv_profile.setImageResource(R.mipmap.ic_review);
			} else {
				// Picasso loads the photo off the main thread, scales it to the view with a centre
				// crop and shows the default picture until it arrives.
				Picasso.get().load(Uri.parse(profileImageUrl)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(iv_profile);
			}
		}
		// Both settings default to "1", so sound and vibration stay on unless they are turned off.
		SharedPreferences prefs = getSharedPreferences("setting",MODE_PRIVATE);
		String strSound = prefs.getString("sound", "1");
		if(strSound.equals("1")) {
			ringPlayer = MediaPlayer.create(this, R.raw.call_sound);
			// The ring plays once rather than repeating, and closeDialog stops and releases it.
			ringPlayer.setLooping(false);
			ringPlayer.start();
		}
		strSound = prefs.getString("vib", "1");
		if(strSound.equals("1")) {
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Repeats from index 2 until the vibrator is cancelled in closeDialog()
			long[] pattern = {1000, 1000, 1000, 1000};
			// API 26 and later take a VibrationEffect, and older versions use the array form with
			// the same repeat index.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				v.vibrate(VibrationEffect.createWaveform(pattern,2));
			} else {
				v.vibrate(pattern, 2);
			}
		}
		startCountdown();		 
	}
	
	// The back button is ignored while the call is ringing
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// closeDialog clears instance before it calls finish, so the onDestroy that follows does
		// not repeat the cleanup; it runs here when the activity is destroyed while instance is
		// still set.
		if(instance!=null) {
			closeDialog();
		}
	}

	/**
	 * Choice codes passed as "type": 1 refuse, 2 report, 3 receive.
	 */
	private void finishWithReport() {
		finishActivity(2);
	}

	private void finishWithRefuse() {
		finishActivity(1);
	}
	
	private void finishWithReceive() {
		finishActivity(3);
	}
	
	/**
	 * Reports the user's choice. If the call came from a push and MainActivity is not running,
	 * MainActivity is started with the choice. Otherwise it is broadcast, to this app only, under an
	 * action that depends on video or audio. Extras are sent under "peer_nic" and "profileimgurl",
	 * not the keys read in onCreate.
	 */
	@Override
	public void finishActivity(int result){
		
		// MainActivity is started only for a push-started call with no live MainActivity;
		// otherwise the choice goes to receivers that are already registered.
		if(fromPush && MainActivity.getInstance()==null) {
			Intent intent = new Intent(this, MainActivity.class);
			if(isVideo) {
				intent.putExtra("mode", "video");
			} else {
				intent.putExtra("mode", "audio");
			}
			intent.putExtra("push", true);
			intent.putExtra("type", result);
			intent.putExtra("peer_id", peerId);
			intent.putExtra("sex", gender);
			intent.putExtra("age", age);
			intent.putExtra("profileimgurl", profileImageUrl);
			intent.putExtra("img_confirm", imgConfirm);
			intent.putExtra("peer_nic",nickname);
			intent.putExtra("is_video", isVideo);
			startActivity(intent);

		} else {
			Intent intent;
			if(isVideo) {
				intent = new Intent("google1204RESPONSE_VIDEO_DIALOG");
			} else {
				intent = new Intent("google1204RESPONSE_AUDIO_DIALOG");
			}
			// Only receivers registered at runtime get this broadcast, not ones declared in the
			// manifest.
			intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			// Only this app's receivers get the caller's details.
			intent.setPackage(getPackageName());

			intent.putExtra("type", result);
			intent.putExtra("peer_id", peerId);
			intent.putExtra("sex", gender);
			intent.putExtra("age", age);
			intent.putExtra("profileimgurl", profileImageUrl);
			intent.putExtra("img_confirm", imgConfirm);
			intent.putExtra("peer_nic",nickname);
			intent.putExtra("is_video", isVideo);
			sendBroadcast(intent);
		}

		// Runs on both paths, so ringing and the countdown stop as soon as a choice is made.
		closeDialog();
	}

		/**
		 * startCountdown creates countdownTask and countdownTimer, ringPlayer stays null when
		 * sound is off, and countText is the label the countdown redraws.
		 */
		private TimerTask countdownTask;
		private Timer countdownTimer;
		private MediaPlayer ringPlayer;
		private TextView countText;
		/**
		 * Requires startCountdown to have run, since countdownTask and its timer are cancelled
		 * unconditionally.
		 */
		public void closeDialog() {
			instance = null;
			// Cancelling both the task and the Timer stops further ticks and ends the Timer
			// thread.
			countdownTask.cancel();
			countdownTimer.cancel();

			// Errors from stopping or releasing the player are ignored, so vibration is still
			// cancelled and the activity still finishes.
			try {
				if(ringPlayer != null) {
					ringPlayer.stop();
					ringPlayer.release();
				}
			} catch(Exception ex) {}

			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
			
			AppConfig.incomingCallPeerId = "";
			finish();
		}

		public void startCountdown() {
			// Runs on the Timer thread, so it changes no views itself and hands the work to
			// main-thread handlers.
			countdownTask = new TimerTask() {
				@Override
				public void run() {
					remainingSeconds--;
					// From 20, ticks give 19, 18 and so on; the twentieth tick, about 19 seconds
					// after start, reaches 0 and triggers the timeout, and ticks below zero do
					// nothing.
					if(remainingSeconds > 0){
						updateCountdownText();
					}else if(remainingSeconds == 0){
						onCountdownTimeout();
					}
				}
			};
			countdownTimer = new Timer();
			// A delay of 0 and a period of 1000 ms give a first tick at once, then one tick per
			// second.
			countdownTimer.schedule(countdownTask, 0, 1000);
		}

		/**
		 * Sends a message so the toast and closeDialog run on the main thread rather than the
		 * Timer thread.
		 */
		private void onCountdownTimeout() {
				timeoutHandler.sendEmptyMessage(0);
		}

		/**
		 * Bound to the main looper because the activity, and so this field, is created there; any
		 * message shows the timeout toast and closes the dialog.
		 */
		Handler timeoutHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(VideoReceiveDialog.this,getResources().getString(R.string.auto_finish_by_unaccept),Toast.LENGTH_SHORT).show();
				closeDialog();
			}
		};

		protected void updateCountdownText() {

				   // The label reads remainingSeconds when the runnable runs, which can be after a
				   // later tick has changed it.
				   Runnable updateRunnable = new Runnable() {
					     public void run() {
					 		countText.setText(String.format(getResources().getString(R.string.receive_video_call_count), remainingSeconds));

					      }
					   };

					   uiHandler.post(updateRunnable);

		}

}
