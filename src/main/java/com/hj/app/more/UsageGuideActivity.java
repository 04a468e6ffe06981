/*
 * Shows a usage guide whose wording depends on the current user's sex and on prices and rewards
 * read from MyApplication, and opens PrivacyActivity for four document rows. onCreate inflates the
 * layout and then calls setupViews, which wires the clicks, picks which area is visible and fills
 * the guide texts. Row clicks arrive in onClick and become an index extra.
 */
package com.hj.app.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.hj.app.base.BaseActivity;
import com.hj.app.home.PrivacyActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

/**
 * Registers itself as the one click listener for every row, so onClick tells the rows apart by
 * view id.
 */
public class UsageGuideActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_usage_guide);

		setupViews();
	}

	/**
	 * Must run after setContentView, because every findViewById here searches that inflated
	 * layout.
	 */
	private void setupViews() {
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.rl_license).setOnClickListener(this);
		findViewById(R.id.rl_location).setOnClickListener(this);
		findViewById(R.id.rl_policy).setOnClickListener(this);
		findViewById(R.id.rl_access).setOnClickListener(this);

		// Only the exact value "f" selects the woman area; any other value shows the man area and
		// hides the other.
		if (MyApplication.getSex().equals("f")) {
			findViewById(R.id.ll_area_man).setVisibility(View.GONE);
			findViewById(R.id.ll_area_woman).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_area_man).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_area_woman).setVisibility(View.GONE);
		}

		// Both areas are filled, whichever one was made visible above. Every "POINT" in a string
		// is replaced. Video and audio values are parsed as integers and doubled, so a stored
		// video price of "30" shows as 60, while chat and photo values are inserted as stored. A
		// value that is not an integer makes parseInt throw a NumberFormatException out of
		// onCreate.
		setupGuideTexts();
	}

	// Each guide text has a POINT placeholder that is replaced by a highlighted value (or removed)
	private void setupGuideTexts() {
		((TextView) findViewById(R.id.tv_usage_guide_man1)).setText(Html
				.fromHtml(getResources()
						.getString(R.string.usage_guide_man1)
						.replace("POINT", "")));

		((TextView) findViewById(R.id.tv_usage_guide_man2))
				.setText(Html
						.fromHtml(getResources()
								.getString(R.string.usage_guide_man2)
								.replace(
										"POINT",
										"<font color='#ff8b00'>"
												+ MyApplication.getChatPrice()
												+ "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_man3))
				.setText(Html.fromHtml(getResources()
						.getString(R.string.usage_guide_man3)
						.replace(
								"POINT",
								"<font color='#ff8b00'>"
										+ Integer.parseInt(MyApplication.getVideoPrice()) * 2
										+ "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_man4))
				.setText(Html.fromHtml(getResources()
						.getString(R.string.usage_guide_man4)
						.replace(
								"POINT",
								"<font color='#ff8b00'>"
										+ Integer.parseInt(MyApplication
												.getAudioPrice()) * 2 + "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_man5))
				.setText(Html
						.fromHtml(getResources()
								.getString(R.string.usage_guide_man5)
								.replace(
										"POINT",
										"<font color='#ff8b00'>"
												+ MyApplication.getPhotoPrice()
												+ "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_man6)).setText(Html
				.fromHtml(getResources()
						.getString(R.string.usage_guide_man6)
						.replace("POINT", "")));

		((TextView) findViewById(R.id.tv_usage_guide_woman1)).setText(Html
				.fromHtml(getResources()
						.getString(R.string.usage_guide_woman1)
						.replace("POINT", "")));

		((TextView) findViewById(R.id.tv_usage_guide_woman2))
				.setText(Html
						.fromHtml(getResources()
								.getString(R.string.usage_guide_woman2)
								.replace(
										"POINT",
										"<font color='#ff8b00'>"
												+ MyApplication.getChatReward()
												+ "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_woman3))
				.setText(Html.fromHtml(getResources()
						.getString(R.string.usage_guide_woman3)
						.replace(
								"POINT",
								"<font color='#ff8b00'>"
										+ Integer.parseInt(MyApplication.getVideoReward()) * 2
										+ "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_woman4))
				.setText(Html.fromHtml(getResources()
						.getString(R.string.usage_guide_woman4)
						.replace(
								"POINT",
								"<font color='#ff8b00'>"
										+ Integer.parseInt(MyApplication
												.getAudioReward()) * 2 + "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_woman5))
				.setText(Html
						.fromHtml(getResources()
								.getString(R.string.usage_guide_woman5)
								.replace(
										"POINT",
										"<font color='#ff8b00'>"
												+ MyApplication.getPhotoReward()
												+ "</font>")));

		((TextView) findViewById(R.id.tv_usage_guide_woman6)).setText(Html
				.fromHtml(getResources()
						.getString(R.string.usage_guide_woman6)
						.replace("POINT", "")));
	}

	/**
	 * Maps each document row to the index PrivacyActivity receives: license 1, policy 2, location
	 * 3, access 4. The back row only closes this screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		case R.id.rl_license:
			openPrivacyPage(1);
			break;

		case R.id.rl_policy:
			openPrivacyPage(2);
			break;

		case R.id.rl_location:
			openPrivacyPage(3);
			break;

		case R.id.rl_access:
			openPrivacyPage(4);
			break;

		default:
			break;
		}
	}

	/**
	 * Sends idx under the key "PARAM_IDX", which must match the key the receiving activity reads.
	 * This activity is not finished, so Back returns to the guide.
	 */
	private void openPrivacyPage(int idx) {
		Intent intent = new Intent(this, PrivacyActivity.class);
		intent.putExtra("PARAM_IDX", idx);

		startActivity(intent);
	}
}
