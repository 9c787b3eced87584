/*
 * Shows the language list as a single-choice AlertDialog and reports the entry picked. show builds
 * one display name per item in list order, so the index of the tapped row maps straight back to
 * the entry at that index in items. dismiss closes the last dialog shown, if there is one.
 */
package com.galsaza.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galsaza.model.language.LanguageInfo;
import com.galsaza.view.pagesmsccontent.amazon.AlexaViewHelper;
import com.skin.StringResources;

import java.util.List;

/**
 * Picks an Alexa language from AlexaViewHelper's list; the chosen LanguageInfo goes to the callback.
 */
public class LanguageDialog {

    private final Activity activity;
    private final ResultCallback callback;
    /**
     * Read once, when this object is made. show and the click handler both index this same list,
     * so a position among the shown names picks the entry at that position here.
     */
    private final List<LanguageInfo> items = AlexaViewHelper.getLanguageItems();
    private AlertDialog dialog;

    public LanguageDialog(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void show() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).displayName;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(StringResources.getString("devicelist_Choose_Language"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The dialog closes before the callback runs. With a null callback, a tap
                        // only closes the dialog.
                        d.dismiss();
                        if (callback != null) {
                            callback.onResult(items.get(which));
                        }
                    }
                })
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
