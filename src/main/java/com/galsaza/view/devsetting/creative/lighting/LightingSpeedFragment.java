/*
 * Shows and edits the speed and the pulse-to-music switch of LightingManager's current item.
 * onResume loads the item, takes the speed range from its pattern and dims controls whose values
 * are negative. Changes are written to the item and sent through LightingManager.selectItem and
 * McuCommands: slider moves arrive from SpeedChangeListener and go through sendThrottled, while
 * the pulse switch sends at once and resets the throttle timestamp.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.view.custom_view.ArchProgressBar;

public class LightingSpeedFragment extends LightingBaseFragment implements View.OnClickListener {
    private Button speedToggle;
    private ArchProgressBar speedBar;
    TextView speedValue;
    private FrameLayout speedOverlay;
    private FrameLayout pulseOverlay;
    /**
     * Package-visible so SpeedChangeListener can write the speed into it; null until updateView
     * runs in onResume.
     */
    LightingItem lightingItem;
    /**
     * Drawn as a foreground over a control to show it is unavailable or overridden.
     */
    private int overlayColor = Color.parseColor("#9917171A");
    /**
     * Defaults only; setSpeedRange overwrites both bounds on every updateView.
     */
    int maxSpeed = 240;
    int minSpeed = 0;
    private long lastSendTime = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lighting_main_speed, container, false);

        bindViews(root);

        return root;
    }

    private void bindViews(View root) {
        speedToggle = root.findViewById(R.id.bt_lighting_speed_toggle);
        speedToggle.setOnClickListener(this);
        speedBar = root.findViewById(R.id.arch_progress_bar_lighting_speed);
        speedValue = root.findViewById(R.id.tv_lighting_speed_value);
        speedOverlay = root.findViewById(R.id.fl_progress_bar_container);
        pulseOverlay = root.findViewById(R.id.fl_pluse_music_toggle_container);

        speedBar.setSeekBarChangeListener(SpeedChangeListener.create(this));

    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    private void updateView() {
        lightingItem = com.galsaza.utils.LightingManager.getCurrentItem();
        Log.d(TAG, "LightingSpeedFragment --> updateView(): mLightingItem " + lightingItem);
        int appSuDu = lightingItem.getAppSuDu();
        int pulseMusic = lightingItem.getPulseMusic();
        // A negative pulseMusic dims and disables the toggle; otherwise the toggle is enabled and
        // shows selected only for the value 1.
        if (pulseMusic < 0) {
            pulseOverlay.setForeground(new ColorDrawable(overlayColor));
            speedToggle.setEnabled(false);
        } else {
            pulseOverlay.setForeground(null);
            speedToggle.setEnabled(true);
            speedToggle.setSelected(pulseMusic == 1);
        }

        speedBar.setMovable(appSuDu >= 0);
        // The item's pattern is shifted down by one to pick the range: pattern 2 gives case 1 and
        // a range of 160 to 240, while pattern 1 falls to the default of 0 to 240.
        setSpeedRange(lightingItem.getPattern() - 1);

        int barPos = appSuDu;
        // When the speed is negative or pulse is on, the slider is dimmed and its position raised
        // to at least minSpeed: a speed of 50 with range 160 to 240 shows 160, and a negative
        // speed shows minSpeed. Otherwise the stored speed is used unchanged.
        if (appSuDu < 0 || speedToggle.isSelected()) {
            speedOverlay.setForeground(new ColorDrawable(overlayColor));
            if (appSuDu >= 0) {
                if (appSuDu >= minSpeed) {
                    barPos = appSuDu;
                } else {
                    barPos = minSpeed;
                }
            } else {
                barPos = minSpeed;
            }
        } else {
            speedOverlay.setForeground(null);
        }

        speedBar.setMinProgress(minSpeed);
        speedBar.setMaxProgress(maxSpeed);
        speedBar.setInitProgress(barPos);
        // Only the number shown is capped: a speed of 300 displays 240 while the bar still
        // receives 300.
        speedValue.setText(String.valueOf(barPos > maxSpeed ? maxSpeed : barPos));
    }

    /**
     * Cases 1, 2 and 4 set their own ranges; every other value, including 3 and negatives, gets 0
     * to 240.
     */
    private void setSpeedRange(int pattern) {
        switch (pattern) {
            case 1:
                minSpeed = 160;
                maxSpeed = 240;
                break;
            case 2:
                minSpeed = 10;
                maxSpeed = 240;
                break;
            case 4:
                minSpeed = 110;
                maxSpeed = 180;
                break;
            default:
                minSpeed = 0;
                maxSpeed = 240;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_lighting_speed_toggle:
                boolean selected = !speedToggle.isSelected();
                speedToggle.setSelected(selected);
                setPulseEnabled(selected);
                break;
        }
    }

    /**
     * This send is not throttled, but it sets lastSendTime, so a slider move within 100 ms after
     * it is not sent.
     */
    public void setPulseEnabled(boolean enabled) {
        if (enabled) {
            speedOverlay.setForeground(new ColorDrawable(overlayColor));
        } else {
            speedOverlay.setForeground(null);
        }

        lightingItem.setPulseMusic(enabled ? 1 : 0);
        lastSendTime = System.currentTimeMillis();
        com.galsaza.utils.LightingManager.selectItem(lightingItem);
        com.galsaza.utils.mcu.McuCommands.sendLightingItem(lightingItem);
    }

    /**
     * Sends at most once per 100 ms; calls inside that window are dropped, not queued. With sends
     * at 0 ms and 150 ms, a call at 60 ms sends nothing although the item already holds its value.
     */
    public void sendThrottled(LightingItem item) {
        long now = System.currentTimeMillis();
        if (now - lastSendTime >= 100L) {
            lastSendTime = now;
            com.galsaza.utils.LightingManager.selectItem(item);
            com.galsaza.utils.mcu.McuCommands.sendLightingItem(item);
        }
    }
}
