/*
 * Shows the channels of a signed-in account and lets the user play a channel, save it as a preset,
 * or pick it as alarm music in alarm mode. onCreateView builds the page through initPageViews,
 * bindPageListeners and finishPageSetup. onActivityCreated then shows a loading dialog and asks
 * DoubanChannelService for the channels. When currentChannel holds an account, loadCallback groups
 * the result by channelGroup and gives it to the ChannelListAdapter. setChannel must therefore run
 * before the load finishes, and all UI work from callbacks goes through the shared handler, which
 * also holds the 25-second loading timeout.
 */
package com.galsaza.view.pagesmsccontent.douban;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.douban.ChannelListAdapter;
import com.galsaza.api.douban.DoubanChannelService;
import com.galsaza.api.douban.DoubanStorage;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.c.a.b.e.DoubanEntry;
import org.teleal.cling.support.c.a.b.e.PlaylistHeaderList;

public class DoubanChannelFragment extends BaseDoubanFragment {

    View rootView;
    Button backButton, moreButton;
    ListView channelList;
    ChannelListAdapter adapter;
    TextView titleView = null;

    //当前频道
    DoubanEntry currentChannel = null;

    //选中频道记录
    String selectedChannelId = null;

    //登录栏
    private LinearLayout signInLayout = null;
    /**
     * Show the account's picture and name; both are filled only by loadCallback once a load
     * succeeds.
     */
    private ImageView userIconView = null;
    private TextView userNameView = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; used for posted UI work and
     * for the delayed loading-timeout runnable that loadCallback cancels.
     */
    Handler handler = new Handler();

