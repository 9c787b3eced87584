/*
 * Lets the user pick a nearby speaker access point and hands it, through WifiProvisioner, the
 * credentials of the network named in the launching intent. onCreate reads the ssid, pwd and
 * prefix extras, configures the provisioner, scans once for access points whose SSID contains the
 * prefix, and lists them. Tapping one starts bindSsid on a background thread behind a progress
 * dialog; the provision callback closes the dialog and shows a result dialog whose confirm button
 * finishes the activity. A broadcast receiver, registered in onCreate and onRestart and removed in
 * onStop, logs each Wi-Fi change to a text file on external storage.
 */
package com.galsaza.view.pagesmsccontent.directeasylink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsaza.Creative.R;
import com.wiimusoftapsdklibrary.ProvisionCallback;
import com.wiimusoftapsdklibrary.WifiProvisioner;
import com.wiimusoftapsdklibrary.WifiScanner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChooseWiFiActivity extends Activity {

    /**
     * Used when the intent's prefix extra is missing or blank; because it is public, static and
     * not final, it can be changed from outside before the activity starts.
     */
    public static String   DEFAULT_PREFIX             = "wmmAudio";

    private WifiProvisioner provisioner = null;
    private String ssid;
    private String password;
    /**
     * Filters the scan and is passed to the provisioner; it is also compared with ssid to refuse a
     * bind while the phone is on a speaker network.
     */
    private String prefix;  // Default is "wmmAudio"
    private Context context;
    private ListView listView;
    private WifiListAdapter wifiAdapter;
    /**
     * Filled only by scanWifi, called once in onCreate; the adapter reads it directly, so it must
     * exist before setupList runs.
     */
    private List<ScanResult> scanResults;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    Handler handler = new Handler();

    private IntentFilter filter;
    private BufferedWriter logWriter = null;

    private int retryCount = 0;
    private final int maxRetries = 10;

    ProgressDialog progressDialog = null;

    /**
     * Set when a bind starts; writeLog measures elapsed seconds from it.
     */
    private long startTime;

    static long lastEventTime = 0L;
    static long lastClickTime = 0L;
    private final int STATE_INFO_CODE = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_list);

        context = this;
        ssid = getIntent().getStringExtra("ssid");
        password = getIntent().getStringExtra("pwd");
        prefix  = getIntent().getStringExtra("prefix");
        Log.i("WIFI_SSID_PREFIX", String.valueOf(prefix));

        // A blank prefix such as "  " is replaced too, since trim leaves it empty.
        if (prefix == null || prefix.trim().equals("")) {
            prefix = DEFAULT_PREFIX;
        }
        // Order matters: prefix must be settled before initProvisioner and scanWifi read it, and
        // scanResults must exist before setupList builds an adapter that reads its size.
        initProvisioner();
        scanWifi();
        setupList();

        filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver is registered on the application context, so onStop must unregister it from
        // that same context.
        getApplicationContext().registerReceiver(wifiReceiver, filter);
    }

    /**
     * 初始化WifiProvisioner对象
     */
    private void initProvisioner() {
        if (null == provisioner) {
            provisioner = new WifiProvisioner(this);
        }
        // Runs even when the provisioner already exists, so the current prefix always reaches it.
        provisioner.setSsidPrefix(prefix);
    }

    /**
     * 搜索热点,并筛选出包含prefix的ssid
     */
    private void scanWifi() {
        List<ScanResult> list = WifiScanner.scan(this, 100L);
        scanResults = new ArrayList<ScanResult>();
        for (int i = 0; i < list.size(); i++) {
            // Matching uses contains, so the prefix may appear anywhere in the SSID: with prefix
            // wmmAudio, both wmmAudio_12 and Home-wmmAudio are listed.
            if (list.get(i).SSID.contains(prefix)) {
                Log.i("CA", "S: "+list.get(i).SSID);
                scanResults.add(list.get(i));
            }
        }

    }

    /**
     * 初始化已发现的wifi列表
     */
    private void setupList() {
        listView = (ListView) findViewById(R.id.list_view);
        wifiAdapter = new WifiListAdapter();
        listView.setAdapter(wifiAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lastClickTime = System.currentTimeMillis();
                final ScanResult result = scanResults.get(position);
                // If the network to be sent already starts with the prefix, the phone is on a
                // speaker network; the toast asks the user to switch to the router network and
                // nothing is bound.
                if (ssid.startsWith(prefix)) {
                    Toast.makeText(context, "错误，当前已在音箱网络，请切换到路由器网络", Toast.LENGTH_LONG).show();
                } else {
                    // Each tap installs a new callback in place of the previous one, so only the
                    // latest bind reports back here.
                    provisioner.setProvisionCallback(new ProvisionCallback() {
                        public void onSuccess(int status, String details) {
                            Log.i("M_SEARCH", "update setProvisionCallback success...");

                            // Only status 1 prefixes the details with a success message naming the
                            // configured speaker; other statuses pass the details through
                            // unchanged.
                            switch (status) {
                                case 1:
                                    details = "配置成功，配置成功的音箱名：" + details;
                                    break;
                                default:
                                    break;
                            }

                            lastClickTime = now();
                            // showProgress and showDelayedDialog each move their work onto the UI
                            // thread, so this callback may arrive on any thread.
                            showProgress(false, null);
                            showDelayedDialog(details);
                        }

                        public void onFailure(String details) {
                            lastClickTime = now();
                            showProgress(false, null);
                            showDelayedDialog("配置失败:" + details);
                        }
                    });
                    // Target and callback are set on the UI thread before the new thread calls
                    // bindSsid.
                    provisioner.setTargetNetwork(result);
                    showProgress(true, "Connecting..");

                    Log.i("CHOOSE_WIFI",  "SSID: "+result.SSID + " BSSID: "+ result.BSSID);

                    startTime=System.currentTimeMillis();

                    // bindSsid is called on a new thread rather than the UI thread, and its
                    // outcome arrives only through the callback.
                    new Thread(){
                        public void run() {
                            provisioner.bindSsid(ssid, password);
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * 记录日志
     */
    private void writeLog(int resultCode, String msg)
    {
        // The log file is opened lazily in append mode on first use; if that fails, the error is
        // printed and logWriter stays null.
        if (null == logWriter) {
            try {
                File logFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "soft-test.txt");
                logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SimpleDateFormat format = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sb = new StringBuffer();
        sb.append(format.format(new Date()) + " ");
        sb.append(resultCode + "  "+ msg);

        // Code 5 lines are plain state notes; other codes also get a result label and the elapsed
        // time. For example, with startTime 12,900 ms earlier, integer division gives 12 seconds.
        if(resultCode==STATE_INFO_CODE)
        {
            sb.append("\r\n");
        }
        else
        {
            sb.append("\r\n结果：" + resultText(resultCode) +" ");
            sb.append("耗时：" + (System.currentTimeMillis() - startTime)/1000 + " 秒\r\n");
        }

        // 日志文件可能未能打开
        if (null == logWriter) {
            return;
        }
        try {
            logWriter.write(sb.toString());
            // Flushing after each entry keeps the file current even if the activity ends before
            // onDestroy closes it.
            logWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String resultText(int resultCode)
    {
        String result = "";
        // Codes 1 to 3 map to fixed labels; any other code, including 5, yields an empty string.
        switch (resultCode)
        {
            case 1:
                result = "CONNECT_SUCCESS_TYPE_SPEAKER";
                break;
            case 2:
                result = "CONNECT_SUCCESS_TYPE_ROLLBACK";
                break;
            case 3:
                result = "CONNECT_TYPE_FAIL";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 弹出提示框
     */
    private void showDelayedDialog(final String message) {
        Log.i("M_SEARCH", "hideDlgDelayed...");
        // A zero delay still defers the dialog to a later pass of the main looper, after the
        // current callback returns.
        handler.postDelayed(new Runnable(){
            public void run(){
                showProgress(false, null);

                // Built with context, which is the activity itself, because a dialog needs an
                // activity window.
                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setMessage(message);
                dialog.setButton(getString(R.string.lan_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        // Confirming any result, success or failure, closes the activity.
                        finish();
                    }
                });
                dialog.show();
            }
        }, 0);
    }

    /**
     * 显示进度提示
     */
    void showProgress(final boolean b, final String message) {
        // Runs on the UI thread because the provisioning callback may call it from another thread.
        // The dialog is created once and reused, and it cannot be cancelled, so the user cannot
        // dismiss it while a bind is under way.
        this.runOnUiThread(new Runnable(){
            public void run() {
                if(null == progressDialog){
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }

                if(b) {
                    progressDialog.setMessage(message);
                    // When the dialog is already visible, only its message is updated.
                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } else {
                    // Dismissing a dialog that is not showing has no effect, so a second hide is
                    // harmless.
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 网络变化的监听
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            if(null == intent || null == context){
                return;
            }

            // Every broadcast, whatever its action, first logs the current SSID with the
            // state-info code.
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Log.i("NETWORK_CHANGE", ">>>onReceive.wifiInfo="+wifiInfo.toString());
            Log.i("NETWORK_CHANGE", ">>>onReceive.SSID="+wifiInfo.getSSID());

            String msg = "当前连接的SSID: "+wifiInfo.getSSID();
            writeLog(STATE_INFO_CODE, msg);

            //这个监听wifi的连接状态即是否连上了一个有效连接
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Only network-state broadcasts reach this point; their state is logged and
                // nothing else changes.
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();

                    switch (state){
                        case CONNECTED:
                            Log.i("NETWORK_CHANGE", "CONNECTED");
                            break;
                        case CONNECTING:
                            Log.i("NETWORK_CHANGE", "CONNECTING");
                            break;
                        case DISCONNECTED:
                            Log.i("NETWORK_CHANGE", "DISCONNECTED");
                            break;
                        case DISCONNECTING:
                            Log.i("NETWORK_CHANGE", "DISCONNECTING");
                            break;
                        case SUSPENDED:
                            Log.i("NETWORK_CHANGE", "SUSPENDED");
                            break;
                        case UNKNOWN:
                            Log.i("NETWORK_CHANGE", "UNKNOWN");
                            break;
                        default:
                            break;
                    }

                }

            }
        }
    };

    public class WifiListAdapter extends BaseAdapter {
        public int getCount() {
            // Reads scanResults directly, so the list shows the single scan taken in onCreate.
            return scanResults.size();
        }

        public Object getItem(int position) {
            return scanResults.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ScanResult result = scanResults.get(position);

            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when convertView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Log.e("SSID", result.SSID);
            // The catalog line is hidden on every row, new or recycled, so only the SSID shows.
            holder.catalogView.setVisibility(View.GONE);
            holder.titleView.setText(result.SSID);
            return convertView;
        }

        final class ViewHolder {
            TextView catalogView;
            TextView titleView;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-registers the receiver that the previous onStop removed, matching the registration
        // made in onCreate.
        getApplicationContext().registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Registration happens in onCreate and again in onRestart, so each onStop finds a
        // registered receiver.
        try {
            getApplicationContext().unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            // 接收器在上一次onStop中已注销
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The writer is closed and cleared, so any later writeLog call would open the file again
        // instead of writing to a closed stream.
        if (null != logWriter) {
            try {
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            logWriter = null;
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
