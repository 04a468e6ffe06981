/*
 * Builds every request the app sends to its server and delivers each reply through a
 * ResponseCallback. Each public API method fills a FormBody with named fields and hands it, with
 * an endpoint path, to postFormBody, or to postMultipart when a file goes along. Most methods also
 * repeat the same identity fields: app id, auth key, locale, app version and device UUID. Both
 * helpers serialize the form to its URL-encoded text, pass it through XorCipher.encrypt and send
 * it as the single field q. sendRequest then posts asynchronously, and a reply that has the shape
 * of Base64 goes through XorCipher.decrypt before it reaches the callback. The only state shared
 * across calls is the Context used for device lookups and the one OkHttpClient that every request
 * from this instance goes through.
 */
package com.hj.app.api;

import android.content.Context;
import android.os.Build;

import com.hj.app.common.CommonUtils;
import com.hj.app.common.XorCipher;
import com.hj.evecams.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * 서버 API 호출을 담당하는 클라이언트
 * 모든 네트워크 요청을 중앙에서 관리
 */
public class ApiClient {

    /**
     * Default server root. buildUrl appends each endpoint path to it with no separator, so it must
     * end with a slash for a path such as login.php to form a valid URL. The system property read
     * in buildUrl can replace it at runtime.
     */
    private static final String BASE_URL = "https://app-server.example/api/";

    /**
     * Passed to every CommonUtils lookup and to MyApplication.getAppKey. Each request builder
     * calls those lookups again, and this class keeps no copy of their results.
     */
    private Context context;
    /**
     * One client per ApiClient, shared by every request it sends, so all calls from this instance
     * use the same OkHttp connection pool and dispatcher threads.
     */
    private OkHttpClient httpClient;

    /**
     * Stores the context exactly as passed, without switching to its application context. It also
     * creates a fresh OkHttpClient with default timeouts and settings, so nothing here configures
     * retries, interceptors or time limits.
     */
    public ApiClient(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient();
    }

