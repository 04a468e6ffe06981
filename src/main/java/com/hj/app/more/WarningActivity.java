/*
 * Static screen that shows its layout and closes when the back area is tapped.
 */
package com.hj.app.more;

import android.os.Bundle;
import android.view.View;

import com.hj.app.base.BaseActivity;
import com.kkk.buddycamp.R;

/**
 * Shows the notice on forbidden conduct and its penalties. The text is in the layout.
 */
public class WarningActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);

		findViewById(R.id.rl_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The activity is the only click listener, so each new clickable view needs its own case
		// here.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}
}
