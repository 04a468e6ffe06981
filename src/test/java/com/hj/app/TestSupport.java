/*
 * A JUnit rule. before starts a fresh AppServer, gives the phone its identity, creates the
 * manifest's content providers, makes every media clip one second long and clears the geocoder
 * answer; after destroys every screen opened through start and stops the server. The helpers drive
 * the app as a user and the outside world would. Most waits go through waitFor, which keeps
 * running the Robolectric main looper so the replies posted there are handled. Screens must be
 * opened through start, launch or next to be cleaned up.
 */
package com.hj.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.hj.evecams.MyApplication;
import com.hj.evecams.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One test's world: a fresh server replacement on loopback (ApiClient reads its address from
 * api.base.url) and the app on Robolectric, started the way the launcher starts it.
 * Use as {@code @Rule public final TestSupport app = new TestSupport();}
 */
public class TestSupport extends ExternalResource {

    private AppServer server;

    /**
     * Every controller that start creates is kept here, so after can destroy the ones still alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void before() throws Exception {
        server = AppServer.start();
        // The device is a phone with an IMEI, a SIM and a number.
        TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // Fixed identity values, so every test sees the same device id, SIM serial and line
        // number.
        shadowOf(phone).setDeviceId("350000000000001");
        shadowOf(phone).setSimSerialNumber("8982000000000000001");
        shadowOf(phone).setLine1Number("01012345678");
        // Android creates the manifest's content providers (Picasso's) when the process starts; Robolectric only on first use.
        for (ProviderInfo provider : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Class.forName needs every provider class the manifest lists on the test classpath,
            // or before fails.
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        // Every sound the app plays is a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Each clip lasts 1000 ms with no preparation delay, so completion listeners fire
                // after one second of looper time.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Reset on every test because the field is static and would otherwise carry one test's
        // address into the next.
        FixedGeocoder.addresses = Collections.emptyList();
    }

    @Override
    protected void after() {
        // The screens close, as when the app's process ends: their static instances are gone for the next test.
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens the test already destroyed are skipped. A failure while tearing one down is
            // swallowed, so the remaining screens still close and the server still stops.
            if (!screen.get().isDestroyed()) {
                try {
                    screen.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                }
            }
        }
        try {
            server.stop();
        } catch (Exception ignored) {
        }
    }

    public AppServer server() {
        return server;
    }

    public Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user id the app sends as "id" ("newevecam" + device uuid). */
    public String myId() {
        return MyApplication.getAppKey(context());
    }

    /** Grants the runtime permissions the manifest asks for, as the user would on the system dialog. */
    public void grantPermissions() throws Exception {
        PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants the whole requestedPermissions list at once; signedIn and consentGiven call this
        // before launching, so the app finds the permissions already granted when it starts.
        shadowOf(context()).grantPermissions(info.requestedPermissions);
    }