    /**
     * 기본 HTTP 요청 - 범용적으로 사용
     */
    public void sendRequest(String url, RequestBody body, final ResponseCallback callback) {
        // Always issues a POST, so a body is required. The URL is used exactly as given, so public
        // callers must pass a full URL; only the private helpers resolve bare endpoint paths
        // through buildUrl.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // enqueue returns at once and runs the exchange on OkHttp's dispatcher thread. Both
        // methods of the Callback below run on that background thread, so a ResponseCallback that
        // updates views must post back to the main thread itself.
        this.httpClient
                .newCall(request)
                .enqueue(new Callback() {
                    // Reached on connection errors, timeouts, I/O failures while sending or
                    // reading, and cancellation. The callback gets false and the exception's
                    // toString text instead of a body, so callers can tell failures apart only by
                    // that flag.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onResponseResult(false, e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body into memory and closes it, so the response
                        // can be consumed only once, here. The HTTP status is never checked: a 404
                        // or 500 page also reaches the callback flagged true, and the caller has
                        // to recognise server errors from the text.
                        String responseBody = response.body().string();
                        // Chooses between an encrypted and a plain reply purely by the text's
                        // shape. A body of eight characters using only letters, digits, plus and
                        // slash goes to decrypt. A JSON reply starting with an opening brace fails
                        // the pattern and is passed on unchanged.
                        if (true == ApiClient.isBase64(responseBody)) {
                            String decryptedResponse = XorCipher.decrypt(responseBody);
                            callback.onResponseResult(true, decryptedResponse);
                        } else {
                            // Bodies that fail the Base64 test, including an empty body, are
                            // delivered exactly as received and still flagged true.
                            callback.onResponseResult(true, responseBody);
                        }
                    }
                });
    }

    /**
     * 암호화된 폼 데이터 POST 요청
     */
    private void postFormBody(String path, RequestBody body, ResponseCallback callback) {
        // Serializes the caller's form to URL-encoded text and encrypts that whole string. For
        // example, fields type=send and id=42 become type=send&id=42 before encryption. Values are
        // percent-encoded by FormBody first, so the receiving side has to decrypt and then parse
        // the form text to recover each field.
        String encrypted = XorCipher.encrypt(bodyToString(body));
        // The outgoing request carries only the field q. The original field names and values exist
        // only inside that encrypted text.
        FormBody formBody = new FormBody.Builder()
                .add("q", encrypted)
                .build();
        // Resolves the path against the base URL and hands off to sendRequest. This method returns
        // before any network work starts, and the result arrives only through the callback.
        sendRequest(buildUrl(path), formBody, callback);
    }

    /**
     * 멀티파트 이미지 업로드 요청
     */
    private void postMultipart(String path, File file, String fileName, RequestBody body, ResponseCallback callback) {
        // The metadata form is encrypted the same way as in postFormBody, so every named field
        // travels inside q. Only the file content is sent outside it.
        String encrypted = XorCipher.encrypt(bodyToString(body));
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("q", encrypted)
                .addFormDataPart("uploadfile", fileName, RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        // Same asynchronous dispatch as the form path. A failure while the file is being written
        // ends the call without a reply body.
        sendRequest(buildUrl(path), multipartBody, callback);
    }

    /**
     * Renders a RequestBody to the exact bytes it would send and decodes them as UTF-8. For a
     * FormBody that is the percent-encoded name=value pairs joined by ampersands, in the order
     * they were added.
     */
    private static String bodyToString(final RequestBody request) {
        try {
            // An in-memory okio Buffer lets writeTo run without any network connection, so
            // serialization happens synchronously on the caller's thread.
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // On a write failure the fixed text did not work is returned instead of an exception.
            // The caller then encrypts that text and sends it as q, so the request still goes out.
            return "did not work";
        }
    }

    private String buildUrl(String path) {
        // Uses the system property api.base.url when it is set, otherwise BASE_URL, then appends
        // the path. With the default root and path login.php the result is the root followed
        // directly by login.php.
        return System.getProperty("api.base.url", BASE_URL) + path;
    }

    /**
     * Treats a reply as Base64 when its length is a multiple of four and it is one or more
     * characters from the Base64 alphabet followed by at most two equals signs.
     */
    private static boolean isBase64(String value) {
        boolean isBase64 = false;
        int strLength = value.length();

        // Both tests must pass. abc matches the pattern but has length 3, so it fails. An empty
        // string has length 0, but the pattern needs at least one character, so it fails too. ab=c
        // fails because equals signs may only end the string. A four-letter plain word such as
        // abcd passes both tests and is sent to decrypt.
        if((strLength % 4 == 0) && value.matches("^[A-Za-z0-9+/]+[=]{0,2}$")) {
            isBase64 = true;
        }

        // Returns false unless both tests passed. sendRequest uses this result only to decide
        // whether to call XorCipher.decrypt.
        return isBase64;
    }

    // ==================== 사용자 관련 API ====================

    public void requestBlockCheck(ResponseCallback callback) {
        // Sends the device profile to accountProc.php with type checkBlock. The id is the fixed
        // app id prefix followed by the device UUID. requestRegisterInfo, requestLogin and
        // registerAccount derive it the same way, so all four address the same account; changing
        // the prefix in one of them would separate it from the others.
        FormBody form = new FormBody.Builder()
                .add("type", "checkBlock")
                .add("appid", "newevecam")
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("androidversion", Build.VERSION.RELEASE)
                .add("account_email", CommonUtils.getGoogleAccount(context))
                .add("hp", CommonUtils.getPhoneNumber(context))
                .add("hp_model", Build.MODEL)
                .add("imei", CommonUtils.getImei(context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .build();
        // Like every call here, the callback receives the server's text unparsed, decrypted first
        // when it has the Base64 shape.
        postFormBody("accountProc.php", form, callback);
    }

    public void requestCloneInfo(ResponseCallback callback) {
        // Unlike most calls, this one sends the package name and no auth key or account id. rand
        // carries the current time in milliseconds as decimal text, so two calls made in different
        // milliseconds produce different plaintext.
        FormBody form = new FormBody.Builder()
                .add("login_mode", "google1204")
                .add("appid", "newevecam")
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("pkg_nm", context.getPackageName())
                .add("rand", System.currentTimeMillis() + "")
                .build();
        postFormBody("appcloneInfo.php", form, callback);
    }

    public void uploadProfile(String type, String fileName, String filePath, ResponseCallback callback) {
        // Only the File object is built here; the file is read later when the body is written.
        // fileName both names the upload part and goes inside q as profile_name, and the caller's
        // type becomes the mode field.
        File file = new File(filePath);
        FormBody form = new FormBody.Builder()
                .add("mode", type)
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("profile_name", fileName)
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        // Goes through postMultipart, so the metadata is encrypted into q while the image travels
        // as the uploadfile part.
        postMultipart("profileUploadProc.php", file, fileName, form, callback);
    }

    public void sendPhotoChat(String id, String peerId, String photoName, String filePath, ResponseCallback callback) {
        File file = new File(filePath);
        // Sent to chatProc.php with type send_photo and an empty content field. photoName names
        // the upload part and is also sent as photo_name inside q, while the id comes from the
        // caller rather than the device UUID.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("type", "send_photo")
                .add("peer_id", peerId)
                .add("photo_name", photoName)
                .add("content", "")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postMultipart("chatProc.php", file, photoName, form, callback);
    }

    public void requestRegisterInfo(ResponseCallback callback) {
        // Carries only the app id, the device-derived id, the UUID and type getregisterinfo. No
        // auth key is included.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("type", "getregisterinfo")
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void requestLogin(ResponseCallback callback) {
        // Goes to login.php rather than accountProc.php. It is the call that includes the push key
        // from MyApplication.getPushKey; sendFcmKey sends a key separately to videoProc.php.
        FormBody form = new FormBody.Builder()
                .add("login_mode", "google1204")
                .add("appid", "newevecam")
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("account_email", CommonUtils.getGoogleAccount(context))
                .add("hp", CommonUtils.getPhoneNumber(context))
                .add("androidversion", Build.VERSION.RELEASE)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("pkey", MyApplication.getPushKey())
                .build();
        postFormBody("login.php", form, callback);
    }

    public void registerAccount(String nickname, String profileUrl, String msg, String age, String location, String gender, String pid, ResponseCallback callback) {
        // Sends the caller's profile choices with the device details under type regist. Every
        // profile value, age included, travels as a string exactly as passed. pid is forwarded
        // unchanged, and logInstallReferrer also sends a pid field.
        FormBody form = new FormBody.Builder()
                .add("type", "regist")
                .add("appid", "newevecam")
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("imei", CommonUtils.getImei(context))
                .add("nickname", nickname)
                .add("profile_img_url", profileUrl)
                .add("profile_msg", msg)
                .add("age", age)
                .add("location", location)
                .add("gender", gender)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("account_email", CommonUtils.getGoogleAccount(context))
                .add("hp", CommonUtils.getPhoneNumber(context))
                .add("hp_model", Build.MODEL)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("pid", pid)
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void updateProfile(String id, String nickname, String age, String msg, ResponseCallback callback) {
        // Unlike registration, the account id comes from the caller instead of being derived from
        // the device UUID. The profile message goes in msg rather than profile_msg.
        FormBody form = new FormBody.Builder()
                .add("type", "update_profile")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("nickname", nickname)
                .add("age", age)
                .add("msg", msg)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void getProfileInfo(String id, ResponseCallback callback) {
        // Fetches one account's profile by the caller's id from accountProc.php with type
        // get_profile_info.
        FormBody form = new FormBody.Builder()
                .add("type", "get_profile_info")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void getRankingRealTimeList(String gender, ResponseCallback callback) {
        // A minimal request: only the app id, the device-derived id and sex. It sends no auth key,
        // locale or version fields.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("sex", gender)
                .build();
        postFormBody("getRankingRealTimeList.php", form, callback);
    }

    // ==================== 게시판/커뮤니티 API ====================

    public void getVideoBoardList(String gender, String lng, String lat, String location, String city1, String city2, String category, String page, int type, String filter1, String filter2, String filter3, ResponseCallback callback) {
        // Paged list request to videoBoardProc.php with the fixed type get_list_new_tap1.
        // Coordinates and page arrive as strings. Only the tab index is an int, turned into text
        // by concatenation, so 2 is sent as 2. The caller's category travels as condition, and the
        // three filters are forwarded unchanged.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", "newevecam" + CommonUtils.getDeviceUuid(context))
                .add("sex", gender)
                .add("longitude", lng)
                .add("latitude", lat)
                .add("location", location)
                .add("city1", city1)
                .add("city2", city2)
                .add("type", "get_list_new_tap1")
                .add("condition", category)
                .add("page", page)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("tabposition", type + "")
                .add("filter1", filter1)
                .add("filter2", filter2)
                .add("filter3", filter3)
                .build();
        postFormBody("videoBoardProc.php", form, callback);
    }

    public void getCommunityBoardList(String id, String gender, String lng, String lat, String location, String city1, String city2, String category, String page, ResponseCallback callback) {
        // Uses the same location and paging fields as getVideoBoardList. Here the id is the
        // caller's, the type is get_list_v2, and there are no tab or filter fields.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("sex", gender)
                .add("longitude", lng)
                .add("latitude", lat)
                .add("location", location)
                .add("city1", city1)
                .add("city2", city2)
                .add("type", "get_list_v2")
                .add("condition", category)
                .add("page", page)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("communityBoardProc.php", form, callback);
    }

    public void deleteCommunityPost(String id, String no, String fileName, ResponseCallback callback) {
        // The caller's no is sent as ind and fileName as photo_url. The endpoint is the same
        // communityBoardProc.php used for listing and writing, and type delete selects the action.
        FormBody form = new FormBody.Builder()
                .add("type", "delete")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("ind", no)
                .add("photo_url", fileName)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("communityBoardProc.php", form, callback);
    }

    // ==================== 포인트 관련 API ====================

    public void getPointSetting(ResponseCallback callback) {
        // Needs no account id: only the type and the app, locale, version and device fields are
        // sent.
        FormBody form = new FormBody.Builder()
                .add("type", "get_point_setting")
                .add("appid", "newevecam")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("pointProc.php", form, callback);
    }

    public void payChat(String myId, String peerId, String myNick, String peerNick, String mySex, ResponseCallback callback) {
        // Uses the field names myId and peerId rather than the id and peer_id used by the chat
        // endpoints, and posts to pointProc.php with type pay_chat. Both nicknames and the
        // sender's sex travel as given.
        FormBody form = new FormBody.Builder()
                .add("type", "pay_chat")
                .add("myId", myId)
                .add("peerId", peerId)
                .add("myNick", myNick)
                .add("peerNick", peerNick)
                .add("mySex", mySex)
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("pointProc.php", form, callback);
    }

    public void getPointInfo(String id, ResponseCallback callback) {
        // Point data is requested from accountProc.php, not pointProc.php, with type
        // get_point_info.
        FormBody form = new FormBody.Builder()
                .add("type", "get_point_info")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void getChatOpenState(String myId, String id, ResponseCallback callback) {
        // The caller's own id goes in myId and the second argument, named id, is sent as targetId.
        FormBody form = new FormBody.Builder()
                .add("type", "get_is_open")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", myId)
                .add("targetId", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    public void getChatHistory(String id, String peerId, String type, String firstInd, String lastInd, ResponseCallback callback) {
        // Posts type get_chat. The caller's type argument travels as kind, and firstInd and
        // lastInd are forwarded as first_ind and last_ind exactly as given.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("peer_id", peerId)
                .add("type", "get_chat")
                .add("kind", type)
                .add("first_ind", firstInd)
                .add("last_ind", lastInd)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    public void writeCommunityPost(String id, String fileName, String filePath, String nickname, String sex, String age, String lng, String lat, String location, String city1, String city2, String content, ResponseCallback callback) {
        // photo_name is always included, even for a post without an image, and the form is built
        // before the file decision below.
        FormBody form = new FormBody.Builder()
                .add("photo_name", fileName)
                .add("type", "write")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("nickname", nickname)
                .add("sex", sex)
                .add("age", age)
                .add("longitude", lng)
                .add("latitude", lat)
                .add("location", location)
                .add("city1", city1)
                .add("city2", city2)
                .add("content", content)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();

        // Only the exact empty string selects a plain form post. Any other path, even one naming a
        // missing file, goes through postMultipart. A null filePath fails the equals check, and
        // new File then throws a NullPointerException before anything is sent.
        if ("".equals(filePath)) {
            postFormBody("communityBoardProc.php", form, callback);
        } else {
            File file = new File(filePath);
            postMultipart("communityBoardProc.php", file, fileName, form, callback);
        }
    }

    public void sendTextMessage(String id, String peerId, String text, ResponseCallback callback) {
        // Goes to newMessage.php with kind fixed to text and includes the Android release.
        // sendChatMessage instead posts to chatProc.php and lets the caller choose the kind.
        FormBody form = new FormBody.Builder()
                .add("type", "send")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("peer_id", peerId)
                .add("kind", "text")
                .add("content", text)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("newMessage.php", form, callback);
    }

    public void getVideoRankingList(String mId, String gender, String period, ResponseCallback callback) {
        // Carries no auth key, locale or version fields. The caller's mId, gender and period are
        // forwarded as given with type get_ranking_list.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", mId)
                .add("sex", gender)
                .add("type", "get_ranking_list")
                .add("period", period)
                .build();
        postFormBody("videoBoardProc.php", form, callback);
    }

    public void getChatRoomList(String id, String lng, String lat, int page, String isFriend, ResponseCallback callback) {
        // page is an int turned into decimal text, so 3 is sent as 3. isFriend is sent as
        // is_friend, and the list type is fixed to get_chat_room_v2.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("longitude", lng)
                .add("latitude", lat)
                .add("page", page + "")
                .add("is_friend", isFriend)
                .add("type", "get_chat_room_v2")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    // ==================== 알림/이벤트 API ====================

    public void getNoticeList(String id, String gender, String level, int count, ResponseCallback callback) {
        // count is sent as cnt in decimal text. login_mode is google1204 here, while requestEvent
        // sends google.
        FormBody form = new FormBody.Builder()
                .add("login_mode", "google1204")
                .add("appid", "newevecam")
                .add("id", id)
                .add("gender", gender)
                .add("cnt", count + "")
                .add("level", level)
                .build();
        postFormBody("noticeProc.php", form, callback);
    }

    public void requestEvent(String id, String gender, String level, ResponseCallback callback) {
        // Sends no auth key, locale or version fields, only the app id, the caller's id, gender,
        // level and a login mode.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("gender", gender)
                .add("login_mode", "google")
                .add("level", level)
                .build();
        postFormBody("eventProc.php", form, callback);
    }

    public void getReviewScore(String peerId, ResponseCallback callback) {
        // The id comes from MyApplication.getAppKey rather than a parameter, so the caller chooses
        // only the peer. No app id or auth key is sent.
        FormBody form = new FormBody.Builder()
                .add("id", MyApplication.getAppKey(this.context))
                .add("peer_id", peerId)
                .build();
        postFormBody("getReviewScore.php", form, callback);
    }

    public void getReviewList(String id, ResponseCallback callback) {
        // Sends a single field, the caller's id. Like every call here, it still travels encrypted
        // inside q.
        FormBody form = new FormBody.Builder()
                .add("id", id)
                .build();
        postFormBody("getReviewList.php", form, callback);
    }

    // ==================== 기타 API ====================

    public void setUserLike(String id, String peerId, ResponseCallback callback) {
        // Posted to videoBoardProc.php rather than friendProc.php, with type set_user_like and
        // both ids from the caller.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("peer_id", peerId)
                .add("type", "set_user_like")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("videoBoardProc.php", form, callback);
    }

    public void getInappItemClone(ResponseCallback callback) {
        // No account id is sent. The request carries only the app id, auth key, login mode, type
        // get_inapp_item_clone and the device fields.
        FormBody form = new FormBody.Builder()
                .add("login_mode", "google1204")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "get_inapp_item_clone")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("pointProc.php", form, callback);
    }

    // ==================== 포인트 히스토리 API ====================

    public void getPointHistory(String id, int page, ResponseCallback callback) {
        // page is an int converted to decimal text, and the account goes in myId, as in payChat,
        // which posts to the same endpoint.
        FormBody form = new FormBody.Builder()
                .add("type", "get_history")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", id)
                .add("page", page + "")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("pointProc.php", form, callback);
    }

    // ==================== 선물 API ====================

    public void sendGift(String type, String code, ResponseCallback callback) {
        // The caller picks the action through type and supplies code. No account id is added,
        // unlike sendGiftToUser, which adds the app key as id.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", type)
                .add("code", code)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("giftProc.php", form, callback);
    }

    // ==================== 출석체크 API ====================

    public void requestAttendance(String id, ResponseCallback callback) {
        // No type field is sent; attendanceProc.php receives only the caller's id and the common
        // fields.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("attendanceProc.php", form, callback);
    }

    // ==================== 좋아요/친구 API ====================

    public void getFriendList(String id, String condition, String page, String stype, ResponseCallback callback) {
        // condition, page and stype are forwarded as strings. Here page is already text, unlike
        // the int pages of getChatRoomList and getPointHistory.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("type", "get_list")
                .add("condition", condition)
                .add("page", page)
                .add("stype", stype)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("friendProc.php", form, callback);
    }

    public void addFriend(String id, String peerId, ResponseCallback callback) {
        // addFriend, deleteFriend, blockFriend and clearBlockList all post to friendProc.php and
        // differ only in type and in the fields that identify the entry.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "add")
                .add("id", id)
                .add("peer_id", peerId)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("friendProc.php", form, callback);
    }

    public void deleteFriend(String id, String peerId, ResponseCallback callback) {
        // Same fields as addFriend, with type delete.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "delete")
                .add("id", id)
                .add("peer_id", peerId)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("friendProc.php", form, callback);
    }

    public void clearBlockList(String no, ResponseCallback callback) {
        // Identifies the entry only by the caller's no, sent as ind, with no account id at all.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "block_clear")
                .add("ind", no)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("friendProc.php", form, callback);
    }

    // ==================== 그룹 메신저 API ====================

    public void sendGroupMessage(String myId, String target1, String target2, String message, ResponseCallback callback) {
        // Two target ids and the message go to pointProc.php with type group_msg, so this is
        // handled on the same endpoint as the point operations.
        FormBody form = new FormBody.Builder()
                .add("type", "group_msg")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", myId)
                .add("target1", target1)
                .add("target2", target2)
                .add("message", message)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("pointProc.php", form, callback);
    }

    // ==================== 헬프데스크 API ====================

    public void writeHelpDesk(String id, String title, String content, String email, ResponseCallback callback) {
        // Sends the device model and Android release together with the user's title, content and
        // reply email.
        FormBody form = new FormBody.Builder()
                .add("type", "write")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("title", title)
                .add("content", content)
                .add("email", email)
                .add("hp_model", Build.MODEL)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("helpDeskProc.php", form, callback);
    }

    // ==================== 환급 API ====================

    public void getCashBackSetting(String myId, ResponseCallback callback) {
        // Requests the cash-back settings for myId from refundProc.php with type
        // get_cash_back_setting.
        FormBody form = new FormBody.Builder()
                .add("type", "get_cash_back_setting")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", myId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("refundProc.php", form, callback);
    }

    public void getRefundList(String myId, ResponseCallback callback) {
        // Same fields as getCashBackSetting, with type get_list.
        FormBody form = new FormBody.Builder()
                .add("type", "get_list")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", myId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("refundProc.php", form, callback);
    }

    public void requestRefund(String myId, String requestPoint, String bank, String account, String name, String jumin1, String jumin2, String tel, ResponseCallback callback) {
        // Each personal and bank detail is sent as its own field exactly as given, inside the
        // encrypted q. requestPoint stays text, and jumin1 and jumin2 are forwarded unchanged.
        FormBody form = new FormBody.Builder()
                .add("type", "request_refund")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", myId)
                .add("requestPoint", requestPoint)
                .add("bank", bank)
                .add("account", account)
                .add("name", name)
                .add("jumin1", jumin1)
                .add("jumin2", jumin2)
                .add("tel", tel)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("refundProc.php", form, callback);
    }

    public void getRefundInfo(String myId, ResponseCallback callback) {
        // Same fields as getRefundList, with type get_refund_info.
        FormBody form = new FormBody.Builder()
                .add("type", "get_refund_info")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", myId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("refundProc.php", form, callback);
    }

    // ==================== 선물 API ====================

    public void sendGiftToUser(String type, String code, String phone, ResponseCallback callback) {
        // Differs from sendGift: it adds the phone argument as mdn and the app key as id, and it
        // sends no uuid field.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", type)
                .add("code", code)
                .add("mdn", phone)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("id", MyApplication.getAppKey(this.context))
                .build();
        postFormBody("giftProc.php", form, callback);
    }

    // ==================== FCM 푸시 API ====================

    public void sendFcmPush(String type, String nickname, String appKey, String callKind, String point, String peerId, ResponseCallback callback) {
        // Besides the nickname and caller id given as arguments, the profile image, sex and age
        // come from MyApplication when this method runs. peerId becomes friendUserId, and point is
        // forwarded as text.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", type)
                .add("callnickname", nickname)
                .add("calluserid", appKey)
                .add("callkind", callKind)
                .add("calluserimg", MyApplication.getProfileImageUrl())
                .add("callusersex", MyApplication.getSex())
                .add("calluserage", MyApplication.getAge())
                .add("friendUserId", peerId)
                .add("point", point)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("fcmProc.php", form, callback);
    }

    // ==================== 친구 차단 API ====================

    public void blockFriend(String id, String peerId, ResponseCallback callback) {
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "block")
                .add("id", id)
                .add("peer_id", peerId)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("friendProc.php", form, callback);
    }

    // ==================== 채팅 전송 API ====================

    public void sendChatMessage(String id, String peerId, String type, String pay, String content, String peerNick, ResponseCallback callback) {
        // The caller's type travels as kind and pay as pay_type, while the type field is fixed to
        // send. peerNick is included only in this variant.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("type", "send")
                .add("kind", type)
                .add("pay_type", pay)
                .add("peer_id", peerId)
                .add("content", content)
                .add("peerNick", peerNick)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    // ==================== 영상 전송 API ====================

    public void sendVideoMessage(String id, String peerId, String type, String pay, String content, ResponseCallback callback) {
        // Same fields as sendChatMessage except peerNick, posted to videoProc.php instead of
        // chatProc.php.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("type", "send")
                .add("kind", type)
                .add("pay_type", pay)
                .add("peer_id", peerId)
                .add("content", content)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("videoProc.php", form, callback);
    }

    public void receiveVideoCall(String peerid, String nickname, String appKey, String roomId, String callKind, String mode, ResponseCallback callback) {
        // Uses the app key as this device's id and sends the appKey argument as calluserid. roomId
        // becomes videosockid and mode is sent as kind, with type fixed to receive.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "receive")
                .add("kind", mode)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("id", MyApplication.getAppKey(context))
                .add("calluserid", appKey)
                .add("videosockid", roomId)
                .add("callnickname", nickname)
                .add("callkind", callKind)
                .add("peerid", peerid)
                .build();
        postFormBody("videoProc.php", form, callback);
    }

    // ==================== 영상 평가/신고 API ====================

    public void insertChatReview(String wId, String wNic, String rId, String rNic, String review, String rating, String roomId, String time, String callType, ResponseCallback callback) {
        // Sends no app id, auth key or device fields. The rating goes as stars, and the room id,
        // duration and call type go as v_roomid, v_seconds and v_mode.
        FormBody form = new FormBody.Builder()
                .add("w_id", wId)
                .add("w_nic", wNic)
                .add("r_id", rId)
                .add("r_nic", rNic)
                .add("review", review)
                .add("stars", rating)
                .add("v_roomid", roomId)
                .add("v_seconds", time)
                .add("v_mode", callType)
                .build();
        postFormBody("insertChatReview.php", form, callback);
    }

    public void insertChatReport(String myId, String myNic, String myGender, String peerId, String peerNic, String peerGender, String report, String reason, String roomId, String time, String callType, ResponseCallback callback) {
        // Uses the review's shape, adds both genders, and keeps reason and report as separate
        // fields.
        FormBody form = new FormBody.Builder()
                .add("w_id", myId)
                .add("w_nic", myNic)
                .add("w_sex", myGender)
                .add("r_id", peerId)
                .add("r_nic", peerNic)
                .add("r_sex", peerGender)
                .add("r_reason", reason)
                .add("r_report", report)
                .add("v_roomid", roomId)
                .add("v_seconds", time)
                .add("v_mode", callType)
                .build();
        postFormBody("insertChatReport.php", form, callback);
    }

    // ==================== 위치/푸시 키 API ====================

    public void updateLocation(String location, String city1, String city2, String lng, String lat, ResponseCallback callback) {
        // Concatenating with an empty string turns a null location, city1 or city2 into the
        // four-letter text null instead of leaving it null. lng and lat are passed directly, and
        // the id is the app key.
        FormBody form = new FormBody.Builder()
                .add("type", "update_location")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", MyApplication.getAppKey(this.context))
                .add("location", "" + location)
                .add("city1", "" + city1)
                .add("city2", "" + city2)
                .add("longitude", lng)
                .add("latitude", lat)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void sendFcmKey(String key, ResponseCallback callback) {
        // Sends the given push key under type fcmkey to videoProc.php, with the app key as id.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "fcmkey")
                .add("pkey", key)
                .add("id", MyApplication.getAppKey(this.context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("videoProc.php", form, callback);
    }

    // ==================== 설정/계정 API ====================

    public void saveVideoSetting(String allow, ResponseCallback callback) {
        // allow travels as kind, with type video, to settingProc.php; the id comes from the app
        // key.
        FormBody form = new FormBody.Builder()
                .add("type", "video")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("kind", allow)
                .add("id", MyApplication.getAppKey(this.context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("settingProc.php", form, callback);
    }

    public void leaveAccount(String id, ResponseCallback callback) {
        // Sends type leave_id to accountProc.php with the caller's id.
        FormBody form = new FormBody.Builder()
                .add("type", "leave_id")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("accountProc.php", form, callback);
    }

    public void sendCrashLog(String id, String log, ResponseCallback callback) {
        // A null id is replaced by before_login, so a crash reported before an account id exists
        // is still sent with a fixed placeholder.
        String userId = id == null ? "before_login" : id;
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", userId)
                .add("log", log)
                .add("hp_model", Build.MODEL)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("sendCrashLog.php", form, callback);
    }

    // ==================== 알림 API ====================

    public void getJjimList(String id, ResponseCallback callback) {
        // The getNotiAreaList.php calls choose their action through type. The two list queries
        // include appid, while the delete calls send only id, peer_id or type.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("type", "jjim_list")
                .build();
        postFormBody("getNotiAreaList.php", form, callback);
    }

    public void deleteJjim(String id, String peerId, ResponseCallback callback) {
        // Removes one entry by peerId, with type jjim_delete; no app id or auth key is sent.
        FormBody form = new FormBody.Builder()
                .add("id", id)
                .add("peer_id", peerId)
                .add("type", "jjim_delete")
                .build();
        postFormBody("getNotiAreaList.php", form, callback);
    }

    public void getVideoRequestList(String id, ResponseCallback callback) {
        // Same shape as getJjimList, with type video_req_list.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("type", "video_req_list")
                .build();
        postFormBody("getNotiAreaList.php", form, callback);
    }

    public void deleteVideoRequest(String id, String peerId, ResponseCallback callback) {
        // Same shape as deleteJjim, with type video_req_delete.
        FormBody form = new FormBody.Builder()
                .add("id", id)
                .add("peer_id", peerId)
                .add("type", "video_req_delete")
                .build();
        postFormBody("getNotiAreaList.php", form, callback);
    }

    public void deleteAllVideoRequests(String id, ResponseCallback callback) {
        // Sends only the id and type video_req_delete_all, with no peer, so it covers every
        // request for that id.
        FormBody form = new FormBody.Builder()
                .add("id", id)
                .add("type", "video_req_delete_all")
                .build();
        postFormBody("getNotiAreaList.php", form, callback);
    }

    // ==================== 채팅방 나가기 API ====================

    public void leaveChatRoom(String id, String peerId, ResponseCallback callback) {
        // Sends type chat_room_out for a single peer; leaveAllChatRooms uses chat_room_out_all
        // without a peer.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("peer_id", peerId)
                .add("type", "chat_room_out")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    // ==================== 읽음 수 API ====================

    public void getReadCount(String id, ResponseCallback callback) {
        // Sends the id as myId, whereas the other chatProc.php calls use id.
        FormBody form = new FormBody.Builder()
                .add("type", "getReadCount")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("myId", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    // ==================== 인스톨 레퍼러 로그 API ====================

    public void logInstallReferrer(String pid, ResponseCallback callback) {
        // time is the current moment formatted by CommonUtils with the pattern yyyyMMddHHmmss. No
        // auth key is sent, and pid is forwarded unchanged.
        FormBody form = new FormBody.Builder()
                .add("pid", pid)
                .add("appid", "newevecam")
                .add("time", CommonUtils.getFormattedDate("yyyyMMddHHmmss"))
                .add("androidversion", Build.VERSION.RELEASE)
                .add("account_email", CommonUtils.getGoogleAccount(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("lang", Locale.getDefault().toString())
                .add("hp_model", Build.MODEL)
                .add("app_version", CommonUtils.getAppVersionName(context))
                .build();
        postFormBody("installReferrerLog.php", form, callback);
    }

    // ==================== 풍선 API ====================

    public void payBalloon(String type, String kind, String senderId, String receiverId, String balloonCount, ResponseCallback callback) {
        // The caller supplies both type and kind. The sender and receiver ids go as sendId and
        // receiveId, and balloonCount stays text.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", type)
                .add("kind", kind)
                .add("sendId", senderId)
                .add("receiveId", receiverId)
                .add("balloon_count", balloonCount)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("balloonProc.php", form, callback);
    }

    // ==================== 영상 콜 포인트 API ====================

    public void payVideoCallPoint(String type, String peerId, String roomId, int missCount, ResponseCallback callback) {
        // times is missCount plus one, so 0 is sent as 1 and 2 as 3. The app key goes as outId and
        // peerId as inId. Unlike payCall, no locale, version or uuid fields are sent.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "pay_call_vpoint")
                .add("call_type", type)
                .add("outId", MyApplication.getAppKey(this.context))
                .add("inId", peerId)
                .add("room_id", roomId)
                .add("times", (missCount + 1) + "")
                .build();
        postFormBody("pointVideoProc.php", form, callback);
    }

    public void payCall(String type, String peerId, String roomId, int missCount, ResponseCallback callback) {
        // Same count rule as payVideoCallPoint, with type pay_call and the ids sent as sendId and
        // receiveId. It also includes the locale, version and device UUID.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "pay_call")
                .add("call_type", type)
                .add("sendId", MyApplication.getAppKey(this.context))
                .add("receiveId", peerId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("room_id", roomId)
                .add("times", (missCount + 1) + "")
                .build();
        postFormBody("pointVideoProc.php", form, callback);
    }

    public void updateVideoState(String type, String peerId, String roomId, String res, String chatType, String procTime, ResponseCallback callback) {
        // type videostate_v2 is fixed, and the caller's type goes as kind. res, chatType and
        // procTime are forwarded as req_res, chat_type and proc_time.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("type", "videostate_v2")
                .add("kind", type)
                .add("peerid", peerId)
                .add("id", MyApplication.getAppKey(this.context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .add("room_id", roomId)
                .add("req_res", res)
                .add("chat_type", chatType)
                .add("proc_time", procTime)
                .build();
        postFormBody("videoProc.php", form, callback);
    }

    // ==================== 인앱결제 API ====================

    public void purchaseItem(String signature, String purchaseInfo, ResponseCallback callback) {
        // peer_id and result are always sent empty. signature and purchaseInfo are forwarded
        // unchanged to purchaseProcClone.php, with the app key as id.
        FormBody form = new FormBody.Builder()
                .add("login_mode", "google1204")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", MyApplication.getAppKey(this.context))
                .add("peer_id", "")
                .add("type", "purchase")
                .add("result", "")
                .add("signature", signature)
                .add("purchase_info", purchaseInfo)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("purchaseProcClone.php", form, callback);
    }

    // ==================== 채팅방 전체 관리 API ====================

    public void readAllChatRooms(String id, ResponseCallback callback) {
        // Sends type chat_room_read_all for the caller's id, covering every room at once.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("type", "chat_room_read_all")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }

    public void leaveAllChatRooms(String id, ResponseCallback callback) {
        // Same fields as readAllChatRooms, with type chat_room_out_all.
        FormBody form = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.getAuthKey())
                .add("id", id)
                .add("type", "chat_room_out_all")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", CommonUtils.getAppVersionName(context))
                .add("uuid", CommonUtils.getDeviceUuid(context))
                .build();
        postFormBody("chatProc.php", form, callback);
    }
}
