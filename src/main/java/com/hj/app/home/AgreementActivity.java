/*
 * Consent screen with four agreement toggles plus an "agree all" toggle, where each Button's
 * selected state serves as its checkbox value. onClick handles each row container and its button
 * the same way. It keeps the all toggle in step through updateAllCheckState, and the view links
 * open PrivacyActivity with an index from 1 to 4. Going on to PermissionActivity is allowed only
 * while the all toggle is selected. The back key is ignored, so the screen is left only by close
 * or by completing consent.
 */
package com.hj.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hj.app.base.BaseActivity;
import com.kkk.buddycamp.R;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The selected state of these buttons is the only record of consent here. There are no
	 * separate boolean fields.
	 */
	Button agreeAllButton, agree1Button, agree2Button, agree3Button, agree4Button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		setupViews();
	}

	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_close:
			finish();
			break;
		case R.id.rl_agreement:
			onNextClicked();
			break;
		// Toggling all forces every individual toggle to match it. For example, with 1 and 3
		// selected and all unselected, one tap selects all five buttons; a second tap clears all
		// five.
		case R.id.rl_agree_all:
		case R.id.bn_agree_all:
			if (agreeAllButton.isSelected()) {
				agreeAllButton.setSelected(false);
				agree1Button.setSelected(false);
				agree2Button.setSelected(false);
				agree3Button.setSelected(false);
				agree4Button.setSelected(false);
			} else {
				agreeAllButton.setSelected(true);
				agree1Button.setSelected(true);
				agree2Button.setSelected(true);
				agree3Button.setSelected(true);
				agree4Button.setSelected(true);
			}
			break;
		// After flipping one toggle, the all state is recomputed. For example, with everything
		// selected, a tap on 2 clears 2, and updateAllCheckState then clears all.
		case R.id.rl_agree_1:
		case R.id.bn_agree_1:
			if (agree1Button.isSelected()) {
				agree1Button.setSelected(false);
			} else {
				agree1Button.setSelected(true);
			}
			updateAllCheckState();
			break;
		case R.id.rl_agree_2:
		case R.id.bn_agree_2:
			if (agree2Button.isSelected()) {
				agree2Button.setSelected(false);
			} else {
				agree2Button.setSelected(true);
			}
			updateAllCheckState();
			break;
		case R.id.rl_agree_3:
		case R.id.bn_agree_3:
			if (agree3Button.isSelected()) {
				agree3Button.setSelected(false);
			} else {
				agree3Button.setSelected(true);
			}
			updateAllCheckState();
			break;
		case R.id.rl_agree_4:
		case R.id.bn_agree_4:
			if (agree4Button.isSelected()) {
				agree4Button.setSelected(false);
			} else {
				agree4Button.setSelected(true);
			}
			updateAllCheckState();
			break;

		// The number passed here becomes the PARAM_IDX extra, which PrivacyActivity maps to a
		// title and a page.
		case R.id.rl_agree_view_1:
			openPrivacyPage(1);
			break;
		case R.id.rl_agree_view_2:
			openPrivacyPage(2);
			break;
		case R.id.rl_agree_view_3:
			openPrivacyPage(3);
			break;
		case R.id.rl_agree_view_4:
			openPrivacyPage(4);
			break;
		}
	}

	private void setupViews() {
		findViewById(R.id.rl_close).setOnClickListener(this);
		findViewById(R.id.rl_agreement).setOnClickListener(this);
		findViewById(R.id.rl_agree_all).setOnClickListener(this);
		findViewById(R.id.rl_agree_1).setOnClickListener(this);
		findViewById(R.id.rl_agree_2).setOnClickListener(this);
		findViewById(R.id.rl_agree_3).setOnClickListener(this);
		findViewById(R.id.rl_agree_4).setOnClickListener(this);

		findViewById(R.id.bn_agree_all).setOnClickListener(this);
		findViewById(R.id.bn_agree_1).setOnClickListener(this);
		findViewById(R.id.bn_agree_2).setOnClickListener(this);
		findViewById(R.id.bn_agree_3).setOnClickListener(this);
		findViewById(R.id.bn_agree_4).setOnClickListener(this);

		findViewById(R.id.rl_agree_view_1).setOnClickListener(this);
		findViewById(R.id.rl_agree_view_2).setOnClickListener(this);
		findViewById(R.id.rl_agree_view_3).setOnClickListener(this);
		findViewById(R.id.rl_agree_view_4).setOnClickListener(this);

		agreeAllButton = (Button) findViewById(R.id.bn_agree_all);
		agree1Button = (Button) findViewById(R.id.bn_agree_1);
		agree2Button = (Button) findViewById(R.id.bn_agree_2);
		agree3Button = (Button) findViewById(R.id.bn_agree_3);
		agree4Button = (Button) findViewById(R.id.bn_agree_4);
	}

	/**
	 * All ends up selected exactly when all four individual toggles are selected.
	 */
	private void updateAllCheckState() {
		if (agree1Button.isSelected() && agree2Button.isSelected() && agree3Button.isSelected() && agree4Button.isSelected()) {
			agreeAllButton.setSelected(true);
		} else {
			agreeAllButton.setSelected(false);
		}
	}

	/**
	 * Both the all toggle branch and updateAllCheckState keep all selected only when all four are,
	 * so checking it alone covers every agreement. finish takes this screen off the stack once
	 * PermissionActivity starts.
	 */
	private void onNextClicked() {
		if (!agreeAllButton.isSelected()) {
			Toast.makeText(this, R.string.agree_alarm, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, PermissionActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens on top without finishing, so returning from the page keeps the toggles as they were.
	 */
	private void openPrivacyPage(int idx) {
		Intent i = new Intent(this, PrivacyActivity.class);
		i.putExtra("PARAM_IDX", idx);
		startActivity(i);
	}
}
