/*
 * Hosts the editor for one lighting preset. The screen has a header with back, title and more
 * buttons, tabs for motion, speed and colour, and four child pages stacked in one container. The
 * children are created and added in onCreateView. showFragment then hides all four and shows one,
 * so switching tabs only changes visibility. The colour tab opens the palette list instead of the
 * colour page while colorFirst is set. The more menu renames or deletes the current preset through
 * LightingManager and sends the result with McuCommands. Pausing triggers the listener's onResume.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.MaxLengthWatcher;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.RenamePopupWindow;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.InputDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.wiimu.util.DensityUtil;

import java.util.List;

import app.core.ThemeColors;

public class LightingMainFragment extends LightingBaseFragment implements View.OnClickListener {

    private RadioGroup radioGroup;
    private Button backButton;
    private Button moreButton;

    private FragmentActivity activity;
    private TextView titleText;

    private MotionLightingFragment motionFragment;
    private LightingSpeedFragment speedFragment;
    private LightingColorFragment colorFragment;
    private ColorPaletteFragment paletteFragment;

    private FragmentManager fragmentManager;
    /**
     * The owning LightingFragment; its onResume is called from onPause here.
     */
    private LightingFragment listener;

    /**
     * When true, the colour tab first shows the palette list; MotionLightingFragment.selectMotion
     * sets it back to false.
     */
    private boolean colorFirst = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lighting_main, container, false);
        activity = this.getActivity();
        bindViews(v);
        initChildFragments();
        return v;
    }

    public void setColorFirst(boolean colorFirst) {
        this.colorFirst = colorFirst;
    }

    public void setListener(LightingFragment listener) {
        this.listener = listener;
    }

    /**
     * All four children go into the same container in one transaction, with only the motion page
     * visible. The palette fragment receives the colour fragment as its callback, so choosing a
     * palette sets the colour page's base index.
     */
    private void initChildFragments() {
        this.motionFragment = new MotionLightingFragment();
        this.colorFragment = new LightingColorFragment();
        this.speedFragment = new LightingSpeedFragment();
        this.paletteFragment = new ColorPaletteFragment();
        this.paletteFragment.setCallback(colorFragment);
        fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.fl_content_container, this.motionFragment)
                .add(R.id.fl_content_container, this.speedFragment)
                .add(R.id.fl_content_container, this.colorFragment)
                .add(R.id.fl_content_container, this.paletteFragment)
                .show(this.motionFragment)
                .hide(this.speedFragment)
                .hide(this.colorFragment)
                .hide(this.paletteFragment)
                .commit();
    }


    private void bindViews(View v) {
        initHeader(v);
        this.radioGroup = (RadioGroup) v.findViewById(R.id.rg_lighting_main);
        setupRadioListener();
        // Consumes touches that reach the root view, so they do not fall through to whatever lies
        // behind this fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    private void initHeader(View v) {
        backButton = (Button) v.findViewById(R.id.vback);
        this.backButton.setCompoundDrawables(backIcon, null, null, null);
        int padding = DensityUtil.dpToPx(5);
        this.backButton.setPadding(padding, padding, padding, padding);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackground(null);
        backButton.setOnClickListener(this);


        titleText = (TextView) v.findViewById(R.id.vtitle);
        // The title shows the current preset's name, or stays empty when there is no current item.
        LightingItem item =LightingManager.getCurrentItem();
        String name = "";
        if(item !=null){
            name = item.getName();
        }
        titleText.setText(name);
        moreButton = (Button) v.findViewById(R.id.vmore);

        Drawable drawable = this.getResources().getDrawable(R.drawable.sourcemanage_iphone_006_default);
        // Enlarges the icon to 1.6 times its minimum size; for example, 20×20 becomes 32×32, and
        // the int cast truncates any fraction.
        drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * 1.6), (int) (drawable.getMinimumHeight() * 1.6));
        moreButton.setCompoundDrawables(drawable, null, null, null);
        // The cast requires moreButton's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
        layoutParams.setMargins(0, 0, DensityUtil.dpToPx(8), 0);
        moreButton.setLayoutParams(layoutParams);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setPadding(padding, padding, padding, padding);
        moreButton.setOnClickListener(this);
        v.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
    }

    private void setupRadioListener() {
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_lighting_main_motion:
                        // Calls the child's onResume directly before showing it, so a child that
                        // reloads state in onResume does so on every tab switch, not just on
                        // lifecycle events.
                        motionFragment.onResume();
                        showFragment(motionFragment);
                        break;
                    case R.id.rb_lighting_main_speed:
                        speedFragment.onResume();
                        showFragment(speedFragment);
                        break;
                    case R.id.rb_lighting_main_color:
                        if (colorFirst) {
                            showPaletteFragment();
                        } else {
                            colorFragment.onResume();
                            showFragment(colorFragment);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Reloads the palettes from the current item before showing them, so the list reflects changes
     * made on other tabs.
     */
    public void showPaletteFragment() {
        this.paletteFragment.refreshPalettes();
        showFragment(paletteFragment);
    }

    public void showColorFragment() {
        showFragment(colorFragment);
    }

    /**
     * Ignores any fragment other than the four children. Showing the palette page also marks it
     * changed, so the next back press there returns to the colour page.
     */
    private void showFragment(Fragment fragment) {
        if (fragment instanceof MotionLightingFragment ||
                fragment instanceof LightingSpeedFragment ||
                fragment instanceof LightingColorFragment ||
                fragment instanceof ColorPaletteFragment) {
            if (fragment instanceof ColorPaletteFragment) {
                paletteFragment.setChanged(true);
            }
            fragmentManager.beginTransaction()
                    .hide(this.motionFragment)
                    .hide(this.speedFragment)
                    .hide(this.colorFragment)
                    .hide(this.paletteFragment)
                    .show(fragment)
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vmore:
                showMoreMenu();
                break;
            case R.id.vback:
                // Leaves the whole preset editor by popping the activity's back stack.
                FragmentUtils.popBackStack(activity);
                break;
            default:
                break;
        }
    }

    private void showMoreMenu() {
        RenamePopupWindow popuWindow = new RenamePopupWindow(this.getActivity(), null);
        popuWindow.setListener(new RenamePopupWindow.OnActionListener() {

            @Override
            public void onRename() {
                showRenameDialog();
            }

            @Override
            public void onDelete() {
                showDeleteDialog();
            }

        });
        popuWindow.show(this.getActivity());
    }

    /**
     * The input is trimmed. An empty name or one that LightingManager.hasName already reports is
     * rejected with a toast. Otherwise the title and the current item are renamed, the item is
     * reselected and sent.
     */
    private void showRenameDialog() {
        final FragmentActivity activity = this.getActivity();
        final InputDialog dialog = new InputDialog(activity, R.style.CustomDialog);
        dialog.setInputVisible(false);
        dialog.setTitleText(StringResources.getString("devicelist_Lighting_Name"));
        dialog.setMessage("");
        dialog.setCancelButton(StringResources.getString("devicelist_Cancel"), getActivity().getResources().getColor(R.color.lighting_blue));
        dialog.setConfirmButton(StringResources.getString("devicelist_Done"), getActivity().getResources().getColor(R.color.lighting_blue));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setInputVisible(true);
        // Dismissal by any route hides the keyboard; both buttons also hide it before dismissing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                hideKeyboard(dialog.editText);
            }
        });
        dialog.setListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                hideKeyboard(dialog.editText);
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String editText) {
                hideKeyboard(dialog.editText);
                dialog.dismiss();
                String name = editText.trim();
                if (!StringUtils.isEmpty(name)) {

                    if (!LightingManager.hasName(name)) {
                        LightingItem item = LightingManager.getCurrentItem();

                        titleText.setText(name);

                        item.setName(name);
                        LightingManager.selectItem(item);
                        McuCommands.sendLightingItem(item);
                    } else {
                        Toast.makeText(getActivity(),StringResources.getString("adddevice_Name_exists"),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(),"Invalid Lighting Name",Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
        // Caps the name at 20 characters while typing.
        dialog.getEditText().addTextChangedListener(new MaxLengthWatcher(20));
    }

    /**
     * Deletion marks the current item with setDelete(true) instead of removing it, sends and
     * stores it, then leaves the editor. It runs only while LightingManager reports more than one
     * active item.
     */
    public void showDeleteDialog() {
        final AlertDialog2 dlg = new AlertDialog2(getActivity());
        Resources res = WAApplication.resources;
        dlg.setMessage(StringResources.getString("devicelist_Delete_this_lighting_preset_"));
        dlg.setMessageColor(res.getColor(R.color.black));
        dlg.setButtonTexts(StringResources.getString("devicelist_Cancel"), StringResources.getString("content_Delete"));
        dlg.setListener(new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dilog) {
                dilog.dismiss();
                // If the current preset is the only active one, it is kept and a toast is shown
                // instead.
                List<LightingItem> items= LightingManager.getActiveItems();
                if(items.size()>1){
                    LightingItem item = LightingManager.getCurrentItem();
                    item.setDelete(true);
                    McuCommands.sendLightingItem(item);
                    LightingManager.upsertItem(item);
                    FragmentUtils.popBackStack(activity);
                }else{
                    Toast.makeText(getActivity(),"Keep at least a lighting preset",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel(Dialog dilog) {
                dilog.dismiss();
            }
        });
        dlg.show();
    }

    protected void hideKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Calls the listener's onResume on pause, so the owning LightingFragment reloads, for example
     * after a rename or delete.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            listener.onResume();
        }
    }
}
