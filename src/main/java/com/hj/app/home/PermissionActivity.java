/*
 * Asks for runtime permissions in two rounds, then announces completion with a broadcast and
 * closes. On Android M and later, Allow starts the phone, location, camera and audio round under
 * request code 2002. Once that round is granted, the choice is recorded with
 * MyApplication.setAllowPermission and the storage round follows under 3002. That round's result,
 * or the storage permissions already being held, leads to notifyPermissionGranted. The back key is
 * ignored.
 */
package com.hj.app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.hj.app.base.BaseActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);

		setupListeners();
	}
	
	@Override
	public void onBackPressed() {
		return;
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.rl_close:	
			finish();
			break;
		case R.id.rl_allow:	
			// Below M, permissions are granted at install time, so the choice is recorded and
			// completion is announced without any dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPhonePermissions();
			} else {
				MyApplication.setAllowPermission();				
				notifyPermissionGranted();
			}
			break;
		}
	}
	
	private void setupListeners(){
		findViewById(R.id.rl_close).setOnClickListener(this);
		findViewById(R.id.rl_allow).setOnClickListener(this);
	}
	
	private void requestPhonePermissions(){
		// When the inherited checkPermission reports all five as held, the system dialog is
		// skipped. Otherwise the request is made and the flow resumes in
		// onRequestPermissionsResult under 2002.
		if (checkPermission(this, 
				Manifest.permission.READ_PHONE_STATE, 
				Manifest.permission.ACCESS_COARSE_LOCATION, 
				Manifest.permission.ACCESS_FINE_LOCATION, 
				Manifest.permission.CAMERA, 
				Manifest.permission.RECORD_AUDIO)) {
			MyApplication.setAllowPermission();				
			requestStoragePermissions();
		}else
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_PHONE_STATE, 
					Manifest.permission.ACCESS_COARSE_LOCATION, 
					Manifest.permission.ACCESS_FINE_LOCATION, 
					Manifest.permission.CAMERA, 
					Manifest.permission.RECORD_AUDIO}, 2002);
	}
	
	private void requestStoragePermissions(){
		// Same pattern for storage: if it is already held, completion is announced, and otherwise
		// the result arrives under 3002.
		if (checkPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			notifyPermissionGranted();
			}else
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE, 
						Manifest.permission.READ_EXTERNAL_STORAGE}, 3002);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
        case 2002: {
            // Any negative result, such as PERMISSION_DENIED at -1, shows a dialog leading to the
            // app's settings page and stops the flow, and the screen stays open. An empty result
            // array (the request was interrupted) stops the flow too.
            if (grantResults.length == 0) {
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (0 > grantResults[i]) {
                	// setCancelable(false) forces a choice of Setting, which opens this app's
                	// details page, or cancel. Neither button resumes the flow, so the user has to
                	// tap Allow again afterwards.
                	new AlertDialog.Builder(this).setTitle(R.string.alarm).setMessage("일부 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.").setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                    	}
                    }).setPositiveButton(R.string.cancel, null).setCancelable(false).create().show();
                    return;
                }
            }
        	// Reached only when every result in a non-empty array is zero or greater.
        	MyApplication.setAllowPermission();	
			requestStoragePermissions();
			break;
        }
        case 3002: {
        	// The storage results are not inspected. Whatever the user chose, the broadcast is
        	// sent and the screen closes.
        	notifyPermissionGranted();
		}
    }
		// The early returns under 2002 skip this call. It runs after a granted first round, after
		// 3002 and for any other code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	
	private void notifyPermissionGranted(){
		Intent intent = new Intent("google1204ACT_CHECK_PERMISSION");
		// With this flag, only receivers registered at runtime get the broadcast, not ones
		// declared in the manifest.
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(intent);
		
		finish();
	}
}
