/*
 * Lists the Wi-Fi networks seen by the current device and tells the device to join the one the
 * user taps. On resume, unless the current device's uuid is "unkown", it queries the device status
 * for the linked SSID, then fetches the device's AP list, filters and sorts it, and shows it.
 * Tapping an entry prompts for a password when it is encrypted, sends the connect command, and
 * after 2 s checks whether Wi-Fi is on that SSID. If not, wifiListener waits for that network; on
 * timeout or failure fallbackListener waits for the device's own network, and every one of its
 * outcomes ends in closeIfStandalone. The static isStandalone flag decides whether the header
 * shows and whether finishing closes the activity.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ApListAdapter;
import com.galsaza.api.DeviceApi;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PasswordStore;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ActivityHelper;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.view.dialog.HiddenSsidDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceConnectAPActivity extends Activity
{
  /**
   * Static, so it is shared by all instances and must be set before onCreate to affect the header.
   */
  public static boolean isStandalone = false;
  TextView statusText;
  Button refreshButton;
  RelativeLayout headerLayout;
  ImageView backImage;
  ListView apListView;
  ApListAdapter apListAdapter;
  DeviceStatus deviceProperty;
  PasswordStore wifiPasswordStore;
  NetworkHelper wifiMonitor;
  /**
   * Created with the activity on the main thread; the 2 s check, waitForDeviceWifi and
   * loadingDismisser run on it, and onResume clears it.
   */
  Handler handler = new Handler();
  /**
   * First stage, used after the device is told to join the chosen network: a connection ends the
   * flow, while a timeout or failure moves on to waiting for the device's network.
   */
  private NetworkHelper.WifiStateListener wifiListener = new NetworkHelper.WifiStateListener()
  {
    public void onTimeout(DeviceInfo dev)
    {
      DeviceConnectAPActivity.this.waitForDeviceWifi();
    }

    public void onConnected(DeviceInfo dev)
    {
      DeviceConnectAPActivity.this.closeIfStandalone();
    }

    public void onFailed(DeviceInfo info)
    {
      DeviceConnectAPActivity.this.waitForDeviceWifi();
    }
  };
  /**
   * Second stage: all three outcomes end the flow the same way, with no further retry.
   */
  private NetworkHelper.WifiStateListener fallbackListener = new NetworkHelper.WifiStateListener()
  {
    public void onTimeout(DeviceInfo info)
    {
      DeviceConnectAPActivity.this.closeIfStandalone();
    }

    public void onConnected(DeviceInfo info)
    {
      DeviceConnectAPActivity.this.closeIfStandalone();
    }

    public void onFailed(DeviceInfo info)
    {
      DeviceConnectAPActivity.this.closeIfStandalone();
    }
  };
  /**
   * Kept in a field so onResume can remove it from the handler.
   */
  Runnable loadingDismisser = new Runnable()
  {
    public void run()
    {
      WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, false, null);
    }
  };

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_wifi_config_ap);
    bindViews();
    bindListeners();
    initHelpers();
  }

  public void bindViews()
  {
    this.apListView = ((ListView)findViewById(R.id.vlist));
    this.statusText = ((TextView)findViewById(R.id.vdevice_select_namedhint));
    this.refreshButton = ((Button)findViewById(R.id.device_add_refresh));
    this.headerLayout = ((RelativeLayout)findViewById(R.id.vheader));
    this.backImage = ((ImageView)findViewById(R.id.vback));

    if (isStandalone)
      this.headerLayout.setVisibility(View.VISIBLE);
    else
      this.headerLayout.setVisibility(View.GONE);
  }

  public void bindListeners()
  {
    this.apListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
      {
        // Read from the adapter currently set, so the position indexes the filtered and sorted
        // list.
        WifiNetwork clickNetwork = ((ApListAdapter)DeviceConnectAPActivity.this.apListView.getAdapter()).getList().get(position);

        DeviceConnectAPActivity.this.connectWithPasswordPrompt(clickNetwork, DeviceConnectAPActivity.this);
      }
    });
    this.refreshButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        DeviceConnectAPActivity.this.scanAccessPoints();
      }
    });
    this.backImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        DeviceConnectAPActivity.this.finish();
      }
    });
  }

  public void initHelpers()
  {
    this.wifiPasswordStore = new PasswordStore(this);
    this.wifiMonitor = new NetworkHelper(this);
    ActivityHelper.attach(this);
  }

  // Open networks are joined directly, others ask for the password first
  private void connectWithPasswordPrompt(final WifiNetwork network, final Activity activity)
  {
    boolean isWepWpa = false;
    // Only the exact value "NONE" counts as open; the placeholder entry built in scanAccessPoints
    // has an empty encryption value, so it still asks for a password.
    if (network.encryption.equals("NONE"))
      isWepWpa = false;
    else
      isWepWpa = true;

    final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

    if (isWepWpa) {
      // SSIDs are held as hex; the decoded text is shown to the user and used as the
      // password-store key.
      final String ssid = ByteUtils.hexToString(network.ssid);

      // Prefills the last saved password for this SSID, or an empty field when there is none.
      String passphrase = this.wifiPasswordStore.getPassword(ssid);
      if (passphrase == null) {
        passphrase = "";
      }

      final HiddenSsidDialog dialog = new HiddenSsidDialog(this, passphrase, deviceInfo.name);

      dialog.setMessage(getString(R.string.connectap) + ":\n\n" + getString(R.string.wifi_link_appwd_inputer) + ssid + getString(R.string.wifi_link_appwd_inputer_end));

      dialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener()
      {
        public void onCancel(Dialog d) {
          dialog.dismiss();
        }

        public void onConfirm(Dialog d, String password)
        {
          // Anything shorter than 5 characters is rejected, e.g. "abcd" fails and "abcde" passes.
          // The dialog is dismissed either way, so a rejected entry needs a new tap.
          if ((password == null) || (password.length() == 0) || (password.length() < 5))
          {
            WAApplication.instance.showToast(activity, true, DeviceConnectAPActivity.this.getString(R.string.ap_pwd_error));
          } else {
            // Saved before connecting, so the next prompt for this SSID is prefilled.
            DeviceConnectAPActivity.this.wifiPasswordStore.savePassword(ssid, password);
            DeviceConnectAPActivity.this.configureDevice(network, password);
          }

          dialog.dismiss();
        }
      });
      dialog.show();
    } else {
      configureDevice(network, "");
    }
  }

  private void configureDevice(final WifiNetwork network, String password) {
    WAApplication.instance.showProgDlg(this, true, getString(R.string.ap_config_going));

    // No callback is given, so the outcome is judged only by the Wi-Fi check 2000 ms later.
    DeviceWifiCommands.connectAp(WAApplication.instance.currentDevice.ip, network, password, null);

    this.handler.postDelayed(new Runnable()
    {
      public void run()
      {
        WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, false, null);

        String ssid = ByteUtils.hexToString(network.ssid);

        // On success the flow ends here; otherwise the phone waits for the chosen network through
        // wifiListener.
        if (NetworkHelper.isWifiConnected(DeviceConnectAPActivity.this.getApplication(), ssid))
        {
          WAApplication.instance.showToast(DeviceConnectAPActivity.this, true, DeviceConnectAPActivity.this.getString(R.string.ap_config_ok));

          DeviceConnectAPActivity.this.closeIfStandalone();
        } else {
          String str = "";
          str = WAApplication.instance.getString(R.string.wifi_switch_to_start) + "\n" + ssid + ", " + WAApplication.instance.getString(R.string.wifi_switch_to_end);

          // In the target region the message is shortened to the closing text alone, without the
          // SSID.
          if (DeviceLocale.isTargetRegion()) {
            str = WAApplication.instance.getString(R.string.wifi_switch_to_end);
          }

          WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, true, str);
          DeviceConnectAPActivity.this.wifiMonitor.setAutoConnect(false);
          DeviceConnectAPActivity.this.wifiMonitor.setListener(DeviceConnectAPActivity.this.wifiListener);

          // A throwaway DeviceInfo that only carries the chosen SSID, used as its name too, for
          // waitForNetwork.
          DeviceInfo devInfo = new DeviceInfo();
          devInfo.ssid = ssid;
          devInfo.name = ssid;

          DeviceConnectAPActivity.this.wifiMonitor.waitForNetwork(devInfo);
        }
      }
    }
    , 2000L);
  }

  private void waitForDeviceWifi()
  {
    // Posted to the handler so the dialog and monitor calls run on its thread whichever thread the
    // listener callback came from.
    this.handler.post(new Runnable()
    {
      public void run()
      {
        // Waits for the current device's network instead of the chosen one, using the device name
        // in the message.
        DeviceInfo info = WAApplication.instance.currentDevice;
        String devName = info.name;

        String str = WAApplication.instance.getString(R.string.wifi_switch_to_start) + "\n" + devName + ", " + WAApplication.instance.getString(R.string.wifi_switch_to_end);

        WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, true, str);
        DeviceConnectAPActivity.this.wifiMonitor.setAutoConnect(true);
        DeviceConnectAPActivity.this.wifiMonitor.setListener(DeviceConnectAPActivity.this.fallbackListener);
        DeviceConnectAPActivity.this.wifiMonitor.waitForNetwork(info);
      }
    });
  }

  /**
   * Outside standalone mode only the progress dialog is dismissed and the activity stays open.
   */
  private void closeIfStandalone()
  {
    // Posted rather than called, so it runs on the handler's thread and can be cancelled by
    // onResume.
    this.handler.post(this.loadingDismisser);
    if (isStandalone) {
      finish();
      overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
      return;
    }
  }

  private void showLinkedSsid(final String ssid)
  {
    // Called from the status callback, so the text update is moved to the UI thread.
    runOnUiThread(new Runnable()
    {
      public void run() {
        if ((ssid == null) || (ssid.equals(""))) {
          DeviceConnectAPActivity.this.statusText.setText(DeviceConnectAPActivity.this.getString(R.string.wifi_link_none));
        } else {
          DeviceConnectAPActivity.this.statusText.setText(DeviceConnectAPActivity.this.getString(R.string.wifi_link_ok) + " " + ssid);
        }
      }
    });
  }

  private void scanAccessPoints() {
    WAApplication.instance.showProgDlg(this, true, getString(R.string.pleasewait));

    this.statusText.setText("");

    // An empty adapter clears the old list while the scan runs.
    this.apListView.setAdapter(new ApListAdapter(this));

    DeviceApi.queryStatus(WAApplication.instance.currentDevice, new DeviceApi.StatusCallback()
    {
      public void onSuccess(String response, DeviceStatus deviceStatus) {
        DeviceConnectAPActivity.this.deviceProperty = deviceStatus;
        System.out.println("deviceProperty:" + deviceStatus);
        // Kept in hex form so it can be compared directly with the hex ssid of each list entry;
        // only the decoded copy is displayed.
        final String linkedSsid = deviceStatus.wifiSsid;

        String linkedSsid_tmp = ByteUtils.hexToString(linkedSsid);
        DeviceConnectAPActivity.this.showLinkedSsid(linkedSsid_tmp);
        DeviceApi.getApList(WAApplication.instance.currentDevice, new DeviceApi.ApListCallback()
        {
          public void onSuccess(String response, List<WifiNetwork> lists)
          {
            DeviceConnectAPActivity.this.apListAdapter = new ApListAdapter(DeviceConnectAPActivity.this);
            System.out.println("aplist:" + response);

            boolean linkedSsidFound = false;

            for (int i = 0; i < lists.size(); i++)
            {
              // Null or empty linkedSsid never matches, so nothing is marked found.
              if ((linkedSsid == null) || (linkedSsid.length() <= 0) || 
                (!linkedSsid.equals(lists.get(i).ssid)))
                continue;
              linkedSsidFound = true;
              break;
            }

            // If the linked network is missing from the scan, a placeholder with rssi 100 is added
            // so it still appears, ahead of any entry with lower rssi.
            if ((!linkedSsidFound) && (linkedSsid != null) && (linkedSsid.length() > 0)) {
              WifiNetwork info = new WifiNetwork();
              info.ssid = linkedSsid;
              info.bssid = "00:00:00:00:00:01";
              info.rssi = 100;
              info.channel = 1;
              info.auth = "OPEN";
              info.encryption = "";
              lists.add(info);
            }

            List shownNetworks = new ArrayList();

            for (int k = 0; k < lists.size(); k++) {
              WifiNetwork n = lists.get(k);
              String name = ByteUtils.hexToString(n.ssid);
              // Drops entries with an empty ssid, decoded names containing ':', either bssid
              // prefix, or names starting with those prefixes without the leading zero. For
              // example, a network named "Home:5G" is hidden.
              if ((!n.ssid.equals("")) && (!name.contains(":")) && 
                (!n.bssid.startsWith("00:22:6c")) && 
                (!n.bssid.startsWith("00:25:92")) && 
                (!name.toLowerCase().trim().startsWith("0:22:6c")) && 
                (!name.toLowerCase().trim().startsWith("0:25:92")))
              {
                shownNetworks.add(n);
              }
            }

            // The zero-length array only gives toArray its element type; a correctly sized array
            // is returned.
            WifiNetwork[] sortedNetworks = new WifiNetwork[0];
            sortedNetworks = (WifiNetwork[])shownNetworks.toArray(sortedNetworks);

            // Strongest signal first, equal signals ordered by name
            for (int i = 0; i < sortedNetworks.length; i++) {
              // Compares position i with every later j and swaps when j has a higher rssi, or
              // equal rssi and a larger hex ssid. rssi [-70, -50, -60] becomes [-50, -60, -70],
              // and for equal rssi, ssid "bb" ends up before "aa".
              for (int j = i; j <= sortedNetworks.length - 1; j++) {
                if (sortedNetworks[i].rssi < sortedNetworks[j].rssi) {
                  WifiNetwork temp = sortedNetworks[i];
                  sortedNetworks[i] = sortedNetworks[j];
                  sortedNetworks[j] = temp;
                } else {
                  if ((sortedNetworks[i].rssi != sortedNetworks[j].rssi) || (sortedNetworks[i].ssid.compareTo(sortedNetworks[j].ssid) >= 0))
                    continue;
                  WifiNetwork temp = sortedNetworks[j];
                  sortedNetworks[j] = sortedNetworks[i];
                  sortedNetworks[i] = temp;
                }
              }
            }

            // Arrays.asList returns a fixed-size list backed by sortedNetworks, so the adapter cannot add
            // or remove entries from it.
            DeviceConnectAPActivity.this.apListAdapter.setList(Arrays.asList(sortedNetworks));
            // Passed in hex form, matching the entries' ssid values.
            DeviceConnectAPActivity.this.apListAdapter.setConnectedSsid(linkedSsid);
            DeviceConnectAPActivity.this.apListView.setAdapter(DeviceConnectAPActivity.this.apListAdapter);

            WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, false, null);
          }

          public void onFailure(Throwable error)
          {
            // On either failure only the progress dialog is closed; the list stays empty from the
            // reset above.
            WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, false, null);
          }
        });
      }

      public void onFailure(Throwable error) {
        WAApplication.instance.showProgDlg(DeviceConnectAPActivity.this, false, null);
      }
    });
  }

  protected void onResume()
  {
    super.onResume();

    // Resuming cancels every pending handler task, including a pending 2 s check or dismissal,
    // before rescanning.
    if (!WAApplication.instance.currentDevice.uuid.equals("unkown")) {
      this.handler.removeCallbacksAndMessages(null);
      this.handler.removeCallbacks(this.loadingDismisser);
      scanAccessPoints();
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return super.onKeyDown(keyCode, event);
  }
}
