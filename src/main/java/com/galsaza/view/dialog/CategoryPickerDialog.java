/*
 * Shows a plain list of option names in a dialog and maps a tapped row back to the option at the
 * same index. This works because the names are collected in the order of the given list.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsaza.feedback.CustomFieldOption;
import com.galsaza.view.pagesdevcenter.local.SubmitRequestFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker dialog listing the options of a ticket field (e.g. the issue types); a tap hands the
 * chosen option to the listener.
 */
public class CategoryPickerDialog extends Dialog {
    private SubmitRequestFragment.CategorySelectListener listener;

    public CategoryPickerDialog(Context context, final List<CustomFieldOption> options) {
        super(context);
        List<String> names = new ArrayList<String>();
        // The options list must not be null. Each option adds one name from getName(), so a row's
        // position equals its index in options.
        for (CustomFieldOption option : options) {
            names.add(option.getName());
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog stays open after a tap, and closing it is up to the listener; with no
                // listener a tap does nothing.
                if (listener != null) {
                    listener.onSelected(options.get(position));
                }
            }
        });
        setContentView(list);
    }

    public void setCategorySelectListener(SubmitRequestFragment.CategorySelectListener listener) {
        this.listener = listener;
    }
}
