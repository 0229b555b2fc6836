/*
 * Decides whether PSService needs starting, and keeps its settings in a private preferences file:
 * the push server url and the last run time. The run time is stored as second-precision text and
 * compared against PSService.checkservicetime seconds.
 */
package com.velvelia.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PSInit {

	private static String PSPrefs = "PSService";
	private static String DateFormat = "yyyy-MM-dd HH:mm:ss";
	private static String DefaultPSUrl = "http://www.push-host.example/Scripts/PushService/";

	// called by the game: keep the push server's url and start the service
	public static void Init(Context context, String psurl){
		// commit writes synchronously, so the url is stored before the service is started.
		prefs(context).edit().putString("psurl", psurl).commit();
		PSStartService(context);
	}

	// start PSService unless it is alive
	public static void PSStartService(Context context){
		// An empty or unparsable run time makes checktimediff false, so the service starts when no
		// run has been recorded.
		if(!checktimediff(GetLastRunTime(context), currentdatetime(context), PSService.checkservicetime)){
			Log.d(PSService.LOG_TAG, "PSInit.PSStartService");
			context.startService(new Intent(context, PSService.class));
		}
	}

	public static String GetPSUrl(Context context){
		return prefs(context).getString("psurl", DefaultPSUrl);
	}

	public static String currentdatetime(Context context){
		return new SimpleDateFormat(DateFormat, Locale.US).format(new Date());
	}

	public static void SetLastRunTime(Context context, String lastrundate){
		prefs(context).edit().putString("lastruntime", lastrundate).commit();
	}

	public static String GetLastRunTime(Context context){
		return prefs(context).getString("lastruntime", "");
	}

	// true while currdate is less than seconds after lastrundate
	public static boolean checktimediff(String lastrundate, String currdate, int seconds){
		try{
			// Locale.US keeps the digits the same whatever the device locale, so text written by
			// currentdatetime parses back here.
			SimpleDateFormat format = new SimpleDateFormat(DateFormat, Locale.US);
			long diff = format.parse(currdate).getTime() - format.parse(lastrundate).getTime();
			// Example: with seconds 900, a gap of 899 s gives 899000 < 900000, so true; exactly
			// 900 s gives false. The long literal keeps the product out of int range.
			return diff < seconds * 1000L;
		}
		catch(Exception e){
			return false;
		}
	}

	private static SharedPreferences prefs(Context context){
		return context.getSharedPreferences(PSPrefs, Context.MODE_PRIVATE);
	}
}
