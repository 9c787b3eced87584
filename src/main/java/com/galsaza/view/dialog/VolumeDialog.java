/*
 * A bottom-anchored dialog for setting device volumes. It has an optional group slider for the
 * master and one slider row per device. setDevices stores the list and finds the master;
 * showVolume then builds the header and adapter and shows the dialog. Slider moves go through
 * setDeviceVolume, which sends each change over the device's channel or through its master and
 * updates the cached status. The dialog observes DeviceCache from construction until dismiss, and
 * refreshes the sliders on volume events.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.observer.DeviceEvent;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.service.volume.PlayerEventListener;
import com.galsaza.service.volume.SeekBarChangeAdapter;
import com.galsaza.utils.DebugLog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VolumeDialog extends Dialog implements Observer
{
    /**
     * The handler is shared by all instances. Runnables posted to it run on the looper of the
     * thread that first loaded this class.
     */
    static Handler handler = new Handler();

    private Context context;
    private View rootView = null;
    private View volumeView = null;
    private TextView deviceNameView = null;
    private SeekBar volumeSeekBar = null;
    private ListView listView;
    /**
     * This size is in pixels, set by initListView and applied to both the header name and every
     * row name.
     */
    private float nameTextSize = -1;
    private List<DeviceInfo> devices;
    /**
     * This is the group slider value when the last change was applied. The next change is sent as
     * a step relative to it.
     */
    private int lastVolume = 0;
    /**
     * This is non-null only when setDevices got more than one device and found one with role
     * "master". Only then does showVolume add the group slider.
     */
    private DeviceInfo masterDevice;
    private VolumeAdapter adapter;
    /**
     * This flag is true while a per-device slider is being dragged. update() then skips rebuilding
     * the list so the row under the finger is not reset.
     */
    boolean seeking = false;

    public VolumeDialog(Context context)
    {
        super(context, R.style.ShareDialog);
        this.context = context;
        LayoutInflater lif = LayoutInflater.from(context);
        rootView = lif.inflate(R.layout.dlg_song_options, null);
        setContentView(rootView);
        initListView();
        bindClickListeners();

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);

        // The matching deleteObserver call is in dismiss.
        DeviceCache.getInstance().addObserver(this);
    }

    /**
     * Call this before showVolume, which reads both devices and masterDevice. With null or a
     * single device there is no group control. Otherwise the first entry whose role is "master"
     * becomes masterDevice.
     */
    public void setDevices(List<DeviceInfo> devices)
    {
        this.devices = devices;
        if(devices == null || devices.size() <= 1){
            masterDevice = null;
            return;
        }
        for(DeviceInfo dev : devices){
            if(dev.role.equals("master")){
                masterDevice = dev;
                break;
            }
        }
    }

    /**
     * Sets up the device list and the device name text size.
     */
    private void initListView()
    {
        listView = (ListView) rootView.findViewById(R.id.vlist);
        listView.setBackgroundResource(R.drawable.devicemanage_dashboard_023);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
        lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.px10);
        lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.px10);
        lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.px5);
        listView.setLayoutParams(lp);
        listView.setSelector(R.drawable.transparent);
        // The name size is 13 scaled by screen density, for example 13 × 2.0 = 26 px on a
        // density-2 screen.
        nameTextSize = context.getResources().getDisplayMetrics().density * 13;
    }

    public void showVolume(View v)
    {
        // add master volume control item
        if(masterDevice != null)
        {
            LayoutInflater lif = LayoutInflater.from(context);
            volumeView = lif.inflate(R.layout.item_volume_setting, null);
            volumeView.findViewById(R.id.vline).setVisibility(View.VISIBLE);
            deviceNameView = (TextView) volumeView.findViewById(R.id.dev_name);
            deviceNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
            deviceNameView.getPaint().setFakeBoldText(true);
            deviceNameView.setText(TextUtils.isEmpty(masterDevice.customName) ? masterDevice.name : masterDevice.customName);
            volumeSeekBar = (SeekBar) volumeView.findViewById(R.id.vdevice_select_volseeker);

            // The slider is seeded with the average volume before its listener is attached, so
            // this initial setProgress sends nothing to the devices.
            updateVolumeProgress();
            // 音量设置
            PlayerEventListener l = new PlayerEventListener()
            {
                @Override
                public void onVolumeChanged(int volume)
                {
                    // Each device moves by the same step rather than to the slider value, so their
                    // relative levels are kept. For example, with lastVolume 50 and volume 55 the
                    // step is 5, so a device at 30 goes to 35 and one at 98 is clamped to 100.
                    int step = volume - lastVolume;
                    for(DeviceInfo dev : devices)
                    {
                        int vol = dev.status.getVolume() + step;
                        if(vol <= 0)
                            vol = 0;
                        else if(vol >= 100)
                            vol = 100;

                        // When the group slider itself reaches either end, every device is forced
                        // to that end too. Dragging fully down therefore gives 0 for all devices,
                        // even ones that were above the others.
                        if(volume <= 0)
                            vol = 0;
                        else if(volume >= 100)
                            vol = 100;
                        setDeviceVolume(dev, vol);
                    }
                    // Storing the value makes the next callback send only the new difference, not
                    // the total since the drag began.
                    lastVolume = volume;
                }

                @Override
                public void onSeekChanged()
                {
                    for(DeviceInfo deviceInfo : devices)
                    {
                        if(deviceInfo != null)
                        {
                            deviceInfo.status.seekState.setSeeking(true);
                            deviceInfo.status.seekState.refresh();
                        }
                    }
                }

                @Override
                public void onSeekStart()
                {
                    for(DeviceInfo deviceInfo : devices)
                    {
                        if(deviceInfo != null)
                        {
                            deviceInfo.status.seekState.setSeeking(true);
                            deviceInfo.status.seekState.refresh();
                        }
                    }
                    // The baseline is reset at drag start, so the first step is measured from
                    // where the thumb was picked up.
                    lastVolume = volumeSeekBar.getProgress();
                }

                @Override
                public void onSeekStop()
                {
                    for(DeviceInfo deviceInfo : devices)
                    {
                        if(deviceInfo != null)
                        {
                            deviceInfo.status.seekState.setSeeking(false);
                            deviceInfo.status.seekState.refresh();
                        }
                    }
                    // A "volume update " intent is broadcast once the drag ends, after every
                    // device's seek state has been cleared.
                    WAApplication.instance.sendBroadcast(new Intent("volume update " ));
                }
            };
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter(l));
            // The header is added as not selectable, so it takes no list clicks and is not counted
            // as an adapter item.
            listView.addHeaderView(volumeView, null, false);
        }

        // The adapter lists every device, the master included, below the header.
        adapter = new VolumeAdapter(devices);
        listView.setAdapter(adapter);
        show();
    }

    /**
     * The header slider is set to the integer average of all device volumes; for example, 40, 60
     * and 80 give 60, and 41 and 42 give 41. It runs only once the header exists, which needs a
     * master and therefore at least two devices, so the division has a non-zero size.
     */
    private void updateVolumeProgress()
    {
        if(volumeView != null)
        {
            int size = devices.size();
            int volsum = 0;;
            for(DeviceInfo device : devices)
            {
                volsum += device.status.getVolume();
            }

            int progress = volsum / size;
            volumeSeekBar.setProgress(progress);
        }
    }

    private void bindClickListeners()
    {
        // A tap on the root view outside the list closes the dialog.
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * The change is routed by role. A master gets it over its own channel. A slave gets it over
     * its own channel, or, when useMasterForSlaveVolume is set, through its master via
     * MultiroomApi on the handler. The local status changes only when that channel or master is
     * found. Other roles only trigger the broadcast.
     */
    private void setDeviceVolume(final DeviceInfo device, final int volume)
    {
        String deviceUdn = device.uuid;
        if(device != null)
        {
            DebugLog.d("slaveVolume", "seekvol entry:" + device);
            if(device.role.equals("master"))
            {
                DeviceChannel deviceChannel = ConnectionManager.getInstance().getChannel(deviceUdn);
                if(deviceChannel != null)
                {
                    device.status.setVolume(volume);
                    deviceChannel.setVolume(volume);
                }
            } else if(device.role.equals("slave"))
            {
                if(!WAApplication.instance.useMasterForSlaveVolume)
                {
                    DeviceChannel deviceChannel = ConnectionManager.getInstance().getChannel(deviceUdn);
                    if(deviceChannel != null)
                    {
                        device.status.setVolume(volume);
                        deviceChannel.setVolume(volume);
                    }
                } else
                {
                    // Here the master is looked up and MultiroomApi is called inside a posted
                    // runnable, so the slave's status updates later rather than before this method
                    // returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DeviceInfo masterDev = DeviceManager2.getInstance().getDeviceByUuid(device.masterUuid);
                            DebugLog.d("slaveVolume", "masterDev=" + masterDev);
                            if(masterDev != null)
                            {
                                device.status.setVolume(volume);
                                MultiroomApi.setSlaveVolume(masterDev, device, volume);
                            }
                        }
                    });
                }
                // The volume is also written into DeviceManager's record for the same uuid, so
                // that copy matches the new value.
                DeviceInfo masterDev = DeviceManager.getInstance().getDevice(device.uuid);
                if(masterDev != null)
                {
                    masterDev.status.setVolume(volume);
                }
            }
            // A broadcast goes out on every change, including each step of a drag.
            WAApplication.instance.sendBroadcast(new Intent("volume update " ));
        }
    }

    @Override
    public void dismiss()
    {
        // The observer is removed before the dialog closes, so no DeviceCache events reach a
        // dismissed dialog.
        DeviceCache.getInstance().deleteObserver(this);
        super.dismiss();
    }

    /**
     * Only DeviceEvent payloads with action "Action_Update_DragUI_Volume" are handled. The header
     * slider is refreshed every time. The rows are rebound only when no per-device slider is being
     * dragged, and that rebinding is posted to the handler.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if(data == null)
        {
            return;
        }
        if(data instanceof DeviceEvent)
        {
            String action = ((DeviceEvent) data).getMessage().action;
            if(action.equals("Action_Update_DragUI_Volume"))
            {
                updateVolumeProgress();
                if(seeking)
                    return;
                // The adapter is null until showVolume has run, so events before that refresh
                // nothing else.
                if(adapter != null){
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adapter.setDevices(devices);
                        }
                    });
                }
            }
        }
    }

    /**
     * This adapter gives one row per device. getItem and getItemId return placeholders, so rows
     * are found by position only.
     */
    class VolumeAdapter extends BaseAdapter
    {
        private List<DeviceInfo> devices;

        public VolumeAdapter(List<DeviceInfo> devices)
        {
            this.devices = devices;
        }

        public void setDevices(List<DeviceInfo> devices)
        {
            this.devices = devices;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused through convertView, with the looked-up views cached in an
            // ItemHolder tag.
            ItemHolder holder;
            if(convertView == null)
            {
                LayoutInflater lif = LayoutInflater.from(context);
                convertView = lif.inflate(R.layout.item_volume_setting, null);
                holder = new ItemHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.dev_name);
                holder.volumeBar = (SeekBar) convertView.findViewById(R.id.vdevice_select_volseeker);
                convertView.setTag(holder);
            } else
            {
                holder = (ItemHolder) convertView.getTag();
            }

            DeviceInfo deviceInfo = devices.get(position);
            holder.nameView.setText(deviceInfo.name);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
            // A new callback is bound on every bind, so a reused row always controls the device
            // now shown in it.
            holder.volumeBar.setProgress(deviceInfo.status.getVolume());
            SingleDeviceSeekCallback volumeCallback = new SingleDeviceSeekCallback(deviceInfo);
            holder.volumeBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter(volumeCallback));
            return convertView;
        }

        class ItemHolder
        {
            TextView nameView;
            SeekBar volumeBar;
        }
    }

    /**
     * This slider callback serves one device. Drag moves are sent straight to that device, and the
     * dialog's seeking flag is set while the thumb is held.
     */
    class SingleDeviceSeekCallback implements PlayerEventListener
    {
        private DeviceInfo device;

        public SingleDeviceSeekCallback(DeviceInfo device)
        {
            this.device = device;
        }

        @Override
        public void onVolumeChanged(int volume)
        {
            setDeviceVolume(device, volume);
            Log.i("WTF","sendVolume");
        }

        @Override
        public void onSeekChanged()
        {
            if(device != null)
            {
                device.status.seekState.setSeeking(true);
                device.status.seekState.refresh();
            }
            Log.i("WTF", "onSeekChanged");
        }

        @Override
        public void onSeekStart()
        {
            if(device != null)
            {
                device.status.seekState.setSeeking(true);
                device.status.seekState.refresh();
            }
            Log.i("WTF", "onSeekStart");
            // Setting seeking here stops update() from rebinding the list mid-drag. onSeekStop
            // clears the flag again.
            seeking = true;
        }

        @Override
        public void onSeekStop()
        {
            if(device != null)
            {
                device.status.seekState.setSeeking(false);
                device.status.seekState.refresh();
            }
            WAApplication.instance.sendBroadcast(new Intent("volume update " ));
            Log.i("WTF", "onSeekStop");
            seeking = false;
        }
    }

}
