/*
 * Base activity that logs lifecycle callbacks and tells MyApp the app is busy while an activity is
 * resumed and idle once it pauses.
 */
package com.bellebex.main.base;

import android.app.Activity;
import android.os.Bundle;

import com.bellebex.main.Logger;

import info.calraro.MyApp;

public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";

	  @Override protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		  }

		  @Override protected void onResume() {
		    super.onResume();
		    Logger.log(TAG, "ZZF:onResume"); 
		    // Subclasses that override onResume or onPause must call super so that each markBusy
		    // stays paired with a markIdle.
		    MyApp.markBusy();
		  }

		  @Override protected void onPause() {
		    super.onPause();
		    Logger.log(TAG, "ZZF:onPause");
		    MyApp.markIdle();
		  }
		  @Override protected void onStop() {
			    super.onStop();
			    Logger.log(TAG, "ZZF:onStop");
			  }
		  @Override protected void onDestroy() {
			    super.onDestroy();
			    Logger.log(TAG, "ZZF:onDestroy");
			  }
	
}
