/*
 * Binds sound-spa commands into rows with a channel title, a summary of timer and name, and a
 * Start button. Each Start button gets a SoundSpaStartListener that passes the row's command to
 * the listener given at construction.
 */
package com.galsaza.creative.adapter;

import android.content.Context;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;

import java.util.List;

public class SoundSpaAdapter extends SimpleListAdapter<LightingCommand> {

    /**
     * Read by SoundSpaStartListener when a Start button is clicked.
     */
    SoundSpaClickListener listener;

    public SoundSpaAdapter(Context context, List<LightingCommand> list, SoundSpaClickListener listener) {
        super(context, R.layout.soundspa_soundspa_list_item, list);
        this.listener = listener;
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, LightingCommand item) {
        if (item != null) {
            String name = item.getName();
            int mode = item.getMode();
            // Mode is shown as minutes; for example, mode 30 with name Rain gives "30 min, Rain",
            // and mode 0 gives "Timer Off, Rain".
            String time = mode == 0? "Timer Off" : mode + " min";
            String text = String.format("%s, %s", time, name);
            // The button label comes from the skin string resources and is upper-cased on each
            // bind.
            holder.setText(R.id.tv_soundspa_title_soundspa_item, item.getChannelName())
                    .setText(R.id.tv_soundspa_content_soundspa_item, text)
                    .setText(R.id.bt_soundspa_start_soundspa_item, StringResources.getString("devicelist_Start").toUpperCase());
            holder.getView(R.id.bt_soundspa_start_soundspa_item).setOnClickListener(SoundSpaStartListener.create(this, item));
        }
    }

    public interface SoundSpaClickListener {
        void onStartClicked(LightingCommand command);
    }

}
