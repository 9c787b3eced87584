/*
 * Lists the current lighting item's colour palettes and lets the user add or delete them, writing
 * each change into that item's colour rows and palette count. A new palette copies the last one,
 * up to seven. The edit button toggles a delete mode that applies the removal when it is switched
 * off. Outside delete mode, tapping a palette passes its index to the LightingColorFragment
 * callback, sends and stores the item, and asks the parent LightingMainFragment to show the colour
 * page. onCreateView must run before refreshPalettes, because refreshPalettes writes to editText.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.ColorPaletteAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.lighting.ColorPaletteItem;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.devsetting.creative.backhandle.BackHandledFragment;

import java.util.ArrayList;

public class ColorPaletteFragment extends BackHandledFragment implements View.OnClickListener {

    private FragmentActivity activity;

    private TextView addText;
    private TextView editText;
    private ListView colorList;
    private LightingMainFragment host;

    /**
     * Backing list given to the adapter once in bindViews; refreshPalettes clears and refills this
     * same list rather than replacing it.
     */
    private ArrayList<ColorPaletteItem> palettes = new ArrayList<>();
    private ColorPaletteAdapter colorAdapter;

    /**
     * Assigned only in refreshPalettes; add, delete and saveAndShowColorPage all act on this
     * reference.
     */
    private LightingItem lightingItem;
    LightingColorFragment callback;

    /**
     * Set by LightingMainFragment before the fragment is added; while it is null, taps skip
     * setBaseIndex and the send/store step but still switch pages.
     */
    public void setCallback(LightingColorFragment callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_color_cyan_morph, container, false);

        activity = this.getActivity();
        // The cast requires this fragment to be a child of LightingMainFragment.
        host = (LightingMainFragment) getParentFragment();

        bindViews(v);

        return v;
    }

    private void bindViews(View v) {
        addText = (TextView) v.findViewById(R.id.tv_cyan_morph_add);
        addText.setOnClickListener(this);

        editText = (TextView) v.findViewById(R.id.tv_cyan_morph_edit);
        editText.setOnClickListener(this);

        addText.setText(StringResources.getString("devicelist_Add_Transition_Palette"));
        editText.setText(StringResources.getString("devicelist_Edit"));

        colorList = (ListView) v.findViewById(R.id.lv_cyan_morph_color);

        colorAdapter = new ColorPaletteAdapter(activity, palettes);
        colorList.setAdapter(colorAdapter);

        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In delete mode, taps only select rows for removal, so they must not open the
                // colour page.
                if (!deleteMode) {
                    if (callback != null) {
                        callback.setBaseIndex(position);
                    }
                    saveAndShowColorPage();
                }

            }
        });
        colorAdapter.setListener(new ColorPaletteAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(ColorPaletteItem item) {
                if (!deleteMode) {
                    if (callback != null) {
                        // Uses the item's stored index instead of a list position; the delete path
                        // renumbers indexes so that the two stay equal.
                        callback.setBaseIndex(item.getIndex());
                    }
                    saveAndShowColorPage();
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshPalettes();
    }

    /**
     * Rebuilds the list from the current item: with a count of 5 and 7 colour rows, it makes
     * Palette1 to Palette5 with indexes 0 to 4. Edit is hidden at two or fewer palettes because a
     * delete must leave at least two.
     */
    public void refreshPalettes() {
        lightingItem = LightingManager.getCurrentItem();
        int num = lightingItem.getColour_Shu();
        byte value[][] = lightingItem.getColorValue();
        // Clamps the stored count to the rows that actually exist, so value[i] stays in range.
        num = Math.min(num, value.length);
        palettes.clear();
        for (int i = 0; i < num; i++) {
            int vIndex = LightingItem.rgba2Color(value[i]);
            String name = "Palette" + (i + 1);
            ColorPaletteItem item = new ColorPaletteItem(false, i, name, vIndex);
            palettes.add(item);
        }
        if (palettes.size() <= 2) {
            editText.setVisibility(View.INVISIBLE);
        } else {
            editText.setVisibility(View.VISIBLE);
        }
        if (colorAdapter != null) {
            colorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cyan_morph_add:
                // a new palette starts as a copy of the last one
                int cnt = colorAdapter.getCount();

                // The limit of 7 matches the seven rows that removeColorsAt always returns. With 3
                // palettes, the copy becomes index 3, titled Palette4.
                if (cnt < 7) {
                    ColorPaletteItem lastColorItem = colorAdapter.getItem(cnt - 1);
                    ColorPaletteItem item = lastColorItem.copy();
                    item.setTitle("Palette" + (cnt + 1));
                    item.setIndex(cnt);
                    colorAdapter.add(item);
                    if(colorAdapter.getCount() > 2){
                        editText.setVisibility(View.VISIBLE);
                    }
                    // The colours are written into slot nc, the old count, before the count is
                    // raised, so the new row lands just after the last used one.
                    int nc = this.lightingItem.getColour_Shu() ;
                    this.lightingItem.updateColourValue(nc, item.getColors());
                    this.lightingItem.setColour_Shu(nc + 1);
                } else {
                    WAApplication.instance.showMessage(getActivity(), true, "max color num is 7");
                }
                break;
            case R.id.tv_cyan_morph_edit:
                if (colorAdapter != null) {
                    // The first tap enters select mode and relabels the button Delete. The second
                    // tap leaves select mode and deletes whatever rows are selected.
                    deleteMode = !deleteMode;
                    colorAdapter.setSelectMode(deleteMode);
                    editText.setText(deleteMode ? StringResources.getString("content_Delete") : StringResources.getString("devicelist_Edit"));
                    if (!deleteMode) {
                        ArrayList<ColorPaletteItem> paletteItems = new ArrayList<>();
                        for (ColorPaletteItem palette : palettes) {
                            if (palette.isSelected()) {
                                paletteItems.add(palette);
                            }
                        }
                        // For example, with 4 palettes and 3 selected, 4 - 3 = 1 is below 2, so
                        // nothing is removed; delete mode is still switched off.
                        if (palettes.size() - paletteItems.size() < 2) {
                            Toast.makeText(getActivity(), "Keep at least 2 Color Palette", Toast.LENGTH_SHORT).show();
                        } else {
                            // Holds up to seven original indexes to drop; the -1 in unused slots
                            // never matches a row number.
                            int[] ints = new int[]{-1, -1, -1, -1, -1, -1, -1};
                            for (int i = 0; i < paletteItems.size(); i++) {
                                ColorPaletteItem cpi = paletteItems.get(i);
                                colorAdapter.remove(cpi);
                                // The index is read before the renumbering loop below, so it still
                                // names the item's row in the stored colour array.
                                ints[i] = cpi.getIndex();
                            }
                            // Renumbers the remaining items 0..n-1 so each index again matches its
                            // row after removeColorsAt compacts the array.
                            for (int j = 0; j < colorAdapter.getCount(); j++) {
                                colorAdapter.getItem(j).setIndex(j);
                            }
                            if(colorAdapter.getCount() <=2){
                                editText.setVisibility(View.INVISIBLE);
                            }else{
                                editText.setVisibility(View.VISIBLE);
                            }
                            byte[][] value = lightingItem.getColorValue();
                            byte[][] left = removeColorsAt(value, ints);
                            lightingItem.setColorValue(left);
                            lightingItem.setColour_Shu(lightingItem.getColour_Shu() - paletteItems.size());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    boolean deleteMode;

    /**
     * Sends and stores the item and refreshes the colour page only when a callback is set; the
     * page switch always happens.
     */
    final void saveAndShowColorPage() {
        if (callback != null) {
            McuCommands.sendLightingItem(lightingItem);
            LightingManager.upsertItem(lightingItem);
            callback.refreshState();
        }
        host.showColorFragment();
    }

  
    /**
     * Set to true by LightingMainFragment each time it shows this page.
     */
    boolean changed = false;

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean handleBackPressed() {

        if (changed) {
            host.showColorFragment();
            changed = false;
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Always returns a 7×4 array, copying kept rows by reference in their original order and
     * leaving zero rows at the tail. For a 5-row src with indexes {1, 3}, it yields src[0],
     * src[2], src[4], then four zero rows. If src has more than seven rows that are kept, n runs
     * past 6 and the write throws.
     */
    public static byte[][] removeColorsAt(byte[][] src, int... indexes) {
    	byte[][] ret = new byte[7][4];
        for (int i = 0, n = 0; i < src.length; i++) {
            if (!containsInt(i, indexes)) {
            ret[n++] = src[i];
            }
        }
        return ret;
    }

    /**
     * Linear scan that stops at the first match; with no values it returns false.
     */
    public static boolean containsInt(int i, int... values) {
        boolean result = false;
        for (int val : values) {
            if (i == val) {
                result = true;
                break;
            }
        }
        return result;
    }

}
