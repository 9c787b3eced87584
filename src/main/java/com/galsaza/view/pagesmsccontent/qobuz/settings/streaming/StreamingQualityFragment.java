/*
 * Shows four streaming quality rows, ordered from highest to lowest, with a check on the one
 * matching PlayerManager's stored quality. initQualityItems reads the stored value (4 down to 1)
 * and builds the rows before the adapter is created. Tapping a selectable row sends its position
 * to messageHandler. The handler checks only that row, converts the position to a quality value,
 * saves it in PlayerManager and refreshes the adapter. Only the two lower rows can be selected.
 */
package com.galsaza.view.pagesmsccontent.qobuz.settings.streaming;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.QualityAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QualityItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class StreamingQualityFragment extends QobuzBaseFragment{

    private Resources resources;

    /**
     * message.what carries the tapped row position, and the loop clears every other row's check.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            // For example, position 2 stores quality 2 (CD row) and position 3 stores quality 1
            // (MP3 row). Positions 0 and 1 never arrive, because those rows are not selectable.
            for (int i = 0; i < qualityItems.size(); i++) {
                QualityItem item = qualityItems.get(i);
                if (what == i) {
                    item.checked = true;

                    // list positions run from the highest quality (4) down to the lowest (1)
                    quality = 4 - what;
                    PlayerManager.getInstance().setQuality(quality);
                    
                } else {
                	item.checked = false;
                }

                qualityItems.set(i, item);
            }

            adapter.setItems(qualityItems);
            adapter.notifyDataSetChanged();
        }
    };

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;

    private QualityAdapter adapter = null;

    private List<QualityItem> qualityItems = new ArrayList<>();
    /**
     * Holds the PlayerManager value from 1 to 4. It stays 0 until initQualityItems reads the
     * stored setting.
     */
    int quality = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guard keeps initQualityItems to the first creation. Because that method appends
        // without clearing, a second call would duplicate the rows.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_streaming, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);

        listView = (PTRListView) contentView.findViewById(R.id.vlist);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(contentView);

        // Hidden rather than gone, so it is not visible here but still occupies its place in the
        // layout.
        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        titleView.setText(StringResources.getString("qobuz_Streaming").toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        // Must follow the resources assignment, which supplies the row titles, and must precede
        // adapter creation, which receives the filled list.
        initQualityItems();

        adapter = new QualityAdapter(getActivity());
        adapter.setItems(qualityItems);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        adapter.setOnItemClickListener(new QualityAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps on non-selectable rows are ignored, so the stored quality cannot be set to
                // 3 or 4 from this screen.
                if (qualityItems.get(position).selectable) {
                    messageHandler.sendEmptyMessage(position);
                }
            }
        });
    }

    /**
     * Row index i corresponds to quality 4 - i. A stored value outside 1 to 4 leaves every row
     * unchecked.
     */
    private void initQualityItems() {
    	quality = PlayerManager.getInstance().getQuality();
    	QualityItem q = new QualityItem();
    	if(quality == 4){
            q.checked = true;
        } else {
        	q.checked = false;
        }
        // The first two rows (quality 4 and 3) are shown but cannot be chosen.
        q.selectable = false;
        q.title = resources.getString(R.string.hires_24_bits_to_192);
        q.iconResId = R.drawable.global_choice_an;
        qualityItems.add(q);
        
        q = new QualityItem();
    	if(quality == 3){
            q.checked = true;
        } else {
        	q.checked = false;
        }
        q.selectable = false;
        q.title = resources.getString(R.string.hires_24_bits_to_96);
        q.iconResId = R.drawable.global_choice_an;
        qualityItems.add(q);
    	
    	q = new QualityItem();
    	if(quality == 2){
            q.checked = true;
        } else {
        	q.checked = false;
        }
    	q.selectable = true;
        q.title = resources.getString(R.string.cd_16_bits_44kHZ);
        q.iconResId = R.drawable.global_choice_an;
        qualityItems.add(q);
    	
    	q = new QualityItem();
    	if(quality == 1){
            q.checked = true;
        } else {
        	q.checked = false;
        }
    	q.selectable = true;
        q.title = resources.getString(R.string.mp3_320kbps);
        q.iconResId = R.drawable.global_choice_an;
        qualityItems.add(q);
    }
}
