/*
 * Collects a user id and password, signs the user in and, once an authorization step and a data
 * pull both succeed, opens MainActivity. Control moves in stages: onClick starts UserLoginTask,
 * onSuccess stores the credentials and starts UserCheckSyncGateway, checkSyncGatewaySuccess posts
 * StartPullMyselfEvent on the Otto bus, and PullFstIDallDBFinished ends the flow. One
 * progressDialog is reused across the stages with its message changed, and each failure or timeout
 * handler dismisses it.
 */
package com.bellebex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.action.ProfileDocuments;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.ProfileData;
import com.squareup.otto.Subscribe;
import com.squareup.otto.Bus;

import info.calraro.MyApp;
import info.calraro.callback.GatewayCallback;
import info.calraro.callback.sync.SyncCheckCallback;
import info.calraro.modules.OttoBus;
import info.calraro.service.database.events.MonPullMyselfIdForAllLTEndEvent;
import info.calraro.service.database.events.MonPullMyselfIdForILTEndEvent;
import info.calraro.service.database.events.PullFstIDallDBFinished;
import info.calraro.service.database.events.StartPullMyselfEvent;
import info.calraro.service.database.services.UserCheckSyncGateway;

/**
 * 登陆
 */

public class LoginActivity extends Activity implements View.OnClickListener, GatewayCallback, SyncCheckCallback {
    /**
     * Holds the open login screen so RegisterActivity can close it. onDestroy clears it only while
     * it still points at this instance, so a newer LoginActivity that replaced it is not wiped.
     */
    public static Activity currentActivity = null;
    
    private static final String TAG = "LoginActivity";

    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private TextView registerLink;
    private MyApp app;
    private Bus bus;
    
    private IdentityDoc profileService;
    private UserSessionApi sessionManager;

    private ProgressDialog progressDialog;
    private ProfileDocuments userRepository = new ProfileDocuments();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Registering here and unregistering in onDestroy limits when the @Subscribe methods below
        // can run.
        bus = OttoBus.getInstance().getOttoBus();
        bus.register(this);
        
        app = (MyApp) LoginActivity.this.getApplication();
        app.checkin2();
        
