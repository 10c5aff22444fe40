/*
 * Login screen shown full screen, with the window resizing for the keyboard. The login button
 * hides the keyboard and compares both fields against fixed values. On a match it prints to
 * standard output; otherwise it shows an error toast. The sign-up and forgot-password buttons open
 * their own activities. A Done, Send or Enter action in the password field triggers the login
 * button.
 */
package com.lemon.lemonhelper.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.lemonhelper.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private MaterialEditText mEtLogin_user;
    private MaterialEditText mEtLogin_psw;
    private TextView mBtLogin;
    private TextView mBtSignup;
    private TextView mBtForgetPsd;

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Full-screen mode and adjust-resize together let the layout shrink above the keyboard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initView();
        initData();
    }

    private void initView() {

        mEtLogin_user = (MaterialEditText) findViewById(R.id.login_userinfo);
        mEtLogin_psw = (MaterialEditText) findViewById(R.id.login_psdinfo);
        mBtLogin = (TextView) findViewById(R.id.login_login);
        mBtSignup = (TextView) findViewById(R.id.login_signup);
        mBtForgetPsd = (TextView) findViewById(R.id.login_forgetpsd);
    }

    private void initData() {
        mBtForgetPsd.setOnClickListener(this);
        mBtSignup.setOnClickListener(this);
        mBtLogin.setOnClickListener(this);
        // Only the password field listens for editor actions, so pressing Enter in the user field
        // does not log in.
        mEtLogin_psw.setOnEditorActionListener(this);

        // Ripple backgrounds need API 21; older versions keep the layout's background.
        if (isLollipopOrLater()) {
            mBtSignup.setBackgroundResource(R.drawable.ripple_bg_login);
            mBtLogin.setBackgroundResource(R.drawable.ripple_bg_login);
        }
    }


    @Override
    public void onClick(View v) {

        // Both fields are read on every click, including sign-up and forgot-password, which ignore
        // them.
        String username = mEtLogin_user.getText().toString();
        String password = mEtLogin_psw.getText().toString();

        switch (v.getId()) {
            case R.id.login_login:
                hideSoftinput();
                // The same message is shown whether the user name or the password is wrong.
                if ("123".equals(username) ) {
                    if("123".equals(password)) {
                        System.out.println("LoginActivity--->" + mEtLogin_user.getHelperText());
                        System.out.println("LoginActivity--->success");

                    }else{
                        showToast("账号或密码错误");
                    }


                }else{
                    showToast("账号或密码错误");
                }
                break;
            case R.id.login_signup:
                hideSoftinput();
                Intent mRegister = new Intent();
                mRegister.setClass(this, RegisterActivity.class);
                startActivity(mRegister);
                // The toast is shown after the new activity is started.
                showToast("跳转到注册页面");
                break;

            case R.id.login_forgetpsd:
                hideSoftinput();
                Intent mForgetPsd = new Intent();
                mForgetPsd.setClass(this, ForgetPasswordActivity.class);
                startActivity(mForgetPsd);
                showToast("跳转到忘记密码页面");
                break;
        }
    }

    private void showToast(String msg) {
        // The Toast is created on first use and afterwards only its text is changed.
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Matches the IME Done or Send action, or a hardware Enter key-down. The event is null for
        // IME actions, so it is checked first. Requiring ACTION_DOWN keeps the matching key-up
        // from clicking login a second time.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (event.getAction() == KeyEvent.ACTION_DOWN))) {
            showToast("Enter");
            mBtLogin.performClick();
        }
        // Returning false lets the system's default handling of the action still run.
        return false;
    }

    private void hideSoftinput() {
        // The decor view's window token is used, so the keyboard hides whichever view has focus.
        View mView = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }


    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng is notified on each resume and pause, matching the pairing in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
