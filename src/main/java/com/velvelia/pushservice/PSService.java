/*
 * Runs a background loop that, every 45 minutes during the 17:00–19:59 local hour window,
 * downloads a list of notification records from a configured push server and rebroadcasts each one
 * as an Intent to installed packages. The loop thread is started once by onStartCommand; it shares
 * static wake lock, Wi‑Fi and error state with the static helpers, which other code can also call.
 * PSRunApp re-arms an alarm to PSBootReceiver and can set PSError, which ends the loop. getPSData
 * parses the server reply, may query a group list and a store-page summary per record, then sends
 * the broadcasts. PSSendStatistic reports one event to Google Analytics on its own thread.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class PSService  extends Service {

	static final String LOG_TAG = "psvpush_UnityPlugin";
	private boolean isRunning = false;
	/**
	 * Set only by PSRunApp when its time check fails; nothing in this class clears it, so once
	 * true every later loop in this process exits before its first tick.
	 */
	private static boolean PSError = false;
	/**
	 * Length of one loop tick: 15 ticks of 180 s give 45 minutes, the same span as the watchdog
	 * alarm PSRunApp sets.
	 */
	private static long updateTime = 180*1000; // 180sec
	static int checkservicetime = 900;
	/**
	 * Starts at 14 so the first tick after the thread starts raises it to 15 and runs the fetch
	 * check after a single sleep. Being static, the count carries over to a later service instance
	 * in the same process.
	 */
	private static int count = 14;
	private String PSURL;
	
	private String android_id = "";
	
	private static String secretKey = "YOUR_SECRET_KEY"; // for md5 sum
	private static String PSGetData = "psgetdata.php?"; // get data
	private static String PSGetGroup = "psgetgroup.php?"; // get data after group
	private static String PSGetPMData = "psgetpmdata.php?q=https://play.google.com/store/apps/details?id="; // get store page data
	private static String ACTION_WATCHDOG_OF_SERVICE = "com.velvelia.pushservice.PSBootReceiver"; // receiver alive service
	private static boolean TurnOnLog = false;

	private static boolean resconnect = false;
	
	/**
	 * Assigned at the start of the loop thread; checkturnonwifistate and backupwifistate read it,
	 * so they need that thread to have run first.
	 */
	private static WifiManager currwifi;
	private static Boolean currwifistate = null; // saved by checkturnonwifistate until backupwifistate sets it back
	
	
	/**
	 * A Thread object can be started only once, which is why onStartCommand guards start() with
	 * isRunning.
	 */
	Thread PSServiceTask = new Thread(new Runnable() {		
		@Override
		@SuppressLint("Wakelock")
		public void run() {
			Context currContext = getApplicationContext();
			currwifi = (WifiManager)  getSystemService(Context.WIFI_SERVICE);
			String currdate = PSInit.currentdatetime(currContext);
			PSInit.SetLastRunTime(currContext, currdate);
			// Arms the 45-minute watchdog alarm and may set PSError, in which case the while
			// condition below is false at once and the thread goes straight to stopSelf.
			PSRunApp(getApplicationContext(),true,45*60*1000); //45min. repeat
			while(isRunning && !PSError){
				boolean locked = false; // the wake lock is released by the tick that acquired it
				try {		
					Thread.sleep(updateTime);
					// Takes the wake lock only while the screen is off, so the tick's work
					// continues if the CPU would otherwise sleep.
					locked = PSCheckLock(currContext);
					if (locked) {
						wl.acquire();
					}		
					count++;
					currdate = PSInit.currentdatetime(currContext);
					PSInit.SetLastRunTime(currContext, currdate);
					Log.d(LOG_TAG, "PSService.run currcount=" + count);
					// Because count is reset to 0 only inside this branch, the fetch check runs on
					// every 15th tick, e.g. ticks 15, 30, 45 after start.
					if(count>=15){
						if(isRunning && !PSError){							
							int currhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
							Log.d(LOG_TAG, "PSService.run currhour=" + currhour);
							count = 0;
							// Hours 17, 18 and 19 qualify; a check falling outside that window is
							// skipped and the next one comes 45 minutes later.
							if(currhour>=17 & currhour<20) {
								resconnect = checkturnonwifistate();
								PSURL = PSInit.GetPSUrl(currContext);
								
								String pslocale = "en";
								try{ // get local for language
					                 pslocale = Locale.getDefault().getLanguage();
								}
					            catch(Exception e){
					            }
								// The server receives the device id, language and an MD5 of those
								// two joined with secretKey, in that exact order; changing the
								// order changes the hash.
								String hash = MD5Sum(android_id + pslocale + secretKey);	
								String query_url = PSURL + PSGetData + "psaid=" + android_id + "&pslocale=" + pslocale + "&hash=" + hash;
								String psencoding = "UTF-8";
	            			 	resconnect = getPSData(psencoding, query_url,PSURL,pslocale); // get and use data from Push Service
		            			resconnect = backupwifistate();
							}
						}
						else {
							if (locked) {
								wl.release();
							}
							break;
						}
					}
					if (locked) {
						wl.release();
					}	
				}  catch (Exception e) {
				  resconnect = backupwifistate();
				  if (locked) {
					 wl.release();
				  }		
				  e.printStackTrace();
				}
			}
			// Reached when isRunning or PSError ends the loop or the else branch breaks out of it.
			stopSelf();	
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		// Used both as the psaid query value and inside every request hash.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if(TurnOnLog){Log.d(LOG_TAG,"android_id=" + android_id);}
	}

	public int onStartCommand(Intent intent, int flags, int startId){
		if(TurnOnLog){Log.d(LOG_TAG, "PSService.onStartCommand.Start ok");}		
		readFlags(flags);
		// isRunning is an instance field, so a new service instance created after onDestroy gets a
		// fresh thread and starts it.
		if(!isRunning){ // a later start command finds the task running
			isRunning = true;
			PSServiceTask.start();	
		}
		// The system does not recreate the service after killing it; restarting relies on the
		// alarm to PSBootReceiver that PSRunApp arms.
		return START_NOT_STICKY;
	}
	
	/**
	 * Only logs the redelivery and retry flags; it changes no state.
	 */
	void readFlags(int flags){
		 if((flags&Service.START_FLAG_REDELIVERY)==Service.START_FLAG_REDELIVERY){
			 if(TurnOnLog){Log.d(LOG_TAG, "START_FLAG_REDELIVERY");}
		 }
	     if((flags&Service.START_FLAG_RETRY)==Service.START_FLAG_RETRY){
	    	 if(TurnOnLog){Log.d(LOG_TAG, "START_FLAG_RETRY");}
	     }
	}
	
	static PowerManager pm;
	static PowerManager.WakeLock wl;
	@SuppressLint("NewApi")
	public static boolean PSCheckLock(Context context){ //return true if phone is lock
		boolean res = false;
		try{
			if(pm==null){
			 pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			}
			if(!pm.isScreenOn()){
				if(wl==null){
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,LOG_TAG);
				}
				res = true;
			}
			else{
				res = false;
			}
		}
		catch(Exception e){
			if(TurnOnLog){Log.d(LOG_TAG, "PSService.PSCheckLock Exception: " + e);}
		}
		if(TurnOnLog){Log.d(LOG_TAG, "PSService.PSCheckLock.ok");}
		return res;
	}
	
	public static boolean checkturnonwifistate(){
		try{
			// Stores the pre-change state; backupwifistate only acts while this is non-null.
			currwifistate = currwifi.isWifiEnabled();
			if(TurnOnLog){Log.d(LOG_TAG, "PSService.checkturnwifistate CHECK: " + currwifistate);}
			if(!currwifistate){
				currwifi.setWifiEnabled(true);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(TurnOnLog){Log.d(LOG_TAG, "PSService.checkturnwifistate SET: " + currwifi.isWifiEnabled());}
		// The returned value is whether Wi‑Fi is enabled now, not whether this call changed it.
		return currwifi.isWifiEnabled();
	}
	
	public static boolean backupwifistate(){
		// Makes a second restore, or a restore with no prior save, a no-op returning false.
		if(currwifistate == null){ // no saved state to set back
			return false;
		}
		try{
			currwifi.setWifiEnabled(currwifistate);
			// Cleared after restoring so a later restore call does not switch Wi‑Fi again.
			currwifistate = null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}	
		if(TurnOnLog){Log.d(LOG_TAG, "PSService.checkturnwifistate SET: " + currwifi.isWifiEnabled());}
		return currwifi.isWifiEnabled();
	}
	
	@SuppressLint({ "InlinedApi", "Wakelock" })
	public static void PSRunApp(Context context, boolean set, int timeout){

		boolean locked = PSCheckLock(context);
		if (locked) {
			wl.acquire();
		}		
		
		Intent intent = new Intent();
	    intent.setAction(ACTION_WATCHDOG_OF_SERVICE);
		intent.setClass(context, PSBootReceiver.class);
	    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
	    // a new alarm replaces the pending one and cancel finds it.
	    PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	
	    if (set) {    
	        am.set(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis()+timeout , pintent);
	    }
	    else {
	        am.cancel(pintent);
	    }	
	
		// Action "PSService." plus this package name, with pushid 0 and an empty muid, the same
		// extras layout getPSData uses.
		String ssintpm = "PSService." + context.getPackageName();
		Intent ssint = new Intent();
		ssint.setAction(ssintpm);
		ssint.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		ssint.putExtra("pushid", 0);
		ssint.putExtra("muid", "");
		
		if(TurnOnLog){Log.d(LOG_TAG, "PSService.PSRunApp.rerun");}
		context.sendBroadcast(ssint);
		
		String lastrundate = PSInit.GetLastRunTime(context);
		String currdate = PSInit.currentdatetime(context);

		// When PSInit.checktimediff returns false, the lock is released before stopping the
		// service, and PSError stops the loop thread at its next condition check.
		if(!PSInit.checktimediff(lastrundate,currdate,checkservicetime)){
			if (locked) {
				wl.release();
			}
			context.stopService(new Intent(context, PSService.class));	
			PSError = true;
			Log.d(LOG_TAG, "PSService.PSServiceTask.longsleeprerun");
			
		}
		else{
	    if (locked) {
			wl.release();
		}	
		}

	}
	
	@SuppressLint({ "UseValueOf", "InlinedApi", "Wakelock" })
	public static void PSSendStatistic(Context context,String psuid, String psdata, int id,String PropertyID, String ClientID){
		final Context SendContext = context;
		final String SendPsuid = psuid;
		final int Sendid = id;
		final String SendPropertyID = PropertyID;
		final String SendClientID = ClientID;
		
		Thread PSSendStatisticTask = new Thread(new Runnable() { 
			
			@Override
			public void run() {
				boolean locked = false;
				try{
					locked = PSCheckLock(SendContext);
					if (locked) {
						wl.acquire();
					}
				//send statistic
					String pslocale = "en";
					try{ // get local for language
		                 pslocale = Locale.getDefault().getLanguage();
					}
		            catch(Exception e){
		            }
					String BundleID = SendContext.getPackageName();
					String titleCat = "PSService";
					String titleAction = "ShowNotification: " + Sendid;
					// The event records category "PSService", action "ShowNotification: " plus id,
					// label psuid, plus the language and package name.
					String sendurl = "http://www.google-analytics.com/collect?v=1&tid=" + SendPropertyID + "&cid=" + SendClientID + "&t=event&ec=" +
							         titleCat + "&ea=" + titleAction + "&el=" + SendPsuid + "&ul=" + pslocale + "&an=" + BundleID + 
								     "&aid=" + BundleID + "&qt=2500&z=185";
					URL sendpsurl = new URL(sendurl); 
					// Rebuilding through the multi-argument URI constructor quotes characters that
					// are illegal in a URI, such as the space in "ShowNotification: 7".
					URI sendpsuri = new URI(sendpsurl.getProtocol(), sendpsurl.getUserInfo(), sendpsurl.getHost(), sendpsurl.getPort(), sendpsurl.getPath(),sendpsurl.getQuery(), sendpsurl.getRef());
					HttpURLConnection sendconnect = (HttpURLConnection) sendpsuri.toURL().openConnection();
					sendconnect.setRequestMethod("GET");
					sendconnect.setConnectTimeout(20000); // 20sec
					sendconnect.setReadTimeout(20000); // 20sec
					sendconnect.connect();
					// Reading the response code makes the request complete; the body is not read.
					sendconnect.getResponseCode();
					sendconnect.disconnect();
					
					if (locked) {
						wl.release();
					}	
					
				}
				catch(Exception e) {
					if (locked) {
						wl.release();
					}					
					if(TurnOnLog){Log.d(LOG_TAG,"PSSendStatistic.ERROR: " + e );}	
					// A failed report also restores any saved Wi‑Fi state.
					resconnect = backupwifistate();
				}
			}
		});
	PSSendStatisticTask.start();	
	}
	
	@SuppressLint({ "UseValueOf", "InlinedApi" })
	public boolean getPSData(String _encoding,String _url, String PSURL,String pslocale) {
			
		try {
			URL url = new URL(_url);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(20000); // 20sec
			connect.setReadTimeout(45000); // 45sec
			connect.connect();
			int status = connect.getResponseCode();
			// Any other status skips parsing and returns false without an exception.
			if (status == 200 || status == 201) {
				BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream(), _encoding));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");			
					}
				} finally {
					br.close();
				}
				
				String httpanswer = sb.toString();
				if(TurnOnLog){Log.d(LOG_TAG, "PSService.getPSdata Point01");}
				if(TurnOnLog){Log.d(LOG_TAG, "PSService.getPSdata.httpanswer=" + httpanswer + " \nlength=" + httpanswer.length());}
				connect.disconnect();
				if(httpanswer.length()>0){
					String[] notifarrayall = httpanswer.split("\n");
					// String.split never returns null, so processing always continues to the loop.
					if(notifarrayall==null){
						return false;
					}
					
					int nalength = notifarrayall.length;
					
					Intent[] PushIntent = new Intent[nalength]; 
					int[] d_pushid = new int[nalength];
					String[] d_gamepackage = new String[nalength];
					String[] d_muid = new String[nalength];
					String[] d_title = new String[nalength];
					String[] d_text = new String[nalength];
					String[] d_url = new String[nalength]; 
					String[] d_version = new String[nalength]; //min version game
					int[] d_flag = new int[nalength];
					String[] d_small_icon_name = new String[nalength];
					String[] d_group = new String[nalength];
					String[] pspermission = new String[nalength];
					String[] d_newstitle = new String[nalength];
					String[] d_newsimg = new String[nalength];
					String[] d_newsdescr = new String[nalength];
					boolean[] sendpsnotif = new boolean[nalength];
					String[] newsgamepackage = new String[nalength];
					for (int s = 0; s < nalength; s++) {
					  	sendpsnotif[s] = true;
						// Fields 0 and 7 are parsed as integers; fields 1–6, 8 and 9 lose their
						// last character, e.g. "abcX" becomes "abc", and an empty field throws.
						String[] currentnotif = notifarrayall[s].split(";");	
						try{
							d_pushid[s] = Integer.valueOf(currentnotif[0]); 	
						}
						catch(Exception e){
							d_pushid[s] = 0;
							if(TurnOnLog){Log.d(LOG_TAG, "PSService.getPSdata.pushid=" + currentnotif[0] + "Error");}
						}
						d_gamepackage[s] = currentnotif[1].substring(0, currentnotif[1].length()-1); 
						d_muid[s] = currentnotif[2].substring(0, currentnotif[2].length()-1);				
						d_title[s] = currentnotif[3].substring(0, currentnotif[3].length()-1);
						d_text[s] = currentnotif[4].substring(0, currentnotif[4].length()-1);
						d_url[s] = currentnotif[5].substring(0, currentnotif[5].length()-1);
						d_version[s] = currentnotif[6].substring(0, currentnotif[6].length()-1); //min version game
						try{
							d_flag[s] = Integer.valueOf(currentnotif[7]); 
						}
						catch(Exception e){
							// A flag that is not a number becomes 2, which does not select the
							// group branch.
							d_flag[s] = 2;
						}
						d_small_icon_name[s] = currentnotif[8].substring(0, currentnotif[8].length()-1);
						d_group[s] = currentnotif[9].substring(0, currentnotif[9].length()-1);
					
					    pspermission[s] = "";
						newsgamepackage[s] = "";
						// Group records start out unsent and become sendable only if one of the
						// listed packages is installed.
						if(d_flag[s] == 1 && d_group[s].length()>0){ //select in group
							if(TurnOnLog){Log.d(LOG_TAG, "PSService. Point02");}
							// The news package is taken from the url field after its first 20
							// characters; a shorter url throws StringIndexOutOfBoundsException.
							newsgamepackage[s] = d_url[s].substring(20, d_url[s].length());
							sendpsnotif[s] = false;
							// The group hash joins the device id, group name and secretKey in that
							// order.
							String group_hash = MD5Sum(android_id + d_group[s] + secretKey);	
							String group_query_url = PSURL + PSGetGroup + "psaid=" + android_id + "&psgroup=" + d_group[s]  + "&hash=" + group_hash;
							URL group_url = new URL(group_query_url);
							
							HttpURLConnection group_connect = (HttpURLConnection) group_url.openConnection();
							group_connect.setRequestMethod("GET");
							group_connect.setConnectTimeout(20000); // 20sec
							group_connect.setReadTimeout(45000); // 45sec
							group_connect.connect();
							int group_status = group_connect.getResponseCode();
							if (group_status == 200 || group_status == 201) {
								BufferedReader group_br = new BufferedReader(new InputStreamReader(group_connect.getInputStream(), _encoding));
								StringBuilder group_sb = new StringBuilder();
								String group_line;
								try {
									while ((group_line = group_br.readLine()) != null) {
										group_sb.append(group_line + "\n");			
									}
								} finally {
									group_br.close();
								}
								
								String group_httpanswer = group_sb.toString();
								group_connect.disconnect();
								if(group_httpanswer.length()>0){
									// The first character of the reply is dropped before splitting
									// into one package per line.
									String[] group_notifarrayall = group_httpanswer.substring(1, group_httpanswer.length()).split("\n");
									if(group_notifarrayall.length>=1){
										String[] group_gamepackage = new String[group_notifarrayall.length];
										int g=0;
										// Stops at the first installed package, which then becomes
										// the record's target package and broadcast action.
										while((!sendpsnotif[s]) & g<group_notifarrayall.length){
											group_gamepackage[g] = group_notifarrayall[g];
											if(PSReceiver.isPackageInstalled(getApplicationContext(), group_gamepackage[g])){
												pspermission[s] = "PSService." + group_gamepackage[g];
												d_gamepackage[s] = group_gamepackage[g]; 
												sendpsnotif[s] = true;
											}
											g++;
										}
									}
									else{
										pspermission[s] = "PSService." + getApplicationContext().getPackageName(); //other
										d_small_icon_name[s] = "small_icon_notify";
										if(d_group[s].equals("0")){
											sendpsnotif[s] = true;
										}
									}
								}
							}
						}
						else{							
						// A record for a package that is not installed is still processed but
						// never broadcast.
						if(!PSReceiver.isPackageInstalled(getApplicationContext(), d_gamepackage[s])){ //check installed
								sendpsnotif[s] = false;
							}					
							pspermission[s] = "PSService." + d_gamepackage[s];
							newsgamepackage[s] = d_gamepackage[s];
						}
						if(TurnOnLog){Log.d(LOG_TAG, "PSService. Point03");}
						//find info for news about this application on google play
						String news_url = PSURL + PSGetPMData + newsgamepackage[s] + "&hl=" + pslocale;
						// Two specific hosts are redirected to another fixed host for this request
						// only.
						if(PSURL.equals("http://test-host.example/PushService/") || PSURL.equals("http://test-host.example/PushService/Test/")){ // test servers use the default url
							news_url = "http://www.push-host.example/Scripts/PushService/" + PSGetPMData + newsgamepackage[s] + "&hl=" + pslocale;
						}
						
						URL newsurl = new URL(news_url);
						HttpURLConnection psnewsconnect = (HttpURLConnection) newsurl.openConnection();
						psnewsconnect.setRequestMethod("GET");
						psnewsconnect.setConnectTimeout(20000); // 20sec
						psnewsconnect.setReadTimeout(30000); // 30sec
						psnewsconnect.connect();
			    	    int statusnews = psnewsconnect.getResponseCode();
			    	    if (statusnews == 200 || statusnews == 201) {
			    	    	if(TurnOnLog){Log.d(LOG_TAG, "PSService. Point04");}
							BufferedReader brnews = new BufferedReader(new InputStreamReader(psnewsconnect.getInputStream(),"UTF-8"));
							StringBuilder sbnews = new StringBuilder();
							String linenews;
							try {
								while ((linenews = brnews.readLine()) != null) {
								    sbnews.append(linenews + "\n");
								}
							} finally {
								brnews.close();
							}
							String httpanswer_news = sbnews.toString();
							psnewsconnect.disconnect();
							if(httpanswer_news.length()>0){
								// Expects at least three lines: title, image and description;
								// fewer throws ArrayIndexOutOfBoundsException.
								String[] notifarraynews = httpanswer_news.split("\n");
								String[] newsdata = new String[notifarraynews.length];
								for (int n = 0; n < notifarraynews.length; n++) {
									if(notifarraynews[n].length()>1){
										// Each line loses its last character, then "<p>" and
										// "<br>" become newlines and "</p>" is removed; lines of
										// length 0 or 1 become empty.
										newsdata[n]=notifarraynews[n].substring(0, notifarraynews[n].length()-1);
										newsdata[n]=newsdata[n].replace("<p>", "\n");
										newsdata[n]=newsdata[n].replace("</p>", "");
										newsdata[n]=newsdata[n].replace("<br>", "\n");
									}
									else{
										newsdata[n]="";
									}
								
								}
								
								d_newstitle[s] = newsdata[0].trim();

								
								// Drops the first two characters of the image line when it is
								// longer than two, e.g. "xyabc" becomes "abc".
								if(newsdata[1].length()>2){
									d_newsimg[s] = newsdata[1].substring(2, newsdata[1].length()).trim();
								}
								else{
									d_newsimg[s] = newsdata[1].trim();
								}
								
								d_newsdescr[s] = newsdata[2].trim();
							}
						}
						if(TurnOnLog){Log.d(LOG_TAG, "PSService. Point05");}
							// If the news request failed, the news extras are sent as null.
							if(sendpsnotif[s]){
							if(TurnOnLog){Log.d(LOG_TAG, "PSService. Point06");}
							PushIntent[s] = new Intent();
							PushIntent[s].setAction(pspermission[s]);
							PushIntent[s].addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							PushIntent[s].putExtra("pushid", d_pushid[s]);
							PushIntent[s].putExtra("gamepackage", d_gamepackage[s]);
							PushIntent[s].putExtra("muid", d_muid[s]);
							PushIntent[s].putExtra("title", d_title[s]);
							PushIntent[s].putExtra("text", d_text[s]);
							PushIntent[s].putExtra("url", d_url[s]);
							PushIntent[s].putExtra("version", d_version[s]);
							PushIntent[s].putExtra("flag", d_flag[s]);						
							PushIntent[s].putExtra("s_icon", d_small_icon_name[s]);
							PushIntent[s].putExtra("vibrate", true);
							PushIntent[s].putExtra("sound", false);
							PushIntent[s].putExtra("lights", false);
							PushIntent[s].putExtra("newstitle", d_newstitle[s]);
							PushIntent[s].putExtra("newsimg",  d_newsimg[s]);
							PushIntent[s].putExtra("newsdescr", d_newsdescr[s]);
							PushIntent[s].putExtra("group", d_group[s]);
							
							// Sent as an implicit broadcast so that any receiver registered for
							// the action gets it, stopped packages included through
							// FLAG_INCLUDE_STOPPED_PACKAGES.
							sendBroadcast(PushIntent[s]);
						}	
					}
				}
			}			
			connect.disconnect();
		}
		catch (MalformedURLException e) {
			if(TurnOnLog){Log.d(LOG_TAG, "PSService.ERROR MalformedURLException: " + e);}		
		} catch (IOException e) {
			if(TurnOnLog){Log.d(LOG_TAG, "PSService.ERROR IOException: " + e);}	
		}
		// Every path ends here, so the result is always false.
		return false;
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters; getBytes uses the platform default
	 * charset.
	 */
	private static String MD5Sum(String strforconvert) {
	    MessageDigest messageDigest = null;
	    byte[] digest = new byte[0];
	    try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(strforconvert.getBytes());
			digest = messageDigest.digest();
	    } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    BigInteger bigInt = new BigInteger(1, digest);
	    String md5Hex = bigInt.toString(16);
	    // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints 31 digits
	    // and gets one "0" prepended.
	    while (md5Hex.length() < 32) {
	        md5Hex = "0" + md5Hex;
	    }
	    return md5Hex;
	}
	
	@Override
	public void onDestroy() {
		// The loop sees this only after its current sleep ends, since the thread is not
		// interrupted, so one more tick may still run.
		isRunning = false;
		super.onDestroy();
	}
}
