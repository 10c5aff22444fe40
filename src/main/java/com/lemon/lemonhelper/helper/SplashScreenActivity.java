/*
 * Runs a startup screen that stores the app's signature and version in preferences, animates a
 * progress bar and asks a server whether a newer build exists. onCreate starts two threads:
 * mUpdateThread fetches and compares the remote version, and mProgressThread advances the bar.
 * Both report through handler on the UI thread, which records the check result in mUpdateResult.
 * If the progress thread sees UPDATE_CLIENT before reaching 100, it stops and the update dialog
 * decides the next step: download, verify and install the package, or open MainActivity. Otherwise
 * MainActivity opens when the bar reaches 100.
 */
package com.lemon.lemonhelper.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.data.UpdataInfo;
import com.lemon.lemonhelper.helper.util.LemonHelperFile;
import com.lemon.lemonhelper.helper.wigets.ProgressBarView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    private static final String TAG = "SplashScreenActivity";
    private static final boolean D = true;
    /**
     * Milliseconds slept per progress tick, so 100 ticks make the bar take a little over one
     * second.
     */
    private static final int    TIME_SPAN          = 10;
    // Updata client
    private static final int    NO_UPDATE          = 1;
    private static final int    UPDATE_CLIENT      = 2;
    private static final int    UPDATE_PROGRESSBAR = 3;
    private static final int    ERROR_DOWN         = 4;
    private static final int    ERROR_GET_UPDATEINFO = 5;

    private UpdataInfo          mUpdataInfo        = null;
    /**
     * Last check result recorded by handler. It is 0 until the update thread's message is handled,
     * and mProgressThread reads it to decide whether to stop early.
     */
    private int                 mUpdateResult      = 0;
    private ProgressBarView     mProgressBar       = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splashscreen);
        mProgressBar = (ProgressBarView) findViewById(R.id.rounProgressBar);
        // 注册apk签名、版本信息
        this.registerAppInfo();
        // 启动进度条线程
        mProgressThread.start();
        // 检查升级,启动升级线程
        mUpdateThread.start();


    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Stores the signing certificates, concatenated as hex strings, under "signature". It also
     * stores versionCode under "00002" and versionName under "versionName", and getVersionCode
     * later reads "00002".
     */
    protected void registerAppInfo() {
        PackageInfo packageInfo = null;
        StringBuilder sb = new StringBuilder();

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures.length > 0) {
                    for (Signature sign : signatures) {
                        sb.append(sign.toCharsString());
                    }
                }
                if (sb != null) {
                    LemonHelperFile.addPreferences(SplashScreenActivity.this, "signature", sb.toString());
                    Log.v(TAG, "app sign :" + sb.toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // A second lookup without flags is enough for the version fields. A missing package
            // only logs the stack trace and leaves these preferences unwritten.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            LemonHelperFile.addIntPreferences(SplashScreenActivity.this, "00002", packageInfo.versionCode);
            Log.v(TAG, "versionCode: " + packageInfo.versionCode);
            LemonHelperFile.addPreferences(SplashScreenActivity.this, "versionName", packageInfo.versionName);
            Log.v(TAG, "versionName: " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not finish this activity, so it stays beneath MainActivity.
     */
    protected void startMainActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Started once from onCreate. The connect timeout of 5 seconds bounds the connection attempt.
     * Any failure, including an unparsable response or a non-numeric remote version, is reported
     * as ERROR_GET_UPDATEINFO.
     */
    private Thread mUpdateThread = new Thread() {
        @Override
        public void run() {
            try {
                URL url = new URL("更新");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                try {
                    // The finally block disconnects even when reading or parsing throws.
                    mUpdataInfo = getUpdataInfo(conn.getInputStream());
                } finally {
                    conn.disconnect();
                }
                Log.v(TAG, mUpdataInfo.getVersion() + " : " + getVersionCode());
                Message msg = new Message();
                // The remote version is parsed as an int and compared with the local code. A
                // remote "12" against a local 12 gives NO_UPDATE, while a remote "13" gives
                // UPDATE_CLIENT.
                if (Integer.parseInt(mUpdataInfo.getVersion()) <= getVersionCode()) {
                    // 版本号相同
                    Log.v(TAG, "版本号相同无需升级");
                    msg.what = NO_UPDATE;
                } else {
                    // 版本号不同
                    Log.v(TAG, "版本号不同，提示用户升级");
                    msg.what = UPDATE_CLIENT;

                }
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = ERROR_GET_UPDATEINFO;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };


    /**
     * Each pass increments progress, sleeps TIME_SPAN and then sends the value to the bar through
     * handler.
     */
    private Thread mProgressThread = new Thread(new Runnable() {

        @Override
        public void run() {
            int progress = 0;
            while (true) {
                progress++;
                try {
                    Thread.sleep(TIME_SPAN);
                    Message msg = new Message();
                    msg.what = UPDATE_PROGRESSBAR;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                    // For progress 1 to 99 the modulo leaves the value unchanged and progress != 0
                    // holds, so the loop continues unless mUpdateResult is already UPDATE_CLIENT.
                    // That result ends the thread and leaves navigation to the dialog. At 100 the
                    // block is skipped and MainActivity opens, so NO_UPDATE, ERROR_GET_UPDATEINFO
                    // and a pending check all take that path.
                    if (progress < 100) {
                        progress = progress % 100;
                        if (((mUpdateResult != NO_UPDATE) && (mUpdateResult != ERROR_GET_UPDATEINFO))
                                || progress != 0) {
                            if (mUpdateResult == UPDATE_CLIENT) {
                                break;
                            }
                            if (progress < 100) {
                                continue;
                            }
                        }
                    }
                    startMainActivity();
                    break;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });


    /**
     * Created as a field on the UI thread, so every case runs there and may touch views and show
     * dialogs.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NO_UPDATE:
                    mUpdateResult = NO_UPDATE;
                    break;
                case UPDATE_CLIENT:
                    mUpdateResult = UPDATE_CLIENT;
                    // In this case the dialog's buttons take over navigation, because
                    // mProgressThread stops once it reads UPDATE_CLIENT.
                    showUpdateDialog();
                    break;
                case UPDATE_PROGRESSBAR:
                    mProgressBar.setProgress(msg.arg1);
                    break;
                case ERROR_DOWN:
                    Toast.makeText(SplashScreenActivity.this,
                            getResources().getString(R.string.lbl_download_failed), Toast.LENGTH_SHORT).show();

                    // A failed download or a rejected package falls back to opening MainActivity
                    // after the toast.
                    startMainActivity();
                    break;
                case ERROR_GET_UPDATEINFO:
                    mUpdateResult = ERROR_GET_UPDATEINFO;
                    break;
                default:
                    break;
            }

        }
    };

    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getResources().getString(R.string.lbl_checked_update));
        builder.setMessage(getResources().getString(R.string.lbl_checked_newversion));
        builder.setPositiveButton(getResources().getString(R.string.lbl_update_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadUpdataPackage();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.lbl_update_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMainActivity();
            }
        });
        builder.create().show();

    }

    /**
     * Passes the file to the system package installer through an ACTION_VIEW intent with the APK
     * MIME type, and the user then confirms the install.
     */
    protected void installUpdataApp(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * getFileFromServer sets the progress dialog's max and progress in bytes, and canceling the
     * dialog opens MainActivity. The worker thread downloads, waits 3 seconds, checks the
     * signature and then installs. Any exception, including a signature mismatch, ends in
     * ERROR_DOWN.
     */
    protected void downloadUpdataPackage() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getResources().getString(R.string.lbl_downloading_update));
        pd.show();
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startMainActivity();
            }
        });
        new Thread() {
            public void run() {
                try {
                    File file = getFileFromServer(mUpdataInfo.getUrl(), pd);
                    sleep(3000);
                    // A package that fails the signature check is deleted, and the thrown
                    // exception routes to ERROR_DOWN.
                    if (file != null && !hasMatchingSignature(file)) {
                        file.delete();
                        throw new IOException("Update package does not match the installed application");
                    }
                    installUpdataApp(file);
                    pd.dismiss();
                } catch (Exception e) {
                    Log.v(TAG, "Downloading updata package error!");
                    Message msg = new Message();
                    msg.what = ERROR_DOWN;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }

            };
        }.start();

    }

    /**
     * Returns true only when the archive parses, names this app's package and carries a set of
     * signatures equal to the installed app's set. Comparing HashSets ignores order. Any missing
     * data or lookup failure gives false.
     */
    private boolean hasMatchingSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null without any network access when external storage is not mounted. Otherwise it
     * streams the body to updata.apk in the storage root, replacing any earlier file, and reports
     * the running byte total to the dialog. For example, reads of 1024, 1024 and 952 bytes report
     * 1024, 2048 and 3000.
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        // 外部存储已挂载时才下载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            URL url = new URL(path);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            // getContentLength returns -1 when the server omits the length, and in that case the
            // bar's maximum does not reflect the file size.
            pd.setMax(conn.getContentLength());

            File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                int len = 0;
                byte[] buffer = new byte[1024];
                int total = 0;
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    pd.setProgress(total);
                }
                bis.close();
                is.close();
            } finally {
                fos.close();
                conn.disconnect();
            }
            return file;

        } else {
            return null;
        }
    }

    // 获取当前客户端版本信息
    private int getVersionCode() throws Exception {
        int versionCode = 0;
        if(LemonHelperFile.getIntPreferences(SplashScreenActivity.this,"00002") == 0){
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }else{
            versionCode = LemonHelperFile.getIntPreferences(SplashScreenActivity.this,"00002");
        }
        return versionCode;
    }

    // 从服务器返回的json中解析出版本信息
    public UpdataInfo getUpdataInfo(InputStream is) throws Exception {
        String jsonText = inputStream2String(is);
        JSONObject jsonObject = new JSONObject(jsonText);
        JSONObject JSONData = jsonObject.getJSONObject("data");
        UpdataInfo info = new UpdataInfo();
        info.setVersion(JSONData.getString("versionCode"));
        info.setUrl(JSONData.getString("updateURL"));
        return info;
    }

    // 将输入流读取为字符串
    public static String inputStream2String(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }
}
