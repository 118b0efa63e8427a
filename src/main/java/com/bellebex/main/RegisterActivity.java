/*
 * Validates an e-mail account and a password entered twice, registers the user and, on success,
 * logs them in and opens EditBusinessCardActivity. Submitting starts two tasks with the same
 * ProfileData. UserRegisterTask has this activity as listener for onSuccess and onFailure.
 * UserRegSyncGateway's callbacks only store a boolean in shared preferences. onSuccess creates a
 * profile document in the iHello Couchbase Lite database, copies it under the same id into
 * allHello, and checks the password with ProfileDocuments before saving credentials.
 */
package com.bellebex.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.action.ProfileDocuments;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.ProfileData;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.squareup.otto.Bus;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.callback.GatewayListener;
import info.calraro.callback.UserRegCallback;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;
import info.calraro.service.database.services.UserRegSyncGateway;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, GatewayListener, UserRegCallback {
    private static final String TAG = "RegisterActivity";
    private EditText emailField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button submitButton;
    private View cancelButton;
    private TextView titleView;
    private TextView publishView;
    private MyApp app;
    private Bus bus;
    /**
     * Both databases come from CouchbaseManager. A profile document is written to iHello first,
     * and its id is reused for the copy in allHello.
     */
    private Database iHelloDatabase; 
    private Database allHelloDatabase; 
    private IdentityDoc profileService;
    private UserSessionApi sessionManager;

    private ProgressDialog progressDialog;
    private ProfileDocuments userRepository = new ProfileDocuments();
    /**
     * Set by saveDocumentId. It is true when the allHello copy returned null or threw, and
     * onSuccess reads it right after to treat the whole registration as failed.
     */
    private boolean sharedProfileFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        
        bus = OttoBus.getInstance().getOttoBus();
        bus.register(this);
        
        app = (MyApp) getApplication();
        app.checkin2();
        
        iHelloDatabase = CouchbaseManager.getInstance(app).getiHello();
        allHelloDatabase = CouchbaseManager.getInstance(app).getAllHello();
        bindViews();

        profileService = ServiceFactory.create(IdentityDoc.class);
        sessionManager = ServiceFactory.create(UserSessionApi.class);
        if(!isNetworkAvailable()) {
            Toast.makeText(this, "~请连接网络~", Toast.LENGTH_LONG).show();
        }
    }

    private void bindViews() {
        // The shared title bar shows the screen name, hides its publish action and uses its cancel
        // view to close this screen.
        titleView = (TextView) findViewById(R.id.table_layout_title);
        titleView.setText("注册");
        cancelButton = findViewById(R.id.table_layout_cancel);
        cancelButton.setOnClickListener(this);
        publishView = (TextView) findViewById(R.id.table_layout_publish);
        publishView.setVisibility(View.GONE);
        
        emailField = (EditText) findViewById(R.id.register_email);
        newPasswordField = (EditText) findViewById(R.id.register_newpassword);
        confirmPasswordField = (EditText) findViewById(R.id.register_submit_password);
        submitButton = (Button) findViewById(R.id.register_submit);
        
        submitButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.table_layout_cancel: 
                finish();
                break;
            case R.id.register_submit:
                // Checks run in this order and stop at the first failure. The text is trimmed
                // first, so "a b@c" fails on the space, "abc" fails on the missing "@", and " x@y
                // " passes both.
                if (emailField.getText().toString().trim().contains(" ")) {
                    Toast.makeText(RegisterActivity.this, "账号不能包含空格字符",
                            Toast.LENGTH_LONG).show();
                } else if (!emailField.getText().toString().trim().contains("@")) {
                    Toast.makeText(RegisterActivity.this, "账号需要邮箱注册", Toast.LENGTH_LONG)
                            .show();
                } else if (emailField.getText().toString().equals("")) {
                    Toast.makeText(RegisterActivity.this, "邮箱不能为空",
                            Toast.LENGTH_LONG).show();
                } else if (newPasswordField.getText().toString().equals("")
                        || confirmPasswordField.getText().toString().equals("")) {
                    Toast.makeText(RegisterActivity.this, "密码不能为空",
                            Toast.LENGTH_LONG).show();
                } else if (!newPasswordField
                        .getText().toString()
                        .equals(confirmPasswordField.getText().toString())) {
                    Toast.makeText(RegisterActivity.this, "两次密码输入不一致",
                            Toast.LENGTH_LONG).show();
                    newPasswordField.setText("");
                    confirmPasswordField.setText("");
                } else if (newPasswordField.length() < 4
                        || confirmPasswordField.length() < 4) {
                    // The two fields are equal by now, so the 4-character minimum gives the same
                    // answer for either. It counts the untrimmed text.
                    Toast.makeText(RegisterActivity.this, "密码长度至少为4位",
                            Toast.LENGTH_LONG).show();
                } else {

                    if (!isNetworkAvailable()) {
                        Toast.makeText(this, "~请连接网络~", Toast.LENGTH_LONG).show();
                    } else {
                        // The dialog stays up until onSuccess, onFailure or the password check in
                        // onSuccess closes it.
                        progressDialog = ProgressDialog.show(RegisterActivity.this, "请等候", "注册中...", false);
                        final ProfileData profile = new ProfileData();
                        profile.setUser_id(emailField.getText().toString().trim());
                        profile.setPassword(newPasswordField.getText().toString().trim());

                        // This activity is the registration task's listener and also the gateway
                        // task's afterExecute callback. The two gateway callbacks only record a
                        // flag.
                        UserRegisterTask task = new UserRegisterTask(); 
                        task.listener = RegisterActivity.this; 
                        task.execute(profile);
                        
                        UserRegSyncGateway userRegSyncGateway = new UserRegSyncGateway();
                        userRegSyncGateway.afterExecute = RegisterActivity.this;
                        userRegSyncGateway.execute(profile);
                    }
                }
                break;
        }
    }

    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onSuccess() {
        Intent intent1 = new Intent();

        // Returns the new iHello document's id, or null on an exception or a null document.
        // Without an id the copy is skipped, and the flow still goes on to the password check.
        String id = findUserDocumentId(iHelloDatabase);
        if (id != null) {
            saveDocumentId(allHelloDatabase, id);
            // A failed allHello copy reuses onFailure, which closes the dialog and shows the
            // error, and stops before any credentials are saved.
            if (sharedProfileFailed) {
                onFailure();
                return;
            }
        } else {
            Logger.log(TAG, "dev3: 数据写入ihello不正确！");
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The user is logged in only when checkProfilePassword confirms the entered account and
        // password against iHello. Otherwise the dialog is already closed and the user stays on
        // this screen.
        if (userRepository.checkProfilePassword(iHelloDatabase, emailField.getText().toString().trim(), newPasswordField.getText().toString().trim())) {
            Toast.makeText(RegisterActivity.this, "注册成功！", Toast.LENGTH_LONG).show();

            // Set user "logged in" after successful login.
            sessionManager.setAutoLogin(this, true);
            sessionManager.saveUsername(this, emailField.getText().toString().trim());
            app.updateProfileIdUi();

            // Save Preferences (for future usage)
            SharedPreferences prefs = RegisterActivity.this.getApplicationContext().getSharedPreferences(getString(R.string.perfname), 0); 
            // This is the same preferences file and keys that LoginActivity writes, so either
            // screen leaves the stored credentials in the same form.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(getString(R.string.username), emailField.getText().toString().trim()); 
            edit.putString(getString(R.string.password), newPasswordField.getText().toString().trim()); 
            edit.commit();
            MyApp.profileData.setUser_id(emailField.getText().toString().trim());
            MyApp.profileData.setPassword(newPasswordField.getText().toString().trim());

            MyApp.registering = false;             

            MyApp.syncReady = true;
            app.confirmLogin();

            // The same extra that LoadingBackgroundActivity passes to MainActivity is sent here to
            // EditBusinessCardActivity.
            intent1.setClass(RegisterActivity.this, EditBusinessCardActivity.class);
            intent1.putExtra("if_goto_main_activity", true);
            
            // The login screen may never have been opened (e.g. coming from the guide)
            if (LoginActivity.currentActivity != null) {
                LoginActivity.currentActivity.finish();
            }
            // LoginActivity is finished before this one, so going back from the business card
            // screen returns to neither form.
            startActivity(intent1);  
            finish();
        }
    }

    @Override
    public void onFailure() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Toast.makeText(RegisterActivity.this, "用户已经存在或者网络问题，注册失败! 请重新注册...", Toast.LENGTH_LONG).show();
    }

    @Override
    public void userRegSyncGatewaySuccess() {
        // The sync gateway registration result is kept only as a boolean under
        // R.string.syncgatewayregsuccess. LoginActivity records its own check through
        // app.saveSyncGatewayRegSuccess instead.
        SharedPreferences prefs = RegisterActivity.this.getApplicationContext().getSharedPreferences(getString(R.string.perfname), 0); 
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(getString(R.string.syncgatewayregsuccess), true); 
        edit.commit();
    }

    @Override
    public void userRegSyncGatewayFail() {
        SharedPreferences prefs = RegisterActivity.this.getApplicationContext().getSharedPreferences(getString(R.string.perfname), 0); 
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(getString(R.string.syncgatewayregsuccess), false); 
        edit.commit();
    }

    /**
     * Returns null both when the repository gives back no document and when it throws. The
     * exception is only printed, so the caller cannot tell the two cases apart.
     */
    private String findUserDocumentId(Database iHelloDatabase) {
        String retDocumentId = null;
        final ProfileData profile = new ProfileData();
        profile.setUser_id(emailField.getText().toString().trim());
        profile.setPassword(newPasswordField.getText().toString().trim());

        try {
            Document document = userRepository.createProfileDocument(iHelloDatabase, profile);
            if (document != null) {
                retDocumentId = document.getId();
            }
        } catch (Exception cle) {
            cle.printStackTrace();
        }

        return retDocumentId;
    }

    private void saveDocumentId(Database allHelloDatabase, String documentId) {
        final ProfileData profile = new ProfileData();
        profile.setUser_id(emailField.getText().toString().trim());
        profile.setPassword(newPasswordField.getText().toString().trim());

        // Reset before each attempt so an earlier failure does not carry over. A null result and
        // an exception both count as failure.
        sharedProfileFailed = false;
        try {
            sharedProfileFailed = userRepository.createProfileDocumentWithId(allHelloDatabase, profile, documentId) == null;
        } catch (Exception cle) {
            cle.printStackTrace();
            sharedProfileFailed = true;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent tracking is paired: onPageStart and onResume here, and onPageEnd and
        // onPause in onPause, both keyed by TAG.
        MobclickAgent.onPageStart(TAG); 
        MobclickAgent.onResume(this); 
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG); 
        MobclickAgent.onPause(this); 
    }  
}
