/*
 * Shows a grid of motion patterns built from LightingManager's per-pattern item copies, plus four
 * direction arrows. Choosing a motion makes that copy the current item, keeping the current name,
 * and redraws the grid. Choosing an arrow stores a direction code from 1 to 4 on the current item
 * and sends it with McuCommands. setDirection keeps a single selected indicator in step with the
 * direction. It disables all arrows when the code falls outside 1 to 4.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.RainbowWaveAdapter;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.model.creative.lighting.MotionItem;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.utils.mcu.McuCommands;

import java.util.ArrayList;
import java.util.List;

public class MotionLightingFragment extends LightingBaseFragment implements View.OnClickListener {

    /**
     * One icon per motion, indexed by the motion's position in getLightingMotionNames; with seven
     * entries, the names array must have no more than seven items.
     */
    public static int[] drawableIds = new int[]{
            R.drawable.devicemanage_lrainbow_001,
            R.drawable.devicemanage_lrainbow_002,
            R.drawable.devicemanage_lrainbow_003,
            R.drawable.devicemanage_lrainbow_004,
            R.drawable.devicemanage_lrainbow_005,
            R.drawable.devicemanage_lrainbow_006,
            R.drawable.devicemanage_lrainbow_012
    };

    private GridView motionGrid;
    private Activity activity;

    // select direction
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView leftSelected;
    private ImageView rightSelected;
    private ImageView secondRightSelected;
    private ImageView secondLeftSelected;
    private ImageView secondRightArrow;
    private ImageView secondLeftArrow;
    /**
     * Ordered by direction code at index dr - 1: 1 is left, 2 right, 3 second right, 4 second
     * left.
     */
    ImageView[] directionIcons;
    /**
     * Parent page; selectMotion uses it to clear colorFirst.
     */
    LightingMainFragment host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_motion_lighting_main, container, false);
        activity = this.getActivity();
        host = (LightingMainFragment) getParentFragment();
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        motionGrid = (GridView) v.findViewById(R.id.gv_rainbow_wave_motion);
        // swallow all touch events on this page
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        initMotionGrid();
        bindDirectionViews(v);
    }

    private void bindDirectionViews(View v) {
        leftArrow = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_left);
        leftArrow.setOnClickListener(this);
        rightArrow = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_right);
        rightArrow.setOnClickListener(this);

        secondRightArrow = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_second_right);
        secondRightArrow.setOnClickListener(this);
        
        secondLeftArrow = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_second_left);
        secondLeftArrow.setOnClickListener(this);


        leftSelected = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_left_selected);
        rightSelected = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_right_selected);
        secondRightSelected = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_second_right_selected);
        secondLeftSelected = (ImageView) v.findViewById(R.id.iv_rainbow_wave_direction_second_left_selected);
        TextView titleView = (TextView) v.findViewById(R.id.tv_lighting_motion_direction_title);
        titleView.setText(StringResources.getString("devicelist_Direction"));

        directionIcons = new ImageView[]{leftSelected, rightSelected, secondRightSelected,secondLeftSelected};
        LightingItem selected = LightingManager.getCurrentItem();
        // Shows the stored direction without sending it, since nothing has changed yet.
        setDirection(selected.getMotionDirection(), false);
    }

    /**
     * Patterns are numbered from 1, so grid entry i is selected when i equals getPattern() - 1;
     * pattern 3 highlights entry 2. Patterns with no copy are skipped. Each copy takes the current
     * item's master mode and name, so choosing it keeps them.
     */
    private List<MotionItem> buildMotionItems() {
        ArrayList<MotionItem> result = new ArrayList<MotionItem>();
        LightingItem selected = LightingManager.getCurrentItem();
        int selectedIndex = selected.getPattern() - 1;
        String names[] = LightingUtils.getLightingMotionNames();
        for (int i = 0; i < names.length; i++) {
            LightingItem item = LightingManager.getCopyByPattern(i);
            if (item != null) {
                item.setAppMasterMode(selected.getAppMasterMode());
                item.setName(selected.getName());
                boolean selected2 = ((i == selectedIndex));
                result.add(new MotionItem(drawableIds[i], names[i], selected2, item));
            }
        }

        return result;
    }

    private void initMotionGrid() {
        final List<MotionItem> data = buildMotionItems();
        final RainbowWaveAdapter adapter = new RainbowWaveAdapter(activity, data);
        motionGrid.setAdapter(adapter);
        // Grid clicks are handled by MotionItemClickListener, built from this fragment and the
        // same data list and adapter.
        motionGrid.setOnItemClickListener(MotionItemClickListener.create(this, data, adapter));

    }

    /**
     * Clears colorFirst so the colour tab opens the colour page directly. The code deselects every
     * motion before marking the clicked one, so only one stays selected. It copies the current
     * name onto the chosen item before selectItem makes it current. The final setDirection call
     * sends the new item with its own stored direction.
     */
    void selectMotion(List<MotionItem> data, RainbowWaveAdapter adapter, int position) {
        host.setColorFirst(false);
        for (MotionItem motion : data) {
            motion.setSelected(false);
        }
        MotionItem clicked = data.get(position);
        clicked.setSelected(true);
        adapter.notifyDataSetChanged();
        LightingItem item = clicked.getLightingItem();
        item.setName(LightingManager.getCurrentItem().getName());
        LightingManager.selectItem(item);
        setDirection(item.getMotionDirection(), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_rainbow_wave_direction_left:
                // Direction codes used by setDirection: 1 left, 2 right, 3 second right, 4 second
                // left.
                setDirection(1, true);
                break;
            case R.id.iv_rainbow_wave_direction_right:
                setDirection(2, true);
                break;
            case R.id.iv_rainbow_wave_direction_second_right:
            	setDirection(3, true);
                break;
            case R.id.iv_rainbow_wave_direction_second_left:
            	setDirection(4, true);
                break;
            default:
                break;
        }
    }

    /**
     * All indicators are cleared first. When send is true, dr is written to the current item and
     * sent before the views update. For dr = 3, the arrows are enabled and directionIcons[2], the
     * second-right indicator, is selected. For dr = 0, no indicator is selected and all four
     * arrows are disabled.
     */
    final void setDirection(int dr, boolean send) {
        leftSelected.setSelected(false);
        rightSelected.setSelected(false);
        secondRightSelected.setSelected(false);
        secondLeftSelected.setSelected(false);
        if (send) {
            LightingItem item = LightingManager.getCurrentItem();
            item.setMotionDirection(dr);
            McuCommands.sendLightingItem(item);
        }
        if (dr >= 1 && dr <= 4 && directionIcons != null) {
            leftArrow.setEnabled(true);
            rightArrow.setEnabled(true);
            secondRightArrow.setEnabled(true);
            secondLeftArrow.setEnabled(true);
            directionIcons[dr-1].setSelected(true);
        } else {
            leftArrow.setEnabled(false);
            rightArrow.setEnabled(false);
            secondRightArrow.setEnabled(false);
            secondLeftArrow.setEnabled(false);
        }
    }
}