        sessionManager = ServiceFactory.create(UserSessionApi.class);
        bindViews();
        setupListeners();
        profileService = ServiceFactory.create(IdentityDoc.class);
        // This is only a warning. The screen still opens, and the check repeats when the login
        // button is pressed.
        if(!isNetworkAvailable())
            Toast.makeText(this, "~请连接网络~", Toast.LENGTH_LONG).show(); 
        
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        bus.unregister(this);
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    private void bindViews() {
        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_goto);
        registerLink = (TextView) findViewById(R.id.login_register);
    }

    private void setupListeners() {
        loginButton.setOnClickListener(LoginActivity.this);
        registerLink.setOnClickListener(LoginActivity.this);

        loginButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    }

    @Override
    public void onClick(View v) {
        Intent intent1 = new Intent();

        switch (v.getId()) {
        case R.id.login_goto:
            // The blank check uses the raw text, while the values sent are trimmed. Input made
            // only of spaces passes here and is sent as an empty string.
            if (usernameField.getText().toString().equals("")
                    || passwordField.getText().toString().equals("")) {
                Toast.makeText(LoginActivity.this, "账号跟密码不能为空！",
                        Toast.LENGTH_LONG).show();
            } else {
                if(!isNetworkAvailable()) {
                    Toast.makeText(this, "~请连接网络~", Toast.LENGTH_LONG).show(); 
                } else {
                    /**
                     * Create a Profile object with the entered credentials and log in with it.
                     */

                    progressDialog = ProgressDialog.show(LoginActivity.this, "请等候 ...", "登陆中", false);
                    final ProfileData profile = new ProfileData();
                    profile.setUser_id(usernameField.getText().toString().trim());
                    profile.setPassword(passwordField.getText().toString().trim());

                    // This activity is set as the task's listener. It implements GatewayCallback
                    // through onSuccess and onFailure below.
                    UserLoginTask task = new UserLoginTask(); 
                    task.listener = LoginActivity.this; 
                    task.execute(profile);
                }
            }
            break;
        case R.id.login_register:
            intent1.setClass(LoginActivity.this, RegisterActivity.class);
            startActivity(intent1);
            break;

        }
    }

    /**
     * No active network, where getActiveNetworkInfo returns null, counts as offline, as does one
     * that is not connected.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
	@Override
	public void onSuccess() {
		Toast.makeText(LoginActivity.this, "登陆成功！", Toast.LENGTH_LONG).show();

        // The trimmed credentials are written to the session helper, to the preferences file named
        // by R.string.perfname, and to the static MyApp.profileData that UserCheckSyncGateway
        // receives below.
        sessionManager.saveUsername(this, usernameField.getText().toString().trim());
        app.updateProfileIdUi();

		// Now known that the user is a registered user.
		SharedPreferences prefs = LoginActivity.this.getApplicationContext().getSharedPreferences(getString(R.string.perfname), 0); 
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(getString(R.string.username), usernameField.getText().toString().trim()); 
		edit.putString(getString(R.string.password), passwordField.getText().toString().trim()); 
		edit.commit();		
        MyApp.profileData.setUser_id(usernameField.getText().toString().trim());
        MyApp.profileData.setPassword(passwordField.getText().toString().trim());
		
		// Both flags are set before confirmLogin and before the gateway check runs, so anything
		// those calls read from MyApp already sees the new values.
		MyApp.registering = false;	
        // Registered user will enable following pull
        MyApp.syncReady = true;
		app.confirmLogin();
        // The dialog from onClick is normally still showing and gets a new message. A new dialog
        // is created only if it was cleared earlier.
        if (progressDialog != null) {
            progressDialog.setMessage("授权中");
        } else {
            progressDialog = ProgressDialog.show(LoginActivity.this, "请等候 ...", "授权中", false);
        }
		// The check receives the static profile filled above. This activity is its afterExecute
		// callback through the SyncCheckCallback methods below.
		UserCheckSyncGateway userCheckSyncGateway = new UserCheckSyncGateway();
		userCheckSyncGateway.afterExecute = LoginActivity.this; 
		userCheckSyncGateway.execute(MyApp.profileData);
	}
	
	
	@Override
	public void onFailure() {
        progressDialog.dismiss();
        progressDialog = null;
		Toast.makeText(LoginActivity.this, "登陆失败~", Toast.LENGTH_LONG).show();;
	}	

    @Subscribe
    public void onEvent(PullFstIDallDBFinished event) {
        // This is the last stage of login. The dialog closes, MyApp is told login finished and the
        // pull flag is set, then MainActivity replaces this screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        app.loginOrRegister();
        app.enterNeedWifi();
        MyApp.setPullFlag(true);
        app.checkAllReady();
        
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, MainActivity.class);
        startActivity(intent);  
        finish();
    }   
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity without calling the superclass and returns false. Every other
		// key goes to Activity.onKeyDown.
		boolean returned = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			returned = super.onKeyDown(keyCode, event);
		}
		return returned;
	}

    @Override
    public void checkSyncGatewaySuccess() {
        // Records the authorization result in MyApp, then requests the pull by posting
        // StartPullMyselfEvent. Completion or timeout returns as the bus events handled in this
        // class.
        app.saveSyncGatewayRegSuccess(true);

        Toast.makeText(LoginActivity.this, "授权成功！", Toast.LENGTH_LONG).show();
        
        if (progressDialog != null) {
            progressDialog.setMessage("数据同步中");
        } else {
            progressDialog = ProgressDialog.show(LoginActivity.this, "请等候 ...", "数据同步中", false);
        }  

        bus.post(new StartPullMyselfEvent());
    }

    @Override
    public void checkSyncGatewayFail() {
        app.saveSyncGatewayRegSuccess(false);
        
        Toast.makeText(LoginActivity.this, "授权失败~", Toast.LENGTH_LONG).show();
        progressDialog.dismiss();
        progressDialog = null;
    }
    
    /**
     * Both pull timeout events share this handling: a toast and closing the dialog, which leaves
     * the user on this screen to try again.
     */
    @Subscribe
    public void onEvent(MonPullMyselfIdForILTEndEvent event) {
        Toast.makeText(LoginActivity.this, "数据同步超时，请重试~", Toast.LENGTH_LONG).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Subscribe
    public void onEvent(MonPullMyselfIdForAllLTEndEvent event) {
        Toast.makeText(LoginActivity.this, "数据同步超时，请重试~", Toast.LENGTH_LONG).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
