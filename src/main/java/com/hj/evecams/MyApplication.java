/*
 * Application subclass that installs a crash reporter at startup and opens the preference store
 * behind a large set of static accessors. Uncaught exceptions are logged, sent through ApiClient
 * with a key built from the device UUID, and then passed on to the handler that was installed
 * before. The accessors each read or write one key in the shared static PrefsStore. Some pass
 * values through XorCipher.encrypt and XorCipher.decrypt, others store them as given, and several
 * getters fall back to a fixed value when nothing usable is stored.
 */
package com.hj.evecams;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.common.CommonUtils;
import com.hj.app.common.PrefsStore;
import com.hj.app.common.XorCipher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyApplication extends Application {

    /**
     * Shared by every static accessor and assigned only in onCreate, so calling any accessor
     * before the Application is created throws a NullPointerException.
     */
    private static PrefsStore prefs;

    /**
     * This and the next two timestamps are public, unsynchronized and start at 0; this class only
     * declares them and never assigns them.
     */
    public static long lastCallRequestTime;

    public static long lastTalkPostTime;

    public static long lastCallEndTime;

    /**
     * The handler that was installed before this Application's, kept so CrashReporter can hand
     * each crash on after reporting it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate() {

        // Captured before it is replaced; otherwise CrashReporter would have nothing to delegate
        // to and the normal crash handling would be lost.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        // Assigned before super.onCreate(), so the store is ready as soon as the application is.
        prefs = new PrefsStore(getApplicationContext());
        super.onCreate();
    }

    /**
     * Runs on the thread that crashed, blocking it while the report is sent, then defers to the
     * saved handler.
     */
    class CrashReporter implements Thread.UncaughtExceptionHandler{

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("uncaughtException", getStackTraceString(e));

            // A fresh client is built inside the handler because the Application keeps no client
            // of its own.
            ApiClient client = new ApiClient(getApplicationContext());
            // The response itself is never checked; the callback only tells that the report is out.
            final CountDownLatch sent = new CountDownLatch(1);
            client.sendCrashLog(getAppKey(getApplicationContext()), getStackTraceString(e), new ResponseCallback() {
                @Override
                public void onResponseResult(boolean success, String message) {
                    sent.countDown();
                }
            });

            // The earlier default handler ends the process, so the report goes out first (a few
            // seconds at most).
            try {
                // await returns false after the timeout without throwing, so a slow or failed
                // upload still lets the crash go on; an interrupt is swallowed the same way.
                sent.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }

            defaultHandler.uncaughtException(t, e);

        }
    }

    /**
     * Returns the Stack Trace from a given Throwable as a String
     */
    private String getStackTraceString(final Throwable e) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        // Walks the cause chain from the outer throwable inward, printing each one in turn into
        // the same writer, so the result holds every trace in that order.
        for (Throwable throwable = e; throwable != null; throwable = throwable.getCause()) throwable.printStackTrace(printWriter);

        final String stackTraceString = stringWriter.toString();
        // Closed only after toString() has captured the text, so closing here just releases the
        // PrintWriter.
        printWriter.close();

        return stackTraceString;
    }

    public static String getAuthKey() {
        // Reads through XorCipher.decrypt to match setAuthKey, which writes through
        // XorCipher.encrypt; the two must stay paired or the key reads back wrong.
        return XorCipher.decrypt(prefs.getString("PREF_AUTHKEY", ""));
    }
    /**
     * Written with MODE_MULTI_PROCESS and read the same way in getPushKey; synchronized so
     * concurrent token refreshes write one at a time.
     */
    public static synchronized void setPushKey(String key) {
        prefs.putStringWithMode("PREF_PUSH_KEY", XorCipher.encrypt(key), Context.MODE_MULTI_PROCESS);
    }
    public static String getPushKey() {
        return XorCipher.decrypt(prefs.getStringWithMode("PREF_PUSH_KEY", "", Context.MODE_MULTI_PROCESS));
    }


    public static void setAuthKey(String value) {
        prefs.putString("PREF_AUTHKEY", XorCipher.encrypt(value));
    }

    public static String getAppKey(Context context) {

        // Fixed prefix plus the device UUID; the crash reporter sends this key, so it stays the
        // same for a device as long as getDeviceUuid returns the same UUID.
        return "newevecam" + CommonUtils.getDeviceUuid(context);
    }

    public static void setAllowPermission() {
        prefs.putBoolean("PREF_ALLOW_PERMISSION", true);
    }
    public static void setAutoLogin(boolean value) {
        prefs.putBoolean("PREF_AUTO_LOGIN", value);
    }
    /**
     * Nickname and user message are stored as given, while age, level, location and the values
     * below go through XorCipher; each getter must decode the same way its setter encoded.
     */
    public static void setNickname(String value) {
        prefs.putString("PREF_NICKNAME", value);
    }
    public static void setUserMsg(String value) {
        prefs.putString("PREF_USER_MSG", value);
    }
    public static void setAge(String value) {
        prefs.putString("PREF_AGE", XorCipher.encrypt(value));
    }
    public static void setLevel(String value) {
        prefs.putString("PREF_LEVEL", XorCipher.encrypt(value));
    }
    public static void setLocation(String value) {
        prefs.putString("PREF_LOCATION", XorCipher.encrypt(value));
    }
    public static void setCity1(String value) { prefs.putString("PREF_CITY1", XorCipher.encrypt(value)); }
    public static void setCity2(String value) { prefs.putString("PREF_CITY2", XorCipher.encrypt(value)); }
    public static void setLatitude(String value) {
        prefs.putString("PREF_LATITUDE", XorCipher.encrypt(value));
    }
    public static void setLongitude(String value) {
        prefs.putString("PREF_LONGITUDE", XorCipher.encrypt(value));
    }
    public static void setPoint(String value) {
        prefs.putString("PREF_POINT", XorCipher.encrypt(value));
    }
    public static void setSex(String value) {
        prefs.putString("PREF_SEX", XorCipher.encrypt(value));
    }
    public static void setPayable(String value) {
        prefs.putString("PREF_PAYABLE", XorCipher.encrypt(value));
    }
    public static void setProfileImageUrl(String value) {
        prefs.putString("PREF_PROFILEEIMGURL", XorCipher.encrypt(value));
    }
    public static void setGiftAllow(String value) { prefs.putString("PREF_GIFTALLOW", XorCipher.encrypt(value)); }
    public static void setVideoAllow(String value) { prefs.putString("PREF_VIDEOALLOW", XorCipher.encrypt(value)); }
    /**
     * Pid and deposit state are kept as plain text, so their getters read them without XorCipher.
     */
    public static void setPid(String value) { prefs.putString("PREF_PID", value); }
    public static void setDepositState(String value) { prefs.putString("PREF_DEPOSIT_STATE", value); }

    /**
     * Both boolean flags default to false until set, and setAllowPermission can only ever store
     * true.
     */
    public static boolean getAllowPermission() { return prefs.getBoolean("PREF_ALLOW_PERMISSION", false);}
    public static boolean getAutoLogin() {
        return prefs.getBoolean("PREF_AUTO_LOGIN", false);
    }
    public static String getPid() { return prefs.getString("PREF_PID", ""); }
    public static String getPoint() {
        // The empty check runs after decryption, so any stored value that decrypts to an empty
        // string also reads as "0".
        String value = XorCipher.decrypt(prefs.getString("PREF_POINT", ""));
        if(TextUtils.isEmpty(value)) return "0";
        return value;
    }
    public static String getProfileImageUrl() {
        return XorCipher.decrypt(prefs.getStringWithMode("PREF_PROFILEEIMGURL", "", Context.MODE_MULTI_PROCESS));
    }
    public static String getNickname() {
        return prefs.getString("PREF_NICKNAME", "");
    }
    public static String getUserMsg() { return prefs.getString("PREF_USER_MSG", ""); }
    public static String getSex() {
        String value = XorCipher.decrypt(prefs.getString("PREF_SEX", ""));
        // Same fallback pattern as getPoint, with "m" returned when the decrypted value is empty.
        if(TextUtils.isEmpty(value)) return "m";
        return value;
    }
    public static String getAge() {
        return XorCipher.decrypt(prefs.getString("PREF_AGE", ""));
    }
    public static String getLevel() {
        String value = XorCipher.decrypt(prefs.getString("PREF_LEVEL", ""));
        // "1" is returned when the decrypted value is empty.
        if(TextUtils.isEmpty(value)) return "1";
        return value;
    }
    public static String getLocation() {
        return XorCipher.decrypt(prefs.getString("PREF_LOCATION", ""));
    }
    public static String getCity1() { return XorCipher.decrypt(prefs.getString("PREF_CITY1", "")); }
    public static String getCity2() { return XorCipher.decrypt(prefs.getString("PREF_CITY2", "")); }
    public static String getLongitude() {
        return XorCipher.decrypt(prefs.getString("PREF_LONGITUDE", ""));
    }
    public static String getLatitude() {
        return XorCipher.decrypt(prefs.getString("PREF_LATITUDE", ""));
    }
    public static String getVideoAllow() {
        String value = XorCipher.decrypt(prefs.getString("PREF_VIDEOALLOW", ""));
        // An empty decrypted value reads as "y".
        if(TextUtils.isEmpty(value)) return "y";
        return value;
    }

    public static void setRsaKey(String value) {
        prefs.putString("PREF_RSAKEY", value);
    }
    public static String getRsaKey() {
        return prefs.getString("PREF_RSAKEY", "");
    }
    public static void setReadyTime(String value) { prefs.putString("PREF_READY_TIME", value); }
    public static String getReadyTime() {
        // Stored and returned as an unparsed String, with "10" as the fallback.
        return prefs.getString("PREF_READY_TIME", "10");
    }
    public static void setRankWeekPoint(String value) { prefs.putString("PREF_RANK_WEEK_POINT", value); }
    /**
     * The fallbacks here are colon-separated lists, for example the three values 30000, 20000 and
     * 10000; the text is stored and returned as is, and this class never splits it.
     */
    public static String getRankWeekPoint() { return prefs.getString("PREF_RANK_WEEK_POINT", "30000:20000:10000"); }
    public static void setRankDailyPoint(String value) { prefs.putString("PREF_RANK_DAILY_POINT", value); }
    public static String getRankDailyPoint() { return prefs.getString("PREF_RANK_DAILY_POINT", "10000:5000:3000"); }
    public static void setBalloonList(String value) { prefs.putString("PREF_BALLOON_LIST", value); }
    public static String getBalloonList() {
        return prefs.getString("PREF_BALLOON_LIST", "1:2:3:4:5:6");
    }
    public static void setBalloonPoint(String value) { prefs.putString("PREF_BALLOON_POINT", value); }
    public static String getBalloonPoint() {
        return prefs.getString("PREF_BALLOON_POINT", "1000:300");
    }
    public static void setRtcServerInfo(String value) {
        prefs.putString("RTC_SERVER_INFO", XorCipher.encrypt(value));
    }

    public static String getRtcServerInfo() {
        String value = prefs.getString("RTC_SERVER_INFO", "");
        // The length check on the raw stored text skips decryption when nothing is stored, so a
        // missing key always gives "".
        if(value.length() < 1) return "";
        return XorCipher.decrypt(value);
    }
    public static void setPayCallTime(int value) { prefs.putInt("TIME_PAYCALL", value); }
    public static int getPayCallTime() {
        // Stored as an int, unlike most settings here, with 5 as the fallback.
        return prefs.getInt("TIME_PAYCALL", 5);
    }
    public static void setLiveListMode(int mode) {
        prefs.putInt("LIVE_LIST_MODE", mode);
    }
    public static void setTalkSave(String value) {
        prefs.putString("PREF_TALK_SAVE", value);
    }
    public static String getTalkSave() {
        return prefs.getString("PREF_TALK_SAVE", "");
    }
    public static void setLastMessage(String value) {
        prefs.putString("PREF_LAST_MESSAGE", value);
    }
    public static String getLastMessage() {
        return prefs.getString("PREF_LAST_MESSAGE", "");
    }
    public static void setVideoPrice(String value) {
        prefs.putString("PREF_VIDEO_PRICE", value);
    }
    public static void setAudioPrice(String value) {
        prefs.putString("PREF_AUDIO_PRICE", value);
    }
    public static void setChatPrice(String value) {
        prefs.putString("PREF_CHAT_PRICE", value);
    }
    public static void setPhotoPrice(String value) {
        prefs.putString("PREF_PHOTO_PRICE", value);
    }
    public static void setMsgPrice(String value) {
        prefs.putString("PREF_MSG_PRICE", value);
    }
    public static String getVideoPrice() {
        // Prices and rewards are plain strings with numeric-looking fallbacks; nothing here checks
        // that a stored value is numeric.
        return prefs.getString("PREF_VIDEO_PRICE", "900");
    }
    public static String getAudioPrice() {
        return prefs.getString("PREF_AUDIO_PRICE", "600");
    }
    public static String getChatPrice() {
        return prefs.getString("PREF_CHAT_PRICE", "100");
    }
    public static String getPhotoPrice() {
        return prefs.getString("PREF_PHOTO_PRICE", "200");
    }
    public static String getMsgPrice() {
        return prefs.getString("PREF_MSG_PRICE", "90");
    }

    public static synchronized void setVideoReward(String value) { prefs.putString("PREF_VIDEO_REWARD", value); }
    public static void setAudioReward(String value) { prefs.putString("PREF_AUDIO_REWARD", value); }
    public static void setChatReward(String value) { prefs.putString("PREF_CHAT_REWARD", value); }
    public static void setPhotoReward(String value) { prefs.putString("PREF_PHOTO_REWARD", value); }
    public static void setMsgReward(String value) { prefs.putString("PREF_MSG_REWARD", value); }
    public static String getVideoReward() { return prefs.getString("PREF_VIDEO_REWARD", "306"); }
    public static String getAudioReward() {
        return prefs.getString("PREF_AUDIO_REWARD", "204");
    }
    public static String getChatReward() {
        return prefs.getString("PREF_CHAT_REWARD", "10");
    }
    public static String getPhotoReward() {
        return prefs.getString("PREF_PHOTO_REWARD", "100");
    }

    /**
     * This class has only getters for these two keys, so they return "" unless something else
     * stores them.
     */
    public static String getGoogleAdId() { return prefs.getString("PREF_GOOGLE_ADID", ""); }
    public static String getGoogleAccount() { return prefs.getString("PREF_GOOGLE_ACCOUNT", ""); }

    public static void setJuminNum(String value) { prefs.putString("JUMIN_NUM", value); }
    public static String getJuminNum() {
        return prefs.getString("JUMIN_NUM", "");
    }

    public static void setRefPhoneNum(String value) { prefs.putString("REF_PHONE_NUM", value); }
    public static String getRefPhoneNum() { return prefs.getString("REF_PHONE_NUM", ""); }

    public static boolean isNoticeReadToday() {
        boolean isRead = prefs.getBoolean("PREF_READ_NOTICE", false);
        String date = prefs.getString("PREF_SAVE_DATE", "");
        // The flag counts only on the day it was saved; if it is saved at 23:50, this returns
        // false from midnight.
        String currentDate = CommonUtils.getFormattedDate("yyyyMMdd");
        // Any mismatch, including no saved date (""), gives false no matter what the stored flag
        // says.
        if(currentDate.equals(date)) return isRead;
        return false;
    }

    /**
     * Both keys are written together so the flag and its day stamp always match.
     */
    public static void setReadNotice(boolean isRead) {
        prefs.putBoolean("PREF_READ_NOTICE", isRead);
        // The day stamp is taken at write time with the same yyyyMMdd pattern that
        // isNoticeReadToday compares against.
        prefs.putString("PREF_SAVE_DATE", CommonUtils.getFormattedDate("yyyyMMdd"));
    }
}