    /**
     * Set by playDoubanChannel from the last channel saved as a preset; both start out empty.
     */
    String currentName = "";
    String currentImageUrl = "";

    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frag_menu_douban, null);
        // Order matters: initPageViews finds the views and creates the adapter, bindPageListeners
        // then sets listeners on them, and finishPageSetup styles userNameView.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog stays up until loadCallback answers or the delayed runnable below hides it.
        WAApplication.instance.showLoading(getActivity(), true,
                StringResources.getString("douban_Loading____"));
        // Fallback that hides the dialog after 25 seconds if no callback arrives; onSuccess and
        // onError remove it through removeCallbacksAndMessages(null).
        handler.postDelayed(new Runnable() {
            public void run() {
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        }, 25 * 1000);

        DoubanChannelService service = new DoubanChannelService();
        // sourceId comes from the base class; the result arrives in loadCallback.
        service.loadChannels(sourceId, loadCallback);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initPageViews() {
        signInLayout = (LinearLayout) rootView.findViewById(R.id.vlayoutSignIn);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        userIconView = (ImageView) rootView.findViewById(R.id.vUserIcon);
        userNameView = (TextView) rootView.findViewById(R.id.vtv_curr_user);
        channelList = (ListView) rootView.findViewById(R.id.vlist);
        // INVISIBLE rather than GONE, so the button still takes its space in the title bar.
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(rootView);
        // Upper-cased with the default locale.
        titleView.setText(StringResources.getString("douban_Douban_FM").toUpperCase());

        signInLayout.setVisibility(View.VISIBLE);

        adapter = new ChannelListAdapter(getActivity());
        // The inherited alarm flag is handed to the adapter before the adapter is attached to the
        // list.
        adapter.setAlarmMode(isAlarmMode);

        channelList.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showArtist();
            }
        });
        // Opens the login form. In alarm mode the host's back stack is cleared and the form
        // replaces this page. Otherwise the bottom play content is cleared and the form is added
        // over this page.
        signInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The cast below requires an AlarmMusicSelectActivity host whenever isAlarmMode is
                // set.
                if (isAlarmMode) {
                    ((AlarmMusicSelectActivity) getActivity()).clearBackStack();
                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, new DoubanLoginFragment(), false);
                } else {
                    BottomPlayFragment.clearPlayContent(getActivity());
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, new DoubanLoginFragment(), false);
                }
            }
        });

        // groups is the adapter's grouped data, so groupIndex picks a channelGroup and itemIndex
        // picks the channel within it.
        adapter.setOnItemClickListener(new ChannelListAdapter.ChannelClickListener() {

            @Override
            public void onItemClick(int groupIndex, int itemIndex, List<PlaylistHeaderList> groups) {
                // In alarm mode a tap only records the channel as alarm music and returns without
                // starting playback.
                if (isAlarmMode) {
                    // The cast holds because groupChannels puts only DoubanEntry objects into the
                    // groups.
                    DoubanEntry playlistData = (DoubanEntry) groups.get(groupIndex).headers.get(itemIndex);
                    selectAlarmChannel(playlistData);
                    return;
                }

                // The channel's play address; trimmed so that surrounding whitespace does not
                // become part of the URI passed to play.
                String uriStr = groups.get(groupIndex).headers.get(itemIndex).searchUrl.trim();
                PlaybackService.play(uriStr, 0);


                // Playback is requested first and the album view is shown afterwards.
                showAlbum();

            }
        });
        // Selecting a channel, as opposed to tapping it, remembers its id and saves it as a preset
        // without playing it.
        adapter.setOnItemSelectListener(new ChannelListAdapter.ChannelSelectListener() {

            @Override
            public void onItemSelected(DoubanEntry data) {
                selectedChannelId = data.channelId;
                playDoubanChannel(data);
            }
        });
    }

    /**
     * Builds an item keyed "Douban" with a null value, uses the channel's listName as its label,
     * and hands it to the host activity, which must be an AlarmMusicSelectActivity.
     */
    private void selectAlarmChannel(DoubanEntry playlistData) {
        KeyValueItem keyValueItem = new KeyValueItem("Douban", null);
        keyValueItem.setLabel(playlistData.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(keyValueItem);
    }

    @Override
    public void finishPageSetup() {
        userNameView.setTextColor(ThemeColors.pressedText);
    }

    // 设置频道
    public void setChannel(DoubanEntry channel) {
        // Must be called before loadCallback runs. DoubanLoginFragment calls it right after
        // constructing this fragment, and onSuccess reads the entry to fill the user row.
        currentChannel = channel;
    }

    /**
     * Posts the refresh so callers on any thread reach the adapter through the handler; it does
     * nothing if the handler or adapter is null.
     */
    public void refreshAdapter() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.refreshData();
                    }
                }
            });
        }
    }

    // 按分组键把豆瓣频道归入各组
    private List<PlaylistHeaderList> groupChannels(PlaylistHeaderList source) {
        // Keeps only entries whose sourceName is "Douban". Each entry joins the first group whose
        // first entry has an equal channelGroup, or else starts a new group, so groups keep
        // first-seen order. Example: c1(A), c2(B), c3(A) gives [[c1, c3], [c2]]. A null source
        // gives an empty list.
        List<PlaylistHeaderList> list = new ArrayList<PlaylistHeaderList>();

        if (source != null) {

            for (int i = 0; i < source.headers.size(); i++) {
                if (!source.headers.get(i).sourceName.equals("Douban")) {
                    continue;
                }

                DoubanEntry channel = (DoubanEntry) source.headers.get(i);
                // Declared outside the loop so its final value shows whether a matching group was
                // found.
                int position = 0;
                for (position = 0; position < list.size(); position++) {

                    if (list.get(position).headers.size() > 0 &&
                            channel.channelGroup.equals(((DoubanEntry) list.get(position).headers.get(0)).channelGroup)) {
                        list.get(position).headers.add(channel);
                        break;

                    }
                }
                // Reached only when the scan ran to the end without a break, meaning no existing
                // group had this channelGroup.
                if (position >= list.size()) {
                    PlaylistHeaderList group = new PlaylistHeaderList();
                    group.headers.add(channel);

                    list.add(group);
                }
            }


        }

        return list;
    }

    /**
     * Fills a ShareInfo from the channel's listName, picUrl and searchUrl, with source "Douban",
     * an empty artist and album, and zero id, index and count. It then passes the ShareInfo to the
     * inherited savePreset.
     */
    private void playDoubanChannel(DoubanEntry channel) {
        currentName = channel.listName;
        currentImageUrl = channel.picUrl;
        ShareInfo info = new ShareInfo();
        info.activity = getActivity();
        // rootView is the anchor, so it must already be inflated when a selection arrives.
        info.anchorView = rootView;
        info.id = 0;
        info.artist = "";
        info.title = currentName;
        info.index = 0;
        info.count = 0;
        info.presetDetail = currentImageUrl;
        info.url = channel.searchUrl;
        info.extra = null;
        info.name = currentName;
        info.source = "Douban";
        info.album = "";
        info.description = "";
        info.enabled = true;

        savePreset(info);
    }
    /**
     * Created along with the fragment, so it exists before onActivityCreated passes it to the
     * service.
     */
    final DoubanChannelService.ChannelCallback loadCallback = new DoubanChannelService.ChannelCallback() {

        @Override
        public void onSuccess(String sourceName, final PlaylistHeaderList source) {
            // The dialog is hidden at once; the UI work below is posted to the handler instead of
            // being done inline.
            WAApplication.instance.showLoading(getActivity(), false, null);

            if (handler == null)
                return;

            // Drops the pending 25-second hide, and any other queued work, so it cannot fire after
            // this result.
            handler.removeCallbacksAndMessages(null);

            handler.post(new Runnable() {
                public void run() {
                    // Only an account-bearing entry fills the icon, name and list and stores the
                    // credentials. Without one, the page shows the not-logged-in text and the list
                    // stays empty.
                    if (currentChannel != null && currentChannel.hasAccount()) {
                        userNameView.setText(currentChannel.listName);
                        String url = currentChannel.userPicture;
                        // The same dimension is used for width and height, so the icon is loaded
                        // square.
                        int size = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);
                        ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(size, size);
                        // Allows memory caching, loads as a bitmap, shows the empty-user icon
                        // while loading and on error, and caches the source image on disk.
                        ImageLoadConfig loadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false)
                                .setAsBitmap(true)
                                .setPlaceHolderResId(R.drawable.icon_empty_user)
                                .setErrorResId(R.drawable.icon_empty_user)
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                .setSize(overrideSize)
                                .build();
                        GlideMgtUtil.loadStringRes(getContext(), userIconView, url, loadConfig, null);
                        // The adapter is given the grouped data, set on the list again, and
                        // refreshed, so the new groups are shown.
                        adapter.setData(groupChannels(source));
                        channelList.setAdapter(adapter);
                        adapter.refreshData();

                        // Stored so that DoubanLoginFragment can prefill its form through
                        // DoubanStorage.loadCredentials.
                        DoubanStorage.saveChannel(currentChannel.userName, currentChannel.password);
                    } else {
                        userNameView.setText(StringResources.getString("douban_Not_logged_in"));
                    }
                }
            });
        }

        @Override
        public void onError(Throwable ex) {
            // On failure the dialog is hidden and the timeout is dropped; no message is shown and
            // the list keeps its earlier content.
            WAApplication.instance.showLoading(getActivity(), false, null);

            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        }

    };

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            // When a fragment-hide event arrives, the list is refreshed. refreshAdapter posts
            // again, so the refresh runs two handler turns after the event.
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });

            }
        }


    }

}
