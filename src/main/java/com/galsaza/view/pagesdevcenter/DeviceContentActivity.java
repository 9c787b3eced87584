/*
 * Shows the current speaker's name as the title and lists its preset slots. The list starts empty
 * and is filled when PlaybackService.getPresetList answers. Both the success and the failure
 * answer reach the adapter or the toast through runOnUiThread, which runs the code at once when
 * already on the UI thread and posts it otherwise. The back view only finishes the activity.
 */
package com.galsaza.view.pagesdevcenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsaza.Creative.R;
import com.galsaza.adapter.DeviceContentAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.PlaybackService;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset slots of the current speaker, as the speaker reports them.
 */
public class DeviceContentActivity extends Activity {

    private DeviceContentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_content);
        // With no current device the title is empty, but the preset request is still made.
        DeviceInfo device = WAApplication.instance.currentDevice;
        ((TextView) findViewById(R.id.vtitle)).setText(device != null ? device.name : "");
        findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new DeviceContentAdapter(this);
        // Starts with an empty list, so the adapter has items to draw before the reply arrives.
        adapter.setItems(new ArrayList<PresetSlot>());
        ((ListView) findViewById(R.id.vlist)).setAdapter(adapter);

        PlaybackService.getPresetList(new PlaybackService.PlaylistCallback() {
            @Override
            public void onSuccess(final List<PresetSlot> presets) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the empty list with the speaker's slots. After a failure
                        // nothing is retried and the list stays empty.
                        adapter.setItems(presets);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeviceContentActivity.this, "Could not load the preset list", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
