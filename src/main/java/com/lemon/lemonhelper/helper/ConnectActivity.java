/*
 * Offers two ways to connect a controller: one button opens the system Bluetooth settings screen,
 * and the other opens BluetoothDeviceActivity's device list. The toolbar's navigation arrow and
 * the home menu item both close the screen. onResume and onPause report the session to the Umeng
 * analytics agent.
 */
package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.lemon.lemonhelper.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class ConnectActivity extends AppCompatActivity {

    private Button btn_hid,btn_spp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.connect_toolbar);
        mToolbar.setNavigationIcon(R.drawable.arrow);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setTitle(R.string.action_connect);
        // The arrow's click listener finishes the activity directly.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Status bar tinting is applied only from KitKat upward, using the primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.primary);
        }
        init();
    }

    private void init(){
        btn_hid = (Button)findViewById(R.id.btn_hid);
        btn_spp = (Button)findViewById(R.id.btn_spp);
        btn_hid.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Opens the platform's Bluetooth settings, where the user pairs devices by hand.
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        btn_spp.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Opens the in-app device list, which connects through the controller.
                startActivity(new Intent(ConnectActivity.this,BluetoothDeviceActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item closes this screen, as the toolbar arrow does.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
