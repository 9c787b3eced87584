/*
 * Shows a page of Bluetooth speakers for the application's current device and turns the user's
 * choices into presenter calls. The presenter is built with this fragment as its view, and the
 * overridden view methods switch the loading, searching, progress and error states or deliver
 * data. On the first view creation the fragment finds and labels its widgets, installs a list
 * adapter, hides the error panel and requests the history. Each loaded list is merged by address
 * into the speakers field, and the adapter shares that same list instance. A row tap asks the
 * presenter to delete history for that speaker, and cancel opens pairing or closes the activity.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtSpeakerPresenter;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtSpeakerPresenterImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtSpeakerView;
import com.galsaza.view.pagesmsccontent.BackNavigator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AvailableSpeakerFragment extends BtDevicesBaseFragment implements BtSpeakerView{
    private Button backButton;

    private TextView titleView;
    private ListView deviceList;
    private TextView availableSpeakersView;
    private ImageView loadingView;
    private TextView pairingHintView;
    private TextView searchingView;
    private Button cancelButton;
    private RelativeLayout errorLayout;
    private TextView errorView;
    private ImageView closeView;

    private BtSpeakerPresenter presenter;
    private DeviceInfo device;

    private Animation loadingAnimation;

    private SpeakerListAdapter adapter;
    private List<BtDeviceInfo> speakers = new ArrayList<>();
    private BtDeviceInfo selectedSpeaker;

    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is captured once, and every later presenter call uses this reference, including the
        // ones made from the listeners.
        device = WAApplication.instance.currentDevice;
        presenter = new BtSpeakerPresenterImpl(this);
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        // The root view is kept across view recreation, so setup, listeners and the initial
        // history request run only on the first call.
        if (rootView == null) {
            rootView = _inflater.inflate(R.layout.frag_new_available_speaker, null);
            // Must run before bindPageListeners, which attaches a listener to the adapter created
            // here.
            initPageViews();
            bindPageListeners();
			finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        deviceList = (ListView)rootView.findViewById(R.id.vlist);
        availableSpeakersView = (TextView) rootView.findViewById(R.id.tv_1);
        pairingHintView = (TextView) rootView.findViewById(R.id.tv_2);
        loadingView = (ImageView) rootView.findViewById(R.id.iv_loading);
        searchingView = (TextView) rootView.findViewById(R.id.tv_search);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.relayout2);
        errorView = (TextView) rootView.findViewById(R.id.tv_3);
        closeView = (ImageView) rootView.findViewById(R.id.iv_close);

        backButton.setVisibility(View.INVISIBLE);
        // The title is capped at the px260 dimension width at 18sp, so long localized titles stay
        // inside that width.
        titleView.setMaxWidth(resources.getDimensionPixelOffset(R.dimen.px260));
        titleView.setTextSize(18);
        titleView.setText(resources.getString(R.string.Bluetooth_Speakers_Setting));
        availableSpeakersView.setText(resources.getString(R.string.Available_Speakers));
        pairingHintView.setText(resources.getString(R.string.Please_make_sure_your_speaker_is_in_pairing_mode));
        errorView.setText(resources.getString(R.string.Unable_to_connect_to_your_Bluetooth_device));
        closeView.setBackgroundResource(R.drawable.deviceaddflow_bluetooth_003);

        searchingView.setText(resources.getString(R.string.Searching) + "...");
        cancelButton.setText(resources.getString(R.string.Cancel_Bluetooth_Setup));

        // The linear interpolator replaces the default easing, so the looping animation runs at an
        // even rate.
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(),
            R.anim.anim_circle);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);
        deviceList.addFooterView(new ViewStub(getActivity()));
        // The application context is enough here because the adapter only inflates rows and reads
        // colours.
        adapter = new SpeakerListAdapter(getActivity().getApplicationContext());
        deviceList.setAdapter(adapter);

        hideErrorLayout();
        // This is issued after the adapter is set, because onDataLoaded calls adapter without a
        // null check.
        presenter.getHistory(device, null);
    }

    @Override
    public void bindPageListeners() {
        adapter.setItemClickListener(new SpeakerListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes the fragment's speakers list, which is the same instance
                // the adapter draws from after onDataLoaded, so rows and entries line up.
                selectedSpeaker = speakers.get(position);
                presenter.deleteHistory(device, selectedSpeaker);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // A non-empty list sends the user to pairing. An empty or null list ends the
                    // activity, and nothing happens when the fragment is detached.
                    if (speakers != null && speakers.size() > 0) {
                        goToPairing();
                    } else {
                        getActivity().finish();
                    }
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorLayout();

                // This repeats the initial request. Its results are merged into the existing list
                // rather than replacing it.
                presenter.getHistory(device, null);
            }
        });
    }

    @Override
    public void finishPageSetup() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void showLoading() {
        // Both guards fail before initPageViews runs, so calls made that early do nothing.
        if (loadingView != null && loadingAnimation != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.clearAnimation();
        }
    }

    @Override
    public void showSearching() {
        if (searchingView != null) {
            searchingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideSearching() {
        if (searchingView != null) {
            searchingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataLoaded(Object data) {
        // Any payload that is not a List is ignored and leaves the current rows untouched.
        if (data != null && data instanceof List) {
            List<BtDeviceInfo> list = (List<BtDeviceInfo>) data;

            if (speakers == null) {
                speakers = new ArrayList<>();
            }

            if (list != null) {
                // The first load copies everything, including entries with no address or duplicate
                // addresses. Later loads go through mergeSpeakers.
                if (speakers.size() <= 0) {
                    speakers.addAll(list);
                } else {
                    mergeSpeakers(list);
                }
            }

            // The list is passed by reference, so the adapter and the fragment share one list, and
            // the adapter's setter triggers the redraw.
            adapter.setSpeakers(speakers);
        }
    }

    // Replaces known speakers with the same address and appends new ones.
    private void mergeSpeakers(List<BtDeviceInfo> list) {
        // The existing order is kept, and the first match by address is replaced in place. For
        // example, with existing [X addr1, Y addr2] and incoming [Y' addr2, Z addr3, W with no
        // address], the result is [X, Y', Z]. Appended entries can be matched by later incoming
        // ones, so two incoming entries with addr3 leave only the later one.
        int count = list.size();
        BtDeviceInfo item;
        BtDeviceInfo sItem;
        for (int i = 0; i < count; i++) {
            item = list.get(i);

            // Incoming entries with an empty address are dropped.
            if (StringUtils.isEmpty(item.address)) {
                continue;
            }

            boolean isUpdated = false;
            for (int j = 0; j < speakers.size(); j++) {
                sItem = speakers.get(j);

                // Existing entries with no address never match, so they stay where they are.
                if (StringUtils.isEmpty(sItem.address)) {
                    continue;
                }

                if (item.address.equals(sItem.address)) {
                    speakers.set(j, item);
                    isUpdated = true;
                    break;
                }
            }

            if (!isUpdated) {
                speakers.add(item);
            }
        }
    }

    @Override
    public void showConnecting() {
        // The same application-wide dialog is reused for both the connecting and pairing messages.
        // Only the text differs.
        WAApplication.instance.showProgressDialog(getActivity(), true, resources.getString(R.string.start_bt_connect));
    }

    @Override
    public void showPairing() {
        WAApplication.instance.showProgressDialog(getActivity(), true, resources.getString(R.string.pairing));
    }

    @Override
    public void hideProgress() {
        // Passing false closes whichever of the two progress messages is showing.
        WAApplication.instance.showProgressDialog(getActivity(), false, null);
    }

    @Override
    public void showErrorLayout() {
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideErrorLayout() {
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void goToPairing() {
        final WeakReference<BtDevicesFragment> ftFirstGuide = new WeakReference<>(new BtDevicesFragment());
        BackNavigator.addFragment(getActivity(), R.id.frmlayout_bt, ftFirstGuide.get(), false);
        System.gc();
    }
}
