/*
 * Answers questions about the device's connection and telephony state: whether the active network
 * is Wi-Fi, mobile or connected, which operator is in use, and whether the device looks like an
 * emulator or a real phone. Each check catches its own exceptions and logs them. Most checks then
 * return false; isEmulator instead moves on to its Build property tests.
 */
package net.valrivio.sail.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;

public class NetworkUtil {
	public static boolean isWifiConnected(Context ctx){
		try {
			ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		    // The type name is compared against WIFI without regard to case, and with no active
		    // network the result is false.
		    if(activeInfo != null && "WIFI".equalsIgnoreCase(activeInfo.getTypeName())) {
		    	return true;
		    }
		} catch(Exception e) {
			Logger2.logError(e);
		}
	    return false;
	}

	public static boolean isNetworkAvailable(Context ctx){
		try {
			ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			// An active network that is still connecting counts as unavailable.
			return activeInfo != null && activeInfo.isConnected();
		} catch(Exception e) {
			Logger2.logError(e);
		}
		return false;
	}

	public static boolean isMobileNetwork(Context ctx){
		try {
			ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			return activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} catch(Exception e) {
			Logger2.logError(e);
		}
		return false;
	}
	
	/**
	 * is korean carrier (mcc:450, mnc:8) ?
	 */
	public static boolean isKoreanCarrier(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Network Operator
			String networkOperator = manager.getNetworkOperator();
			if (networkOperator != null && networkOperator.length() > 0) {
				// The operator string is split into its first three characters and the rest; for
				// example, "45008" gives mcc 450 and mnc 8, while a string shorter than three
				// characters throws and is logged.
				int mcc = Integer.parseInt(networkOperator.substring(0, 3));
				int mnc = Integer.parseInt(networkOperator.substring(3));

				Logger2.log("mcc = " + mcc + ", mnc = " + mnc);

				if(mcc == 450 && mnc == 8) {
					return true;
				}
			}
		} catch(Exception e) {
			Logger2.logError(e);
		}
		
		return false;
	}
	
	public static boolean isEmulator(Context ctx){
		try {
			TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// A reported country of us together with an empty line number counts as an emulator;
			// if telephony access throws, the Build property checks below still run.
			if("us".equals(manager.getNetworkCountryIso()) && TextUtils.isEmpty(manager.getLine1Number())) {
				return true;
			}
		} catch (Throwable e) {
			Logger2.logError(e);
		}
		// One matching build property is enough, including an empty board name or a fingerprint
		// containing generic.
		if ("google_sdk".equals(Build.PRODUCT) 
				|| "sdk".equals(Build.PRODUCT) // sdk
				|| "sdk_x86".equals(Build.PRODUCT) // sdk x86.. 
				|| "vbox86p".equals(Build.PRODUCT)
				|| "chromium".equals(Build.BRAND)
				|| Build.FINGERPRINT.contains("generic")
				|| "".equals(Build.BOARD)
				|| "nox".equals(Build.PRODUCT)
				|| "nox".equals(Build.SERIAL)
				|| "nox".equals(Build.BOARD)
				) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns false if a listed superuser/file manager package is installed or the
	 * phone number or network operator looks invalid.
	 */
	public static boolean isGenuinePhone(Context ctx){
		
		// Installation is tested by lookup: getApplicationInfo throws NameNotFoundException for a
		// package that is not installed, which is logged, and the loop goes on.
		for (String pkg : new String[] { "com.koushikdutta.superuser", "com.cyanogenmod.filemanager" }) {
            try {
				if (GlobalApplication.appContext.getPackageManager().getApplicationInfo(
                    pkg, PackageManager.GET_META_DATA) != null) {
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger2.log("pkg " + pkg + " is not installed.");
			}
		}
		
		try {
			TelephonyManager telMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service, an empty number, or a number shorter than ten
			// characters fails the check.
			String phoneNo = (telMgr != null) ? telMgr.getLine1Number() : null;
			if(TextUtils.isEmpty(phoneNo) || phoneNo.length() < 10){
				return false;
			}
			
			// A number ending in eight zeros also fails the check.
			if(phoneNo.endsWith("00000000")){
				return false;
			}
			
			String operator = telMgr.getNetworkOperator();
			if(TextUtils.isEmpty(operator)){
				return false;
			}
			
			String operatorName = telMgr.getNetworkOperatorName();
			if(TextUtils.isEmpty(operatorName)){
				return false;
			}
			
			String isoCountry = telMgr.getNetworkCountryIso();
			// A network country of cn, in any letter case, fails the check.
			if("cn".equalsIgnoreCase(isoCountry)){
				return false;
			}
			
		} catch(Throwable e) {
			Logger2.logError(e);
			// Any exception, including a SecurityException when the permission to read the phone
			// number is missing, counts as not genuine.
			return false;
		}
		
		return true;
	}

}
