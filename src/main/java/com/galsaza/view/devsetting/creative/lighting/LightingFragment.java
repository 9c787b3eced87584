/*
 * Shows the list of lighting presets with an on/off toggle and lets the user pick, add and delete
 * presets, pushing each change both to LightingManager and to the device through McuCommands.
 * onCreateView binds the header and list, then onResume calls reloadItems to refill lightingItems
 * from LightingManager's active items each time the page comes back. The adapter and
 * LightingItemClickListener both work on that same list object. Deletion acts on presets marked
 * for deletion when the edit button leaves select mode. Adding opens a name dialog and, on a valid
 * name, moves to LightingMainFragment.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.MaxLengthWatcher;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.view.devsetting.creative.CreativeDevSettingActivity;
import com.galsaza.view.devsetting.creative.SpeakerSettingsFragment;
import com.galsaza.view.dialog.InputDialog;
import com.wiimu.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class LightingFragment extends LightingBaseFragment implements View.OnClickListener  {
    /**
     * Package-visible so LightingItemClickListener can read and set the light state shown by this
     * button.
     */
    Button toggleButton;
    /**
     * Handed to the adapter once in initPresetList; reloadItems clears and refills this same
     * object rather than replacing it, so the adapter keeps seeing the current contents.
     */
    ArrayList<LightingItem> lightingItems = new ArrayList<>();
    /**
     * Null until initPresetList runs during onCreateView.
     */
    com.galsaza.creative.adapter.LightingMainAdapter adapter;

    private FragmentActivity activity;
    private ListView presetList;
    private Button backButton;
    private TextView titleView;
    private Button addButton;
    private TextView editView;
    private RelativeLayout modeLayout;
    private RelativeLayout toggleLayout;
    private TextView lightLabel;
    private TextView libraryLabel;
    private TextView modeStatusView;
    /**
     * Asked to refresh its view when this page pauses; stays null if setCallback is never called.
     */
    private SpeakerSettingsFragment callback;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.creative_lighting_main, container, false);

        // Cached before bindViews because initPresetList builds the adapter with it and the back
        // button pops the stack through it.
        activity = getActivity();

        bindViews(root);

        return root;
    }

    private void bindViews(View root) {
        bindHeader(root);

        lightLabel = root.findViewById(R.id.txt_light);
        libraryLabel = root.findViewById(R.id.txt_library);

        toggleButton = root.findViewById(R.id.bt_lighting_main_lighting_toggle);
        toggleLayout = root.findViewById(R.id.rl_lighting_main_lighting_toggle);

        toggleButton.setOnClickListener(this);
        toggleLayout.setOnClickListener(this);

        modeStatusView = root.findViewById(R.id.tv_lighting_main_mode_status);
        modeLayout = root.findViewById(R.id.rl_lighting_main_mode);

        modeLayout.setOnClickListener(this);

        editView = root.findViewById(R.id.bt_lighting_main_edit);
        editView.setOnClickListener(this);

        presetList = root.findViewById(R.id.listview_view_lighting_main);

        // Must run after presetList is bound, because it attaches the adapter and item-click
        // listener to it.
        initPresetList();
        editView.setText(StringResources.getString("devicelist_Edit"));
        lightLabel.setText(StringResources.getString("devicelist_Lighting"));
        libraryLabel.setText(StringResources.getString("devicelist_Library").toUpperCase());


        // The root consumes every touch so taps on empty parts of this page do not reach views
        // below it.
        root.setOnTouchListener(ConsumingTouchListener.getInstance());
    }

    private void bindHeader(View root) {
        View header = root.findViewById(R.id.vheader);
        header.setBackgroundColor(ThemeColors.headerBackground);


        backButton = root.findViewById(R.id.vback);
        backButton.setBackground(null);
        backButton.setText("");
        backButton.setCompoundDrawables(backIcon, null, null, null);
        // 5 dp converted to pixels, used as the padding of both header buttons.
        int p = DensityUtil.dpToPx(5);
        backButton.setPadding(p, p, p, p);


        titleView = root.findViewById(R.id.vtitle);
        titleView.setText(R.string.Lighting);

        addButton = root.findViewById(R.id.vmore);
        Drawable addDrawable = getResources().getDrawable(R.drawable.selector_global_add);
        // Bounds must be set by hand because setCompoundDrawables draws with the drawable's
        // existing bounds; here it is sized to its minimum width and height.
        addDrawable.setBounds(0, 0, addDrawable.getMinimumWidth() * 1, addDrawable.getMinimumHeight() * 1);
        addButton.setCompoundDrawables(addDrawable, null, null, null);
        RelativeLayout.LayoutParams addParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
        addParams.setMargins(0, 0, DensityUtil.dpToPx(8), 0);
        addButton.setLayoutParams(addParams);
        addButton.setPadding(p, p, p, p);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);


        backButton.setOnClickListener(this);
    }

    private void initPresetList() {
        adapter = new com.galsaza.creative.adapter.LightingMainAdapter(activity, lightingItems);
        presetList.setAdapter(adapter);

        presetList.setOnItemClickListener(LightingItemClickListener.create(this));
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including a return from NightLightFragment or
        // LightingMainFragment, so changes made there show up here.
        reloadItems();
    }

    /**
     * Rebuilds the page state from LightingManager: the toggle mirrors isLightOn2, the list is
     * refilled from getActiveItems, and the add button is enabled or disabled against the cap.
     */
    public void reloadItems() {
        toggleButton.setSelected(com.galsaza.utils.LightingManager.isLightOn2());
        lightingItems.clear();
        List<LightingItem> activeItems = com.galsaza.utils.LightingManager.getActiveItems();
        boolean hasSelected = false;
        for (LightingItem item : activeItems) {
            if (item.isSelected()) {
                hasSelected = true;
                break;
            }
        }

        lightingItems.addAll(activeItems);

        // When no active item is marked selected, the first one is selected, so a non-empty list
        // always shows one highlighted preset; an empty list is left as is.
        if (!hasSelected && lightingItems.size() > 0) {
            lightingItems.get(0).setSelected(true);
        }


        // The cap is 10 presets. With 10 or more, adding is disabled, which matches the guard in
        // showAddPresetDialog.
        if(lightingItems.size()< 10) {
            addButton.setEnabled(true);
        } else {
            addButton.setEnabled(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * One handler serves every clickable view, switching on its id; the toggle button and its row
     * share a case so tapping either flips the light.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_lighting_main_lighting_toggle:
            case R.id.bt_lighting_main_lighting_toggle: {
                // The new state is the inverse of the button's current one. Turning on sends
                // LightingManager's current item to the device; turning off calls sendPrevious
                // instead.
                boolean selected = !toggleButton.isSelected();
                toggleButton.setSelected(selected);
                com.galsaza.utils.LightingManager.setLightOn(selected);
                if (selected) {
                    com.galsaza.utils.mcu.McuCommands.sendLightingItem(com.galsaza.utils.LightingManager.getCurrentItem());
                } else {
                    com.galsaza.utils.mcu.McuCommands.sendPrevious();
                }
                break;
            }
            case R.id.rl_lighting_main_mode: {
                NightLightFragment nightLightFragment = new NightLightFragment();
                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, nightLightFragment, true);
                break;
            }
            case R.id.vback: {
                com.galsaza.view.pagesmsccontent.FragmentUtils.popBackStack(activity);
                break;
            }
            case R.id.vmore: {
                showAddPresetDialog();
                break;
            }
            case R.id.bt_lighting_main_edit: {
                // Marked and selected items are collected before anything changes, because the
                // loop below removes items from the adapter while it works.
                if (adapter != null && lightingItems != null){
                    LightingItem removeOwnerItem = null;
                    ArrayList<LightingItem> deleteItems = new ArrayList<>();

                    for (LightingItem item : lightingItems) {
                        if (item.isDeleteSelected()) {
                            deleteItems.add(item);
                        }
                        if (item.isSelected()) {
                            removeOwnerItem = item;
                        }
                    }

                    boolean selectMode = !adapter.getSelectMode();
                    // Leaving select mode is refused when it would remove every preset: with 3
                    // presets all marked, 3 - 3 = 0 < 1, so a toast shows and the mode, label and
                    // list stay unchanged.
                    boolean emptyAlert = !selectMode && lightingItems.size() - deleteItems.size() < 1;
                    if (emptyAlert) {
                        Toast.makeText(getActivity(), "Keep at least a lighting preset", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    editView.setText(StringResources.getString(selectMode? "content_Delete":"content_Edit"));

                    adapter.setSelectMode(selectMode);
                    List<LightingItem> items = com.galsaza.utils.LightingManager.getActiveItems();
                    for (LightingItem item : deleteItems) {
                        // When the selected preset is deleted, selection moves to the first one
                        // after it that is not also marked for deletion, wrapping to the start.
                        // With 4 presets, deleting index 1 picks index 2 and deleting index 3
                        // picks index 0. The modulo keeps the index inside the current list size.
                        if (item.isSelected()) {
                            int index = lightingItems.indexOf(item);
                            for (int step = 0; step < lightingItems.size(); step++) {
                                index = (index + 1) % lightingItems.size();
                                if (!lightingItems.get(index).isDeleteSelected()) {
                                    break;
                                }
                            }

                            removeOwnerItem = lightingItems.get(index);
                        }
                        adapter.remove(item);
                        items.remove(item);
                        // The device learns of a deletion through a copy flagged with
                        // setDelete(true), stored with upsertItem and then sent; the original item
                        // is what leaves the lists.
                        LightingItem deleteItem = item.copyToNew();
                        deleteItem.setDelete(true);
                        com.galsaza.utils.LightingManager.upsertItem(deleteItem);
                        com.galsaza.utils.mcu.McuCommands.sendLightingItem(deleteItem);
                    }

                    // The new selection is stored and sent only when at least one preset was
                    // deleted; with no deletions nothing reaches the device here.
                    if (deleteItems.size() > 0 && removeOwnerItem != null) {
                        removeOwnerItem.setSelected(true);
                        com.galsaza.utils.LightingManager.upsertItem(removeOwnerItem);
                        com.galsaza.utils.mcu.McuCommands.sendLightingItem(removeOwnerItem);
                    }

                    // Same cap of 10 as in reloadItems, checked again because deletions may have
                    // brought the count under it.
                    if(lightingItems.size()< 10) {
                        addButton.setEnabled(true);
                    } else {
                        addButton.setEnabled(false);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }





    /**
     * The cap is checked against LightingManager's active items rather than lightingItems; at 10
     * or more the add button is disabled and no dialog opens.
     */
    private void showAddPresetDialog() {

        if (com.galsaza.utils.LightingManager.getActiveItems().size() >= 10) {
            addButton.setEnabled(false);
            return;
        }

        FragmentActivity activity = getActivity();


        InputDialog dialog = new InputDialog(activity, R.style.CustomDialog);
        dialog.setTitleVisible(false);
        dialog.setTitle(StringResources.getString("devicelist_Lighting_Name"));
        dialog.setHint("");
        dialog.setNegativeButton(StringResources.getString("devicelist_Cancel"), activity.getResources().getColor(R.color.lighting_blue));
        dialog.setPositiveButton(StringResources.getString("devicelist_Done"), activity.getResources().getColor(R.color.lighting_blue));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleVisible(true);
        // Covers dismissals that bypass the listener below, such as the back key, so the keyboard
        // is hidden in every case.
        dialog.setOnDismissListener(DialogDismissListener.create(this, dialog));
        final InputDialog.InputDialogListener dialogListener = new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                // The keyboard is hidden before dismiss, while the text field is still in the
                // dialog window whose token it reads.
                hideKeyboard(dialog.editText);
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String name) {
                hideKeyboard(dialog.editText);
                dialog.dismiss();


                // The name is trimmed before validation and the duplicate check, so "Party " and
                // "Party" are checked as the same string.
                name = name.trim();
                boolean invalidName = com.galsaza.view.alarm.util.StringUtils.isInvalidName(name);
                if (invalidName) {
                    Toast.makeText(getActivity(), "Invalid Lighting Name", Toast.LENGTH_SHORT).show();
                    return;
                }

                boolean hasName = com.galsaza.utils.LightingManager.hasName(name);
                if (hasName){
                    Toast.makeText(getActivity(), StringResources.getString("adddevice_Name_exists"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The new preset starts as the copy returned for pattern 0; if none comes back,
                // the dialog has already closed and nothing is added, with no message.
                LightingItem copyByPattern = com.galsaza.utils.LightingManager.getCopyByPattern(0);
                if(copyByPattern ==null){
                    return;
                }



                // Every listed preset is unselected first so only the new one ends up selected.
                for (LightingItem existItem : lightingItems) {
                    existItem.setSelected(false);
                }

                // The copy gets the next master mode from LightingManager plus fixed pattern and
                // action values before it is named.
                copyByPattern.setAppMasterMode(com.galsaza.utils.LightingManager.getNextMasterMode());
                copyByPattern.setSelected(true);
                copyByPattern.setPattern(1);
                copyByPattern.setLgtAction(1);

                copyByPattern.setName(name);
                // lightingItems is not changed here; the list is rebuilt by reloadItems when this
                // page resumes.
                com.galsaza.utils.LightingManager.selectItem(copyByPattern);
                com.galsaza.utils.mcu.McuCommands.sendLightingItem(copyByPattern);

                // This fragment is passed as the listener of the page that replaces it in vframe.
                LightingMainFragment switchFragment = new LightingMainFragment();
                switchFragment.setListener(LightingFragment.this);
                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, switchFragment, true);
            }
        };


        dialog.setInputDialogListener(dialogListener);
        dialog.show();
        dialog.getEditText().addTextChangedListener(new MaxLengthWatcher(20));
    }

    /**
     * Protected so DialogDismissListener in this package can call it; uses the activity's
     * InputMethodManager with no flags.
     */
    protected void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);//强制隐藏键盘
    }

    /**
     * Sets the page that onPause tells to update its view.
     */
    public void setCallback(SpeakerSettingsFragment callback) {
        this.callback = callback;
    }

    /**
     * The callback refreshes whenever this page pauses, for example when it is replaced or popped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (callback != null) {
            callback.updateView();
        }
    }
}
