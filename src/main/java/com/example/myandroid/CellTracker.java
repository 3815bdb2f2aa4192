package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class CellTracker extends MapActivity {
	
	private static final String LOG_TAG = "CellTracker";

	// compile-time flags for optional features
	
	private static final boolean bAlwaysCenterFlag = true;		// adjustable menu choice
	private static final boolean bBackgroundFlag = false;		// background operation
	private static final boolean bCellWriteFlag = true;			// test data output file
	private static final boolean bConvertLatLonFlag = true;		// convert lat/lon format
	private static final boolean bDebugFlag = true;				// generate debugging messages
	private static final boolean bDecodeNmeaFlag = true;		// decode NMEA sentences from NmeaListener	
	private static final boolean bDecodeSignalStrength = true;	// decode fields of SignalStrength
	private static final boolean bEnableNetworkFlag = true;	// request Network Location
	private static final boolean bExitOnLowBatteryFlag = true;	// exit if battery low
	private static final boolean bGpsLogFlag = false;			// generate GPS and NMEA messages 
	private static final boolean bGpsWriteFlag = true;			// test data output file
	private static final boolean bKeepScreenOn = true;			// keep the screen on
	private static final boolean bNmeaLogFlag = false;			// generate NMEA messages from NmeaListener
	private static final boolean bNmeaWriteFlag = true;			// test data output to NMEA
	private static final boolean bShowSatellites = true;		// display satellite info when available from GPS 
	private static final boolean bShowZoomLevel = false;		// display actual zoom level
	private static final boolean bSpinnerFlag = true;			// show spinner for most displays
	private static final boolean bVerboseFlag = false;			// make output operator-friendly
	
	// initialization/runtime adjustable flags
	private boolean bBaseCoordinateFlag;						// CDMA base station coordinates are valid
	
	private static final int max_rows_per_file = 5000;			// start new file() every N rows
	
	// selectable location update settings
	private static final int shortMinTime = 1000; 				// short minimum update time (msec)
	private static final int longMinTime = 10000;				// long minimum update time (msec)
	private static final float smallMinDistance = 2;			// small minimum update distance (meters)
	private static final float largeMinDistance = 20f;			// large minimum update distance (meters)

	private static final int defaultZoom = 16;					// default map zoom level

	private static final int mPercentageMin = 12;				// battery percentage that forces exit
	
	// rotating spinner displays
	private static final String[] mSpinner = {"|","/","-","\\"};
	
	// menu identifiers
	/**
	 * These must stay final with constant initializers, because onOptionsItemSelected uses them as
	 * case labels.
	 */
	public        final  int    iSave            = Menu.FIRST;		// menu identifier: FIRST = 1
	public        final  int    iExit            = Menu.FIRST + 1;	// menu identifier: FIRST + 1 = 2
	public        final  int    iMapView         = Menu.FIRST + 2;	// menu identifier: FIRST + 2 = 3
	public        final  int    iSatellite       = Menu.FIRST + 3;	// menu identifier: FIRST + 3 = 4
	public        final  int    iCenterView      = Menu.FIRST + 4;	// menu identifier: FIRST + 4 = 5
	public        final  int    iDontCenter      = Menu.FIRST + 5;	// menu identifier: FIRST + 5 = 6
	public        final  int    iSmallStep       = Menu.FIRST + 6;	// menu identifier: FIRST + 6 = 7
	public        final  int    iLargeStep       = Menu.FIRST + 7;	// menu identifier: FIRST + 7 = 8
	public        final  int    iShortTime       = Menu.FIRST + 8;	// menu identifier: FIRST + 8 = 9
	public        final  int    iLongTime        = Menu.FIRST + 9;	// menu identifier: FIRST + 9 = 10

	// adjustable GPS settings via menu, initialized to desired values
	private 	  int    minTime = shortMinTime;
	private 	  float  minDistance = smallMinDistance;
	private 	  boolean bCenterView = bAlwaysCenterFlag;

	private 	  TextView txtMessage1 = null;
	private 	  TextView txtMessage2 = null;
	private 	  TextView txtMessage3 = null;
	private 	  TextView txtMessage4 = null;
	private 	  TextView txtMessage5 = null;
	private 	  TextView txtMessage6 = null;
	private 	  TextView txtMessage7 = null;
	private 	  String   message_def = null; 
	private 	  String   message     = null; 

	// MainLayout is the top level Layout of this application.
	private ViewGroup vwgMainLayout = null; // top level MainLayout
	
	/** Persistent storage for simple settings information */			
	private SharedPreferences mPrefs = null;		// preferences

	private TelephonyManager mTelephonyManager = null;
	private boolean bTelephonyListenerEnabled = false;

	/** Phone info for the app */			
	private int mPhoneType = TelephonyManager.PHONE_TYPE_NONE;		// phone type 0=NONE 1=GSM 2=CDMA 3=SIP
	
	private String mNetworkOperator = "";		// MCC + MNC from NetworkOperator
	private String mNetworkOperatorName = "";	// Alpha-Long Name from NetworkOperator
	private String mSimOperator = "";			// from SimOperator
	private String mSimOperatorName = "";		// from SimOperator
	private int mMCC = -1;						// Mobile Country Code Id
	private int mMNC = -1;						// Mobile Network Code Id
	private String mSdkVersionRelease = null;
	private int mSdkVersionInt;
	private boolean mPhoneGsmFlag = false;		// set accordingly
	private boolean mSignalGsmFlag = false;		// set from SignalStrength
	private boolean mIsGsmLte = false;
	private boolean mIsLte = false;
	private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

	private int SID    	= 0;
	private int NID     = 0;
	private int BID     = 0;
	private int bsLat = Integer.MAX_VALUE;		// Basestation Latitude
	private int bsLon = Integer.MAX_VALUE;		// Basestation Longitude
	private int cdmaDbm = 0;
	private int cdmaEcio = 0;
	private int PSC  	= 0;
	private int LAC  	= 0;
	private int CID  	= 0;
	private int gsmSignalStrength = 0;
	private int gsmBitErrorRate = 0;
	private int evdoDbm = 0;
	private int evdoEcio = 0;
	private int evdoSnr = 0;
	private boolean bGpsFlag = false;
	private boolean bWiFi = false;
	private String sVoiceType = "";

	private ConnectivityManager mConnectivityManager = null;

	private int lteSignalStrength = -1;	// artificially initialized to "invalid"
	private int lteRsrp = -1;			// artificially initialized to "invalid"
	private int lteRsrq = -1;			// artificially initialized to "invalid"
	private int lteRssnr = -1;			// artificially initialized to "invalid"
	private int lteCqi = -1;			// artificially initialized to "invalid" 
	
	/** LocationManager info for the app */
	private String sNLT = null;
	private String sNLS = null;

	private LocationManager mLocationManager = null;
	private boolean mLocationManagerEnabled = false;

	private double mLatitude = 0;
	private double mLongitude = 0;
	private double mAltitude = 0;				// meters
	private float mAccuracy = 0;				// meters
	private float mSpeed = 0;					// meters/second
	private float mBearing = 0;					// 0 = north
	private long mTime = 0;
	private String mProvider = "none";

	private int mZoom = 0;
	private int mZoomOld = 0;

	private long cTime = 0;			// timestamp for onCellLocationChanged
	private long sTime = 0;			// timestamp for onSignalStrengthChanged
	private long nTime = 0;			// timestamp for onDataConnectionStateChanged
	private long gTime = 0;			// timestamp for onLocationChanged

	// Initialize PowerManager to default.
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock wLock = null;
	private boolean wakeLockEnabled    = false;				// only TRUE while in active use 
	
	private boolean bGpsListening = false;
	private boolean bNmeaListening = false;

	private File sdCard = null;

	// DataFile objects
	private File fDir = null;
	private FileOutputStream dataCellOut = null;		// Cell Data Output FileStream
	private FileOutputStream dataGpsOut = null;			// GPS Data Output FileStream
	private int cell_row_id = 0;
	private int cell_row_count = 0;
	private int gps_row_id = 0;
	private int gps_row_count = 0;
	private String outCellFilename = null;
	private String outGpsFilename = null;

	// counters for rotating spinners onScreen
	private int cCount = 0;
	private int sCount = 0;
	private int nCount = 0;
	private int gCount = 0;
	private int bCount = 0;
	private int lCount = 0;
	private int fCount = 0;

	private int iHealth;
	private int iPlugged;
	private int iStatus;
	private int iLevel;
	private int iScale;
	private int iLat;
	private int iLon;
	private float fVoltage;
	private float fTemperature;
	private int mPercentage;
	private int mConnectionState;
	private String sTechnology;
	
	// number of satellites from GpsStatus
	private int iFirstFixTime = -1;
	private int xSatellites = 0;
	private int nSatellites = 0;
	private int xSatellitesOld = 0;
	private int nSatellitesOld = 0;
	
	// Information from NMEA messages
	private int tSatellites = 0;
	private int vSatellites = 0;

	private boolean bCellWriteBusy = false;
	private boolean bGpsWriteBusy = false;
	
	// mapping capability
	private MapView mapView = null;
	private MapController mController = null;
	private MyLocationOverlay mOverlay = null;
	private boolean bOverlayEnabled = false;
	private GeoPoint mPoint = null;

	// saved display lines
	private String str1Saved = "";
	private String str2Saved = "";
	private String str4Saved = "";
	private String str5Saved = "";
	
	// Object allows for reflection
	private Reflect mReflect = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        logI("******************************************** onCreate");
		logD("in [onCreate()]... " + savedInstanceState);

		// These values are overwritten by restoreState in onResume, so preferences win over the
		// bundle.
		if (savedInstanceState != null) 
		    recoverInstanceState(savedInstanceState);

        setContentView(R.layout.main);
		
		// save MainLayout pointer as ViewGroup
		vwgMainLayout = (ViewGroup) findViewById(R.id.layout_main);

		// initialize Preferences to have a value to set later
		mPrefs = getPreferences(MODE_PRIVATE);

		initialize();	// initialize text views
		
		setupManagers();
		
		getPhoneInfo();
		
		getNetworkInfo();

		setupMapView();
		
		// onResume repeats this check. Either call opens the files only when no stream is open.
		if (dataCellOut == null)
			setupCellFile();
		
		if (dataGpsOut == null)
			setupGpsFile();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mReflect = new Reflect(this);
    }
    
	/**
	 * MapActivity requires this; no route is drawn.
	 */
	public boolean isRouteDisplayed() {
		return false;
	}

	public boolean isLocationDisplayed() {
		return true;
	}

	private void setupMapView() {
		logD("in [setupMapView()]...");
		mapView = (MapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mController = mapView.getController();
		mOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(mOverlay);
    }
	
	// init the overlay
	private void initOverlay(boolean runFirstFlag) {
		logD("in [initOverlay()]...");
		if (!bOverlayEnabled) {
			mOverlay.enableMyLocation();
			bOverlayEnabled = true;
		}

		if (runFirstFlag) {
			// on the first fix, move to the location and apply the saved zoom
			mOverlay.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
					mController.animateTo(mOverlay.getMyLocation());
					mZoomOld = mapView.getZoomLevel();
					if (mZoomOld != mZoom) {
					    mController.setZoom(mZoom);
					    logW("Adjusting zoom " + mZoomOld + " -> " + mZoom);
					    mZoomOld = mZoom;
					}
				}
			});
		}
	}

	// return yyyyMMdd_kkmmss string for the current time
	private String makeStringFromTime() {
		return (String) DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis());
	}

	// return File Object Pointer to root level of designated app directory 
	private File makeAppDir()
	{
		// mkdirs returns false when the directory already exists; the File is returned either way.
		if (sdCard == null)
			sdCard = Environment.getExternalStorageDirectory();

		File fDir;
		
		String dirName = sdCard.getAbsolutePath()+"/"+sAppDirectory;
		fDir = new File(dirName);
		if (fDir.mkdirs())
			logI("Made new directory " + dirName);
		return fDir;
	}
	
	// file name for output is fixed, with date and time info appended
	private static final String sAppDirectory = "CellTracker";
	private static final String sCellFilename = "cell_data";
	private void setupCellFile()
	{
		if (dataCellOut == null) {

			logD("in [setupCellFile()]...");
			outCellFilename = sCellFilename + "_" + makeStringFromTime() + ".csv";
			
			if (fDir == null)
				fDir = makeAppDir();

			File file = new File(fDir, outCellFilename);
			
			try {
				dataCellOut = new FileOutputStream(file);
				logD("Opened: " + fDir + "/" + outCellFilename);
			} catch (IOException e) {
				dataCellOut = null;
				logE("File open failed: e " + e);
			}

			// The header goes through writeCellString and is not counted. cell_row_count therefore
			// holds data rows only.
			cell_row_count = 0;		// reset the count for this file
			if (dataCellOut != null) {
				writeCellString(makeCellHeadline());
			}
		}
	}

	// file name for output is fixed, with date and time info appended
	private static final String sGpsFilename = "gps_data";
	private void setupGpsFile()
	{
		if (dataGpsOut == null) {

			logD("in [setupGpsFile()]...");
			outGpsFilename = sGpsFilename + "_" + makeStringFromTime() + ".csv";
			
			if (fDir == null)
				fDir = makeAppDir();

			File file = new File(fDir, outGpsFilename);			
			
			try {
				dataGpsOut = new FileOutputStream(file);
				logD("Opened: " + fDir + "/" + outGpsFilename);
			} catch (IOException e) {
				dataGpsOut = null;
				logE("File open failed: e " + e);
			}
			gps_row_count = 0;
		}
	}

	// close the cell data file, log an error on failure
	private void closeCellFile()
	{
		if (dataCellOut != null) {
			try {
				dataCellOut.close();
				logD("Closed: " + fDir + "/" + outCellFilename + " with " + cell_row_count + " rows");
				dataCellOut = null;
			} catch (IOException e) {
				logE("File close failed: e " + e);
	   		}
		}
	}

	// close the GPS data file, log an error on failure
	private void closeGpsFile()
	{
		if (dataGpsOut != null) {
			try {
				dataGpsOut.close();
				logD("Closed: " + fDir + "/" + outGpsFilename + " with " + gps_row_count + " rows");
				dataGpsOut = null;
			} catch (IOException e) {
				logE("File close failed: e " + e);
			}
		}
	}

	private void setupManagers() {
	    
		// Request a Telephony information from the defined Context.
		if (mTelephonyManager == null) {
			mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}
		
		// Request the Connectivity service from the defined Context.
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		}
		
		// Request Location Service from the defined Context.
		if (mLocationManager == null) {
			mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}

		// Request Power Service from the defined Context.
		if (mPowerManager == null) {
			mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		}

		if (wLock == null) {		
			// keep the screen on and wake the device when acquired
			wLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);
		}	
	}


	// get Phone Information
	private void getPhoneInfo() {
		
		if (mTelephonyManager != null) {
			mPhoneType = mTelephonyManager.getPhoneType();
			mPhoneGsmFlag = ( mPhoneType == TelephonyManager.PHONE_TYPE_GSM);
		
			mNetworkOperator = mTelephonyManager.getNetworkOperator();
			mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
			logD("NetworkOperator: " + mNetworkOperator + " NetworkOperatorName: " + mNetworkOperatorName);
			
			mSimOperator = mTelephonyManager.getSimOperator();
			mSimOperatorName = mTelephonyManager.getSimOperatorName();
			logD("SimOperator: " + mSimOperator + " SimOperatorName: " + mSimOperatorName);
	        // Only a six-digit operator code is split, as 3-digit MCC plus 3-digit MNC: "123456"
	        // gives 123 and 456. Any other length leaves both at -1.
	        if (mSimOperator.length() == 6) {
	            mMCC = Integer.parseInt(mSimOperator.substring(0, 3));
	            mMNC = Integer.parseInt(mSimOperator.substring(3, 6));
	        } else {
	            mMNC = mMCC = -1;
	        }
			logD("PhoneType: " + decodePhoneType(mPhoneType) + " MCC: " + mMCC + " MNC: " + mMNC);

			mSdkVersionInt = Build.VERSION.SDK_INT;
			mSdkVersionRelease = Build.VERSION.RELEASE;
			logD("API: " + mSdkVersionInt + " Android: " + mSdkVersionRelease);
			
			mNetworkType = mTelephonyManager.getNetworkType();
			logI("PHONE: " + decodeNetworkType(mNetworkType));

			showLine6(1);	// get the MCC+MNC information
		}
	}

	// get Connectivity Information
	private void getNetworkInfo() {
		
		if (mConnectivityManager != null) {
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
			
			if (netInfo == null)
				logE("netInfo is null");
			else {
				logI(extractNetType(netInfo));
			}
		}
	}

	// return text description from NetworkInfo
	private String extractNetType(NetworkInfo netInfo) {
		// Accepts null, because CONNECTIVITY_ACTION extras may lack network info.
		String s;
		if (netInfo == null)
			s = "null";
		else {
			int dNetType = netInfo.getType();
			String sNetTypeName = netInfo.getTypeName();
			int dNetSubtype = netInfo.getSubtype();
			String sNetSubtypeName = netInfo.getSubtypeName();
			s = "NETTYPE: "+dNetType+": "+sNetTypeName+" "+dNetSubtype+": "+sNetSubtypeName;
		}
		return s;
	}	
	
	// override default Activity Start
	@Override
	public void onStart() {
		logD("in [onStart()]...");
		super.onStart();
	}
	
	// override default Activity Resume/Start
	@Override
	public void onResume() {

		super.onResume();
		logD("in [onResume()]...");

		restoreState();			// preference settings
		
		if (dataCellOut == null ) {
			setupCellFile();
		}

		if (dataGpsOut == null ) {
			setupGpsFile();
		}

		// start all listeners
		startUp();
		
		// watch for system messages
		registerBroadcastReceiver();
	}

	
	// enable all listeners
	private void startUp() {

		// enable TelephonyListener
		if (mTelephonyManager != null && !bTelephonyListenerEnabled) {
			int events = PhoneStateListener.LISTEN_SERVICE_STATE |
					PhoneStateListener.LISTEN_CALL_STATE |
					PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | 
					PhoneStateListener.LISTEN_CELL_LOCATION | 
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

			mTelephonyManager.listen(mPhoneListener, events);
			bTelephonyListenerEnabled = true;
		}

		// enable GPS Listener if not already running
		if (mLocationManager != null && !mLocationManagerEnabled) {
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 
					minTime, 		// min milliseconds
					minDistance, 	// min meters
					mLocationListener);
		
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 
					minTime, // min milliseconds
					minDistance, // min meters
					mLocationListener);
			mLocationManagerEnabled = true;
		}

		// add GpsStatus and NMEA listeners
		if (bDebugFlag && mLocationManager != null) {
			if (!bGpsListening) {
				mLocationManager.addGpsStatusListener(mGpsStatusListener);
				bGpsListening = true;
			}
			if (!bNmeaListening) {
	    		mLocationManager.addNmeaListener(mNmeaListener);
	    		bNmeaListening = true;
			}
		}

		// prevent phone from going to sleep
		if (wLock != null && !wakeLockEnabled) {
			wLock.acquire();
			wakeLockEnabled = true;
		}

		startupOverlay();
}
	
	private void startupOverlay() {
		if (mOverlay != null && !bOverlayEnabled) {
			logD("in [startupOverlay()]...");
			
			initOverlay(true);
			mapView.setEnabled(true);
			mapView.setClickable(true);
			// initOverlay has already enabled the overlay, so this block runs only if that call
			// left the flag false.
			if (!bOverlayEnabled) {
				mOverlay.enableMyLocation();
				bOverlayEnabled = true;
			}
			mapView.setEnabled(true);
			mapView.setClickable(true);
		}
	}

	// enable receipt of system broadcast messages
	private void registerBroadcastReceiver() {
		
		// All six filters share one receiver object. The single unregisterReceiver call in onPause
		// removes all of them.
		registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
		registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
		registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		registerReceiver(mInfoReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	// save settings to Preferences
	private void saveState() {
		
		if ( mPrefs == null ) {
			mPrefs = getPreferences(MODE_PRIVATE);
		}
		
		SharedPreferences.Editor ed = mPrefs.edit();
		
		ed.putInt(cMinTime, minTime);
		ed.putFloat(cMinDistance, minDistance);
		
		// Zoom is read from the live map, so this needs mapView set up by onCreate.
		mZoom = mapView.getZoomLevel();
		ed.putInt(cZoom, mZoom);
		
		// Save settings in the Preferences
		ed.commit();
		
		logW("Saved Preferences: minTime " + minTime + " minDistance " + minDistance + " zoom " +mZoom);
	}

	// restore settings from Preferences
	private void restoreState() {
		
		if ( mPrefs == null ) {
			mPrefs = getPreferences(MODE_PRIVATE);
		}
		
		minTime = mPrefs.getInt				(cMinTime, shortMinTime);
		minDistance = mPrefs.getFloat		(cMinDistance, smallMinDistance);
		
	    // The restored zoom is applied by the first-fix runnable in initOverlay.
	    mZoom = mPrefs.getInt(cZoom, defaultZoom);
		
		logW("Restored Preferences: minTime " + minTime + " minDistance " + minDistance + " zoom " + mZoom);
	}

	private static final String cMinTime = "minTime";
	private static final String cMinDistance = "minDistance"; 
	private static final String cZoom = "zoom";
	
	// recover current device state saved as input Bundle
	private void recoverInstanceState(Bundle stateBundle) 
	{
		minTime 		= stateBundle.getInt	   (cMinTime, shortMinTime);
		minDistance 	= stateBundle.getFloat	(cMinDistance, smallMinDistance);
		
	    mZoom       	= stateBundle.getInt(cZoom, defaultZoom);
		
		logW("Restored Preferences: minTime " + minTime + " minDistance " + minDistance + " zoom " + mZoom);
	    
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		logW("in [onBackPressed()]...");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		logW("in [onRestart()]...");
	}
	
	@Override
	public void onPause() {
		super.onPause();	
	    logD("in [onPause()]...");

		// shutdown all listeners
		shutDown();
	
		// releases Broadcast Receiver
		unregisterReceiver(mInfoReceiver);
		
		// save Preferences		
		saveState();
		return;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		logW("in [onStop()]...");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    logD("in [onDestroy()]...");

	    if (dataCellOut != null) {
	    	closeCellFile();
	    }

	    if (dataGpsOut != null) {
	    	closeGpsFile();
	    }
	    
		// releases all listeners
		shutDown();
		
		// save Preferences		
		saveState();

		logI("******************************************** onDestroy");
	}
	
	// shutdown all listeners
	private void shutDown() {
		
	    // disable TelephonyListener
		if (mTelephonyManager != null && bTelephonyListenerEnabled) {
			mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			bTelephonyListenerEnabled = false;
		}

		// disable GPS Listener
		if (mLocationManager != null && mLocationManagerEnabled) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManagerEnabled = false;
		}

		// remove GpsStatus and NMEA listeners
		if (bDebugFlag && mLocationManager != null) {
			if (bGpsListening) {
				mLocationManager.removeGpsStatusListener(mGpsStatusListener);
				bGpsListening = false;
			}
			if (bNmeaListening) {
	    		mLocationManager.removeNmeaListener(mNmeaListener);
	    		bNmeaListening = false;
			}
		}
		
		// release wake lock
		if (wLock != null && wakeLockEnabled) {
			// The flag is cleared before release, so a repeated shutDown never releases twice.
			wakeLockEnabled = false;
			wLock.release();	// release wake lock to allow sleep
		}
		
		shutDownOverlay();	// stop the location overlay
}	

	// shutdown map
	private void shutDownOverlay() {
		
		if (mOverlay != null && bOverlayEnabled) {

			bOverlayEnabled = false;
			mOverlay.disableMyLocation();
			mapView.setEnabled(false);
			mapView.setClickable(false);
		}
	}
	
	private void recenterPoint() {
		// is center icon at correct place?
	    if (mController != null && mPoint != null 
	    	&& !mPoint.equals(mapView.getMapCenter())) 
		    mController.animateTo(mPoint);
	}

	// return "Y" for true, "N" for false 
	private final String YN(boolean flag) {
		
		return flag ? "Y" : "N";
	}

	// return "Integer.parseInt()" or 0 if string is empty or null
	private final int safeParseInt(String str) {
		// Only null and "" map to 0. Any other non-numeric text throws NumberFormatException,
		// which the NMEA parser catches.
		return (str == null || str.equals("")) ? 0 : Integer.parseInt(str);
	}
	
	// return "Float.parseFloat()" or 0 if string is empty or null
	private final float safeParseFloat(String str) {
		return (str == null || str.equals("")) ? 0 : Float.parseFloat(str);
	}
	
	// return "Double.parseDouble()" or 0 if string is empty or null
	private final double safeParseDouble(String str) {
		return (str == null || str.equals("")) ? 0 : Double.parseDouble(str);
	}

	// decode NMEA angle + hemisphere
	private double parseNmeaAngle(String angle, String hem) {
		double dAngle = 0;
		double dMinutes = 0;
		int nDegrees  = 0;
		int p = 0;

		if (angle.length() < 4)
			dAngle = 0;					// zero angle if string too short
		else {
			// The position of the dot selects the degree digits: 4 means ddmm.mmmm, 5 means
			// dddmm.mmmm. Any other position yields 0, and strings shorter than 4 characters also
			// yield 0.
			p = angle.indexOf(".");
			if (p == 4) {
				nDegrees  = safeParseInt(angle.substring(0, 2));
				dMinutes = safeParseDouble(angle.substring(2));
			}
			else if (p == 5) {
				nDegrees  = safeParseInt(angle.substring(0, 3));
				dMinutes = safeParseDouble(angle.substring(3));
			}
			else {
				nDegrees  = 0;
				dMinutes = 0;
			}
			dAngle = nDegrees + dMinutes/60;
			if (hem.equals("W") || hem.equals("S"))
				dAngle = -dAngle;			// western and southern hemispheres are negative
		}
		return dAngle;
	}

	// decode NMEA date-string to yyyymmdd integer
	private int parseNmeaDate(String date) {
		int yyyymmdd = 0;
		int nDay = 0;
		int nMonth = 0;
		int nYear = 0;
		
		if (date.length() < 6)
			yyyymmdd = 0;
		else {
			nDay  = safeParseInt(date.substring(0, 2));
			nMonth  = safeParseInt(date.substring(2, 4));
			nYear = safeParseInt(date.substring(4, 6));
			// Two-digit years above 62 are placed in the 1900s, the rest in the 2000s. For
			// example, "230394" gives 19940323 and "010112" gives 20120101.
			if (nYear > 62)
				nYear = 1900+nYear;
			else
				nYear = 2000+nYear;

			yyyymmdd = (nYear*100 + nMonth)*100 + nDay;
		}
		return yyyymmdd;
	}
	
	// convert NMEA time-string to milliseconds
	private long parseNmeaTime(String time) {
		long lTime = 0;
		double dSeconds = 0;
		int nHours = 0;
		int nMinutes = 0;
		int nMillis = 0;
		
		if (time.length() < 6)
			lTime = 0;
		else {
			nHours  = safeParseInt(time.substring(0, 2));
			nMinutes  = safeParseInt(time.substring(2, 4));
			dSeconds = safeParseDouble(time.substring(4));	// round to nearest integer millisecond
			nMillis = (int)Math.round(1000*dSeconds);
			// Result is milliseconds since midnight. For example, "123519.5" gives
			// (12*60+35)*60*1000 + 19500 = 45,319,500.
			lTime = ((long)(nHours)*60+nMinutes)*60*1000+nMillis;
		}
		return lTime;
	}

	// convert NMEA altitude + units into meters
	private float parseNmeaHeight(String height, String units) {
		float fHeight = safeParseFloat(height);
		if (units.equals("M")) {}
		else if (units.equals("F"))
			fHeight = (float) (12*fHeight*25.4/1000); // feet to meters
		else {}
		return fHeight;
	}


	private void showZoom() {
		// refresh line 5 when the zoom level changed
		mZoom = mapView.getZoomLevel();
	    if (mZoom != mZoomOld) {
	    	showLine5(false);
	    	mZoomOld = mZoom;
	    }
	}
	
	// show cell identity on line 1
	private void showLine1(boolean bLogFlag) {
		String str1;
		String hexCellId = null;
		int cellId = 0;		
		
		// build str1Saved and log the message
		if (bLogFlag) {
			switch(mPhoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				str1 = "NONE phone has no radio!";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				str1 = "GSM " + PSC + ":" + LAC + ":" + CID;
				cellId = CID;
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				str1 = "SIP";
				break;
		    case TelephonyManager.PHONE_TYPE_CDMA:
		    	str1 = "CDMA " + SID + ":" + NID + ":" + BID;
				if (BID < 1000)	// pad with one space
					str1 += " ";
				cellId = BID;
		    	break;
			default:
				str1 = "PhoneType " + mPhoneType;
				break;
			}

			// -1 is shown as "FFFF". Other ids are shown in hex, padded with a single zero, so 291
			// becomes "123" and then "0123". Ids shorter than three hex digits stay shorter than
			// four.
			if (cellId == -1)
				hexCellId = "FFFF";
			else
				hexCellId = Integer.toHexString(cellId).toUpperCase();
			if (hexCellId.length() < 4)
				hexCellId = "0" + hexCellId;
			str1 += " (" + hexCellId + ")";
			
			str1Saved = str1;
		}
		

		// show ONLY what is saved
		str1 = str1Saved + " (" + cell_row_count + ")";
		// always display spinner
		str1 += " " + mSpinner[cCount & 3];
		
		txtMessage1.setText(str1);
		
		if (bLogFlag)			// _now_ log with spinner appended
			logD(str1);
	}

	// show GSM or CDMA information
	private void showLine2(boolean bLogFlag) {
		String str2;
		
		if (mPhoneGsmFlag) {
			str2 = "GSM ASU " + gsmSignalStrength+ " BER " + gsmBitErrorRate;
		}
		else {
			str2 = "CDMA dBm " + cdmaDbm; 
			if (cdmaDbm > -100)	// pad with one space
				str2 += " ";
			// The value is displayed divided by 10, so -85 shows as -8.5.
			str2 += " EcIo " + (double)cdmaEcio/10;
		}
		
		// always display spinner
		str2 += " " + mSpinner[sCount & 3];

		txtMessage2.setText(str2);
		if (bLogFlag) {
			str2Saved = str2;
		}
	}

	// show EvDo information: SNR & EcIo, separate line as needed
	private void showLine3(boolean bLogFlag) {
		String str3;
		
		str3 = "EvDo dBm " + evdoDbm;
		if (evdoDbm > -100)	// pad with one space
			str3 += " ";
		str3 += " SNR " + evdoSnr;
		if (evdoEcio != -1 && evdoEcio != cdmaEcio)
			str3 += " EcIo " + (double)evdoEcio/10;
		str3 += " " + decodeNetworkType(mNetworkType);

		// always display spinner
		str3 += " " + mSpinner[nCount & 3];

		txtMessage3.setText(str3);
		
		if (bLogFlag)
			logD(str2Saved + " " + str3);

		str2Saved = "";
	}

	// display most recent location provider and lat-lon-alt 
	private void showLine4(boolean bLogFlag) {
		String str4;
		double dLat;
		double dLon;

		if (sNLT == null)
			str4 = mProvider.toUpperCase();
		else
			str4 = sNLT.toUpperCase();

		// Integer division by 10 and then division by 100000 truncates to five decimals. For
		// example, iLat 37422005 becomes 3742200, which shows as 37.422.
		dLat = (double)(iLat/10)/100000;
		dLon = (double)(iLon/10)/100000;
		str4 += " " + dLat + " " + dLon;
		if (bGpsFlag)
			str4 += " " + Math.round(mAltitude);

		// always display spinner
		str4 += " " + mSpinner[gCount & 3];

		txtMessage4.setText(str4);
		if (bLogFlag)
			str4Saved = str4;
	}
	
	// display accuracy, speed, bearing & satellite counts
	private void showLine5(boolean bLogFlag) {
		int iAccuracy;
		int iBearing;
		double dSpeed;

		// When bLogFlag is false, only the satellite counts and spinner are refreshed; the
		// accuracy, speed and bearing text is reused from the last logged fix.
		if (bLogFlag) {
			iAccuracy = (int)mAccuracy;
			
			str5Saved = "R " + iAccuracy;				// range
			if (iAccuracy < 10)
				str5Saved += " ";

			// speed & bearing only for GPS
			if (bGpsFlag) {
				// Speed is truncated to hundredths, so 1.239 m/s shows as 1.23.
				dSpeed = (int)(100*mSpeed)/100.0;
				str5Saved += " vel " + dSpeed;
				if (dSpeed < 10)
					str5Saved += " ";
				iBearing = (int)mBearing;
				str5Saved += " azi " + iBearing;
				if (iBearing < 10)
					str5Saved += "  ";
				else if (iBearing < 100)
					str5Saved += " ";
			}			
		}

		// append satellite counts when known
		String str5 = str5Saved;
		if (nSatellites > 0 || xSatellites > 0)
			str5 += " S " + xSatellites + "/" + nSatellites;
		
		// always display spinner
		str5 += " " + mSpinner[fCount & 3];

		txtMessage5.setText(str5);

		if (bLogFlag) {
			logD(str4Saved+" "+str5);
		}

		str4Saved = "";
	}

	// show operator, base station or LTE information on line 6
	private void showLine6(int infoType) {
		String str6;

		switch(infoType) {
		case 1:						// MCC+MNC operator name
			str6 = "MCC+MNC " + mMCC + ":" + mMNC + " " + mNetworkOperatorName;
			break;
		case 2:						// Base Station conversion
			if (bBaseCoordinateFlag)
				str6 = "BASE " + (double)(Math.round(bsLat/10))/100000 + " " 
					  + (double)(Math.round(bsLon/10))/100000;
			else
				str6 = "BAD " + Integer.toHexString(bsLat).toUpperCase() + " " + Integer.toHexString(bsLon).toUpperCase();
			break;
		case 3:						// Show LTE status
			str6 = "LTE SS " + lteSignalStrength;
			if (lteSignalStrength < 10)				// pad with one space
				str6 += " ";
			str6 += " dBm " + lteRsrp;
			if (lteRsrp > -100)
				str6 += " ";
			if (lteRsrq != -1 || lteRssnr != -1)
				str6 += " " + lteRsrq + " " + lteRssnr;
			str6 += " CQI " + lteCqi;
			break;
		default:
			str6 = "";
			break;
		}
		
		// always display spinner
		str6 += " " + mSpinner[lCount & 3];

		txtMessage6.setText(str6);
		logD(str6);
	}

	// show battery information, log if requested by bLogFlag
	private void showLine7(boolean bLogFlag) {
		String str7;
		switch (iPlugged) {
			case 0: str7 = "BAT "; break;
			case BatteryManager.BATTERY_PLUGGED_AC: str7 = "PWR "; break;
			case BatteryManager.BATTERY_PLUGGED_USB: str7 = "USB "; break;
			default: str7 = "??? "; break;
		}
		str7 += mPercentage + "% " + fVoltage + " V " + fTemperature + " C " + sTechnology;

		// always display spinner
		str7 += " " + mSpinner[bCount & 3];
		
		txtMessage7.setText(str7);
		if (bLogFlag)
			logD(str7);
	}

	// build one CSV row with delta times since each kind of event
	private String makeRow(int iSource) {
		
		int c_dt = 0;
		int s_dt = 0;
		int n_dt = 0;
		int g_dt = 0;

		// A delta stays 0 until its kind of event has happened once. The int cast holds
		// differences up to about 24 days in milliseconds.
		if (cTime != 0)
			c_dt = (int)(mTime - cTime);
		if (sTime != 0)
			s_dt = (int)(mTime - sTime);
		if (nTime != 0)
			n_dt = (int)(mTime - nTime);
		if (gTime != 0)
			g_dt = (int)(mTime - gTime);
		
		StringBuilder strb = new StringBuilder(256);
		// 1. create ROW ID
		strb.append(cell_row_id + "," + iSource + "," + mTime);
		
		// 2. Cell Source data Event
		switch (mPhoneType) {
		// Every case must emit the same column count and order as makeCellHeadline for the same
		// phone type. GSM fills the Cdma_Lat/Cdma_Lon columns with -1,-1.
		case TelephonyManager.PHONE_TYPE_GSM:
			strb.append("," + c_dt  
					+ ","  + PSC
					+ ","  + LAC
					+ ","  + CID
					);
			strb.append(",-1,-1");
			strb.append("," + s_dt  
					+ ","  + gsmSignalStrength 
					+ ","  + gsmBitErrorRate
					);
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			strb.append("," + c_dt
					+ "," + SID
					+ "," + NID
					+ "," + BID
					);
			if (bBaseCoordinateFlag) {
				// Converted coordinates are written in degrees, for example 9,000,000 becomes 9.0.
				// Otherwise the raw values go out unchanged.
				if (bsLat == Integer.MAX_VALUE || bsLon == Integer.MAX_VALUE)
					strb.append(",-1,-1");
				else
					strb.append("," + (double)bsLat/1000000
							+ "," + (double)bsLon/1000000
							);
			}
			else
				strb.append(","+bsLat+","+bsLon);

			strb.append("," + s_dt
					+ "," + cdmaDbm
					+ "," + cdmaEcio
					);
			break;
		default:
			strb.append("," + c_dt + "," + "0" + "," + "0" + "," + "0");
			strb.append("," + "0" + "," + "0");
			strb.append("," + s_dt + "," + "0" + "," + "0");
			break;
		}	
		
		// 3. Get EvDo data if available
		strb.append("," + evdoDbm 
				+ "," + evdoSnr 
				+ "," + evdoEcio
				);

		// 4. data network type
		strb.append("," + n_dt + "," + decodeNetworkType(mNetworkType));

		// 5. location provider
		strb.append("," + g_dt + "," + mProvider);

		// 6. Show the Lat/Lon information
		strb.append("," + mLatitude + "," + mLongitude);
		if (isInteger(mAltitude))			// suppress .0 from 'integer' altitudes
			strb.append("," + (int)mAltitude);
		else
			strb.append("," + mAltitude);
		if (isInteger(mAccuracy))			// suppress .0 from 'integer' accuracy
			strb.append("," + (int)mAccuracy);
		else
			strb.append("," + mAccuracy);
		strb.append("," + mSpeed + "," + mBearing);
		
		strb.append("," + xSatellites + "," + nSatellites);	// add Used and Visible satellites

		// 7. EOL character
		strb.append("\n");

		return strb.toString();
	}
	
	private final boolean isInteger(double x) {
		// A value outside int range never compares equal after the cast, so it is printed with its
		// fraction.
		return x == (int)x;
	}
	
	// header row for output file
	private String makeCellHeadline() {
		
		StringBuilder strb = new StringBuilder(256);

		// 1. create ROW ID
		strb.append("id,source,mUTC");
		
		// 2. Cell Source data Event
		switch (mPhoneType) {
		// Column names here must stay aligned one-for-one with the values makeRow appends.
		case TelephonyManager.PHONE_TYPE_GSM:
			strb.append(",c_dt"
					+ "," + "PSC"
					+ "," + "LAC"
					+ "," + "CID"
					);
			strb.append(",Cdma_Lat,Cdma_Lon");
			strb.append(",s_dt"
					+ "," + "gsmSignalStrength"
					+ "," + "gsmBitErrorRate"
					);
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			strb.append(",c_dt"
					+ "," + "SID"
					+ "," + "NID"
					+ "," + "BID"
					);
			strb.append(",Cdma_Lat,Cdma_Lon");
			strb.append(",s_dt"
					+ "," + "CDMA_dBm"
					+ "," + "CDMA_ECIO"
					);
			break;
		default:
			strb.append(",c_dt"
					+ "," + "???" 
					+ "," + "???" 
					+ "," + "???"
					);
			strb.append(","+"???"+","+"???");
			strb.append(",s_dt"
					+ "," + "???" 
					+ "," + "???"
					);
			break;
		}	
		
		// 3. Get EvDo data if available
		strb.append(",EvDo_dBm"
				+ "," + "EvDo_SNR"
				+ "," + "EvDo_ECIO"
				);

		// 4. data network type
		strb.append(",n_dt" + "," + "NetworkType");

		// 5. Show data source
		strb.append(",g_dt");

		strb.append("," + "Provider"
					+ "," + "Phone_Lat" + "," + "Phone_Lon"
					+ "," + "Phone_Alt"
					);
		strb.append("," + "Accuracy" + "," +"Speed" + "," + "Bearing");

		strb.append("," + "UsedSats" + "," + "TrackedSats");
		
		// 6. EOL character
		strb.append("\n");
		
		return strb.toString();
	}

	// append STRING to open data file
	private synchronized void writeCellRow(int iSource) {
		
		if (dataCellOut != null) {
			// synchronized does not stop the same thread from re-entering, and closing or
			// reopening the file inside this block could lead back here. The flag catches that
			// case and skips the row.
			if (bCellWriteBusy) {			// Busy if we get here
				logE("ERROR: writeCellRow RE-ENTERED!");
			} 
			else {
				bCellWriteBusy = true;

				writeCellString(makeRow(iSource));
				
				cell_row_id++;				// use and bump row_id
				cell_row_count++;			// use and bump row count if file open
				
				// The count is bumped before the test, so a file is rotated after 5001 data rows
				// plus its header. cell_row_id is not reset, so ids keep running across files.
				if (cell_row_count > max_rows_per_file) {
					closeCellFile();		// START NEW FILE EVERY N ROWS
					setupCellFile();
				}
				bCellWriteBusy = false;
			}
		} 
	}

	// append String to data file
	private void writeCellString(String str) {
		
		byte[] buffer;
		
		if (dataCellOut != null) {
			buffer = str.getBytes();

			try {
				dataCellOut.write(buffer, 0, buffer.length);
			} catch (IOException e) {
				logE("File write failed: e " + e);
				// After a failed write, the stream is closed and every later row is skipped until
				// onResume or the Save menu sees the null stream and opens a new file.
				closeCellFile();
				dataCellOut = null;		// file is no good to us now
			}
		}
	}

	// append STRING to open data file
	private synchronized void writeGpsRow(String str) {
		
		if (dataGpsOut != null) {

			// Same re-entry guard as writeCellRow. A row arriving while the flag is set is logged
			// and lost.
			if (bGpsWriteBusy) {			// Busy if we get here
				logE("ERROR: writeGpsRow RE-ENTERED!");
			} 
			else {
				bGpsWriteBusy = true;

				writeGpsString(str);
				
				gps_row_id++;				// use and bump row_id
				gps_row_count++;			// use and bump row count if file open
				
				if (gps_row_count > max_rows_per_file) {
					closeGpsFile();		// START NEW FILE EVERY N ROWS
					setupGpsFile();
				}
				bGpsWriteBusy = false;
			}
		} 
	}

	// append String to data file
	private void writeGpsString(String str) {
		
		byte[] buffer;
		
		if (dataGpsOut != null) {
			buffer = str.getBytes();
			try {
				dataGpsOut.write(buffer, 0, buffer.length);
			} catch (IOException e) {
				logE("File write failed: e " + e);
				// After a failed write, the stream is closed and GPS rows are skipped until onResume
				// or Save opens a new file.
				closeGpsFile();
				dataGpsOut = null;					// file is no good to us now
			}
		}
	}

	// Initialize application data. Called by onCreate.
	private void initialize() {
		logD("in [initialize()]...");

		message_def = getString(R.string.default_message);
		txtMessage1 = ((TextView) findViewById(R.id.txt_message_1));
		txtMessage2 = ((TextView) findViewById(R.id.txt_message_2));
		txtMessage3 = ((TextView) findViewById(R.id.txt_message_3));
		txtMessage4 = ((TextView) findViewById(R.id.txt_message_4));
		txtMessage5 = ((TextView) findViewById(R.id.txt_message_5));
		txtMessage6 = ((TextView) findViewById(R.id.txt_message_6));
		txtMessage7 = ((TextView) findViewById(R.id.txt_message_7));
	}
	
	// Show message from string with default Toast Duration.
	private void makeToast(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// Show message from string with defined duration.
	private void makeToast(CharSequence message, int length) {
		Toast.makeText(this, message, length).show();
	}
	
	// called as first of App menu is requested
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		logD("in [onCreateOptionsMenu()]...");

		// fill menu
		fillMenu(menu);
		return true;
	}
	
	// called as last of App menu is displayed
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		logD("in [onPrepareOptionsMenu()]...");

		// erase and re-fill menu with updated flags
		menu.clear();
		fillMenu(menu);
		return true;
	}
	

	// add all menu items, marking the current choices with "*"
	private void fillMenu(Menu menu) {
		String str;

		 // Add a menu items to the [Menu] OBJECT
		menu.add(1, iSave, 6,	"Save");     
		menu.add(1, iExit, 3,	"Exit");     

		// row 2:  MapView or Satellite
		str = "Map View ";
		if (!mapView.isSatellite())
			str += "*";
		menu.add(2, iMapView, 1,	str);
		str = "Satellite ";
		if (mapView.isSatellite())
			str += "*";
		menu.add(2, iSatellite, 4,	str);     
		
		// row 3:  Auto Center ...
		str = "Auto Center ";
		if (bCenterView)
			str += "*";
		menu.add(3, iCenterView, 2,	str);
		str = "Don't Center ";
		if (!bCenterView)
			str += "*";
		menu.add(3, iDontCenter, 5,	str);     

		// row 4:  choose minimum distance
		str = "Small Step " + smallMinDistance + " m ";
		if (minDistance == smallMinDistance)
			str += "*";
		menu.add(4, iSmallStep, 7,	str);
		str = "Large Step " + largeMinDistance + " m ";
		if (minDistance == largeMinDistance)
			str += "*";
		
		menu.add(4, iLargeStep, 8,	str);     
		
		// row 5:  choose minimum time
		str = "Short Time " + shortMinTime + " msec ";
		if (minTime == shortMinTime)
			str += "*";
		menu.add(5, iShortTime, 9,	str);
		str = "Long Time " + longMinTime + " msec ";
		if (minTime == longMinTime)
			str += "*";
		menu.add(5, iLongTime, 10,	str);     
 
	}

	// called on selection of Menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int mnu_id = item.getItemId();
		boolean result = true;
		
		logD("Menu Item: ID [" + mnu_id + "] selected");
		switch (mnu_id) {
		// Closing and reopening starts new timestamped files. The toast reports the row count of
		// the file just closed.
		case iSave:				// save output so far
			if (dataCellOut != null) {
				closeCellFile();
				makeToast("Saved: " + fDir + "/" + outCellFilename + " with " + cell_row_count + " lines", Toast.LENGTH_LONG);
				setupCellFile();
			}

			if (dataGpsOut != null) {
				closeGpsFile();
				makeToast("Saved: " + fDir + "/" + outGpsFilename + " with " + gps_row_count + " lines", Toast.LENGTH_LONG);
				setupGpsFile();
			}
			break;
		case iExit:				// Exit Application
 			logD("EXIT ---- leaving activity...");
			exitApp();
			break;
		case iMapView:			// show street map
			mapView.setSatellite(false);
			break;
		case iSatellite:		// show satellite map
			mapView.setSatellite(true);
			break;
		case iCenterView:		// keep map centered on location
			bCenterView = true;
			// Recenters once now; afterwards, each telephony or location event recenters while
			// bCenterView is true.
			recenterPoint();		// one-time call to immediate re-center display
			break;
		case iDontCenter:		// don't move the map
			bCenterView = false;
			break;
		case iSmallStep:		// small minimum distance
			setGPSParams(minTime, smallMinDistance);	// re-enable Listeners
			break;
		case iLargeStep:		// large minimum distance
			setGPSParams(minTime, largeMinDistance);	// re-enable Listeners
			break;
		case iShortTime:		// short minimum time
			setGPSParams(shortMinTime, minDistance);	// re-enable Listeners
			break;
		case iLongTime:		// long minimum time
			setGPSParams(longMinTime, minDistance);	// re-enable Listeners
			break;
		default:
			logW("Menu: UNKNOWN ID selected: " + mnu_id);
			result = super.onOptionsItemSelected(item);
		}
		if (mReflect != null)
			mReflect.myInvalidateOptionsMenu();	// refresh the "*" marks
		
		return result;
	}
	
	// close files, stop listeners, save settings and exit the process
	private void exitApp() {
		
		if (dataCellOut != null) {
			closeCellFile();
		}

		if (dataGpsOut != null) {
			closeGpsFile();
		}
		
	    // disable all listeners
		shutDown();

	    // persist all settings
		saveState();

		logI("******************************************** exitApp");
		System.runFinalization();
		// Ends the whole process rather than finishing the activity. Files are closed and settings
		// saved first, so buffered rows and preferences are not lost.
		Runtime.getRuntime().exit(0);
	}

	// replace location update parameters and re-register the listeners
	private	void setGPSParams(int time, float distance) {
		logD("in [setGPSParams()]...");
		if (mLocationManager != null) {
			// Updates are removed before the new time and distance are stored, so the listener is
			// never registered twice.
			if (mLocationManagerEnabled) {
				mLocationManager.removeUpdates(mLocationListener);
				mLocationManager.removeUpdates(mLocationListener);
				mLocationManagerEnabled = false;
			}
			
			minTime = time;
			minDistance = distance;
			
			logD("GPS minDistance " + minDistance + " minTime " + minTime);
			
			if (!mLocationManagerEnabled) {
				mLocationManager.requestLocationUpdates(
				   LocationManager.GPS_PROVIDER, 
				   minTime, 		// min milliseconds
				   minDistance, 	// min meters
				   mLocationListener);
			
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 
						minTime, // min milliseconds
						minDistance, // min meters
						mLocationListener);
				mLocationManagerEnabled = true;
			}
		}
	}

	/**
	 * All four log helpers do nothing when bDebugFlag is false.
	 */
	private static void logD(String s) {
		if (bDebugFlag)
			Log.d(LOG_TAG, s);
	}

	private static void logI(String s) {
		if (bDebugFlag)
			Log.i(LOG_TAG, s);
	}

	private static void logW(String s) {
		if (bDebugFlag)
			Log.w(LOG_TAG, s);
	}

	private static void logE(String s) {
		if (bDebugFlag)
			Log.e(LOG_TAG, s);
	}

	// Receiver for TelephonyManager.PhoneStateListener broadcasts
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		
		// called when the state of the device's call state changes
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					logD("callState: CALL_STATE_IDLE");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					logD("callState: CALL_STATE_RINGING" + incomingNumber);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					logD("callState: CALL_STATE_OFFHOOK");
					break;
				default:
					logD("callState: "+state+" UNKNOWN");
			}
		}

		/** onServiceStateChanged is invoked when the reported ServiceState
		*  changes.
		*  @param ServiceState
		*/
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			
			int state = serviceState.getState();
			
			switch (state) {
				case ServiceState.STATE_IN_SERVICE:
					logD("serviceState: STATE_IN_SERVICE");
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					logD("serviceState: STATE_OUT_OF_SERVICE");
					break;
				case ServiceState.STATE_EMERGENCY_ONLY:
					logD("serviceState: STATE_EMERGENCY_ONLY");
					break;
				case ServiceState.STATE_POWER_OFF:
					logD("serviceState: STATE_POWER_OFF");
					break;
				default:
					logD("serviceState: "+state+" UNKNOWN");
			}
		}
		
		@Override
		public void onCellLocationChanged(CellLocation cellLocation) {
			super.onCellLocationChanged(cellLocation);

			mTime = System.currentTimeMillis();
			
			cTime = mTime;

			// Reset before decoding, so a GSM or other phone type never carries base station
			// coordinates over from an earlier CDMA event.
			bsLon = bsLat = Integer.MAX_VALUE;		
			
			bBaseCoordinateFlag = false;
			
			switch (mPhoneType) {
			case TelephonyManager.PHONE_TYPE_GSM:
				// The cast relies on mPhoneType matching the CellLocation subclass the platform
				// delivers. GSM and CDMA must stay in their own cases.
				GsmCellLocation gsmCL = (GsmCellLocation) cellLocation;
				CID = gsmCL.getCid();
				LAC = gsmCL.getLac();
				PSC = gsmCL.getPsc();
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				CdmaCellLocation cdmaCL = (CdmaCellLocation) cellLocation;

				BID = cdmaCL.getBaseStationId();
				NID = cdmaCL.getNetworkId();
				SID	= cdmaCL.getSystemId();
				bsLat = cdmaCL.getBaseStationLatitude();	// quarter seconds
				bsLon = cdmaCL.getBaseStationLongitude();	// quarter seconds
				// convert quarter seconds to degrees * 1E6 when in range
				if (bsLat < -129600 || bsLat > 129600 || bsLon < -259200 || bsLon > 259200) {}
				else {
					// Quarter seconds become degrees times 1E6 by multiplying by 1E6/14400 =
					// 625/9. For example, 14400 quarter seconds (one degree) gives 1,000,000.
					// Multiplying before dividing keeps the precision. The range check above keeps
					// the product inside int range: 259200 * 625 = 162,000,000.
					bsLat = bsLat * 625/9;
					bsLon = bsLon * 625/9;
					bBaseCoordinateFlag = true; 
				}
				break;
			default:
				break;
			}

			showLine1(true);

			// show base station coordinates for CDMA
			if (bBaseCoordinateFlag) {
				showLine6(2);
				lCount++;
			}

			// write data when we have it
			if (dataCellOut != null) {
				writeCellRow(1);
			}

			cCount++;	// bump events
			
			// is center icon at correct place?
			if (bCenterView)
				recenterPoint();
		}

		/** onSignalStrengthsChanged is called when network signal
		*  strength indicators have changed.
		*  @param SignalStrength
		*/
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			
			mTime = System.currentTimeMillis();
			
			sTime = mTime;
			
			mSignalGsmFlag = signalStrength.isGsm();
			
			String sSignalStrength = signalStrength.toString();
			
			logD(sSignalStrength);

			decodeSignalStrengthString(sSignalStrength);
			
			// LTE is inferred only from lteRsrp differing from its initial -1.
			mIsLte = (lteRsrp != -1);
			
			showLine2(true);
			showLine3(true);
			showLine1(false);
			
			if (dataCellOut != null) {
				writeCellRow(2);
			}

			sCount++;	// bump events

			if (mIsLte) {
				showLine6(3);
				lCount++;
			}

			// is center icon at correct place?
			if (bCenterView)
				recenterPoint();
		}
		
		// split the space separated SignalStrength text into its fields
		private void decodeSignalStrengthString(String sSignalStrength) {
			String items[];
			int n = 0;
			
			items = sSignalStrength.split(" ");
			
			n = items.length;
			
			// Fields are taken by position from the space-separated SignalStrength text. items[0]
			// is skipped, and fewer than 8 tokens leaves every value unchanged. LTE fields need 13
			// tokens; until then they stay -1, which keeps mIsLte false.
			if (n >= 8) {
				
				// arg1 is GSM signal strength (asu)
				gsmSignalStrength = safeParseInt(items[1]);

				// arg2 is GSM bit error rate
				gsmBitErrorRate = safeParseInt(items[2]);

				// arg3 is cdmaDbm
				cdmaDbm = safeParseInt(items[3]);

				// arg4 is cdmaEcio
				cdmaEcio = safeParseInt(items[4]);

				// arg5 is evdoDbm
				evdoDbm = safeParseInt(items[5]);

				// arg6 is evdoEcio
				evdoEcio = safeParseInt(items[6]);

				// arg7 is evdoSnr
				evdoSnr = safeParseInt(items[7]);

				if (n >= 13) {
					// arg8 is lteSignalStrength
					lteSignalStrength = safeParseInt(items[8]);
					
					// arg9 is lteRsrp
					lteRsrp = safeParseInt(items[9]);
					
					// arg10 is lteRsrq
					lteRsrq = safeParseInt(items[10]);
					
					// arg11 is lteRssnr
					lteRssnr = safeParseInt(items[11]);
					
					// arg12 is lteCqi
					lteCqi = safeParseInt(items[12]);

					if (n >= 14) {
						sVoiceType = items[13];
						if      (sVoiceType.compareTo("gsm|lte") == 0)
							mIsGsmLte = true;
						else if (sVoiceType.compareTo("cdma") == 0)
							mIsGsmLte = false;
						else
							logE("Voice Type " + sVoiceType);
					}
				}
			}
		}

		/** onDataConnectionStateChanged is called when there is a
		*  change in data connection state.
		*  @param state
		*  @param networkType
		*/
	    @Override
	    public void onDataConnectionStateChanged(int state, int nType) {
	    	super.onDataConnectionStateChanged(state, nType);
	    	
			mTime = System.currentTimeMillis();
			
			nTime = mTime;
			
			mNetworkType = nType;
			mConnectionState = state;
	    	
			logD("DATA "+decodeConnectionState(mConnectionState)+" "+decodeNetworkType(mNetworkType));

			showLine3(true);

			if (dataCellOut != null) {
				writeCellRow(3);
			}

			nCount++;	// bump events
			
			// is center icon at correct place?
			if (bCenterView)
				recenterPoint();
		}
	};

	
	/** Receiver for LocationManager broadcasts
	* Allow GPS and Network to update simultaneously
	*/
	private LocationListener mLocationListener = new LocationListener() {
		
		/** onLocationChanged is called when the location
		*  changes to the parameter location.
		*  @param location
		*/
		 @Override
		 public void onLocationChanged(Location location) {
			String sProvider = location.getProvider();
			boolean bGpsUpdate = (sProvider.compareTo(LocationManager.GPS_PROVIDER) == 0);
			Bundle extraBundle = location.getExtras();

			sNLT = null;
			sNLS = null;
			if (extraBundle != null) {
				int size = extraBundle.size();
				if (size > 0) {
					logI("EXTRA BUNDLE for " + sProvider + " " + extraBundle + " size " + size + " keySet " + extraBundle.keySet());
	            	sNLT = extraBundle.getString("networkLocationType");
	            	sNLS = extraBundle.getString("networkLocationSource");
	            	logI("networkLocationType " + sNLT + " networkLocationSource "+ sNLS);
	            	bWiFi = (sNLT != null && sNLT.compareTo("wifi") == 0);
	            	logI("bWiFi " + bWiFi + " networkLocationType " + sNLT + " networkLocatonSource " + sNLS);
				}
			}
			else {
				logE("EXTRA BUNDLE for Provider " + sProvider + " is NULL");
			}

			mTime = System.currentTimeMillis();
			
			// ignore network updates that arrive soon after a GPS update
			if (!bGpsUpdate && bGpsFlag && (mTime < gTime + 10*10000)) {
				logW("Got fallback update soon after preferred update, ignoring");
				return;
			}

			mProvider = sProvider;
			bGpsFlag = bGpsUpdate;
			gTime = location.getTime();
			logW("mTime "+mTime+" gTime " + gTime + " for " + sProvider + " (" + (gTime-mTime) + ")");
			
			mLatitude = location.getLatitude() ;
          	mLongitude = location.getLongitude();
          	iLat = (int) Math.round(mLatitude*1000000);
        	iLon = (int) Math.round(mLongitude*1000000);
        	mLatitude = (double)iLat/1000000;
        	mLongitude = (double)iLon/1000000;
				
          	mAltitude = location.getAltitude();
          	mAccuracy = location.getAccuracy();
          	mSpeed = location.getSpeed();
          	mBearing = location.getBearing();

			// round to nearest mm/sec
          	mSpeed = (float)((double)(Math.round(mSpeed*1000))/1000);
          	mBearing = (float)((double)(Math.round(mBearing*10))/10);
          	
          	// write row if GPS
          	if (bGpsFlag && (dataGpsOut != null)) {
          		String str = "GPS LL " + gTime + " " + mLatitude + " " + mLongitude + " " + mAltitude + " " + mAccuracy + " " + mSpeed + " " + mBearing; 
				writeGpsRow(str + "\n");
          	}

          	// save GeoPoint, used as center point when GPS off
			if (bGpsFlag || mPoint == null) {
				mPoint = new GeoPoint(iLat, iLon);
			}

			gCount++;	// bump events
          	
			if (!bGpsFlag) {
				String str;
				if (sNLT == null)
					str = "NETWORK";
				else
					str = sNLT.toUpperCase();
				logI(str + " " + mLatitude + " " + mLongitude + " " + mAccuracy + " dT " + (gTime-mTime));
			}

			showLine4(true);	// show provider and Lat Lon
			
			showLine5(true);	// show Accuracy, Speed & Bearing
			
			showLine1(false);

			if (dataCellOut != null) {
				// Source codes in the CSV: 1 cell location, 2 signal strength, 3 data connection,
				// 4 GPS, 5 network via WiFi, 6 other network.
				int iSource = bGpsFlag ? 4 : (bWiFi ? 5 : 6);		// 4 = GPS, 5 = network-WiFi, 6 = other network
				writeCellRow(iSource);
			}
			
			// is center icon at correct place?
			if (bCenterView)
				recenterPoint();
		}

		/** onProviderDisabled is called when the provider
		*  is disabled.
		*  @param provider - LocationManager.GPS_PROVIDER
		*/
		 @Override
		 public void onProviderDisabled(String sProvider) {
			logD(sProvider + " disabled");
			mProvider = "none";
			
			mLatitude = mLongitude = mAltitude = 0;
			mAccuracy = mSpeed = mBearing = 0;
			
			// gTime = 0 makes makeRow write g_dt as 0 until the next fix.
			gTime = 0;
			gCount = 0;
		}

		/** onProviderEnabled is called when the provider
		*  is enabled.
		*  @param provider - LocationManager.GPS_PROVIDER
		*/
		 @Override
		 public void onProviderEnabled(String sProvider) {
			logD(sProvider + " enabled");
		}

		/** onStatusChanged is called when provider status
		*  changes - out of service, temporarily unavailable, available.
		*  @param provider - LocationManager.GPS_PROVIDER
		*  @param status - AVAILABLE, TEMPORARILY_UNAVAILABLE, OUT_OF_SERVICE
		*  @param extras
		*/
		 @Override
		 public void onStatusChanged(String provider, int status, Bundle extras) {
			 logD(provider + " status: " + decodeProviderStatus(status) + " " + status);
		}

	};
	
	// Log GPS status events and satellite lists to the GPS data file
	private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			// Passing null asks for a new GpsStatus object on every event.
			GpsStatus gpsStatus = mLocationManager.getGpsStatus(null); 
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				// Counts and time-to-first-fix are reset so a new GPS session does not show the
				// previous one's values.
				xSatellites = nSatellites = 0;
				tSatellites = vSatellites = 0;
				iFirstFixTime = -1;
				String str = "GPS SL STARTED";
				logE(str);
				if (dataGpsOut != null)
					writeGpsRow(str + "\n");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				xSatellites = nSatellites = 0;
				tSatellites = vSatellites = 0;
				iFirstFixTime = -1;
				str = "GPS SL STOPPED";
				if (dataGpsOut != null)
					writeGpsRow(str + "\n");
				logE(str);
				break;		
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				iFirstFixTime = gpsStatus.getTimeToFirstFix();
				str = "GPS SL TimetoFirstFix " + iFirstFixTime + " msec";
				logE(str);
				if (dataGpsOut != null)
					writeGpsRow(str + "\n");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				int nSat = 0;
				int nHasAlmanac = 0;
				int nHasEphemeris = 0;
				int nUsedInFix = 0;
				for (GpsSatellite satellite : gpsStatus.getSatellites()) {
					if (satellite.usedInFix()) nUsedInFix++;
					if (satellite.hasAlmanac()) nHasAlmanac++;
					if (satellite.hasEphemeris()) nHasEphemeris++;
					nSat++;
				}
				nSatellites = nSat;			// satellites reported
				xSatellites = nUsedInFix;	// satellites used in fix
				if (dataGpsOut != null)
					writeGpsRow("GPS SL List of " + nSatellites + " satellites (" + nUsedInFix + " used in fix):" + "\n");
				
				for (GpsSatellite satellite : gpsStatus.getSatellites()) {
					int prn = satellite.getPrn();
					float snr = satellite.getSnr();
					float azimuth = satellite.getAzimuth();
					float elevation = satellite.getElevation();
					boolean bUsed = satellite.usedInFix();
					boolean bAlmanac = satellite.hasAlmanac();
					boolean bEphemeris = satellite.hasEphemeris();
					str = "GPS PRN " + prn;
					if (prn < 10)
						str += " ";
					str += " A=" + YN(bAlmanac) + " E=" + YN(bEphemeris) + " U=" + YN(bUsed);
					if (snr < 10)
						str += " ";
					if (isInteger(snr))
						str += " SNR " + (int)snr;
					else
						str += " SNR " + snr;
					if (azimuth < 10)
						str += "  ";
					else 
						if (azimuth < 100)
							str += " ";
					str += " azi " + azimuth;
					str += " ele " + elevation;
					if (dataGpsOut != null)
						writeGpsRow(str + "\n");
				}
				if (nHasAlmanac > 0)
					Log.e("GPS SL ", nHasAlmanac + " have almanacs!");
				if (nHasEphemeris > 0)
					Log.e("GPS SL ", nHasEphemeris + " have ephemeris!");

				if (nSatellites != nSatellitesOld || xSatellites != xSatellitesOld) {
					showLine5(false);	// update satellite display only when counts change
					fCount++;
					nSatellitesOld = nSatellites;
					xSatellitesOld = xSatellites;
				}

				break;
			default:
				break;		
			}
		}
	};
	
	// Write NMEA sentences to the GPS data file and decode the known ones
	// $GPGSV satellites in view
	// $GPGSA fix mode and dilution of precision
	// $GPGGA fix data
	// $GPRMC position, speed and date
	private GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {
		@Override
		public void onNmeaReceived(long timeStamp, String nmea) {
			double latitude = 0;
			double longitude = 0;
			float bearing = 0;
			double speed = 0;
			String str = "NMEA " + timeStamp + " " + nmea;
			
			if (bNmeaWriteFlag && dataGpsOut != null)
				writeGpsRow(str.replace('\r',' '));
			
			if (bDecodeNmeaFlag) {
				try {
					// String.split drops trailing empty fields, so a sentence ending in empty
					// fields can fail the length checks below and is skipped.
					String items[] = nmea.split(",");
					int n = items.length;
					if (items.length != 0) {
						// strip the checksum from the last field
						int nast = items[n-1].lastIndexOf("*");
						if (nast >= 0) {
							items[n-1] = items[n-1].substring(0, nast);
						}
						if (items[0].equals("$GPGSV")) {
							if (items.length > 19) {
								int nSentences = safeParseInt(items[1]);	// # sentences
								int nSentence = safeParseInt(items[2]);		// # this sentence
								int nSat = safeParseInt(items[3]);	// # satellites in view
								if (nSat != vSatellites) {
									vSatellites = nSat;
								}
							}
						} else if (items[0].equals("$GPGSA")) {
							if (items.length > 17) {
								int nMode = safeParseInt(items[2]);		// 1 = none, 2 = 2D, 3 = 3D
								if (nMode > 1) {
									double pdop = safeParseFloat(items[15]);
									double hdop = safeParseFloat(items[16]);
									double vdop = safeParseFloat(items[17]);
								}
							}
						} else if (items[0].equals("$GPGGA")) {
							if (items.length > 12) {
								long lTime = parseNmeaTime(items[1]);
								latitude = parseNmeaAngle(items[2],items[3]);
								longitude = parseNmeaAngle(items[4],items[5]);
								int fix = safeParseInt(items[6]);
								if (fix == 1) {
									int nSat = safeParseInt(items[7]);		// # satellites
									if (nSat != tSatellites)
										tSatellites = nSat;
									double hdop = safeParseFloat(items[8]);
									double dAltitude = parseNmeaHeight(items[9], items[10]);
									double dHeight = parseNmeaHeight(items[11], items[12]);
								}
							}
						} else if (items[0].equals("$GPRMC")) {
							if (items.length > 11) {
								long lTime = parseNmeaTime(items[1]);
								String sStatus = items[2];				// A = Active, V = Void
								if (sStatus.equals("A")) {
									latitude = parseNmeaAngle(items[3],items[4]);
									longitude = parseNmeaAngle(items[5],items[6]);
									speed = safeParseFloat(items[7]);	// Speed Over Ground (knots)
									bearing = safeParseFloat(items[8]);	// Course Over Ground
									int yyyymmdd = parseNmeaDate(items[9]);
									// 1 knot = 0.514444 m/s, so 10 knots becomes 5.14 m/s.
									speed *= 0.514444;					// knots to meters/second
								}
							}
						} else {
							Log.e("NMEA", "UNKNOWN " + nmea);
						}
					}
				} catch (Exception e) {
					Log.e("NMEA", "FAILED PARSING " + nmea);
				}
			}
		}
	};

	// Listens for BroadcastReceiver announcements
	private BroadcastReceiver mInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			String str = decodeAction(sAction);
			
			if (sAction.equals(Intent.ACTION_BATTERY_CHANGED)) {

				iHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				iStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				if (iScale > 0) {
					// For example, level 45 on scale 50 gives 90%. With no scale, a level in
					// 0..100 is used directly; otherwise 50% is assumed, which stays above the
					// exit threshold.
					mPercentage = (100 * iLevel) / iScale;
				} else if (iLevel >= 0 && iLevel <= 100) {
					mPercentage = iLevel;
				} else {
					mPercentage = 50;
				}
				// The extras are integer millivolts and tenths of a degree Celsius. For example,
				// 3850 becomes 3.85 V and 312 becomes 31.2 C.
				fVoltage = (float)(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0))/1000;
				fTemperature = (float)(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0))/10;
				sTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

				String str1 = str + " " + mPercentage + "% " + fVoltage + " V " + fTemperature + " C "
						+ sTechnology;
				logD(str1);
				showLine7(true);	
				bCount++;

				logD(str + " health: " + decodeHealth(iHealth) + " status: " + decodeBatteryStatus(iStatus) + " plugged: " + decodePlugged(iPlugged));
				
				// At or below mPercentageMin (12%), files are closed and the process exits.
				// shutDown runs again inside exitApp, which its flags make harmless.
				if (bExitOnLowBatteryFlag && mPercentage <= mPercentageMin) {
					shutDown();
					makeToast("Battery low (" + mPercentage + "%)", Toast.LENGTH_LONG);
					makeToast("Shutting down", Toast.LENGTH_LONG);
					exitApp();
				}
			} else if (sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				logI(str + " " + extractNetType(netInfo));
			} else if (sAction.equals(Intent.ACTION_BATTERY_LOW)) {
				    // Any BATTERY_LOW broadcast exits immediately, whatever the percentage.
				    shutDown();
					makeToast("Battery low", Toast.LENGTH_LONG);
					makeToast("Shutting down", Toast.LENGTH_LONG);
					exitApp();
			} else if (sAction.equals(Intent.ACTION_BATTERY_OKAY)) {
					makeToast("Battery OKAY", Toast.LENGTH_LONG);
					// startUp only registers what its flags show as stopped, so calling it while
					// running adds nothing twice.
					startUp();
			} else if (sAction.equals(Intent.ACTION_POWER_CONNECTED)
					|| sAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					// power changes are reported through ACTION_BATTERY_CHANGED
			} else {
				logE("onReceive: unknown broadcast action " + sAction);
			}			
		}
	};
	
	// phone type constants
	private String decodePhoneType(int phoneType) {
		String s;
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:
			s = "NONE";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			s = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
			s = "SIP";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			s = "CDMA";
			break;
		default:
			s = "Unknown PhoneType " + phoneType;
			break;
		}
		return s;
	}
	
	// battery plugged constants
	private String decodePlugged(int plugged) {
		String s;
		switch (plugged) {
		case 0: 
			s = "on BAT";
			break;
		case BatteryManager.BATTERY_PLUGGED_AC: 
			s = "on PWR";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB: 
			s = "on USB";
			break;
		default: 
			s = "unknown " + plugged;
			break;
		}
		return s;
	}
	
	// battery power constants
	private String decodeBatteryStatus(int status) {
		String s;
		switch (status) {
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			s = "unknown";
			break;
		case BatteryManager.BATTERY_STATUS_CHARGING:
			s = "charging";
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			s = "discharging";
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			s = "not_charging";
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			s = "full";
			break;
		default: 
			s = "unknown " + status;
			break;
		}
		return s;
	}
	
	// battery health constants
	private String decodeHealth(int health) {
		String s;
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			s = "unknown";
			break;
		case BatteryManager.BATTERY_HEALTH_GOOD:
			s = "good";
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			s = "overheat";
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			s = "dead";
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			s = "over voltage";
			break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			s = "failure";
			break;
		case BatteryManager.BATTERY_HEALTH_COLD:
			s = "cold";
			break;
		default: 
			s = "unknown " + health;
			break;
		}
		return s;
	}
		
	// BroadcastReceiver message constants
	private String decodeAction(String action) {
		return 
				action.equals(Intent.ACTION_BATTERY_CHANGED) ? "BATTERY_CHANGED" :
				action.equals(Intent.ACTION_BATTERY_LOW) ? "BATTERY_LOW" :
				action.equals(Intent.ACTION_BATTERY_OKAY) ? "BATTERY_OKAY" : 
				action.equals(Intent.ACTION_POWER_CONNECTED) ? "POWER_CONNECTED" :
				action.equals(Intent.ACTION_POWER_DISCONNECTED) ? "POWER_DISCONNECTED" :
				action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ? "CONNECTIVITY_CHANGED" : 
				"unknown " + action;
	}
	
	// LocationProvider status constants
	private String decodeProviderStatus(int status) {
		String s;
		switch (status) {
		case LocationProvider.AVAILABLE:		// 2
			s = "Available";
			break;
		case LocationProvider.OUT_OF_SERVICE:	// 0
			s = "Out of service";
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:	// 1
			s = "Temporarily unavailable";
			break;
		default: 
			s = "unknown " + status;
			break;
		}
		return s;
	}
	
	// mobile network type constants
	private String decodeNetworkType(int networkType) {
		String s;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_CDMA:
			s = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			s = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			s = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			s = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			s = "EvDo 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			s = "EvDo A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			s = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			s = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			s = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			s = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:	// Integrated Dispatch Enhanced Network
			s = "iDEN";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			s = "EvDo B";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			s = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:	// eHRPD:  Evolved High Rate Packet Data
			s = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:	// HSPA+:  High Speed Packet Access +
			s = "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			s = "UNKNOWN";
			break;
		default: 
			s = "unknown " + networkType;
			break;
		}
		return s;
	}
	
	// connection state constants
	private String decodeConnectionState(int nConnectionState) {
		String s;
		switch (nConnectionState) {
			case TelephonyManager.DATA_DISCONNECTED: 
				s = "disconnected";
				break;
			case TelephonyManager.DATA_CONNECTING: 
				s = "connecting";
				break;
			case TelephonyManager.DATA_CONNECTED: 
				s = "connected";
				break;
			case TelephonyManager.DATA_SUSPENDED: 
				s = "suspended";
				break;
			default: 
				s = "unknown " + nConnectionState;
				break;
		}
		return s;
	}
	
	// Examine Class using reflection & log Constructors, Fields, Methods, Annotations, Access Modifiers
	private void reflectClass(String sClassName)
	{
		logW("In reflection for " + sClassName + " ****");

		try {
			Class<?> classToInvestigate = Class.forName(sClassName);
			
			Constructor[] aClassConstructors = classToInvestigate.getDeclaredConstructors();
			
			for (Constructor constructor : aClassConstructors) {
				logW("Constructor " + constructor);
			}
			
			Field[] aClassFields = classToInvestigate.getDeclaredFields();
			
			for (Field field : aClassFields)
				logW("Field " + field);
			
			Method[] aClassMethods = classToInvestigate.getDeclaredMethods();
			
			for (Method method : aClassMethods)
				logW("Method " + method);
			
			int permissions = classToInvestigate.getModifiers();
			
			Annotation[] aAnnotations = classToInvestigate.getDeclaredAnnotations();
			
			for (Annotation annotation : aAnnotations)
				logW("Annotation " + annotation);
			
			if (Modifier.isPublic(permissions))
				logW("PUBLIC " + sClassName);
			
			if (Modifier.isProtected(permissions))
				logW("PROTECTED " + sClassName);
			
			if (Modifier.isPrivate(permissions))
				logW("PRIVATE " + sClassName);
	
		} catch (ClassNotFoundException e) {
			logE( "ClassNotFoundException " + sClassName + " e " + e);
		} catch (SecurityException e) {
			logE( "SecurityException " + sClassName + " e " + e);
		} catch (Exception e) {
			logE( "Exception " + sClassName + " e " + e);
		}
	}
	
}
