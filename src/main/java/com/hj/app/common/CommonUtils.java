/*
 * Static helpers used across the app for device identity, connectivity, storage paths, distance
 * text, file copying, keyboard hiding and number formatting. The methods are independent, except
 * that getDeviceUuid builds on getDeviceModel and capitalize, and getDistanceText builds on
 * distanceMeters and the home coordinates held by MyApplication. Most lookups catch their own
 * exceptions and return a fixed fallback value instead of throwing.
 */
package com.hj.app.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CommonUtils {
    public static String getAppVersionName(Context context)  {
        // Stays empty when the package cannot be found.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Drops every UTF-16 surrogate char, high (D800-DBFF) or low (DC00-DFFF). Characters outside
     * the Basic Multilingual Plane, such as most emoji, are therefore removed entirely. Null in
     * gives null out.
     */
    public static String removeSurrogates(String src) {

        if (src == null)
            return null;
        StringBuffer strbuf = new StringBuffer();
        int srcLen = src.length();
        for (int i = 0; i < srcLen; i++) {
            char c = src.charAt(i);
            if ('\ud800' <= c && c <= '\udbff' || '\udc00' <= c
                    && c <= '\udfff') {
            } else {
                strbuf.append(c);
            }
        }
        return strbuf.toString();
    }

    public static String getDeviceUuid(Context context) {
        try {
            String model = getDeviceModel();
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE the id is a fixed prefix plus the model, so one device can
            // yield a different id once the permission is granted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "NOT_IME_" + model;
            }

            final String tmDevice, tmSerial;

            // Concatenating with "" turns a null from either getter into the text "null", so
            // hashCode below cannot throw.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();

            // The most significant half is the model's hash. The least significant half puts the
            // device id hash in the upper 32 bits and ORs in the SIM serial hash.
            UUID deviceUuid = new UUID(model.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            String deviceId = deviceUuid.toString();
            return deviceId;

        } catch (Exception e) {
            return "TABLET";
        }
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // If the model already starts with the manufacturer name (e.g. manufacturer "acme", model
        // "acme-x"), only the capitalized model is returned. Otherwise the result is
        // "Manufacturer-model".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "-" + model;
        }
    }

    public static String getImei(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "NOT_IMEI";
            }

            // Can itself be null; only the permission check and exceptions produce "NOT_IMEI".
            return tm.getDeviceId();
        } catch (Exception e) {
            return "NOT_IMEI";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // True only when the mobile or Wi-Fi network reports connected; other network types are
        // not checked.
        if ((mobileInfo != null && mobileInfo.isConnected())
                || (wifiInfo != null && wifiInfo.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each failure path returns its own fixed string, so callers can tell apart a missing
     * permission, a null manager or empty number, and an outer exception.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "00000000000";
                }
                try {
                    String phoneNumber = tMgr.getLine1Number();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        return phoneNumber;
                    }

                } catch (Exception e) {
                }
            }

            return "11111111111";
        } catch (Exception e) {

            return "22222222222";
        }
    }

    /**
     * Prefers the account cached in MyApplication. Otherwise it returns the first account of type
     * "com.google", or an empty string when there is none or the lookup throws.
     */
    public static String getGoogleAccount(Context context) {
        try {
            String googleAccount = MyApplication.getGoogleAccount();
            if (!TextUtils.isEmpty(googleAccount)) {
                return googleAccount;
            }

            Account[] accounts = AccountManager.get(context).getAccounts();


            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    return account.name;
                }
            }

            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    public static String getImageSavePath(Context context, String new_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String state = Environment.getExternalStorageState();
        String path;

        // Uses an evecamera folder on mounted external storage, falling back to the app's private
        // data directory. The folder is created if missing, and new_id plus ".jpg" is appended.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = Environment.getExternalStorageDirectory().getPath() + "/evecamera/";
        } else {
            path = context.getApplicationInfo().dataDir + "/";
        }

        File imgPath = new File(path);
        if (!imgPath.exists()) {
            imgPath.mkdirs();
        }

        return path + new_id + ".jpg";

    }

    public static boolean isActivityOnTop(Context context, int depthIndex, Class<?> activityClass) {
        if (activityClass == null)
            return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Fetches up to depthIndex + 1 tasks, but only the top activity of the first one is
        // compared with the class name.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(depthIndex + 1);
        ActivityManager.RunningTaskInfo taskInfo = taskList.get(0);
        ComponentName componentName = taskInfo.topActivity;
        String className = activityClass.getName();
        return className.equals(componentName.getClassName());
    }

    public static String getFormattedDate(String formatString) {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        // Uses the default locale and time zone.
        return new SimpleDateFormat(formatString).format(date);
    }

    /**
     * Uses Location.distanceTo on two throwaway Location objects; the provider names are only
     * labels.
     */
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        Location locationA = new Location("point A");

        locationA.setLatitude(lat1);
        locationA.setLongitude(lng1);

        Location locationB = new Location("point B");

        locationB.setLatitude(lat2);
        locationB.setLongitude(lng2);

        float distance = locationA.distanceTo(locationB);

        return distance;
    }

    private static String capitalize(String text) {
        // Null, empty, or already-uppercase text is returned unchanged.
        if (TextUtils.isEmpty(text) || Character.isUpperCase(text.charAt(0))) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static String getDistanceText(Context context, double lat_c, double lon_c) {
        double lat_home = 0.0;
        double lon_home = 0.0;

        try {
            // A missing or unparsable home coordinate gives the "unknown" text.
            lat_home = Double.valueOf(MyApplication.getLatitude());
            lon_home = Double.valueOf(MyApplication.getLongitude());
        } catch (Exception e) {

            return context.getResources().getString(R.string.unknown);
        }

        float dist_km = distanceMeters(lat_home, lon_home, lat_c, lon_c) / 1000;


        // Either point at exactly 0,0 counts as unset. Worked examples: 0.45 km gives "450m"; 0.95
        // km falls through and rounds to "1km"; 12.6 km gives "13km"; 420 km gives the "300km"
        // over text; beyond 500 km gives "unknown".
        if (dist_km > 500 || dist_km < 0 || (lat_c == 0.0 && lon_c == 0.0) || (lat_home == 0.0 && lon_home == 0.0)) {
            return context.getResources().getString(R.string.unknown);
        } else if (dist_km > 300) {
            String str_over_distance;
            str_over_distance = "300km " + context.getResources().getString(R.string.over);
            return str_over_distance;
        } else if (dist_km >= 0 && dist_km <= 0.9) {
            return Math.round(dist_km * 1000) + "m";
        }

        return Math.round(dist_km) + "km";
    }
    
    public static boolean isDebuggable(Context c) {
		PackageManager pm = c.getPackageManager();
		boolean debuggable = false;
		try {
		ApplicationInfo appinfo = pm.getApplicationInfo(c.getPackageName(), 0);
		// True when FLAG_DEBUGGABLE is set in the installed application info.
		debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
		/*debuggable variable will remain false*/
		}
		return debuggable;
	}
    
    /**
     * True only when every byte was written. A file that cannot be opened or any IO error gives
     * false, and the input stream is closed either way.
     */
    public static boolean copyFile(File inFile, File outFile) {
		boolean result = false;
		try {
			InputStream in = new FileInputStream(inFile);
			try {
				result = writeStream(in, outFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	private static boolean writeStream(InputStream in, File outFile) {
		try {
			OutputStream out = new FileOutputStream(outFile);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				// read returns -1 at end of stream; a zero-length read just writes nothing and
				// loops.
				while ((len = in.read(buf)) >= 0) {
					out.write(buf, 0, len);
				}
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
	
	public static void hideKeyboard(Activity a) {
		
		// Does nothing for a null activity or when no view has focus, since the window token comes
		// from the focused view.
		if (a == null)
			return;
		
		InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && a.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	public static String formatNumber(long input) {
		// Groups digits in threes using the default locale's separator, e.g. 1234567 gives
		// "1,234,567" in an English locale.
		return new DecimalFormat("#,###").format(input);
	}
}
