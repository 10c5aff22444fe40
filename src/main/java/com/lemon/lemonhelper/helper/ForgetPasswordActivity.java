package com.lemon.lemonhelper.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lemon.lemonhelper.R;

/**
 * Forgotten password. The portal has no account service, so the request goes by mail to the
 * developers' address (the one About us gives), naming the account.
 */
public class ForgetPasswordActivity extends BackToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password, getString(R.string.forget_password_title));
        final EditText account = (EditText) findViewById(R.id.forget_account);
        findViewById(R.id.forget_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = account.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@company.example"))
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password_title))
                        .putExtra(Intent.EXTRA_TEXT, name);
                try {
                    startActivity(mail);
                    finish();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_no_mail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
