/*
 * Lets the user edit a speaker's name and saves it through MultiroomApi.setDeviceName. The speaker
 * comes from the static deviceItem when that is set, and otherwise from the application's current
 * device; its present name fills the field. Only after the speaker accepts the name does the local
 * DeviceInfo take it, as both name and alias. done then sets the result for the setup flow and
 * closes the screen.
 */
package com.galsaza.view.pagesdevcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.UpnpDeviceInfo;

/**
 * Names a newly set-up speaker: the name typed is sent to it (setDeviceName). Opened from the
 * setup flow ("fromWPS") it answers result code 2, with "Alexa" when the speaker has Alexa.
 */
public class AliasSettingActivity extends Activity {
    /** The speaker to name; set by the opener before starting. */
    public static UpnpDeviceInfo deviceItem = null;

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alias_setting);
        // Chosen once, in onCreate, so a deviceItem set later has no effect on this screen.
        final DeviceInfo device = deviceItem != null ? deviceItem.device : WAApplication.instance.currentDevice;
        nameEdit = (EditText) findViewById(R.id.alias_name);
        if (device != null) {
            nameEdit.setText(device.name);
        }
        findViewById(R.id.alias_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // With no speaker or a blank name, the tap does nothing. Names are trimmed, so "
                // Kitchen " is sent as "Kitchen".
                if (device == null || name.length() == 0) {
                    return;
                }
                MultiroomApi.setDeviceName(device, name, new StringResponseHandler() {
                    @Override
                    public void handleSuccessText(String text) {
                        device.name = name;
                        device.alias = name;
                        done(device);
                    }

                    @Override
                    public void handleFailure(Throwable error) {
                        // On failure the screen stays open with the typed name still in the field,
                        // so the user can tap done again.
                        WAApplication.instance.showToast(AliasSettingActivity.this, true, getString(R.string.ihr_load_failed));
                    }
                });
            }
        });
    }

    private void done(DeviceInfo device) {
        if (getIntent().hasExtra("fromWPS")) {
            Intent data = new Intent();
            // "Alexa" is added only when the speaker's status exists and reports non-empty Alexa
            // info.
            if (device.status != null && device.status.alexaInfo.length() > 0) {
                data.putExtra("Alexa", "Alexa");
            }
            // Outside the setup flow no result is set, so the opener receives the default result.
            setResult(2, data);
        }
        finish();
    }
}
