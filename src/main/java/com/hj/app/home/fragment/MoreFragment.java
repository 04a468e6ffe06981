/*
 * Builds the menu tab from the signed-in user's values stored in MyApplication, and sends each row
 * tap to another screen, a dialog or a server call. onCreateView makes the fragment itself the
 * click listener for every row and for the profile image. It picks the first row's icon and label,
 * the cash-out row's visibility and the level badge, then fills the header through refreshProfile.
 * The profile editor is started for result with request code 3000, and onActivityResult repaints
 * the header when that code comes back. The attendance check asks the server for points and, on
 * success, adds them to the stored total and has MainActivity redraw it.
 */
package com.hj.app.home.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.cashback.CashbackAgreeActivity;
import com.hj.app.common.XorCipher;
import com.hj.app.dialog.ServiceCenterDialog;
import com.hj.app.giftn.GiftGroupActivity;
import com.hj.app.home.LoginActivity;
import com.hj.app.home.MainActivity;
import com.hj.app.home.PrivacyActivity;
import com.hj.app.more.FriendListActivity;
import com.hj.app.more.GroupMessageActivity;
import com.hj.app.more.PointChargeActivity;
import com.hj.app.more.PointHistoryActivity;
import com.hj.app.more.SettingActivity;
import com.hj.app.more.UsageGuideActivity;
import com.hj.app.more.WarningActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu tab for the signed-in user. The menu layout depends on MyApplication.getSex(), which must
 * not be null because equals is called on it. The view setup compares against "m" while the other checks
 * compare against "f", so a value that is neither takes the else branch of each check.
 */
public class MoreFragment extends Fragment implements View.OnClickListener {

	/**
	 * These four header views are found in onCreateView and repainted by refreshProfile, so
	 * refreshProfile must not run before they are assigned.
	 */
	private TextView nickname;
	private TextView age;
	private ImageView gender;

