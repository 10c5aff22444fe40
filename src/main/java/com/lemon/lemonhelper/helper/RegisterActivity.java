/*
 * Drives a two-step sign-up screen that is gated by a user-agreement dialog. onCreate shows the
 * agreement dialog, and its buttons call setRegisterable, which either unlocks or greys out the
 * username, verification-code and register controls according to mIagree. The first register click
 * sets IsRegister and reveals the password fields, and scrollToBottom then locks the first-step
 * inputs. The second click clears the flag, shows a toast and opens LoginActivity. IsRegister and
 * mIagree are the state shared between the click handler, the dialog callbacks and the posted
 * scroll runnable.
 */
package com.lemon.lemonhelper.helper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.lemonhelper.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private MaterialEditText mEtRegisterUsername, mEtRegisterNickname, mEtRegisterpsd, mEtRegisterpsdConfirm,
            mEtVerificationCode;
    private TextView mTvRegisterUserAgreement, mTvRegisterHasAccount;
    private Button mBtRegist, mBtRegisterGetCode;
    private ScrollView mScorll;
    /**
     * True while the password step is showing. The posted runnable in scrollToBottom and the
     * method setRegisterable read it to decide whether to lock the first-step inputs again.
     */
    private boolean IsRegister = false;
    /**
     * Only the agreement dialog's confirm button sets this, and only when its radio button is
     * checked. Nothing here sets it back to false, so after one agreement a later cancel still
     * leaves the form enabled.
     */
    private boolean mIagree = false;
    /**
     * One Toast is reused, so a rapid second message replaces the text of the first instead of
     * queueing behind it.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // 全屏显示，软键盘弹出时调整布局大小
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With ADJUST_RESIZE the window shrinks when the keyboard opens, so the ScrollView can
        // still bring the focused field into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initView();
        initdata();
        scrollToBottom();
        // The dialog is not cancelable, so the user has to press one of its buttons, and both
        // buttons end in setRegisterable.
        showUserAgreement();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the Umeng analytics SDK can time this page's session.
        MobclickAgent.onResume(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        mEtRegisterUsername = ((MaterialEditText) this.findViewById(R.id.register_username));
        mEtRegisterNickname = ((MaterialEditText) this.findViewById(R.id.register_nickname));
        mEtRegisterpsd = ((MaterialEditText) this.findViewById(R.id.register_psd));
        mEtRegisterpsdConfirm = ((MaterialEditText) this.findViewById(R.id.register_psd_confirm));
        mEtVerificationCode = ((MaterialEditText) this.findViewById(R.id.register_verification_code));
        mTvRegisterUserAgreement = (TextView) this.findViewById(R.id.register_useragreement);
        mTvRegisterHasAccount = (TextView) this.findViewById(R.id.register_has_account);
        mBtRegist = (Button) this.findViewById(R.id.register_regist);
        mBtRegisterGetCode = (Button) this.findViewById(R.id.register_get_verification_code);
        mScorll = (ScrollView) this.findViewById(R.id.register_scrollview);
    }

    private void initdata() {
        mBtRegist.setOnClickListener(this);
        mTvRegisterHasAccount.setOnClickListener(this);
        mTvRegisterUserAgreement.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_useragreement:
                showUserAgreement();
                break;
            case R.id.register_regist:
                // The same button serves both steps. With the flag false it moves to the password
                // step; with the flag true it completes sign-up.
                if (!IsRegister) {
                    IsRegister = true;
                    mEtRegisterpsd.setVisibility(View.VISIBLE);
                    mEtRegisterpsdConfirm.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else {
                    IsRegister = false;
                    showToast("注册成功");
                    goToLogin();
                }
                break;
            case R.id.register_has_account:
                goToLogin();
                break;
            default:
                break;
        }
    }

    private void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    @SuppressWarnings("deprecation")
    private void scrollToBottom() {
        // Posting defers the work until the current onCreate or click handler has returned, so the
        // scroll and focus act on views as they were just changed, such as the password fields
        // made visible.
        mScorll.post(new Runnable() {
            public void run() {
                if (IsRegister) {
                    mScorll.fullScroll(ScrollView.FOCUS_DOWN);
                    mEtRegisterpsd.requestFocus();

                    // Locks username, code and the get-code button, and dims the button to alpha
                    // 100 of 255, so the first-step values cannot change while the password is
                    // entered.
                    mEtRegisterUsername.setEnabled(false);
                    mEtVerificationCode.setEnabled(false);
                    mBtRegisterGetCode.setEnabled(false);
                    mBtRegisterGetCode.setBackgroundColor(getResources().getColor(R.color.gary_splash));
                    mBtRegisterGetCode.getBackground().setAlpha(100);
                } else {
                    mEtRegisterUsername.requestFocus();
                    mScorll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    private void showUserAgreement() {
        final View mView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_useragreement, null, false);
        final RadioButton mRadioButton = (RadioButton) mView.findViewById(R.id.dialog_agree);
        AlertDialog.Builder mBuilder = null;
        mBuilder = new AlertDialog.Builder(this).setTitle("用户协议")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setRegisterable();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unchecked radio button leaves mIagree as it was, so confirming
                        // without ticking greys the form unless the user had agreed earlier.
                        if (mRadioButton.isChecked()) {
                            mIagree = true;
                        }
                        setRegisterable();
                    }
                }).setView(mView).setCancelable(false);
        mBuilder.create().show();
    }

    @SuppressWarnings("deprecation")
    private void setRegisterable() {
        // When agreed, username and code become editable and both buttons get their normal
        // backgrounds. Otherwise the inputs are made unfocusable and both buttons are disabled and
        // greyed.
        if (mIagree) {
            mEtRegisterUsername.setFocusable(true);
            mEtRegisterUsername.setFocusableInTouchMode(true);
            mEtVerificationCode.setFocusable(true);
            mEtVerificationCode.setFocusableInTouchMode(true);
            mBtRegisterGetCode.setEnabled(true);
            mEtRegisterUsername.requestFocus();

            mBtRegist.setEnabled(true);
            // Ripple drawables exist only from Lollipop (API 21), so older devices get a selector
            // background instead.
            if (isLollipopOrLater()) {
                mBtRegist.setBackgroundResource(R.drawable.ripple_bg);
                mBtRegisterGetCode.setBackgroundResource(R.drawable.ripple_bg);
            } else {
                mBtRegist.setBackgroundResource(R.drawable.btn_download_select);
                mBtRegisterGetCode.setBackgroundResource(R.drawable.btn_download_select);
            }
            // Restores full opacity (255), undoing the alpha of 100 that the greyed state applies.
            mBtRegisterGetCode.getBackground().setAlpha(255);
            mBtRegist.getBackground().setAlpha(255);
            // On the password step the lock on username and code is applied again.
            if (IsRegister) {
                scrollToBottom();
            }
        } else {
            mEtRegisterUsername.setFocusable(false);
            mEtRegisterUsername.setFocusableInTouchMode(false);
            mEtVerificationCode.setFocusable(false);
            mEtVerificationCode.setFocusableInTouchMode(false);

            mBtRegisterGetCode.setEnabled(false);
            mBtRegist.setEnabled(false);

            mBtRegisterGetCode.setBackgroundColor(getResources().getColor(R.color.gary_splash));
            mBtRegist.setBackgroundColor(getResources().getColor(R.color.gary_splash));
            mBtRegisterGetCode.getBackground().setAlpha(100);
            mBtRegist.getBackground().setAlpha(100);
        }
    }

    /**
     * Opens LoginActivity without finishing, so this screen stays on the back stack beneath it.
     */
    private void goToLogin() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, LoginActivity.class);
        startActivity(mIntent);
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
