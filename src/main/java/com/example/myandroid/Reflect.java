package com.example.myandroid;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Reflect {
	private static final String LOG_TAG = "Reflect";
	private static Method mInvalidateOptionsMenu = null;
	private final Activity mActivity;

	static {
		// Runs once, when the class is first loaded, so every instance shares one lookup result.
		initCompatibility();
	}

	Reflect(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Looks up Activity.invalidateOptionsMenu() by reflection, so the class
	 * still loads on platforms where the method does not exist.
	 */
	private static void initCompatibility() {
		try {
			mInvalidateOptionsMenu = Activity.class.getMethod(
					"invalidateOptionsMenu", new Class[] {});
			Log.w(LOG_TAG, "getMethod succeeded");
		} catch (NoSuchMethodException e) {
			// Method not found
			Log.w(LOG_TAG, "getMethod failed");
		}
	}

	/**
	 * Invokes the reflected invalidateOptionsMenu() method, unwrapping the
	 * exception thrown by the target.
	 */
	private void invalidateOptionsMenu() throws IOException {
		if(mInvalidateOptionsMenu!=null){
			try{
				mInvalidateOptionsMenu.invoke(mActivity, (Object[])null);
			}
			catch (InvocationTargetException ite){
				// The target's own exception arrives wrapped; IOException, RuntimeException and
				// Error are rethrown unchanged, any other cause is wrapped in a RuntimeException.
				Throwable cause = ite.getCause();
				if (cause instanceof IOException){
					throw (IOException)cause;
				} else if (cause instanceof RuntimeException){
					throw (RuntimeException)cause;
				} else if (cause instanceof Error) {
					throw (Error)cause;
				} else {
					throw new RuntimeException(ite);
				}
			} catch (IllegalAccessException ie) {
				Log.e(LOG_TAG, "Unexpected "+ie);
			}
		}
	}

	/**
	 * Calls invalidateOptionsMenu() if it is available, otherwise logs a warning.
	 */
	public void myInvalidateOptionsMenu() {
		// Null means the lookup failed at class load; the call is skipped and only a warning is
		// logged.
		if (mInvalidateOptionsMenu != null) {
			try {
				invalidateOptionsMenu();
			} catch (IOException ie) {
				Log.e(LOG_TAG, "Unexpected "+ie);
			}
		} else {
			Log.w(LOG_TAG, "invalidateOptionsMenu not supprted");
		}
	}

}