    /** The state a first launch leaves: consent given and the permissions allowed. */
    public void consentGiven() throws Exception {
        grantPermissions();
        MyApplication.setAllowPermission();
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        // The launcher is resolved from the manifest, so this helper follows any change to the
        // launcher activity.
        ResolveInfo launcher = context().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity", launcher);
        main.setClassName(context(), launcher.activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return (T) screen.get();
    }

    /** Waits (running the main looper, where the app's network replies land) until an activity was started from this one. */
    public Intent startedFrom(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call consumes the
                // next started activity in order.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Follows the next activity started from this one and returns it, created and resumed. */
    public <T extends Activity> T next(Activity activity) throws Exception {
        return start(startedFrom(activity));
    }

    /**
     * A registered user on this device, consent and permissions given earlier: launches the app and
     * follows the start chain (block check, clone info, prices, register check, login) to MainActivity.
     */
    public <T extends Activity> T signedIn(String nickname, String sex) throws Exception {
        grantPermissions();
        server.act("accountProc.php", "type", "regist", "id", myId(), "nickname", nickname, "gender", sex, "age", "25",
                "profile_msg", "반가워요", "profile_img_url", "", "location", "", "pid", "");
        MyApplication.setAllowPermission();
        return next(launch());
    }

    /** Buys an in-app item for this device's account (as a verified Play purchase would) and lets the app refresh its balance. */
    public void buyPoints(String inappId) throws Exception {
        server.act("purchaseProcClone.php", "type", "purchase", "id", myId(), "purchase_info",
                "{\"productId\":\"" + inappId + "\",\"purchaseToken\":\"" + System.nanoTime() + "\"}");
        // The broadcast makes the app refresh its balance; the wait below then compares the app's
        // value with the server's.
        context().sendBroadcast(new Intent("google1204ACT_UPDATE_MORE"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared as text: getPoint gives a string, and "" + turns the server's count
                // into the same decimal form.
                return MyApplication.getPoint().equals("" + server.points(myId()));
            }
        });
    }

    /** The fragment of this type that the activity holds (a tab page, a drawer page or an overlay). */
    public <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Lets animations that move views (a drawer sliding) run to their end: frames go by and the window is drawn. */
    public void settle(Activity activity) {
        // Drawing into a 480 by 800 bitmap gives every frame a draw pass, which some views need
        // before their animation moves on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 30 steps of 50 ms give 1.5 s of looper time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Waits until the activity holds a fragment under this tag (an overlay) and returns it. */
    public Fragment overlay(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Lets the requests in flight land (half a second on the wall clock), then runs the main looper. */
    public void quiet() throws Exception {
        // A wall-clock sleep, because the server answers on real threads; idle then runs whatever
        // those replies posted to the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user leaves a page before the server answers what an action asked for (the server answers
     * nothing while the test holds it): the page is taken off its screen, then the replies land and no
     * crash from the page's code may be reported.
     */
    public void leaveBeforeReply(Fragment page, Runnable action) throws Exception {
        // The page must be removed while the lock is held; once it is released, the server's
        // answers reach a page that is already detached.
        synchronized (server) {
            action.run();
            // commitNow removes the page synchronously, before the lock is released.
            page.getFragmentManager().beginTransaction().remove(page).commitNow();
        }
        quiet();
        for (Map<String, String> record : server.records()) {
            // Any record whose log names one of the page's inner or anonymous classes (the page
            // class name followed by $) fails the test, with that log as the message.
            assertFalse(record.get("log"), String.valueOf(record.get("log")).contains(page.getClass().getName() + "$"));
        }
    }

    /** The device's position fix (network provider) and what the geocoder answers for it; needs {@code @Config(shadows = FixedGeocoder.class)}. */
    public void locatedAt(double latitude, double longitude, String adminArea, String locality, String thoroughfare) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Enabling the network provider and setting its last fix makes getLastKnownLocation return
        // this point without any update callbacks.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.KOREA);
        address.setAdminArea(adminArea);
        address.setLocality(locality);
        address.setThoroughfare(thoroughfare);
        // Replaces the static list that FixedGeocoder returns; before resets it to empty for each
        // test.
        FixedGeocoder.addresses = Collections.singletonList(address);
    }

    /** The geocoder of a device with a network: answers with the address {@link #locatedAt} gives. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    /** Pulls a list down to refresh, as the user's gesture ends: the layout's refresh listener runs. */
    public void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is read from the private mListener field by reflection, so this
        // helper depends on that field name in SwipeRefreshLayout.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as the gesture would set it, so the spinner is already on while
        // the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The text of the TextView with this id inside a view. */
    public static String text(View parent, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view has that id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Whether the server counts this user in a call (the live grid's statevideo): the "start" of the call has landed. */
    public boolean inCall(String id) throws JSONException {
        for (String sex : new String[]{"f", "m"}) {
            // Both sex filters are queried, and only page 0 of each, so a user beyond the first
            // page counts as not in a call.
            JSONArray rows = server.act("videoBoardProc.php", "type", "get_list_new_tap1", "filter1", sex, "filter3", "", "page", "0")
                    .getJSONArray("boardList");
            for (int i = 0; i < rows.length(); i++) {
                // Returns at the first row with this id: statevideo "1" means in a call, anything
                // else does not.
                if (id.equals(rows.getJSONObject(i).getString("id"))) return "1".equals(rows.getJSONObject(i).getString("statevideo"));
            }
        }
        return false;
    }

    /** The text of the last toast shown. */
    public static String toast() {
        // valueOf turns a missing toast into the string "null" rather than a Java null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Waits until a list or grid shows this many rows. */
    public void rows(AbsListView list, int count) throws Exception {
        // A null adapter counts as not loaded yet, so this also waits for the adapter to be set.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    /** Row view of a list at a position, as the list's adapter draws it. */
    public static View row(AbsListView list, int position) {
        // Builds a fresh row view with no recycled view; it is not the view the list itself shows.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits until the screen's loading indicator is closed: what it asked for has come back. */
    public void loaded() throws Exception {
        // Holds when no dialog was shown, when the latest one is not a progress dialog, or when
        // the progress dialog has closed; a later dialog of another kind hides a progress dialog
        // that is still open.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits until a list page has no load in flight (its {@code loading} flag is down): until then the app drops scrolls to the end. */
    public void idle(Fragment page) throws Exception {
        // Reads the page's own loading field; getDeclaredField does not look in superclasses, so a
        // page without the field throws NoSuchFieldException.
        java.lang.reflect.Field loading = page.getClass().getDeclaredField("loading");
        loading.setAccessible(true);
        waitFor(() -> !loading.getBoolean(page));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is on the wall clock, because the server and network threads run in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before the first check, so work already queued can satisfy the condition
            // without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // A short real sleep gives the network threads time to post their replies.
            Thread.sleep(20);
        }
    }

    /** The app is in the foreground with this activity on top (null: in the background), as ActivityManager reports it. */
    public void onTop(Activity activity) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (activity != null) {
            // Only the top activity of one task is filled in; an empty list means no activity of
            // the app is in front.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = activity.getComponentName();
            tasks.add(task);
        }
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /**
     * Plays the other phone in a call room on the relay (rtc_server_info + room): offers when it is the room's
     * first member, answers the offer it finds there otherwise, and sends one ICE candidate. Returns once it is in the
     * room; close the socket to leave.
     */
    public WebSocket joinRoom(String room) throws InterruptedException {
        final CountDownLatch joined = new CountDownLatch(1);
        // A minimal SDP with one audio and one video line; the same text serves as both offer and
        // answer.
        final String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n";
        // Uses the same relay address the app reads, so both phones meet in the same room.
        Request request = new Request.Builder().url(MyApplication.getRtcServerInfo() + room).build();
        WebSocket socket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    String type = json.getString("type");
                    if (type.equals("joined")) {
                        joined.countDown();
                    }
                    // The initiator offers on "joined", and the other side answers only when an
                    // offer arrives; answers, candidates and all other messages get no reply.
                    String reply = type.equals("joined") && json.getBoolean("initiator") ? "offer" : type.equals("offer") ? "answer" : null;
                    if (reply != null) {
                        socket.send(new JSONObject().put("type", reply).put("sdp", sdp).toString());
                        // One host candidate follows each offer or answer, with label 0 and id
                        // "audio".
                        socket.send(new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").toString());
                    }
                } catch (JSONException e) {
                    // Thrown on OkHttp's reader thread, not on the test's thread.
                    throw new IllegalStateException(e);
                }
            }
        });
        // Returns as soon as "joined" arrives; the offer or answer may still be in flight.
        assertTrue("not in the room", joined.await(10, TimeUnit.SECONDS));
        return socket;
    }

    /** Hands the pushes the server queued for a user to the app's push service, as Firebase would. */
    public void deliverPushes(String userId) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (Map<String, String> data : server.takePushes(userId)) {
            service.onMessageReceived(new RemoteMessage(data));
        }
        // Runs the main looper so that work the service posted is done before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
