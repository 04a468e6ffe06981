/*
 * Runs the app's main screen: a five-page main pager switched by a row of bottom tabs, and a right
 * drawer holding a two-page pager of popularity and video-alarm lists. One broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, and it drives the call flow. An incoming
 * request goes through showIncomingCall to VideoReceiveDialog, the caller's answer goes through
 * launchVideoChat to VideoChatActivity, and the end of a call goes through refreshPointBalance,
 * which compares the balance with reservedPoint and then opens VideoReviewDialog. Outgoing calls
 * go from placeCall to the server and then to VideoCallDialog. The static instance lets other
 * screens reach this activity while it exists.
 */
package com.hj.app.home;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.base.CustomViewPager;
import com.hj.app.common.BackPressExitHelper;
import com.hj.app.common.CommonUtils;
import com.hj.app.common.GPSTracker;
import com.hj.app.dialog.MessageSendDialog;
import com.hj.app.dialog.RankingRewardDialog;
import com.hj.app.home.adapter.ChatRoomAdapter;
import com.hj.app.home.fragment.MoreFragment;
import com.hj.app.home.fragment.PopularityFragment;
import com.hj.app.home.fragment.RankingFragment;
import com.hj.app.home.fragment.RankingFragment2;
import com.hj.app.home.fragment.TalkListFragment;
import com.hj.app.home.fragment.VideoAlarmFragment;
import com.hj.app.model.ChatRoomInfo;
import com.hj.app.more.FriendListActivity;
import com.hj.app.more.PointChargeActivity;
import com.hj.evecams.AppConfig;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import java.util.List;
import java.util.Locale;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every header, drawer-tab and bottom-tab view. As the
 * BackPressExitHelper listener, it gets onBackPressClose once the helper decides the app should
 * close.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BackPressExitHelper.OnBackPressCloseListener {

    /**
     * Drawer tab index: 0 is the popularity page and 1 is the video-alarm page. It is static, so
     * it outlives an instance, and onCreate resets it to 0. updateTabColors styles only 0 and 1,
     * so any other value leaves the tab colours unchanged.
     */
    public static int selectedTab = 0;

    /**
     * The drawer layout also serves as the container that dialog fragments (ranking reward,
     * message send) are added into.
     */
    public DrawerLayout drawerLayout;
    /**
     * The drawer panel. onBackPressed and the rl_menu click test and toggle it by this view.
     */
    public View rightDrawer;

    /**
     * Right-drawer pager. Its pages come from TabPagerAdapter and its position follows selectedTab
     * through refreshTabs.
     */
    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    /**
     * Created once in initViews, handed to the pager by TabPagerAdapter, and told to reload each
     * time the drawer opens.
     */
    private PopularityFragment popularityFragment = null;
    private VideoAlarmFragment videoAlarmFragment = null;

    /**
     * Bottom-tab pager. Page i belongs to the i-th child of mainTabs.
     */
    private CustomViewPager mainPager;
    private LinearLayout mainTabs;
    /**
     * Created with the activity rather than by the pager, so loadChatRooms and leaveChatRoom
     * always reach the same instance that MainPagerAdapter shows at index 3.
     */
    private ChatRoomListFragment chatRoomFragment = new ChatRoomListFragment();

    private TextView popularityTab, videoAlarmTab;
    private LinearLayout menuBackground;

    /**
     * Built in onCreate after initViews. onBackPressed hands it the back press once no dialog or
     * drawer is open.
     */
    private BackPressExitHelper backPressHandler;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     * openVideoReview uses it as the fallback host activity.
     */
    private static MainActivity instance;
    private TextView myPointText;

    /**
     * Minimum balances for audio and video calls, kept as numeric strings and parsed with Integer
     * wherever they are compared to the point balance.
     */
    private String audioMinPoint, videoMinPoint;
    /**
     * Balance snapshot taken when a call is launched. An empty string means no finished call is
     * waiting for its point summary and review screen.
     */
    private String reservedPoint = "";

    /**
     * Badge shown on the notice button until MyApplication reports the notice as read today.
     * onResume updates it.
     */
    private TextView noticeUnreadText;

    /**
     * Created in onCreate before updateGpsLocation, because the background thread reads it through
     * getLastLocation. onDestroy stops it.
     */
    private GPSTracker gpsTracker;

    /**
     * Returns null whenever no MainActivity is between onCreate and onDestroy, so callers must
     * check for null.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // Resets the drawer tab so initViews' refreshTabs always starts on the popularity page.
        selectedTab = 0;

        // These defaults are replaced at once by loadMinPoints with the prices held in
        // MyApplication.
        audioMinPoint = "600";
        videoMinPoint = "900";

        // Sets up both pagers and starts the first chat-room request. It must run before anything
        // below touches the views.
        initViews();
        loadMinPoints();

        backPressHandler = new BackPressExitHelper(this, getString(R.string.text_back_press), this);

        // Every action that actionReceiver handles is listed here. A new action needs both an
        // addAction here and a branch in onReceive, or it is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("google1204REQUEST_VIDEO_CHAT");
        intentFilter.addAction("google1204REQUEST_AUDIO_CHAT");
        intentFilter.addAction("google1204RESPONSE_VIDEO_CHAT");
        intentFilter.addAction("google1204RESPONSE_AUDIO_CHAT");
        intentFilter.addAction("google1204RESPONSE_VIDEO_DIALOG");
        intentFilter.addAction("google1204RESPONSE_AUDIO_DIALOG");
        intentFilter.addAction("google1204RESPONSE_VIDEO_AUDIO_END");
        intentFilter.addAction("google1204REFUSE_VIDEO_AUDIO_CHAT");
        intentFilter.addAction("google1204USER_BLOCK");
        intentFilter.addAction("google1204ACT_UPDATE_MORE");
        intentFilter.addAction("google1204UPDATE_CHAT_ROOM_LIST");
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it. Older versions register it without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, new IntentFilter(intentFilter), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, new IntentFilter(intentFilter));
        }

        // A push or notification that launched the activity is handled only after the receiver is
        // registered, because the push branch re-sends its data as a broadcast to that same
        // receiver.
        Intent intent = getIntent();

        // Call-push launch: the extras are copied into a VIDEO_DIALOG or AUDIO_DIALOG broadcast,
        // so the response to the push runs through the same code as a live broadcast.
        if (intent.getBooleanExtra("push", false)) {
            String mode = intent.getStringExtra("mode");
            String peer_id = intent.getStringExtra("peer_id");
            String sex = intent.getStringExtra("sex");
            String peer_nic = intent.getStringExtra("peer_nic");
            String age = intent.getStringExtra("age");
            String profileimgurl = intent.getStringExtra("profileimgurl");
            String img_confirm = intent.getStringExtra("img_confirm");
            int type = intent.getIntExtra("type", 0);

            Intent broadcast;
            // Only the exact mode "video" picks the video action. Any other mode is handled as an
            // audio call.
            if (mode.equals("video")) {
                broadcast = new Intent("google1204RESPONSE_VIDEO_DIALOG");
            } else {
                broadcast = new Intent("google1204RESPONSE_AUDIO_DIALOG");
            }
            // The registered-only flag together with setPackage keeps delivery to receivers
            // registered at run time inside this app, which here means actionReceiver.
            broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            broadcast.setPackage(getPackageName());
            // The receiver reads type 1 as refuse, 2 as block and 3 as accept. The default 0
            // matches no branch, so nothing happens.
            broadcast.putExtra("type", type);
            broadcast.putExtra("peer_id", peer_id);
            broadcast.putExtra("sex", sex);
            broadcast.putExtra("age", age);
            broadcast.putExtra("profileimgurl", profileimgurl);
            broadcast.putExtra("img_confirm", img_confirm);
            broadcast.putExtra("peer_nic", peer_nic);
            sendBroadcast(broadcast);
        } else if (intent.getBooleanExtra("isnoti", false)) {
            boolean isAlarm = intent.getBooleanExtra("alarm", false);
            if (isAlarm) {
                openNoticeActivity();
            } else {
                Intent intentChat = new Intent(MainActivity.this, ChatRoomDetailActivity.class);
                intentChat.putExtra("calluserid", getIntent().getStringExtra("calluserid"));
                startActivity(intentChat);
            }
        }

        // Location lookup and upload run on a background thread started by updateGpsLocation. See
        // that method for the null-location and geocoding-failure cases.
        gpsTracker = new GPSTracker(this);
        updateGpsLocation();

        // Subscribes to the topic for the user's own sex and drops the other one. For example, "f"
        // joins topic_f and leaves topic_m, and any value other than "f" leaves topic_f.
        FirebaseMessaging.getInstance()
                .subscribeToTopic("topic_" + MyApplication.getSex());
        if (MyApplication.getSex().equals("f")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_m");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_f");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears every notification of the app each time the screen comes back to the front.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // The same "y" setting that showIncomingCall checks before showing an incoming call. When
        // it is off, the user is reminded with a long toast that requests are being refused.
        if (!MyApplication.getVideoAllow().equals("y")) {
            Toast.makeText(this,
                    "수신거부중입니다. 더보기>설정 <영상채팅 신청을 받습니다.> ON 으로 설정해야 영상,음성 요청을 받을 수 있습니다.",
                    Toast.LENGTH_LONG).show();
        }
        if (MyApplication.isNoticeReadToday()) {
            noticeUnreadText.setVisibility(View.INVISIBLE);
        } else {
            noticeUnreadText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The "setting" preference "background_call" defaults to "1", which finishes at once. "0"
     * first saves the setting to the server, and the activity finishes only when that request
     * answers.
     */
    @Override
    public void onBackPressClose() {
        SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        String backgroundCall = sharedPreferences.getString("background_call", "1");
        if (backgroundCall.equals("0")) {
            setBackgroundCallAndExit("0");
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle first so no other code reaches a dying activity, then undoes
        // the receiver registration and GPS work begun in onCreate.
        instance = null;
        unregisterReceiver(actionReceiver);
        gpsTracker.stopUsingGPS();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (dismissOpenDialogs()) {
            return;
        }

        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
            return;
        }

        backPressHandler.handleBackPress();
    }

    @Override
    public void onClick(View view) {
        // Header buttons and drawer tabs have fixed ids. Bottom tabs fall into the default branch.
        switch (view.getId()) {
            case R.id.rl_notice:
                openNoticeActivity();
                break;

            case R.id.rl_menu:
                drawerLayout.openDrawer(rightDrawer);
                break;

            case R.id.ll_point:
                startActivity(new Intent(this, PointChargeActivity.class));
                break;

            case R.id.tv_video_alarm:
                // Switching only when the tab changes avoids rebinding the pager and repainting
                // when the current tab is tapped again.
                if (selectedTab != 1) {
                    selectedTab = 1;
                    refreshTabs();
                }
                break;

            case R.id.tv_popularity_list:
                if (selectedTab != 0) {
                    selectedTab = 0;
                    refreshTabs();
                }
                break;

            default:
                // Any child of the bottom tab row counts as a tab, and its index is the page. For
                // example, tapping the third child selects page 2, RankingFragment2.
                if (view.getParent() == mainTabs) {
                    selectMainTab(mainTabs.indexOfChild(view));
                }
                break;
        }
    }

    /**
     * Checks every known dialog tag, never stopping at the first, and removes each one present. It
     * returns true if at least one was removed, which onBackPressed uses to consume the key. A new
     * tagged dialog must be added here to close on back or before a call.
     */
    private boolean dismissOpenDialogs() {
        boolean dismissed = false;

        if (getSupportFragmentManager()
                .findFragmentByTag("ServiceCenterDialog") != null) {
            removeDialogFragment("ServiceCenterDialog");
            dismissed = true;
        }

        if (getSupportFragmentManager()
                .findFragmentByTag("PopupProfileDialog") != null) {
            // The profile popup also clears the shared current-profile id when it is closed this
            // way.
            AppConfig.currentProfileId = "";
            removeDialogFragment("PopupProfileDialog");
            dismissed = true;
        }

        if (getSupportFragmentManager()
                .findFragmentByTag("TalkWriteDialog") != null) {
            removeDialogFragment("TalkWriteDialog");
            dismissed = true;
        }

        if (getSupportFragmentManager()
                .findFragmentByTag("AdDetailDialog") != null) {
            removeDialogFragment("AdDetailDialog");
            dismissed = true;
        }

        if (getSupportFragmentManager()
                .findFragmentByTag("RankingRewardGuideDialog") != null) {
            removeDialogFragment("RankingRewardGuideDialog");
            dismissed = true;
        }

        if (getSupportFragmentManager()
                .findFragmentByTag("MsgSendDialog") != null) {
            removeDialogFragment("MsgSendDialog");
            dismissed = true;
        }

        return dismissed;
    }

    /**
     * The order matters. refreshTabs needs viewPager and pagerAdapter, selectMainTab needs
     * mainTabs and mainPager, and loadChatRooms runs last, after the chat-room fragment has been
     * handed to its pager.
     */
    private void initViews() {
        myPointText = (TextView) findViewById(R.id.tv_my_point);
        // The balance is parsed as a long, so it must already be stored as a numeric string when
        // the screen opens.
        updateMyPointText();

        findViewById(R.id.rl_notice).setOnClickListener(this);
        findViewById(R.id.rl_menu).setOnClickListener(this);
        findViewById(R.id.ll_point).setOnClickListener(this);
        noticeUnreadText = (TextView) findViewById(R.id.tv_notice_unread);

        // The null checks keep the same fragment objects if initViews ever runs again.
        // TabPagerAdapter hands out these exact objects.
        if (popularityFragment == null) {
            popularityFragment = new PopularityFragment();
        }

        if (videoAlarmFragment == null) {
            videoAlarmFragment = new VideoAlarmFragment();
        }

        popularityTab = (TextView) findViewById(R.id.tv_popularity_list);
        popularityTab.setOnClickListener(this);
        videoAlarmTab = (TextView) findViewById(R.id.tv_video_alarm);
        videoAlarmTab.setOnClickListener(this);
        menuBackground = (LinearLayout) findViewById(R.id.ll_sr_menu_bg);

        drawerLayout = (DrawerLayout) findViewById(R.id.dl_content_bg);
        rightDrawer = findViewById(R.id.right_drawer);
        // Returning true swallows every touch on the drawer panel, so taps on its empty areas do
        // not fall through to the content behind it.
        rightDrawer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Every opening of the drawer reloads both lists, so they are refreshed without
                // any pull gesture.
                if (popularityFragment != null) {
                    popularityFragment.loadPopularity();
                }

                if (videoAlarmFragment != null) {
                    videoAlarmFragment.loadVideoAlarms();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

        });

        viewPager = (CustomViewPager) findViewById(R.id.vp_right_main);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swiping is off, so pages change only through the tab clicks. The offscreen limit of 2
        // keeps both drawer pages alive.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(2);

        refreshTabs();

        mainTabs = (LinearLayout) findViewById(R.id.ll_main_tab);
        // Every child gets the activity as listener. onClick's default branch then maps the child
        // index to a page.
        for (int i = 0; i < mainTabs.getChildCount(); i++) {
            mainTabs.getChildAt(i).setOnClickListener(this);
        }
        mainPager = (CustomViewPager) findViewById(R.id.vp_main);
        mainPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        mainPager.setPagingEnabled(false);
        // A limit of 4 keeps all five pages attached, so the chat-room list keeps its adapter and
        // scroll state when other tabs are shown.
        mainPager.setOffscreenPageLimit(4);
        selectMainTab(0);
        loadChatRooms();
    }

    /**
     * Every child of mainTabs must be a TextView, since each one is cast to recolour it. The
     * chosen index gets the main colour and the rest get the plain text colour.
     */
    private void selectMainTab(int position) {
        mainPager.setCurrentItem(position);
        for (int i = 0; i < mainTabs.getChildCount(); i++) {
            ((TextView) mainTabs.getChildAt(i)).setTextColor(getResources().getColor(i == position ? R.color.color_main : R.color.color_text));
        }
    }

    /** chatRoomPage is the next page of the chat-room tab to request; chatRoomPages comes from "total_page". */
    private int chatRoomPage = 0, chatRoomPages = 1;
    /**
     * Set before each request and cleared when it answers, so onScroll does not start a second
     * page request while one is outstanding.
     */
    private boolean chatRoomLoading = false;

    /**
     * Always restarts from page 0, which swaps in a new adapter instead of appending rows.
     */
    private void loadChatRooms() {
        loadChatRooms(0);
    }

    /** Page 0 replaces the rows; a later page is appended, unless a reload replaced the rows meanwhile. */
    private void loadChatRooms(final int page) {
        // The adapter captured before the request is compared with the current one on response.
        // For example, if page 2 is requested and a reload installs a new adapter before it
        // returns, the page-2 rows are discarded and the page counters are left alone.
        final ListAdapter shown = chatRoomFragment.getListAdapter();
        chatRoomLoading = true;
        // Sends the last stored longitude and latitude, so the order of rooms can depend on where
        // the user is.
        new ApiClient(this).getChatRoomList(MyApplication.getAppKey(this), MyApplication.getLongitude(),
                MyApplication.getLatitude(), page, "0", new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean status, final String response) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on every answer, including failures and discarded pages, so a
                        // later scroll can try again.
                        chatRoomLoading = false;
                        try {
                            // On failure nothing changes, and the page counters keep their values.
                            if (status && (page == 0 || shown == chatRoomFragment.getListAdapter())) {
                                JSONObject json = new JSONObject(response);
                                if (page == 0) {
                                    chatRoomFragment.setListAdapter(new ChatRoomAdapter(MainActivity.this,
                                            json.getString("chatRoomList"), chatRoomFragment));
                                } else {
                                    ((ChatRoomAdapter) shown).loadItems(json.getString("chatRoomList"));
                                    ((ChatRoomAdapter) shown).notifyDataSetChanged();
                                }
                                // Trace for a total_page of 3: after page 0, chatRoomPage becomes
                                // 1 and chatRoomPages 3. Scrolling then loads pages 1 and 2, and
                                // stops once chatRoomPage reaches 3.
                                chatRoomPages = json.getInt("total_page");
                                chatRoomPage = page + 1;
                            }
                        } catch (JSONException e) {
                            // The JSON error text is shown as a toast, and the page counters stay
                            // as they were.
                            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /** Asks before leaving one room, or every room when room is null. */
    private void confirmLeaveChatRoom(final ChatRoomInfo room) {
        // A null room picks the leave-all message. The same null is passed on to leaveChatRoom
        // after the user confirms.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alarm))
                .setMessage(room == null ? R.string.ask_leave_all_chat_rooms : R.string.ask_leave_chat_room)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveChatRoom(room);
                    }
                })
                .show();
    }

    /** Leaves the room on the server (every room when room is null), then drops its rows. */
    private void leaveChatRoom(final ChatRoomInfo room) {
        // The callback runs the UI update on the main thread because it changes the list adapter.
        // On failure the rows stay as they are.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean status, String response) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!status) {
                            Toast.makeText(MainActivity.this, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // This relies on an earlier loadChatRooms having set a ChatRoomAdapter on
                        // the fragment.
                        ChatRoomAdapter adapter = (ChatRoomAdapter) chatRoomFragment.getListAdapter();
                        if (room == null)
                            adapter.clearItems();
                        else
                            adapter.removeItem(room);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        // A null room calls the server's leave-all request, and a room calls leaveChatRoom with
        // its peer id.
        if (room == null)
            new ApiClient(this).leaveAllChatRooms(MyApplication.getAppKey(this), callback);
        else
            new ApiClient(this).leaveChatRoom(MyApplication.getAppKey(this), room.getPeerId(), callback);
    }

    /** Marks every room read on the server, then reloads the tab. */
    private void readAllChatRooms() {
        // On success the whole list is reloaded from page 0, so the read state shown comes from
        // the server rather than being cleared locally.
        new ApiClient(this).readAllChatRooms(MyApplication.getAppKey(this), new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean status, String response) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status)
                            loadChatRooms();
                        else
                            Toast.makeText(MainActivity.this, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The chat-room tab: a row (or its avatar) opens the room and a long press leaves it. The end of
     * the list loads the next page.
     */
    public static class ChatRoomListFragment extends ListFragment implements View.OnClickListener,
            AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A ListFragment with its own layout still needs a ListView with the android.R.id.list
            // id inside that layout for getListView to work.
            View v = inflater.inflate(R.layout.fragment_chat_room_list, container, false);
            v.findViewById(R.id.tv_read_all).setOnClickListener(this);
            v.findViewById(R.id.tv_leave_all).setOnClickListener(this);
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The listeners are attached here rather than in onCreateView because getListView only
            // works once the fragment's view exists.
            getListView().setOnItemLongClickListener(this);
            getListView().setOnScrollListener(this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The row is marked read locally before the detail screen opens, so the list shows it
            // as read straight away.
            ChatRoomInfo room = (ChatRoomInfo) getListAdapter().getItem(position);
            ((ChatRoomAdapter) getListAdapter()).markRead(position);
            Intent intent = new Intent(getActivity(), ChatRoomDetailActivity.class);
            intent.putExtra("calluserid", room.getPeerId());
            startActivity(intent);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ((MainActivity) getActivity()).confirmLeaveChatRoom((ChatRoomInfo) getListAdapter().getItem(position));
            // Returning true consumes the long press, so a normal item click does not also open
            // the room.
            return true;
        }

        @Override
        public void onClick(View v) {
            // Other views that route their clicks here must carry their row position as an Integer
            // tag. That is how a tap on a row's inner view opens the same room as a row tap.
            if (v.getId() == R.id.tv_read_all)
                ((MainActivity) getActivity()).readAllChatRooms();
            else if (v.getId() == R.id.tv_leave_all)
                ((MainActivity) getActivity()).confirmLeaveChatRoom(null);
            else
                onListItemClick(getListView(), v, (Integer) v.getTag(), 0);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, with 20 rows, 8 visible and the first visible at index 12, 12 + 8
            // equals 20, so the next page is requested. The zero check keeps an empty list from
            // requesting.
            MainActivity main = (MainActivity) getActivity();
            // load the next page once the end of the list is reached
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                    && !main.chatRoomLoading && main.chatRoomPages > main.chatRoomPage)
                main.loadChatRooms(main.chatRoomPage);
        }
    }

    /**
     * Formats the balance stored in MyApplication with CommonUtils.formatNumber. Other screens can
     * call it through getInstance after the balance changes.
     */
    public void updateMyPointText() {
        myPointText.setText(CommonUtils.formatNumber(Long.parseLong(MyApplication.getPoint())));
    }

    /**
     * Recolours the tabs, moves the drawer pager, then notifies the adapter. The adapter's default
     * getItemPosition keeps the existing pages rather than rebuilding them.
     */
    private void refreshTabs() {
        updateTabColors();
        viewPager.setCurrentItem(selectedTab);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Besides the text colours, the highlighted side is also shown by swapping the background
     * image between left and right.
     */
    private void updateTabColors() {
        if (selectedTab == 0) {
            popularityTab.setTextColor(getResources().getColor(R.color.color_main));
            videoAlarmTab.setTextColor(getResources().getColor(android.R.color.white));
            menuBackground.setBackgroundResource(R.mipmap.btn03_l);
        } else if (selectedTab == 1) {
            popularityTab.setTextColor(getResources().getColor(android.R.color.white));
            videoAlarmTab.setTextColor(getResources().getColor(R.color.color_main));
            menuBackground.setBackgroundResource(R.mipmap.btn03_r);
        }
    }

    /**
     * Copies the current audio and video prices, so later point checks use the values
     * MyApplication held when the screen was created.
     */
    private void loadMinPoints() {
        audioMinPoint = MyApplication.getAudioPrice();
        videoMinPoint = MyApplication.getVideoPrice();
    }

    private void openNoticeActivity() {
        Intent intent = new Intent(MainActivity.this, NoticeActivity.class);
        startActivity(intent);
    }

    /**
     * Added with the tag that dismissOpenDialogs knows, so back closes it.
     */
    public void showRankingRewardDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.dl_content_bg, new RankingRewardDialog(),
                "RankingRewardGuideDialog");
        ft.commit();
    }

    /**
     * On confirm it dismisses the dialog and opens the point charge screen. Cancel just closes the
     * dialog.
     */
    private void showPointChargeDialog() {
        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getResources().getString(R.string.alarm))
                .setMessage(R.string.ask_point_charge)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, PointChargeActivity.class));
                    }
                })
                .show();
    }


    /**
     * Does nothing when the peer is the user. The message price and the balance are compared as
     * integers: for example, a price of 100 against 80 points opens the charge dialog, while 100
     * against 100 opens the room.
     */
    public void requestChat(Context context, String peerUserId, String nickname, String sex,
                            String age, String profileImageUrl, String confirm, String distance) {
        String myAppKey = MyApplication.getAppKey(this);
        if (!myAppKey.equals(peerUserId)) {
            if (Integer.valueOf(MyApplication.getMsgPrice()) <= Integer
                    .valueOf(MyApplication.getPoint())) {
                String userID = MyApplication.getAppKey(context);
                openChatRoom(context, userID, peerUserId, nickname, sex, age, profileImageUrl,
                        confirm, MyApplication.getMsgPrice(), distance);
            } else {
                showPointChargeDialog();
            }
        }
    }

    /**
     * The server decides whether a chat already exists. "success" opens the room directly, any
     * other result shows MessageSendDialog with the message price as needPoint, and a failed
     * request does nothing.
     */
    private void openChatRoom(Context context, String userID, String peerID, String nic_name,
                              String sex, String age, String profileimgurl, String confirm, String point, String distance) {
        new ApiClient(context).getChatOpenState(userID, peerID, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean status, final String response) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if ("success".equals(jsonObject.getString("result"))) {
                                    Intent intent = new Intent(context, ChatRoomDetailActivity.class);
                                    intent.putExtra("calluserid", peerID);
                                    startActivity(intent);
                                } else {
                                    // The context must be a BaseActivity, because the dialog is
                                    // added through its fragment manager.
                                    FragmentTransaction ft = ((BaseActivity) context).getSupportFragmentManager().beginTransaction();

                                    MessageSendDialog dialogFragment = new MessageSendDialog();
                                    dialogFragment.peerId = peerID;
                                    dialogFragment.nickname = nic_name;
                                    dialogFragment.sex = sex;
                                    dialogFragment.age = age;
                                    dialogFragment.needPoint = point;
                                    dialogFragment.distance = distance;
                                    dialogFragment.profileImageUrl = profileimgurl;
                                    dialogFragment.confirm = confirm;

                                    // The "MsgSendDialog" tag lets dismissOpenDialogs and the back
                                    // key remove this dialog.
                                    ft.add(R.id.dl_content_bg, dialogFragment, "MsgSendDialog");
                                    ft.commit();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Callers check findFragmentByTag first, so prev is present whenever this runs from this
     * class.
     */
    private void removeDialogFragment(String tag) {
        android.support.v4.app.Fragment prev = getSupportFragmentManager()
                .findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.remove(prev);
        ft.commit();
    }

    /**
     * Video and audio requests differ only in the flag passed on to showIncomingCall and then to
     * VideoReceiveDialog.
     */
    private void receiveVideoChat(String peer_id, String id, String nicname, String age, String sex, String imgurl, String img_confirm) {
        showIncomingCall(true, peer_id, id, nicname, age, sex, imgurl, img_confirm);
    }

    public void receiveAudioChat(String peer_id, String id, String nicname, String age, String sex, String imgurl, String img_confirm) {
        showIncomingCall(false, peer_id, id, nicname, age, sex, imgurl, img_confirm);
    }

    /**
     * If a video chat screen is on top, the caller gets a busy push. Otherwise the call is dropped
     * without a reply when a VideoChatActivity instance exists or incoming calls are turned off,
     * and in all other cases VideoReceiveDialog is started with the caller's details.
     */
    public void showIncomingCall(boolean isVideoCall, String peer_id, String id, String nicname,
                                 String age, String sex, String imgurl, String img_confirm) {
        boolean isVideoChatActivity = CommonUtils.isActivityOnTop(getApplicationContext(), 0,
                VideoChatActivity.class);
        if (isVideoChatActivity) {
            sendCallResponse("busy_video_audio_chat", peer_id, MyApplication.getNickname());
        } else {
            if (VideoChatActivity.getInstance() != null) {
                return;
            }

            if (!MyApplication.getVideoAllow().equals("y")) {
                return;
            }

            Intent intent = new Intent(MainActivity.this, VideoReceiveDialog.class);
            intent.putExtra("peer_id", peer_id);
            intent.putExtra("id", id);
            intent.putExtra("nicname", nicname);
            intent.putExtra("age", age);
            intent.putExtra("sex", sex);
            intent.putExtra("imgurl", imgurl);
            intent.putExtra("img_confirm", img_confirm);
            intent.putExtra("is_video", isVideoCall);
            startActivity(intent);
        }
    }

    /**
     * Called both when the peer answers an outgoing call and when the user accepts an incoming
     * one. It closes any outgoing-call or review screen before starting the chat.
     */
    public void launchVideoChat(boolean isVideoCall, String peer_video_sock_id, String kind, String peerid,
                                String peernickname, String peerage, String peersex, String peerprofileimgurl, String img_confirm) {
        if (VideoCallDialog.getInstance() != null) {
            VideoCallDialog.getInstance().endCall();
        }

        if (VideoReviewDialog.getInstance() != null) {
            VideoReviewDialog.getInstance().finish();
        }

        Intent intent;
        intent = new Intent(this,
                VideoChatActivity.class);
        intent.putExtra("mode",
                isVideoCall ? "video" : "audio");
        intent.putExtra("peerid", peerid);
        intent.putExtra("peernickname", peernickname);
        intent.putExtra("kind", kind);
        intent.putExtra("peerage", peerage);
        intent.putExtra("peersex", peersex);
        intent.putExtra("peerprofileimgurl", peerprofileimgurl);
        intent.putExtra("img_confirm", img_confirm);
        // The snapshot is compared by refreshPointBalance when the end broadcast arrives, to
        // report the points gained or spent during the call.
        reservedPoint = MyApplication.getPoint();

        // An empty socket id, which the accept path always passes, marks a new room. Otherwise the
        // peer's socket id is passed so the chat joins the peer's room.
        if ("".equals(peer_video_sock_id)) {
            VideoChatActivity.isNewRoom = true;
        }else{
            VideoChatActivity.isNewRoom = false;
            intent.putExtra("peer_video_sock_id", peer_video_sock_id);
        }

        // CLEAR_TOP with SINGLE_TOP reuses a VideoChatActivity already in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Sends a push of the given type, carrying this user's nickname and app key, to the peer. It
     * is used for busy and refuse replies.
     */
    private void sendCallResponse(String type, String peer_id, String nickname) {
        String userID = MyApplication.getAppKey(this);
        new ApiClient(this).sendFcmPush(type, nickname, userID, "", "", peer_id, new ResponseCallback() {
            @Override
            public void onResponseResult(boolean status, String response) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(response);
                        "success".equals(json.getString("result"));
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * The block request is sent only after the user confirms. A toast appears only when the server
     * returns "success", and a failed request shows nothing.
     */
    public void blockUser(final String my, final String other) {
        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getResources().getString(R.string.block))
                .setMessage(getResources().getString(R.string.ask_block_user))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int nid) {

                        new ApiClient(MainActivity.this).blockFriend(my, other, new ResponseCallback() {
                            @Override
                            public void onResponseResult(final boolean status, final String response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status) {
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                if ("success".equals(json.getString("result"))) {
                                                    Toast.makeText(MainActivity.this,
                                                            R.string.added_to_block,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(MainActivity.this, e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int nid) {
                            }
                        }).show();
    }

    /**
     * Sends a plain text message with "no" as its fourth argument. Only a JSON error surfaces, as
     * a toast.
     */
    public void sendTextMessage(String message, String peerId) {
        new ApiClient(this)
                .sendChatMessage(MyApplication.getAppKey(this), peerId, "text",
                        "no", message, "", new ResponseCallback() {
                            @Override
                            public void onResponseResult(final boolean status, final String response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status) {
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                if ("success".equals(json.getString("result"))) {
                                                    if ("block".equals(json.getString("msg"))) {
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(MainActivity.this, e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * Stores the server balance and refreshes the header. If a call was launched since the last
     * reset, it also reports the difference: with reserved 1000, a current 1300 shows 300 gained,
     * a current 700 shows 300 used, and an equal value shows no toast.
     */
    private void refreshPointBalance() {
        new ApiClient(this).getPointInfo(MyApplication.getAppKey(this), new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean status, final String response) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status) {
                            try {
                                JSONObject myPointInfoJson = new JSONObject(response);
                                if ("success".equals(myPointInfoJson.getString("result"))) {
                                    MyApplication.setPoint(myPointInfoJson.getString("point"));

                                    if (!"".equals(reservedPoint)) {
                                        int current = Integer.parseInt(MyApplication.getPoint());
                                        int reserved = Integer.parseInt(reservedPoint);
                                        // Cleared before the comparison, so the summary and review
                                        // screen appear once per launched call even if more
                                        // refreshes follow.
                                        reservedPoint = "";

                                        if ((current - reserved) > 0) {
                                            Toast.makeText(MainActivity.this,
                                                    String.format(getResources().getString(R.string.total_point_reserve), (current - reserved) + ""),
                                                    Toast.LENGTH_SHORT).show();
                                        } else if ((current - reserved) < 0) {
                                            Toast.makeText(MainActivity.this,
                                                    String.format(getResources().getString(R.string.total_point_use), (reserved - current) + ""),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        // The review screen opens whenever a snapshot existed,
                                        // including when the balance did not change.
                                        openVideoReview();
                                    }
                                    updateMyPointText();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Both request methods differ only in the video flag passed to placeCall.
     */
    public void requestAudioChat(String peerUserId, String profileImgUrl, String nickname, String age,
                                 String sex, String hit, String confirm, Context context) {
        placeCall(false, context, peerUserId, profileImgUrl, nickname, age, sex, hit, confirm);
    }

    public void requestVideoChat(String peerUserId, String profileImgUrl, String nickname, String age, String sex,
                                 String hit, String confirm, Context context) {
        placeCall(true, context, peerUserId, profileImgUrl, nickname, age, sex, hit, confirm);
    }

    /**
     * The checks run in order: a same-sex call is refused, then a five-second wait between
     * requests is enforced, then a man calling a woman needs the minimum balance. Only then are
     * open dialogs closed and the request sent.
     */
    public void placeCall(final boolean isVideoCall, final Context context, final String peerUserId, final String profileImgUrl, final String nickname,
                          final String age, final String sex, final String hit, final String confirm) {
        final String mAppKey = MyApplication.getAppKey(context);
        String mySex = MyApplication.getSex();
        if (mySex.equals(sex)) {
            Toast.makeText(
                    context,
                    getResources()
                            .getString(R.string.same_sex_va_stop),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Whole seconds since the last request, shared through MyApplication by every screen.
            // For example, a request 3.4 s after the last one gives elapsed 3, and the message
            // shows 2 seconds left.
            long elapsed = (System.currentTimeMillis() - MyApplication.lastCallRequestTime) / 1000L;
            if (elapsed < 5) {
                long remain = 5 - elapsed;
                Toast toast = Toast.makeText(context, getString(R.string.vcall_delay_msg, remain), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

                return;
            }

            // The time is stored before the point check, so an attempt that ends in the charge
            // dialog also starts the five-second wait.
            MyApplication.lastCallRequestTime = System.currentTimeMillis();
            // Because & binds tighter than ||, this reads as man and woman and (video with points
            // below videoMin, or audio with points below audioMin). For example, a video call with
            // 800 points against 900 opens the charge dialog.
            if (mySex.equals("m")
                    && sex.equals("f")
                    && (isVideoCall & Integer.parseInt(MyApplication.getPoint()) < Integer
                    .valueOf(videoMinPoint)
                    || (!isVideoCall & Integer
                    .parseInt(MyApplication.getPoint()) < Integer
                    .valueOf(audioMinPoint)))) {
                showPointChargeDialog();
            } else {
                // Popups are cleared before the outgoing-call screen opens over this activity.
                dismissOpenDialogs();

                String mode = isVideoCall ? "video" : "audio";
                new ApiClient(context)
                        .sendVideoMessage(mAppKey, peerUserId, mode, "no", "", new ResponseCallback() {
                            @Override
                            public void onResponseResult(final boolean status, final String response) {
                                ((BaseActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed request shows nothing. Every server answer is
                                        // handled on the caller's UI thread.
                                        if (status) {
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                if ("success"
                                                        .equals(json.getString("result"))) {

                                                    // "videoing" and "not_video" both show the busy
                                                    // message. Any other msg on success opens
                                                    // VideoCallDialog with the peer's details and the
                                                    // video flag.
                                                    if (json.getString("msg").equals("videoing")) {
                                                        //영상통화중입니다.
                                                        Toast toast = Toast.makeText(context, MainActivity.this.getString(R.string.videocall_busy), Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                        toast.show();
                                                    } else if (json.getString("msg")
                                                            .equals("not_video")) {

                                                        Toast.makeText(
                                                                context,
                                                                getResources()
                                                                        .getString(
                                                                                R.string.videocall_busy),
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } else {
                                                        Intent infoIntent = new Intent(
                                                                context,
                                                                VideoCallDialog.class);
                                                        infoIntent
                                                                .putExtra(
                                                                        "mPeerUserID",
                                                                        peerUserId);
                                                        infoIntent
                                                                .putExtra("peerprofileimgurl",
                                                                        profileImgUrl);
                                                        infoIntent.putExtra(
                                                                "peersex", sex);
                                                        infoIntent.putExtra(
                                                                "peerage", age);
                                                        infoIntent
                                                                .putExtra("peernic",
                                                                        nickname);
                                                        infoIntent.putExtra("hit",
                                                                hit);
                                                        infoIntent.putExtra(
                                                                "confirm", confirm);
                                                        infoIntent.putExtra(
                                                                "is_video", isVideoCall);
                                                        context.startActivity(infoIntent);
                                                    }
                                                } else {
                                                    // A result other than "success" shows the video or
                                                    // audio failure message.
                                                    if (isVideoCall) {
                                                        Toast.makeText(
                                                                context,
                                                                R.string.fail_video_chat,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } else {
                                                        Toast.makeText(
                                                                context,
                                                                R.string.fail_audio_chat,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(context, e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Tears down every call screen and popup, then shows a centred toast for the reason. "refuse"
     * and any unknown kind both show the cancel message.
     */
    private void showCallResultToast(String kind){
        dismissOpenDialogs();

        if (VideoCallDialog.getInstance() != null) {
            VideoCallDialog.getInstance().endCall();
        }

        if (VideoReceiveDialog.getInstance() != null) {
            VideoReceiveDialog.getInstance().closeDialog();
        }

        if (VideoReviewDialog.getInstance() != null) {
            VideoReviewDialog.getInstance().finish();
        }

        Toast toast = null;
        if (kind.equals("refuse")) {
            toast = Toast.makeText(this, getString(R.string.videocall_cancel), Toast.LENGTH_LONG);
        } else if (kind.equals("notenough")) {
            toast = Toast.makeText(this, getResources().getString(R.string.man_point_empty), Toast.LENGTH_LONG);
        } else if (kind.equals("busy")) {
            toast = Toast.makeText(this, getString(R.string.videocall_busy), Toast.LENGTH_LONG);
        } else if (kind.equals("not_ready")) {
            toast = Toast.makeText(this, getString(R.string.videocall_not_ready), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(this, getString(R.string.videocall_cancel), Toast.LENGTH_LONG);
        }

        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Reads four fields of VideoChatActivity.response_audio_video_chat and flips field 2, so
     * "send" becomes "receive" and anything else becomes "send". Both a failed request and a
     * non-success result show the same toast.
     */
    private void sendPendingCallResponse() {
        new ApiClient(this)
                .receiveVideoCall(VideoChatActivity.response_audio_video_chat[1],
                        MyApplication.getNickname(),
                        MyApplication.getAppKey(this),
                        VideoChatActivity.response_audio_video_chat[0],
                        "send".equals(VideoChatActivity.response_audio_video_chat[2]) ? "receive" : "send",
                        VideoChatActivity.response_audio_video_chat[3],
                        new ResponseCallback() {
                            @Override
                            public void onResponseResult(final boolean status, final String response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status) {
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                if (!"success".equals(json.getString("result"))) {
                                                    Toast.makeText(MainActivity.this,
                                                            "Checking FCM.",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(MainActivity.this,
                                                        e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(MainActivity.this,
                                                    "Checking FCM.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * A receiver registered at run time this way is delivered on the main thread, so each branch
     * may touch views directly. Unknown actions fall through and do nothing.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("google1204REQUEST_VIDEO_CHAT")) {
                String peer_id = intent.getStringExtra("peer_id");
                String id = intent.getStringExtra("id");
                String nicname = intent.getStringExtra("nicname");
                String age = intent.getStringExtra("age");
                String sex = intent.getStringExtra("sex");
                // Request broadcasts carry the picture under "profile_img_url", while dialog
                // broadcasts use "profileimgurl". Each branch reads its own key.
                String imgurl = intent.getStringExtra("profile_img_url");
                String img_confirm = intent.getStringExtra("img_confirm");
                receiveVideoChat(peer_id, id, nicname, age, sex, imgurl, img_confirm);
            } else if (action.equals("google1204REQUEST_AUDIO_CHAT")) {
                String peer_id = intent.getStringExtra("peer_id");
                String id = intent.getStringExtra("id");
                String nicname = intent.getStringExtra("nicname");
                String age = intent.getStringExtra("age");
                String sex = intent.getStringExtra("sex");
                String imgurl = intent.getStringExtra("profile_img_url");
                String img_confirm = intent.getStringExtra("img_confirm");
                receiveAudioChat(peer_id, id, nicname, age, sex, imgurl, img_confirm);
            } else if (action.equals("google1204RESPONSE_VIDEO_CHAT")) {
                // The peer answered an outgoing call. Open popups are closed and the chat is
                // started with the peer's socket id and call kind.
                dismissOpenDialogs();

                String videoSockId = intent.getStringExtra("videosockid");
                String kind = intent.getStringExtra("callkind");
                String callUserId = intent.getStringExtra("calluserid");
                String callnickname = intent.getStringExtra("callnickname");
                String age = intent.getStringExtra("age");
                String sex = intent.getStringExtra("sex");
                String imgurl = intent.getStringExtra("profile_img_url");
                String img_confirm = intent.getStringExtra("img_confirm");

                launchVideoChat(true, videoSockId, kind, callUserId, callnickname, age, sex, imgurl, img_confirm);
            } else if (action.equals("google1204RESPONSE_AUDIO_CHAT")) {
                dismissOpenDialogs();

                String videoSockId = intent.getStringExtra("videosockid");
                String kind = intent.getStringExtra("callkind");
                String callUserId = intent.getStringExtra("calluserid");
                String callnickname = intent.getStringExtra("callnickname");
                String age = intent.getStringExtra("age");
                String sex = intent.getStringExtra("sex");
                String imgurl = intent.getStringExtra("profile_img_url");
                String img_confirm = intent.getStringExtra("img_confirm");

                launchVideoChat(false, videoSockId, kind, callUserId, callnickname, age, sex, imgurl, img_confirm);
            } else if (action.equals("google1204RESPONSE_VIDEO_DIALOG")
                    || action
                    .equals("google1204RESPONSE_AUDIO_DIALOG")) {
                // The decision comes from the "type" extra. A missing type gives 0, which matches
                // no branch.
                int type = intent.getIntExtra("type", 0);
                boolean is_video = (action
                        .equals("google1204RESPONSE_VIDEO_DIALOG"));
                String other = intent.getStringExtra("peer_id");
                String peer_nic = intent.getStringExtra("peer_nic");
                String gender = intent.getStringExtra("sex");
                String age = intent.getStringExtra("age");
                String imgurl = intent.getStringExtra("profileimgurl");
                String img_confirm = intent.getStringExtra("img_confirm");
                String my = MyApplication.getAppKey(MainActivity.this);
                String name = MyApplication.getNickname();
                // Type 1 refuses with a push and type 2 asks to block the caller. Type 3 accepts,
                // but a man answering a woman must first pass the same minimum-balance rule as
                // placeCall.
                if (type == 1) {
                    sendCallResponse("refuse_video_audio_chat", other,
                            name);
                } else if (type == 2) {
                    blockUser(my, other);
                } else if (type == 3) {
                    String mySex = MyApplication.getSex();
                    // For example, with videoMinPoint "900" and 500 points, the video call is
                    // refused, a rejection text is sent and the charge dialog opens.
                    int usePoint = Integer.parseInt(is_video ? videoMinPoint
                            : audioMinPoint);
                    if (mySex.equals("m") && gender.equals("f")
                            && Integer.parseInt(MyApplication.getPoint()) < usePoint) {
                        sendCallResponse("refuse_video_audio_chat_notenough",
                                other, name);

                        if (is_video) {
                            MainActivity.this.sendTextMessage(getString(R.string.reject_video_chat), other);
                        } else {
                            MainActivity.this.sendTextMessage(getString(R.string.reject_audio_chat), other);
                        }

                        showPointChargeDialog();
                    } else {
                        // An accepted call always starts a new room with kind "receive", since no
                        // socket id is passed.
                        launchVideoChat(is_video, "", "receive", other,
                                peer_nic, age, gender,
                                imgurl, img_confirm);
                    }
                }
            } else if (action.equals("google1204RESPONSE_VIDEO_AUDIO_END")) {
                // If launchVideoChat stored a snapshot, this refresh also shows the point summary
                // and opens the review screen.
                refreshPointBalance();
            } else if (action.equals("google1204REFUSE_VIDEO_AUDIO_CHAT")) {
                String kind = intent.getStringExtra("kind");
                // The "kind" extra picks the message, and every open call screen is closed first.
                showCallResultToast(kind);
            } else if (action.equals("google1204USER_BLOCK")) {
                // The dialog cannot be cancelled, so OK, which finishes this activity, is the only
                // way out.
                AlertDialog notice = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getResources().getString(R.string.alarm)).setMessage(R.string.stop_by_policy_violation)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        })
                        .create();
                notice.show();
            } else if (action.equals("google1204ACT_UPDATE_MORE")) {
                // Clearing the snapshot first makes this refresh update the balance only, with no
                // summary toast and no review screen.
                reservedPoint = "";
                refreshPointBalance();
            } else if (action.equals("google1204UPDATE_CHAT_ROOM_LIST")) {
                // Restarts the chat-room list from page 0.
                loadChatRooms();
            }
        }
    };

    /**
     * The review opens over the most specific screen alive, checked in this order: chat room
     * detail (which is also sent a refresh broadcast), then profile, then friend list, and
     * MainActivity otherwise.
     */
    private void openVideoReview() {
        BaseActivity baseActivity = MainActivity.getInstance();
        if (ChatRoomDetailActivity.getInstance() != null) {
            baseActivity = ChatRoomDetailActivity.getInstance();
            Intent intent = new Intent("google1204CHAT_REFRESH");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("point", "0");
            sendBroadcast(intent);
        } else if (ProfileActivity.getInstance() != null) {
            baseActivity = ProfileActivity.getInstance();
        } else if (FriendListActivity.getInstance() != null) {
            baseActivity = FriendListActivity.getInstance();
        }

        baseActivity.startActivity(new Intent(baseActivity, VideoReviewDialog.class));
    }

    /**
     * Called from the background thread in updateGpsLocation as well as by other callers.
     */
    public Location getLastLocation() {
        return gpsTracker.getLocation();
    }

    /**
     * Any message, whatever its contents, sends the pending call response.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            sendPendingCallResponse();
        }

    };

    /**
     * Serves the two drawer pages from the activity's fragment fields rather than creating new
     * ones.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 return a fragment. getCount of 2 keeps the pager from asking
            // for any other.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = popularityFragment;
                    break;

                case 1:
                    fragment = videoAlarmFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // The base implementation returns POSITION_UNCHANGED, so notifyDataSetChanged in
            // refreshTabs never rebuilds the pages.
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order must match the children of ll_main_tab, because a tap on child i shows
         * pages[i]. Index 3 is the activity's chatRoomFragment so the chat-room loaders reach it.
         */
        private final Fragment[] pages = {new RankingFragment(), new TalkListFragment(), new RankingFragment2(),
                chatRoomFragment, new MoreFragment()};

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

    /**
     * Runs on a new thread because Geocoder lookups block. A null location stores and uploads
     * nothing, while a geocoding failure still uploads the coordinates with empty address parts.
     */
    public void updateGpsLocation() {
        Thread gpsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Location location = getLastLocation();
                String regionStr = "";
                String cityStr = "";
                String streetStr = "";
                if (location != null) {
                    MyApplication.setLatitude(location.getLatitude() + "");
                    MyApplication.setLongitude(location.getLongitude() + "");

                    try {
                        // Korean locale, and at most one result, of which only the first address
                        // is read.
                        Geocoder gCoder = new Geocoder(MainActivity.this, Locale.KOREA);
                        List<Address> addressList = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addressList != null && addressList.size() > 0) {
                            // An address often lacks one of its parts (locality, street): that part stays empty.
                            regionStr = addressList.get(0).getAdminArea() != null ? addressList.get(0).getAdminArea() : "";
                            cityStr = addressList.get(0).getLocality() != null ? addressList.get(0).getLocality() : "";
                            streetStr = addressList.get(0).getThoroughfare() != null ? addressList.get(0).getThoroughfare() : "";
                            MyApplication.setLocation(regionStr);
                            MyApplication.setCity1(cityStr);
                            MyApplication.setCity2(streetStr);
                        }
                    } catch (Exception e) {
                        // Only debuggable builds show the failure, posted to the UI thread since
                        // this runs on the background thread.
                        if (CommonUtils.isDebuggable(MainActivity.this)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Fail to get address", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        e.printStackTrace();
                    }

                    // Runs after the try block, so coordinates are uploaded even when the address
                    // lookup failed.
                    uploadLocation(location, regionStr, cityStr, streetStr);
                }
            }
        });
        gpsThread.start();
    }

    /**
     * Longitude is passed before latitude. The outcome is shown only in debuggable builds.
     */
    private void uploadLocation(Location location, String regionStr, String cityStr, String streetStr) {
        new ApiClient(this)
                .updateLocation(
                        regionStr,
                        cityStr,
                        streetStr,
                        location.getLongitude() + "",
                        location.getLatitude() + "",
                        new ResponseCallback() {
                            @Override
                            public void onResponseResult(boolean status, String response) {
                                MainActivity.this
                                        .runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (status) {
                                                    if (CommonUtils.isDebuggable(MainActivity.this)) {
                                                        Toast.makeText(MainActivity.this,
                                                                "Success to update GPS.",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                } else {
                                                    if (CommonUtils.isDebuggable(MainActivity.this)) {
                                                        Toast.makeText(MainActivity.this,
                                                                "Fail to update GPS.",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            }
                                        });
                            }
                        });
    }

    /**
     * The activity finishes once the server answers, whether the save succeeded or not, so
     * back-exit waits for this round trip.
     */
    private void setBackgroundCallAndExit(String useSet) {
        new ApiClient(this).saveVideoSetting(useSet, new ResponseCallback() {
            @Override
            public void onResponseResult(boolean status, String response) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }
}