	private CircleImageView profile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_more, container, false);

		// Every row goes to onClick below, which switches on the view id, so a new row needs both
		// a listener here and a case there.
		view.findViewById(R.id.ll_set_gifticon).setOnClickListener(this);
		view.findViewById(R.id.ll_set_usage_history).setOnClickListener(this);
		view.findViewById(R.id.ll_set_present_check).setOnClickListener(this);
		view.findViewById(R.id.ll_set_setting).setOnClickListener(this);
		view.findViewById(R.id.ll_set_friend_list).setOnClickListener(this);
		view.findViewById(R.id.ll_set_block_list).setOnClickListener(this);
		view.findViewById(R.id.ll_set_group_chat).setOnClickListener(this);
		view.findViewById(R.id.ll_set_service_center).setOnClickListener(this);
		view.findViewById(R.id.ll_set_usage_guide).setOnClickListener(this);
		view.findViewById(R.id.ll_set_faq).setOnClickListener(this);
		view.findViewById(R.id.ll_set_war).setOnClickListener(this);
		view.findViewById(R.id.ll_set_share).setOnClickListener(this);
		view.findViewById(R.id.ll_pro_edit).setOnClickListener(this);
		view.findViewById(R.id.ll_out_money).setOnClickListener(this);

		TextView tvGifticon = (TextView) view.findViewById(R.id.tv_gifticon);
		ImageView ivSetGift = (ImageView) view.findViewById(R.id.iv_set_gift);

		if (MyApplication.getSex().equals("m")) {
			ivSetGift.setImageResource(R.mipmap.ic_coin_charge);
			view.findViewById(R.id.ll_out_money).setVisibility(View.GONE);
			tvGifticon.setText("포인트충전");
		} else {
			ivSetGift.setImageResource(R.mipmap.ic_set_gift);
			view.findViewById(R.id.ll_out_money).setVisibility(View.VISIBLE);
			tvGifticon.setText("기프티콘");
		}

		nickname = (TextView) view.findViewById(R.id.tv_nickname);
		age = (TextView) view.findViewById(R.id.tv_age);
		gender = (ImageView) view.findViewById(R.id.iv_gender);
		profile = (CircleImageView) view.findViewById(R.id.iv_profile);
		profile.setOnClickListener(this);
		ImageView ivLevel = (ImageView) view.findViewById(R.id.iv_level);
		// The level is compared as a string: "5" shows the VIP badge and "10" the VVIP badge. Any
		// other value hides the badge with INVISIBLE, so it still takes its space in the layout.
		if (MyApplication.getLevel().equals("5")) {
			ivLevel.setVisibility(View.VISIBLE);
			ivLevel.setImageResource(R.mipmap.ic_badge_vip02);
		} else if (MyApplication.getLevel().equals("10")) {
			ivLevel.setVisibility(View.VISIBLE);
			ivLevel.setImageResource(R.mipmap.ic_badge_vvip02);
		} else {
			ivLevel.setVisibility(View.INVISIBLE);
		}

		// This call must come after the header fields above are assigned.
		refreshProfile();

		return view;
	}

	/**
	 * Reads MyApplication on every call instead of caching, so a call after the profile editor
	 * returns shows the new values. It uses getActivity(), so the fragment must be attached.
	 */
	private void refreshProfile() {
		nickname.setText(MyApplication.getNickname());
		age.setText(MyApplication.getAge());
		if (MyApplication.getSex().equals("f")) {
			gender.setImageResource(R.mipmap.ic_user_gender_w);
			age.setTextColor(getActivity().getResources().getColor(R.color.color_women));
		} else {
			gender.setImageResource(R.mipmap.ic_user_gender_m);
			age.setTextColor(getActivity().getResources().getColor(R.color.color_man));
		}

		// Picasso shows the default image until the load finishes, and fit() waits until the view
		// has been measured.
		Picasso.get().load(Uri.parse(MyApplication.getProfileImageUrl())).fit().centerCrop().placeholder(R.mipmap.ic_profile_default)
				.into(profile);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 3000, the one used when starting the profile editor, is handled. The result
		// code is not checked, so a cancelled edit also repaints the header.
		switch (requestCode) {
			case 3000:
				refreshProfile();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_set_gifticon:
				// "f" goes to the gift groups screen and any other value goes to point charge.
				if (MyApplication.getSex().equals("f")) {
					startActivity(new Intent(getActivity(), GiftGroupActivity.class));
				} else {
					startActivity(new Intent(getActivity(), PointChargeActivity.class));
				}
				break;
			case R.id.ll_set_usage_history:
				startActivity(new Intent(getActivity(), PointHistoryActivity.class));
				break;
			case R.id.ll_set_present_check:
				checkAttendance();
				break;
			case R.id.ll_set_setting:
				startActivity(new Intent(getActivity(), SettingActivity.class));
				break;
			// The friend and block rows open the same FriendListActivity and differ only in the
			// "type" extra, "friend" or "block".
			case R.id.ll_set_friend_list: {
				Intent i = new Intent(getActivity(), FriendListActivity.class);
				i.putExtra("type", "friend");
				startActivity(i);
				break;
			}
			case R.id.ll_set_block_list: {
				Intent i = new Intent(getActivity(), FriendListActivity.class);
				i.putExtra("type", "block");
				startActivity(i);
				break;
			}
			case R.id.ll_set_group_chat: {
				Intent i = new Intent(getActivity(), GroupMessageActivity.class);
				startActivity(i);
				break;
			}
			case R.id.ll_set_service_center:
				// The service center dialog is added as a fragment into the host's dl_content_bg
				// container under the tag "ServiceCenterDialog".
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.add(R.id.dl_content_bg, new ServiceCenterDialog(), "ServiceCenterDialog");
				ft.commit();
				break;
			case R.id.ll_set_usage_guide:
				startActivity(new Intent(getActivity(), UsageGuideActivity.class));
				break;
			case R.id.ll_set_faq: {
				Intent i = new Intent(getActivity(), PrivacyActivity.class);
				i.putExtra("PARAM_IDX", 5);
				startActivity(i);
				break;
			}
			case R.id.ll_set_war: {
				Intent i = new Intent(getActivity(), WarningActivity.class);
				startActivity(i);
				break;
			}
			case R.id.ll_set_share:
				// The message format gets the app name and the fixed number 500 as its two
				// arguments.
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alarm))
						.setMessage(String.format(getResources().getString(R.string.format_share_reword), getResources().getString(R.string.app_name), 500))
						.setPositiveButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On confirm, this sends plain text through ACTION_SEND without a
								// chooser. The text is the store page link for this package, with
								// the app key passed through XorCipher.encrypt and appended as the
								// referrer parameter.
								Intent msg = new Intent();
								msg.setAction(Intent.ACTION_SEND);
								msg.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(
										R.string.format_share_text), getResources().getString(R.string.app_name), "https://play.google.com/store/apps/details?id="
										+ getActivity().getPackageName() + "&hl=ko&referrer=" + XorCipher.encrypt(MyApplication.getAppKey(getActivity()))));
								msg.setType("text/plain");
								startActivity(msg);
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							// Cancel adds nothing; the dialog just closes.
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						}).create().show();
				break;
			case R.id.ll_pro_edit:
			// The edit row and the profile image both open LoginActivity in edit mode for result
			// 3000, which brings the header refresh in onActivityResult.
			case R.id.iv_profile:
				Intent i = new Intent(getActivity(), LoginActivity.class);
				i.putExtra("PARAM_IS_EDIT", true);
				startActivityForResult(i, 3000);
				break;

			case R.id.ll_out_money:
				// The row is hidden for "m" in onCreateView, so it is tapped only for other
				// values. Of those, only "f" goes on; anything else gets a toast.
				if (MyApplication.getSex().equals("f")) {
					startActivity(new Intent(getActivity(), CashbackAgreeActivity.class));
				} else {
					Toast.makeText(getActivity(), R.string.can_use_women, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private void checkAttendance() {
		((MainActivity) getActivity()).showLoading();
		// The host is cast to MainActivity, so this fragment must live inside it. The loading
		// indicator stays up until the callback closes it while still attached.
		ApiClient api = new ApiClient(getActivity());
		api.requestAttendance(MyApplication.getAppKey(getActivity()), new ResponseCallback() {

			@Override
			public void onResponseResult(boolean success, final String response) {
				// Once the fragment is detached there is no screen left to report to.
				if (getActivity() == null) return;
				// Toasts and MainActivity's views are touched, so the reply is handled on the UI
				// thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The fragment can detach between posting the Runnable and running it, so
						// attachment is checked again.
						if (getActivity() == null) return;
						((MainActivity) getActivity()).closeLoading();
						if (success) {
							try {
								JSONObject json = new JSONObject(response);
								String result = json.getString("result");
								// Any result other than "success" is reported as already attended.
								if ("success".equals(result)) {
									Toast.makeText(getActivity(), String.format(getResources().getString(R.string.check_attend), json.getString("point")), Toast.LENGTH_LONG).show();
									// Both values are parsed as long and added, then stored back
									// as a string. For example, a stored "1200" plus a returned
									// "50" gives "1250", and updateMyPointText then redraws the
									// total.
									MyApplication.setPoint("" + (Long.parseLong(MyApplication.getPoint()) + Long.parseLong(json.getString("point"))));
									((MainActivity) getActivity()).updateMyPointText();
								} else {
									Toast.makeText(getActivity(), R.string.already_attend, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							// A failed request only shows a connection toast, and the stored
							// points stay unchanged.
							Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
