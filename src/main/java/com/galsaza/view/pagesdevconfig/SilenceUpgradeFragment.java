/*
 * Lets the user pick a two-hour window in which the current device may upgrade its firmware on its
 * own, and sends that choice to the device. onCreateView builds twelve window strings and
 * preselects the stored window, converted from UTC to local time, or else the first window. It
 * also wires the header buttons and applies theme colours and text sizes. Tapping a row changes
 * selectedTime and redraws the list, so only the row equal to selectedTime shows the check mark.
 * The header's right button sends deviceId and selectedTime through SilenceUpgradeApi. On success
 * the choice is saved and the screen closes; on failure a message is shown and the screen stays
 * open.
 */
package com.galsaza.view.pagesdevconfig;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.silenceupgrade.SilenceUpgradeTime;
import com.galsaza.utils.silenceupgrade.SilenceUpgradeApi;
import com.galsaza.utils.silenceupgrade.SilenceUpgradePrefs;
import com.galsaza.view.alarm.util.StringUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SilenceUpgradeFragment extends Fragment {

	private View rootView = null;

	private View headerView;
    private RelativeLayout contentLayout;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;

    private String deviceId;
    private ListView timeListView;
    private TimeAdapter timeAdapter;
    private String selectedTime = "";
    private List<String> timeOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is inflated once and reused if the view is recreated. initViews and
		// bindListeners still run every time, which rebuilds the options and the adapter.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.silence_upgrade_settings_layout, null);
		}

		// initViews must run first, because bindListeners and refreshTheme use the views and list
		// it looks up.
		initViews();
		bindListeners();
		refreshTheme();

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The device's ip is read on each resume, so startUpgrade targets whichever device is
        // current when the screen is shown.
        deviceId = WAApplication.instance.currentDevice.ip;
    }

	public void initViews() {
		loadTimeOptions();
		timeAdapter = new TimeAdapter(getContext(), timeOptions);
		timeListView = (ListView)rootView.findViewById(R.id.time_list);
		timeListView.setAdapter(timeAdapter);

        headerView = rootView.findViewById(R.id.vheader);
        contentLayout = (RelativeLayout)rootView.findViewById(R.id.content);
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The header's right button gets equal px10 padding and a transparent background, turning
        // it into the text button that sends the schedule.
        int padding = (int) getResources().getDimension(R.dimen.px10);
        moreButton.setPadding(padding, padding, padding, padding);
        titleView.setText(getString(R.string.silence_upgrade_title).toUpperCase());
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        moreButton.setText(getString(R.string.silence_upgrade_btn));
	}

	public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				startUpgrade();
            }
        });

		timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is the option string itself; getView marks a row by comparing its
				// string with equals.
				selectedTime = timeOptions.get(position);
				timeAdapter.notifyDataSetChanged();
			}
		});

	}

	public void refreshTheme() {
        applyTextSizes();
	}

    /**
     * applyColors runs first. With AppFlags.largeText, the title and button sizes are then set in
     * pixels from ts_20.
     */
    private void applyTextSizes() {
        applyColors();
        if (AppFlags.largeText) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_20));
            moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_20));
        }
    }

    private void applyColors() {
        // Dividers are 1 pixel high and drawn in the theme's border grey.
        timeListView.setDivider(new ColorDrawable(ThemeColors.borderGray));
        timeListView.setDividerHeight(1);
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }

        if (titleView != null) {
            titleView.setTextColor(ThemeColors.sliderText);
        }

        if (contentLayout != null) {
            contentLayout.setBackgroundColor(ThemeColors.buttonText);
        }

        Drawable drawback = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        // The back icon is wrapped and tinted with a state list built from sliderText and
        // borderGray, so it follows the theme colours.
        drawback = StringResources.wrap(drawback);
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawback, StringResources.colorStateList(ThemeColors.sliderText, ThemeColors.borderGray));
        if (drawback != null && backButton != null) {
            backButton.setBackground(drawback);
        }
    }

	private void startUpgrade() {
		// A progress indicator is shown before the asynchronous request, and upgradeCallback
		// receives the result.
		WAApplication.instance.showProgress(getActivity(), true, getString(R.string.pleasewait));
		SilenceUpgradeApi.scheduleSilentUpgrade(deviceId, selectedTime, upgradeCallback);
	}

	private void loadTimeOptions() {
		// two-hour windows starting at every even hour
		timeOptions = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			if (i % 2 == 0) {
				String timeString;

				// Zero-padding depends on each end. For example, i=6 gives "06:00-08:00", i=8 pads
				// only the start as "08:00-10:00", and i=22 gives "22:00-24:00". The loop yields
				// twelve options.
				if (i + 2 < 10) {
					timeString = "0" + i + ":00-0" + (i + 2) + ":00";
				} else {
					if (i < 10) {
						timeString = "0" + i + ":00-" + (i + 2) + ":00";
					} else {
						timeString = i + ":00-" + (i + 2) + ":00";
					}
				}

				timeOptions.add(timeString);
			}
		}

        // With no stored window, the first option is preselected. Otherwise both halves around "-"
        // go through SilenceUpgradeTime.utcToLocal, and a value without "-" keeps only its start.
        if (StringUtils.isEmpty(WAApplication.instance.currentDevice.status.silenceUpgradeTime)) {
            selectedTime = timeOptions.get(0);
        } else {
            String[] times = WAApplication.instance.currentDevice.status.silenceUpgradeTime.split("-");
            String startTime = SilenceUpgradeTime.utcToLocal(times[0]);
            if (times.length > 1) {
                String endTime = SilenceUpgradeTime.utcToLocal(times[1]);
                // The converted stored window is marked in the list only if it exactly equals one
                // of the generated strings; otherwise no row shows the check mark.
                selectedTime = startTime + "-" + endTime;
            } else {
                selectedTime = startTime;
            }
        }
	}

	/**
	 * Row appearance depends on the fragment's selectedTime, so calling notifyDataSetChanged after
	 * changing it redraws the check marks.
	 */
	class TimeAdapter extends BaseAdapter {

		private ViewHolder holder;
		/**
		 * The empty list is replaced in the constructor by the fragment's own timeOptions
		 * reference, so both names point at one list.
		 */
		private List<String> times = new ArrayList<String>();
		private Context context;

		public TimeAdapter(Context context, List<String> times) {
			this.context = context;
			this.times = times;
		}

		@Override
		public int getCount() {
			return times.size();
		}

		@Override
		public Object getItem(int position) {
			return times.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A new row is inflated and its holder stored as the row's tag; a recycled row gets
			// its holder back from that tag.
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(R.layout.frag_silenceupgrade_list_item, null);
				holder = new ViewHolder();
                holder.timeText = (TextView) view.findViewById(R.id.selected_time);
                holder.checkIcon = (ImageView) view.findViewById(R.id.selected_img);
                holder.rowLayout = (RelativeLayout)view;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

            // The check icon is tinted with activeAccent on every bind, for new and recycled rows
            // alike.
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.global_choice_an);
            drawable = StringResources.tint(WAApplication.instance, drawable, ThemeColors.activeAccent);
            holder.checkIcon.setImageDrawable(drawable);

            holder.timeText.setText(times.get(position));
			String time = times.get(position);
			// The selected row shows the icon and accent-coloured text. INVISIBLE rather than GONE
			// keeps the other rows laid out the same.
			if (selectedTime.equals(time)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.timeText.setTextColor(ThemeColors.activeAccent);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
                holder.timeText.setTextColor(ThemeColors.pressedText);
			}

			if (AppFlags.largeText) {
				holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_bigger));
			}

			return view;
		}
	}

	/**
	 * Holds per-row view references in the row's tag; rowLayout is the row's root view.
	 */
	class ViewHolder {
		public TextView timeText;
		public ImageView checkIcon;
        public RelativeLayout rowLayout;
	}

	AsyncHttpResponseHandler upgradeCallback = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Log.i("ORBIT-UI", "silence upgrade successful");

			// selectedTime is saved with the device uuid only after the request succeeds, in the
			// same local-time form shown in the list.
			SilenceUpgradePrefs.getInstance().put(selectedTime, WAApplication.instance.currentDevice.uuid);

			WAApplication.instance.showMessage(getActivity(), true, "Successful");
			getActivity().finish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Log.i("ORBIT-UI", "silence upgrade failed");

			// On failure the screen stays open with the same selection, so the request can be sent
			// again.
			WAApplication.instance.showMessage(getActivity(), true, "Failed");
		}
	};
}
