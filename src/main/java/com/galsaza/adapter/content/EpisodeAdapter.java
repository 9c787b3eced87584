/*
 * Shows iHeartRadio Episode items through the shared list adapter, each titled with its title and
 * subtitled with its show title.
 */
package com.galsaza.adapter.content;

import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.model.iheartradio.items.Episode;

import java.util.List;

/**
 * The episodes of an iHeartRadio podcast.
 */
public class EpisodeAdapter extends BaseListAdapter<Episode> {

    /**
     * Passes to setItems, so null gives an empty list and the view refreshes.
     */
    public void setData(List<Episode> episodes) {
        setItems(episodes);
    }

    @Override
    protected String getTitle(Episode item) {
        return item.title;
    }

    @Override
    protected String getSubtitle(Episode item) {
        return item.showTitle;
    }
}
