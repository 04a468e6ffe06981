/*
 * Runs a one-to-one chat screen with a single peer: it loads the peer's profile, then pages the
 * chat history in both directions, and sends text and photo messages, calls, gifts, reports and
 * blocks. Opening the screen runs loadPeerProfile, which fills the peer fields, reads prices
 * through loadPriceConfig and then starts the first loadChatList; every later send or broadcast
 * refresh goes back through loadChatList. Paging state lives in firstIndex, lastIndex, loadState
 * and loadingChats and is shared by the scroll listener, the receiver and the send callbacks.
 * Point checks use the cached balance in MyApplication, and updatePoint is the single place that
 * writes it back and tells other screens. Several rules apply only when the user's sex is "m" and
 * the peer's is "f", and the peer ids "admin" and "adminchat" get a reduced UI.
 */
package com.hj.app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.ReportDialog;
import com.hj.app.dialog.SendBalloonDialog;
import com.hj.app.home.adapter.ChatAdapter;
import com.hj.app.model.NoticeItem;
import com.hj.app.more.PhotoViewPagerActivity;
import com.hj.app.more.PointChargeActivity;
import com.hj.evecams.AppConfig;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no chat
     * screen is alive.
     */
    private static ChatRoomDetailActivity instance;

    private ListView chatList;
    private ChatAdapter chatAdapter;
    private ImageView sendButton;

    /**
     * Public so other code can read which peer is open; switchPeer is the only place after
     * onCreate that changes it.
     */
    public String peerId = "";
    private String nickname = "";
    private String profileImageUrl = "";
    private String sex = "";
    private String age = "";
    private String ulike = "";
    private String imgConfirm = "";

    /**
     * These price and reward strings are only defaults. loadPriceConfig replaces all eight once
     * the peer profile has loaded, and they are parsed with Integer.valueOf or parseInt, so they
     * must stay plain integers.
     */
    private String talkPointLimit = "600";
    private String audioReward = "204";
    private String videoPointLimit = "900";
    private String videoReward = "306";
    private String messagePointLimit = "100";
    private String chatReward = "10";
    private String imagePointCost = "200"; // price for sending image chat
    private String photoReward = "100"; // reward for image chat

    /**
     * Server-side message indexes that bound the loaded history: lastIndex is sent with "after"
     * requests to fetch newer messages, and firstIndex with "before" requests to fetch older ones.
     * A value of 0 on both means a fresh load.
     */
    private int lastIndex = 0;
    private int firstIndex = 0;
    /**
     * 0 means no older page can be loaded (not loaded yet, or the history is exhausted), 1 means
     * the scroll listener may request one, and 2 means a request is in flight.
     */
    private int loadState = 0;

    /**
     * Reset in loadPriceConfig and increased by the amount each payChat response returns in
     * grantReplyPoints.
     */
    private long pointsSpent = 0;

    /**
     * Also reused as the request code for the storage permission request, so
     * onRequestPermissionsResult branches on this value.
     */
    private final int REQUEST_CAMERA = 1000;
    private final int REQUEST_GALLERY = 2000;

    private EditText inputEdit;

    /**
     * A timestamp name chosen in openCamera or openGallery. It must survive until onActivityResult
     * and sendImage, which rebuild the capture path and the upload file name from it.
     */
    private String tempFileName = "";

    /**
     * Handles app-wide chat broadcasts for this room. Every broadcast is dropped while startCall
     * is waiting for its point check, so refreshes that arrive during that window are lost and are
     * not replayed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// isProcessing is true only between the start of startCall and the handling of its
        	// response.
        	if (isProcessing == true)
        		return;
            String action = intent.getAction();
            if (action.equals("google1204PEER_READ_CHAT")) {
                ChatRoomDetailActivity.this.chatAdapter.markAllRead();
            } else if (action.equals("google1204CHAT_REFRESH")) {
                try {
                    String point = intent.getStringExtra("point");
                    int points = Integer.parseInt(MyApplication.getPoint());
                    points += Integer.parseInt(point);
                    updatePoint(points);
                } catch (Exception e) {
                }
                ChatRoomDetailActivity.this.chatAdapter.markAllRead();
                // bfDelete=true keeps the current items and firstIndex and fetches only messages
                // after lastIndex.
                loadChatList(false, true);
            } else if (action.equals("google1204ACT_DELETED_CHAT_ROOM")) {
                Toast.makeText(ChatRoomDetailActivity.this, ChatRoomDetailActivity.this.getResources().getString(R.string.chatting_room_delete), Toast.LENGTH_SHORT).show();
                ChatRoomDetailActivity.this.finish();
            } else if (action.equals("google1204ACT_ADDED_BLOCK")) {
                Toast.makeText(ChatRoomDetailActivity.this, ChatRoomDetailActivity.this.getResources().getString(R.string.chatting_room_block), Toast.LENGTH_SHORT).show();
                ChatRoomDetailActivity.this.finish();
            } else if (action.equals("google1204ACT_SENT_BALLOON")) {
                // The balloon dialog is a fragment tagged "SendBalloonDialog"; removeFragment
                // needs it present, hence the lookup first.
                if (ChatRoomDetailActivity.this.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null) {
                    ChatRoomDetailActivity.this.removeFragment("SendBalloonDialog");
                }
                ChatRoomDetailActivity.this.chatAdapter.markAllRead();
                loadChatList(false, true);
            }
        }
    };


    public static ChatRoomDetailActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_chat_room_detail);
        instance = this;

        // Read from the "calluserid" extra; the code below calls methods on it, so the launching
        // intent must supply it.
        peerId = getIntent().getStringExtra("calluserid");
        initViews();
        applyRoomVisibility();
        loadPeerProfile();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("google1204PEER_READ_CHAT");
        intentFilter.addAction("google1204CHAT_REFRESH");
        intentFilter.addAction("google1204ACT_DELETED_CHAT_ROOM");
        intentFilter.addAction("google1204ACT_ADDED_BLOCK");
        intentFilter.addAction("google1204ACT_SENT_BALLOON");
        // Registered with a copy of the filter built above; onDestroy unregisters the same
        // receiver object.
        registerReceiver(receiver, new IntentFilter(intentFilter));
        
    }

    @Override
    protected void onDestroy() {
        // Asks registered listeners to refresh the room list when the screen closes;
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to runtime-registered receivers.
        Intent intent = new Intent("google1204UPDATE_CHAT_ROOM_LIST");
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);

        this.instance = null;
        unregisterReceiver(receiver);
        
        super.onDestroy();
    }

    /**
     * Reuses the open screen for another peer. For the same peer it only fetches newer messages.
     * For a different peer it reapplies the admin visibility rules and reloads the profile, which
     * resets and reloads the whole history.
     */
    public void switchPeer(String newPeerId) {
        if (peerId.equals(newPeerId)) {
            loadChatList(false, false);
        } else {
            peerId = newPeerId;
            applyRoomVisibility();
            loadPeerProfile();
        }
    }

    @Override
    protected void onResume() {
        // Clears any notification posted under the id nickname.hashCode(). Before the profile
        // loads, nickname is still "" and nothing is cancelled.
        super.onResume();
        try {
            if (!"".equals(nickname)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(nickname.hashCode());
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open balloon dialog and only finishes the activity when none is
        // showing.
        if (getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null) {
            removeFragment("SendBalloonDialog");
            return;
        } else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and cameras return no image, so nothing is sent.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CAMERA:
                // The camera wrote its file to the URI from buildImageUri(tempFileName), so the
                // same path is rebuilt here with the ".jpg" suffix.
                String savePath = CommonUtils.getImageSavePath(getApplicationContext(), tempFileName);
                sendImage(savePath + ".jpg");
                break;
            case REQUEST_GALLERY: {
                // Gallery picks come back as a content URI. Its DATA column gives the file path
                // for the upload, and the upload name still comes from the tempFileName set in
                // openGallery.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
                startManagingCursor(cursor);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String imagePath = cursor.getString(column_index);
                sendImage(imagePath);
            }
            break;
        }
    }


    /**
     * The fragment for the tag must exist, because remove is given whatever findFragmentByTag
     * returns; both callers check for it first.
     */
    private void removeFragment(String tag) {
        Fragment fragmentById = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragmentById);
        fragmentTransaction.commit();
    }

    /**
     * Both admin ids hide the age/distance line, the call/gift menu and the block and report
     * buttons. "admin" also hides the whole input bar, making the room read-only, and "adminchat"
     * hides only the attach button. Every branch sets visibility explicitly, so switchPeer can
     * move between admin and normal rooms.
     */
    private void applyRoomVisibility() {
        if (peerId.equals("admin") || peerId.equals("adminchat")) {
            findViewById(R.id.tv_age_distance).setVisibility(View.GONE);
            findViewById(R.id.ll_center_menu).setVisibility(View.GONE);
            findViewById(R.id.fl_block_user).setVisibility(View.INVISIBLE);
            findViewById(R.id.fl_report_user).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.tv_age_distance).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_center_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_block_user).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_report_user).setVisibility(View.VISIBLE);
        }

        if (peerId.equals("admin")) {
            findViewById(R.id.ll_send_chat).setVisibility(View.GONE);
        } else if (peerId.equals("adminchat")) {
            findViewById(R.id.fl_write_extra).setVisibility(View.GONE);
        }
    }

    private void initViews() {
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.dl_content_bg).setOnClickListener(this);
        findViewById(R.id.ll_chat_area).setOnClickListener(this);
        findViewById(R.id.ll_audio_call).setOnClickListener(this);
        findViewById(R.id.ll_video_call).setOnClickListener(this);
        findViewById(R.id.ll_send_gift).setOnClickListener(this);
        findViewById(R.id.fl_write_extra).setOnClickListener(this);
        findViewById(R.id.fl_write_complete).setOnClickListener(this);
        findViewById(R.id.fl_block_user).setOnClickListener(this);
        findViewById(R.id.fl_report_user).setOnClickListener(this);

        sendButton = (ImageView) findViewById(R.id.bn_write_complete);
        inputEdit = (EditText) findViewById(R.id.et_input_content);
        // The "enter" preference chooses the keyboard behaviour: "0" (also the default) just turns
        // off suggestions, and any other value makes the editor action send the message.
        SharedPreferences pref = getSharedPreferences("setting", MODE_MULTI_PROCESS);
        if (pref.getString("enter", "0").equals("0"))
            inputEdit.setRawInputType(inputEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        else {
            // A fixed value is ORed into the raw input type. Returning false from the action
            // listener lets the default editor handling run after sendTextMessage.
            inputEdit.setRawInputType(inputEdit.getInputType() | 5);
            inputEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    ChatRoomDetailActivity.this.sendTextMessage();
                    return false;
                }
            });
        }


        chatList = (ListView) findViewById(R.id.lv_chat);
        chatList.setDividerHeight(0);
        chatAdapter = new ChatAdapter(this, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each clickable child view carries its list position as its tag, which maps the
                // click back to the NoticeItem.
                int position = (Integer) v.getTag();
                NoticeItem chatItem = (NoticeItem) chatAdapter.getItem(position);
                switch (v.getId()) {
                    case R.id.peer_profile_image: {
                        if (chatItem.getPeerId().equals("admin") || chatItem.getPeerId().equals("adminchat"))
                            break;

                        // A peer of the same sex as the user only gets a toast. Otherwise the
                        // profile opens with the activity's peer fields, not the tapped item's,
                        // which are the same in a one-to-one room.
                        if (MyApplication.getSex().equals(ChatRoomDetailActivity.this.sex)) {
                            Toast.makeText(ChatRoomDetailActivity.this , R.string.not_show_gender, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(ChatRoomDetailActivity.this, ProfileActivity.class);
                            intent.putExtra("peer_id", peerId);
                            intent.putExtra("profile_img_url", profileImageUrl);
                            intent.putExtra("nickname", nickname);
                            intent.putExtra("sex", sex);
                            intent.putExtra("age", age);
                            intent.putExtra("ulike", ulike);
                            intent.putExtra("confirm", imgConfirm);
                            intent.putExtra("page", 1);
                            startActivity(intent);
                        }
                    }
                    break;

                    // Gathers every "photo" item in list order into a pager list and opens it at
                    // the tapped one. For example, items text, photo id 5, text, photo id 9:
                    // tapping id 9 gives photoList of two URLs and select_position 1.
                    case R.id.peer_chat_photo:
                    case R.id.my_chat_photo: {
                        Intent intent = new Intent(ChatRoomDetailActivity.this, PhotoViewPagerActivity.class);
                        ArrayList<String> photoList = new ArrayList<String>();
                        int currPhotoIndex = 0, pageIndex = 0;
                        for (int i = 0; i < chatAdapter.getCount(); i++) {
                            NoticeItem item = (NoticeItem) chatAdapter.getItem(i);
                            if ("photo".equals(item.getKind())) {
                                photoList.add(item.getPhotoUrl());
                                if (item.getId() == chatItem.getId())
                                    currPhotoIndex = pageIndex;
                                pageIndex++;
                            }
                        }
                        intent.putExtra("photo_url", photoList);
                        intent.putExtra("select_position", currPhotoIndex);
                        startActivity(intent);
                    }
                }
            }
        });

        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Older history is requested only when the list overflows the screen and its first
                // row is visible. For example, 20 items with 8 visible and first visible 0
                // triggers a load, while 6 items that all fit never do.
                if ((totalItemCount - visibleItemCount <= 0) || (visibleItemCount <= 0 || totalItemCount <= 0) || firstVisibleItem != 0)
                    return;

                if (peerId.equals("admin") == true)
                    return;

                // Requiring loadState 1 stops repeated scroll callbacks from stacking requests
                // while one is running or after the oldest page has arrived.
                if (loadState == 1)
                    loadOlderChats();
            }
        });

        // Returning true consumes long presses, so rows get no long-click behaviour.
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only switches the send icon between on and off; sendTextMessage separately
                // rejects blank input after trimming.
                if (s.length() > 0) {
                    sendButton.setImageResource(R.mipmap.ic_call_input_send_on);
                } else {
                    sendButton.setImageResource(R.mipmap.ic_call_input_send_off);
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any negative grant result means a denial. It shows a dialog whose neutral button opens
        // this app's system settings page and returns early, so the image picker appears only when
        // every requested permission was granted.
        if (requestCode == REQUEST_CAMERA) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] < 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.alarm)
                            .setMessage("저장소 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                            .setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                ChatRoomDetailActivity.this.finish();
                break;

            case R.id.fl_write_extra:
                // Asks for both storage permissions under REQUEST_CAMERA; the granted result then
                // continues to showImageSourceDialog in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                } else {
                    showImageSourceDialog();
                }

                break;


            case R.id.fl_block_user:
                CommonUtils.hideKeyboard(this);
                showBlockDialog();
                break;

            case R.id.fl_report_user:
                CommonUtils.hideKeyboard(this);
                showReportDialog();
                break;

            case R.id.ll_send_gift:
                CommonUtils.hideKeyboard(this);
                showBalloonDialog();
                break;

            case R.id.ll_video_call:
                startCall(true);
                break;

            case R.id.ll_audio_call:
                startCall(false);
                break;

            // The send button runs the same path as the keyboard action set up in initViews.
            case R.id.fl_write_complete:
                sendTextMessage();
                break;
        }
    }

    /**
     * Camera output goes to the save path for the name plus ".jpg"; onActivityResult rebuilds
     * exactly this path, so the two must stay in step.
     */
    private Uri buildImageUri(String filename) {
        String savePath = CommonUtils.getImageSavePath(getApplicationContext(), filename);
        return Uri.fromFile(new File(savePath + ".jpg"));
    }

    private void openCamera() {
        // The timestamp name has one-second resolution and becomes both the capture file name and
        // the upload file name.
        tempFileName = CommonUtils.getFormattedDate("yyyyMMddHHmmss");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, buildImageUri(tempFileName));
        startActivityForResult(intent, REQUEST_CAMERA);
    }


    private void openGallery() {
        // No file is written here, but sendImage uses this name for the uploaded photo.
        tempFileName = CommonUtils.getFormattedDate("yyyyMMddHHmmss");

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void showImageSourceDialog() {
        // A male user writing to a female peer must hold at least imagePointCost points before
        // picking an image, or the charge prompt appears instead. The actual deduction happens
        // only after a successful upload in sendImage.
        if (MyApplication.getSex().equals("m") && sex.equals("f")) {
            int imagePointLimit = Integer.valueOf(imagePointCost);
            if (Integer.valueOf(MyApplication.getPoint()) < imagePointLimit) {
                showPointChargeDialog();
                return;
            }
        }

        // Item order matters: index 0 opens the gallery, 1 the camera, and 2 (cancel) only
        // dismisses.
        String[] saveItems = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera), getResources().getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setItems(saveItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which == 0) {
                    openGallery();
                } else if (which == 1) {
                    openCamera();
                }
            }
        });

        builder.show();
    }

    private void showBalloonDialog() {
        // Only an exact "0" balance string is blocked here; the balloon dialog gets the peer's
        // details and is added into the dl_content_bg container under the tag that back handling
        // and the receiver look up.
        if ("0".equals(MyApplication.getPoint())) {
            showPointChargeDialog();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            SendBalloonDialog dialog = new SendBalloonDialog();
            dialog.targetUserId = peerId;
            dialog.nickname = nickname;
            dialog.gender = sex;
            dialog.age = age;
            ft.add(R.id.dl_content_bg, dialog, "SendBalloonDialog");
            ft.commit();
        }
    }

    private void showPointChargeDialog() {
        // The confirm button opens PointChargeActivity; this prompt is shown for every point
        // shortfall and for a "notenough" server reply.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.alarm)).setMessage(R.string.ask_point_charge).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(ChatRoomDetailActivity.this, PointChargeActivity.class);
                startActivity(intent);
            }
        }).show();
    }


    private void showSendFailed() {
        // 보내기 동작이 실패한 경우에는 다시 입력이 가능하게 한다.
        if (!inputEdit.getText().toString().equalsIgnoreCase("")) {
            inputEdit.setEnabled(true);
        }
        Toast.makeText(this, R.string.msg_write_fail, Toast.LENGTH_SHORT).show();
    }


    public void showReportDialog() {
        new ReportDialog(this, new ReportDialog.ReportListener() {
            @Override
            public void onReport(ReportDialog target) {
                // A null reportText becomes "" before reportUser passes it to the request.
                if (AppConfig.reportText == null) {
                    AppConfig.reportText = "";
                }

                reportUser(ChatRoomDetailActivity.this);
                target.dismiss();
            }

            @Override
            public void onCancel() {

            }
        }).show();
    }

    /**
     * Sends a report on the peer with the reporter's and the peer's nickname and sex, the shared
     * AppConfig text and category, and fixed "PROFILE", "0" and "profile" arguments. Any result
     * other than "success" is shown to the user as raw text.
     */
    private void reportUser(final Context context) {
        showLoading();

        new ApiClient(context).insertChatReport(
                MyApplication.getAppKey(this),
                MyApplication.getNickname(),
                MyApplication.getSex(),
                peerId,
                nickname,
                sex,
                AppConfig.reportText,
                AppConfig.reportCategory,
                "PROFILE",
                "0",
                "profile",
                new ResponseCallback() {
                    @Override
                    public void onResponseResult(final boolean success, final String response) {
                        // The callback may arrive off the main thread, so the loading view and
                        // toasts are handled through runOnUiThread, as in every other API callback
                        // here that touches views.
                        ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();

                                if (success) {
                                    try {
                                        JSONObject data = new JSONObject(response);
                                        if ("success".equals(data.getString("result"))) {
                                            Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, data.getString("result"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
    }

    /**
     * With silent set, no loading view is shown and the response is ignored completely, so the
     * caller gets no feedback either way.
     */
    private void blockUser(String myId, String addUserId, final boolean silent) {
        if (!silent) {
            showLoading();
        }

        new ApiClient(this).blockFriend(myId, addUserId, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {
                ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Returning before closeLoading matches the silent path, which never
                        // opened the loading view.
                        if (silent) {
                            return;
                        }

                        closeLoading();

                        if (success) {
                            try {
                                JSONObject data = new JSONObject(response);
                                // Only "success" produces feedback; any other result value is
                                // dropped without a message.
                                if ("success".equals(data.getString("result")))
                                    Toast.makeText(ChatRoomDetailActivity.this, R.string.added_to_block, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void showBlockDialog() {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.block))
                .setMessage(getResources().getString(R.string.ask_block_user))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmed block is always non-silent and uses the user's app key and
                        // the current peerId.
                        blockUser(MyApplication.getAppKey(ChatRoomDetailActivity.this), peerId, false);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }


    // 대화내용을 보낸다.
    private void sendTextMessage() {
        // Surrounding whitespace is trimmed first, so a message made only of spaces is never sent.
        String text = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Any block-list entry found as a substring anywhere in the text cancels the send with a
        // toast.
        String[] blockWord = getResources().getStringArray(R.array.block_word);
        for (int i = 0; i < blockWord.length; i++) {
            if (text.contains(blockWord[i])) {
                Toast.makeText(this, getResources().getString(R.string.include_block_word), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Only a male user writing to a female peer pays for chat, and users at level 5 or above
        // skip this local balance check. The server can still refuse with "notenough", which is
        // handled below.
        if (MyApplication.getSex().equals("m") && sex.equals("f")) {
            if(Integer.parseInt(MyApplication.getLevel()) < 5) {
                int pointCost = Integer.valueOf(messagePointLimit);
                if (Integer.parseInt(MyApplication.getPoint()) < pointCost) {
                    showPointChargeDialog();
                    return;
                }
            }
        }

        // The server receives "wait" for the paid male-to-female direction and "no" for every
        // other pairing.
        String freeCome = "no";
        if (MyApplication.getSex().equals("m") && sex.equals("f")) {
            freeCome = "wait";
        }

        new ApiClient(this).sendChatMessage(
                MyApplication.getAppKey(this),
                peerId,
                "text",
                freeCome,
                text,
                nickname,
                new ResponseCallback() {
                    @Override
                    public void onResponseResult(final boolean success, final String response) {
                        ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    try {
                                        JSONObject data = new JSONObject(response);
                                        // On success the input is cleared and the icon reset,
                                        // newer messages are fetched, the peer is notified with a
                                        // price of "0", and grantReplyPoints may credit the user.
                                        if ("success".equals(data.getString("result"))) {
                                            inputEdit.setText("");
                                            sendButton.setImageResource(R.mipmap.ic_call_input_send_off);
                                            loadChatList(false, false);

                                            sendEvent("send_chat_contents", peerId, MyApplication.getNickname(), MyApplication.getAppKey(ChatRoomDetailActivity.this));
                                            grantReplyPoints();
                                        } else if ("userblock".equals(data.getString("result"))) {
                                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                                        } else if ("notenough".equals(data.getString("result"))) {
                                            showPointChargeDialog();
                                        } else {
                                            showSendFailed();
                                        }
                                    } catch (JSONException e) {
                                        showSendFailed();
                                    }
                                } else {
                                    showSendFailed();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The single place that writes the cached balance. It stores the number as a string and then
     * broadcasts so other registered screens can refresh.
     */
    private void updatePoint(long point) {
        MyApplication.setPoint("" + point);

        Intent intent = new Intent("google1204ACT_UPDATE_MORE");
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);
    }


    /**
     * Also checked by the receiver, which ignores every broadcast while this flag is set.
     */
    private boolean isProcessing = false;
    /**
     * Fetches the server balance before any call so the limit check uses current points. The call
     * is placed only on a "success" result, and isProcessing is cleared on every finishing path so
     * the receiver starts working again.
     */
    private void startCall(final boolean isVideoCall) {
        CommonUtils.hideKeyboard(this);

        isProcessing = true;
        showLoading();

        new ApiClient(this).getPointInfo(MyApplication.getAppKey(this), new ResponseCallback() {
            @Override
            public void onResponseResult(boolean success, final String response) {
                ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if (success) {
                            try {
                                JSONObject data = new JSONObject(response);
                                if ("success".equals(data.getString("result"))) {
                                    String point = data.getString("point");
                                    updatePoint(Long.parseLong(point));

                                    // A male user calling a female peer needs at least
                                    // videoPointLimit points for video or talkPointLimit for
                                    // audio. For example, with limits 900 and 600, a balance of
                                    // 700 can make an audio call but gets the charge prompt for
                                    // video.
                                    if (MyApplication.getSex().equals("m") && sex.equals("f")) {
                                        int myPoint = 0;
                                        int borderPoint = Integer.valueOf(talkPointLimit);
                                        if (isVideoCall) {
                                            borderPoint = Integer.valueOf(videoPointLimit);
                                        }
                                        myPoint = Integer.valueOf(MyApplication.getPoint());
                                        if (myPoint < borderPoint) {
                                            showPointChargeDialog();
                                            isProcessing = false;
                                            return;
                                        }
                                    }

                                    // Call placement goes through MainActivity's live instance
                                    // with this activity and the peer's profile fields.
                                    MainActivity.getInstance().placeCall(isVideoCall,
                                            ChatRoomDetailActivity.this,
                                            peerId, profileImageUrl,
                                            nickname, age, sex,
                                            ulike, imgConfirm);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        isProcessing = false;
                    }
                });
            }
        });


    }

    /**
     * Every failure closes the screen: a network error, a non-success result, or a missing field
     * in the JSON. On success it fills the peer fields that the send, call and profile code rely
     * on, and only then sets the adapter and starts loading history.
     */
    private void loadPeerProfile() {
        showLoading();
        new ApiClient(this).getProfileInfo(peerId, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {
                ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if (success) {
                            try {
                                JSONObject data = new JSONObject(response);
                                if ("success".equals(data.getString("result"))) {
                                    nickname = data.getString("nickname");
                                    age = data.getString("age");
                                    sex = data.getString("sex");
                                    profileImageUrl = data.getString("profile_img_url");
                                    ulike = data.getString("ulike");
                                    imgConfirm = data.getString("img_confirm");

                                    String latitude = data.getString("latitude");
                                    String longitude = data.getString("longitude");

                                    // A peer with no stored location has empty coordinates: its distance is unknown.
                                    String distance = latitude.length() < 1 || longitude.length() < 1 ? getResources().getString(R.string.unknown)
                                            : CommonUtils.getDistanceText(ChatRoomDetailActivity.this, Double.valueOf(latitude).doubleValue(), Double.valueOf(longitude).doubleValue());
                                    ((TextView) findViewById(R.id.tv_age_distance)).setText(age + getResources().getString(R.string.years) + " / " + distance);

                                    // The admin ids get fixed display titles in place of the
                                    // returned nickname.
                                    if (peerId.equals("admin")) {
                                        ((TextView) findViewById(R.id.tv_peer_nickname)).setText("=알림=");
                                    } else if (peerId.equals("adminchat")) {
                                        ((TextView) findViewById(R.id.tv_peer_nickname)).setText("관리자(1:1)");
                                    } else {
                                        ((TextView) findViewById(R.id.tv_peer_nickname)).setText(nickname);
                                    }

                                    // 채팅 이력을 읽는다.
                                    loadPriceConfig();
                                    // History loading is posted 100 ms later through a Handler,
                                    // after the adapter is attached. loadChatList(true, false)
                                    // clears any existing items and starts again from index 0.
                                    chatList.setAdapter(chatAdapter);
                                    (new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            loadChatList(true, false);
                                        }
                                    }).sendEmptyMessageDelayed(0, 100);
                                } else {
                                    ChatRoomDetailActivity.this.finish();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                ChatRoomDetailActivity.this.finish();
                            }
                        } else {
                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            ChatRoomDetailActivity.this.finish();
                        }
                    }
                });
            }
        });
    }

    // 단가를 읽어온다.
    private void loadPriceConfig() {
        // Replaces the built-in defaults with the prices and rewards cached in MyApplication; they
        // are read again each time a profile loads.
        videoPointLimit = MyApplication.getVideoPrice();
        talkPointLimit = MyApplication.getAudioPrice();
        messagePointLimit = MyApplication.getChatPrice();
        imagePointCost = MyApplication.getPhotoPrice();
        videoReward = MyApplication.getVideoReward();
        audioReward = MyApplication.getAudioReward();
        chatReward = MyApplication.getChatReward();
        photoReward = MyApplication.getPhotoReward();

        pointsSpent = 0;
    }

    // 대화내용을 읽어온다.
    private boolean loadingChats = false;
    /**
     * bfResume without bfDelete is a full reload that clears the list and indexes. bfDelete keeps
     * the existing items and fetches only what follows lastIndex. A call made while another is
     * running returns at once and is not queued, so a refresh can be skipped.
     */
    private void loadChatList(final Boolean bfResume, final Boolean bfDelete) {
        if (loadingChats == true)
            return;

        loadingChats = true;
        // Resetting both indexes to 0 together with clearing the adapter makes the "after" request
        // return the latest page.
        if (bfResume && !bfDelete) {
            firstIndex = 0;
            lastIndex = 0;
            chatAdapter.clearItems();
            chatList.setSelection(0);
        }


        new ApiClient(this).getChatHistory(
                MyApplication.getAppKey(this),
                peerId,
                "after",
                Integer.toString(firstIndex),
                Integer.toString(lastIndex),
            new ResponseCallback() {
                    @Override
                    public void onResponseResult(boolean success, final String response) {
                        ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (success) {
                                    try {
                                        JSONObject data = new JSONObject(response);

                                        if ("success".equals(data.getString("result"))) {
                                                // Only full reloads take first_ind from the
                                                // response, which fixes where "before" paging
                                                // starts. Both reloads and broadcast refreshes send
                                                // a "peer_read_chat" event so the peer learns the
                                                // messages were seen.
                                                if (bfResume || bfDelete) {
                                                    if (bfDelete == false)
                                                    firstIndex = Integer.parseInt(data.getString("first_ind"));
                                                    sendEvent("peer_read_chat", peerId, MyApplication.getNickname(), MyApplication.getAppKey(ChatRoomDetailActivity.this));
                                            }

                                            // lastIndex always advances to the response's
                                            // last_ind, so the next "after" request fetches only
                                            // newer messages; new items go through loadItems with
                                            // false, unlike the true used for older pages.
                                            lastIndex = Integer.parseInt(data.getString("last_ind"));
                                            chatAdapter.loadItems(data.getString("chatList"), false);

                                            // Listview에 있는 자료와의 동기화
                                            chatAdapter.notifyDataSetChanged();

                                            // 리스트의 아래위치로 이동
                                            chatList.setSelection(chatAdapter.getCount() - 1);
                                            // Setting loadState to 1 enables older-page loading
                                            // from the scroll listener once the first page has
                                            // loaded.
                                            loadState = 1;
                                        }

                                    } catch (JSONException e) {
                                        Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Cleared on every outcome, including network and JSON failures,
                                // so later loads are not blocked.
                                loadingChats = false;
                            }
                        });
                    }
                });

    }

    // 이벤트를 날린다.
    private void sendEvent(final String eventName, final String targetId, final String userNick, final String userId) {
        // Sends an event with the price "0"; sendImage uses sendEventWithPrice directly to attach
        // photoReward instead.
        sendEventWithPrice(eventName, targetId, userNick, userId, "0");
    }

    /**
     * Sends a push event to targetId and ignores the result: the response is parsed and discarded
     * and failures are not reported, so no UI thread hop is needed.
     */
    private void sendEventWithPrice(final String eventName, final String targetId, final String userNick, final String userId, final String price) {
        new ApiClient(this).sendFcmPush(
                eventName,
                userNick,
                userId,
                "",
                price,
                targetId,
                new ResponseCallback() {
                    @Override
                    public void onResponseResult(final boolean success, final String response) {
                        if (success) {
                            try {
                                new JSONObject(response);
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
    }

    // 지난 대화내용을 불러온다.
    private void loadOlderChats() {
        // Switching to 2 right away stops the scroll listener from firing a second request before
        // this one returns.
        loadState = 2;
        new ApiClient(this).getChatHistory(MyApplication.getAppKey(this),
                peerId, 
                "before",
                Integer.toString(firstIndex),
                Integer.toString(lastIndex),
                new ResponseCallback() {
                    @Override
                    public void onResponseResult(boolean success, final String response) {
                        ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Any response, successful or not, puts paging back to 1 so
                                // scrolling can retry.
                                loadState = 1;
                                if (success) {
                                    try {
                                        JSONObject data = new JSONObject(response);

                                        if ("success".equals(data.getString("result"))) {
                                            // 자료를 읽어들인다.
                                            firstIndex = Integer.parseInt(data.getString("first_ind"));
                                            // Older items go through loadItems with true. The
                                            // selection then moves to the new count minus the old
                                            // count, which keeps the previously top message in
                                            // place. For example, 20 items growing to 35 selects
                                            // position 15.
                                            int prevCount = chatAdapter.getCount();
                                            chatAdapter.loadItems(data.getString("chatList"), true);

                                            // Listview에 있는 자료와의 동기화
                                            chatAdapter.notifyDataSetChanged();

                                            // 이전에 보던 항목 위치로 이동
                                            chatList.setSelection(chatAdapter.getCount() - prevCount);

                                            // A last_ind of 0 is taken as the end of history, and
                                            // loadState 0 stops further older-page requests.
                                            if (Integer.parseInt(data.getString("last_ind")) == 0)
                                                loadState = 0;

                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    // 대화내용에 의한 포인트 주기
    private void grantReplyPoints() {
        // Runs only for a female user replying to a male peer, and never in admin rooms. payChat
        // returns the earned amount in "data", which is added to the cached balance. For example,
        // 500 points plus a returned 10 stores 510.
        if (MyApplication.getSex().equals("f") && sex.equals("m")) {
            if (peerId.equals("admin") || peerId.equals("adminchat"))
                return;

            new ApiClient(this).payChat(MyApplication.getAppKey(this), peerId, MyApplication.getNickname(), nickname, "f", new ResponseCallback() {
                @Override
                public void onResponseResult(boolean success, final String response) {
                    ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                try {
                                    JSONObject data = new JSONObject(response);
                                    if ("success".equals(data.getString("result"))) {
                                        int nPointCount = Integer.parseInt(data.getString("data"));
                                        int points = Integer.parseInt(MyApplication.getPoint());
                                        points += nPointCount;

                                        pointsSpent += nPointCount;
                                        updatePoint(points);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Uploads the file at imagePath under the name tempFileName plus ".jpg". On success a male
     * user sending to a female peer has imagePointCost taken from the cached balance, for example
     * 1000 minus 200 leaves 800, and the peer event carries photoReward as its price; every other
     * pairing sends the event at price "0".
     */
    private void sendImage(String imagePath) {
        showLoading();

        new ApiClient(this).sendPhotoChat(MyApplication.getAppKey(this), peerId, tempFileName + ".jpg", imagePath, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {
                ChatRoomDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if (success) {
                            try {
                                JSONObject data = new JSONObject(response);
                                if ("success".equals(data.getString("result"))) {
                                    inputEdit.setText("");

                                    // 대화내용을 읽는다.
                                    loadChatList(false, false);

                                    if (MyApplication.getSex().equals("m") && sex.equals("f")) {
                                        int myPoint = Integer.parseInt(MyApplication.getPoint()) - Integer.parseInt(imagePointCost);
                                        updatePoint(myPoint);
                                        sendEventWithPrice("send_chat_contents", peerId, MyApplication.getNickname(), MyApplication.getAppKey(ChatRoomDetailActivity.this), photoReward);
                                    } else {
                                        sendEvent("send_chat_contents", peerId, MyApplication.getNickname(), MyApplication.getAppKey(ChatRoomDetailActivity.this));
                                    }
                                } else if ("userblock".equals(data.getString("result"))) {
                                    Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                                } else if ("notenough".equals(data.getString("result"))) {
                                    showPointChargeDialog();
                                } else {
                                    showSendFailed();
                                }
                            } catch (final JSONException e) {
                                showSendFailed();
                            }
                        } else {
                            // A network failure shows a connection toast here instead of
                            // showSendFailed, so the input field is not re-enabled on this path.
                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
