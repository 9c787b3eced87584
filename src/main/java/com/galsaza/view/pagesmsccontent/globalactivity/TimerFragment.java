/*
 * Sets and shows the device's shutdown timer. initViews builds a list of six preset durations from
 * string resources, a header row for the remaining time and a footer row that cancels. A tap sends
 * setShutdown with the duration in seconds to the device over HTTP GET. On success it starts a
 * local CountDownTimer whose ticks update the header text through showRemaining and formatTime.
 * When the activity is created, loadShutdownStatus asks the device for any pending shutdown and
 * restarts the countdown from it, so the header reflects a timer set earlier.
 */
package com.galsaza.view.pagesmsccontent.globalactivity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.timer.TimerOptionAdapter;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class TimerFragment extends BaseFragment {
    private View rootView = null;
    private ListView listView = null;
    private Button backButton = null;
    private TextView titleView = null;
    private List<String> timerOptions = new ArrayList<>();
    private TimerOptionAdapter optionAdapter = null;
    private LinearLayout headerLayout = null;
    private LinearLayout headerContentLayout = null;

    private LinearLayout footerLayout = null;
    private LinearLayout footerContentLayout = null;
    private TextView footerTextView;

    private TextView remainingTimeView = null;
    /**
     * Last remaining time in seconds parsed from the device's getShutdown reply.
     */
    private int remainingSeconds = 0;

    private ShutdownCountdownTimer countDownTimer = null;
    private Handler handler = new Handler();
    /**
     * List index of the last requested option, or -1 for none; it makes repeated taps on the same
     * row no-ops.
     */
    private int selectedIndex = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Setup runs only on first inflation, because initViews appends to timerOptions and
            // adds header and footer rows, which would be duplicated on a second run.
            rootView = inflater.inflate(R.layout.frag_timer_onoff, null);
            initViews();
            bindListeners();
            initData();
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the header and footer views already exist when the status
        // reply arrives.
        loadShutdownStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting text to views of a destroyed fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Initialize the page view
     */
    public void initViews() {
        // Each option label is later parsed with Integer.parseInt as a count of minutes, so these
        // strings must hold plain integers.
        Resources res = WAApplication.instance.getResources();
        timerOptions.add(res.getString(R.string.audioplay_timer_003));
        timerOptions.add(res.getString(R.string.audioplay_timer_004));
        timerOptions.add(res.getString(R.string.audioplay_timer_005));
        timerOptions.add(res.getString(R.string.audioplay_timer_006));
        timerOptions.add(res.getString(R.string.audioplay_timer_007));
        timerOptions.add(res.getString(R.string.audioplay_timer_008));

        listView = (ListView) rootView.findViewById(R.id.vlist);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        titleView.setText(R.string.audioplay_timer_001);

        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setClickable(false);

        headerContentLayout = new LinearLayout(getActivity());
        headerContentLayout.setOrientation(LinearLayout.VERTICAL);
        headerContentLayout.setClickable(false);

        remainingTimeView = new TextView(getActivity());
        remainingTimeView.setText("");
        remainingTimeView.setPadding(15, 15, 15, 15);
        remainingTimeView.setGravity(Gravity.CENTER);
        remainingTimeView.setTextColor(Color.WHITE);
        remainingTimeView.setBackgroundColor(Color.TRANSPARENT);
        remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px20));
        remainingTimeView.setClickable(false);
        headerContentLayout.addView(remainingTimeView);

        headerLayout.addView(headerContentLayout);

        optionAdapter = new TimerOptionAdapter(getActivity());
        optionAdapter.setData(timerOptions);

        listView.addHeaderView(headerLayout);
        // Visibility is toggled on the inner content layouts, while the outer wrappers stay
        // registered as list header and footer.
        headerContentLayout.setVisibility(View.GONE);


        // >>>>添加ListView的Footer view
        footerLayout = new LinearLayout(getActivity());
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setClickable(false);

        footerContentLayout = new LinearLayout(getActivity());
        footerContentLayout.setOrientation(LinearLayout.VERTICAL);
        footerContentLayout.setClickable(false);

        footerTextView = new TextView(getActivity());
        footerTextView.setText(res.getString(R.string.audioplay_timer_012));
        footerTextView.setPadding(15, 15, 15, 15);
        footerTextView.setGravity(Gravity.CENTER);
        footerTextView.setTextColor(Color.WHITE);
        footerTextView.setBackgroundColor(Color.TRANSPARENT);
        footerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px20));
        footerTextView.setClickable(false);
        footerContentLayout.addView(footerTextView);

        footerLayout.addView(footerContentLayout);

        listView.addFooterView(footerLayout);
        footerContentLayout.setVisibility(View.GONE);

        // The header and footer are added before setAdapter, which older platform versions
        // require.
        listView.setAdapter(optionAdapter);
    }

    /**
     * Bind all controls on the page
     */
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Header taps are ignored, and the header also consumes list position 0.
                if (v == headerContentLayout || v == headerLayout) {
                    return;
                }
                // The position counts the header row, so subtracting 1 maps the first option to
                // index 0.
                int newIndex = position - 1;
                // A tap on the already selected index returns before any request. handleFailure
                // resets the index so the same option can be retried.
                if (selectedIndex == newIndex) {
                    return;
                } else {
                    selectedIndex = newIndex;
                }

                remainingTimeView.setText("");
                if (v == footerContentLayout || v == footerLayout) {
                    // A footer tap cancels with -1 minutes, which setShutdownTimer sends as -60
                    // seconds, and clears the adapter highlight.
                    setShutdownTimer(-1);
                    optionAdapter.setSelectedIndex(-1);
                    optionAdapter.notifyDataSetChanged();
                    return;
                }

                optionAdapter.setSelectedIndex(newIndex);
                optionAdapter.notifyDataSetChanged();

                String str = timerOptions.get(newIndex);
                // Example: a label of "30" gives 30 minutes, which setShutdownTimer sends as 1800
                // seconds.
                int minutes = Integer.parseInt(str);
                setShutdownTimer(minutes);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().finishActivity(getActivity());
            }
        });
    }

    public void initData() {
    }

    /**
     * Set the turn off timer
     *
     * @param minutes Time unit minutes
     */
    private void setShutdownTimer(final int minutes) {
        WAApplication.instance.showProgress(getActivity(), true, getString(R.string.pleasewait));
        // The value is converted to seconds for the device; -1 becomes -60, which marks the cancel
        // request.
        final int seconds = minutes * 60;

        // The command goes to the device's IP as setShutdown:<seconds>, and a progress dialog
        // stays up until either callback hides it.
        StaticHttpClient.get(String.format("http://%s/httpapi.asp?command=setShutdown:%s",
                WAApplication.instance.currentDevice.ip, seconds + ""), new StringResponseHandler() {

            @Override
            public void handleSuccessText(String text) {
                WAApplication.instance.showProgress(getActivity(), false, null);
                if (minutes == -1) {
                    headerContentLayout.setVisibility(View.GONE);
                    footerContentLayout.setVisibility(View.GONE);
                } else {
                    headerContentLayout.setVisibility(View.VISIBLE);
                    footerContentLayout.setVisibility(View.VISIBLE);

                    // Any running countdown is cancelled before a new one starts, so only one
                    // timer writes to the header; for example, 1800 seconds gives 1,800,000 ms
                    // ticking every 1000 ms.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    if (countDownTimer == null) {
                        countDownTimer = new ShutdownCountdownTimer(seconds * 1000, 1000);
                    }
                    countDownTimer.start();
                }
            }

            @Override
            public void handleFailure(Throwable error) {
                WAApplication.instance.showProgress(getActivity(), false, null);
                // Resetting lets the same option be tapped again after a failed request.
                selectedIndex = -1;
                WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("alarm_Fail"));
            }
        });
    }

    /**
     * Get the off time. Unit seconds
     */
    private void loadShutdownStatus() {
        WAApplication.instance.showProgress(getActivity(), true, getString(R.string.pleasewait));
        String str = String.format("http://%s/httpapi.asp?command=getShutdown", WAApplication.instance.currentDevice.ip);
        StaticHttpClient.get(str, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                WAApplication.instance.showProgress(getActivity(), false, null);
                if (text != null && text.trim().length() > 0) {
                    // A trimmed reply of "0" means no shutdown is pending, so the rows are hidden
                    // and the text cleared; an empty reply is handled the same way below.
                    if (text.trim().equals("0")) {
                        headerContentLayout.setVisibility(View.GONE);
                        footerContentLayout.setVisibility(View.GONE);
                        remainingTimeView.setText("");
                        return;
                    }

                    headerContentLayout.setVisibility(View.VISIBLE);
                    footerContentLayout.setVisibility(View.VISIBLE);

                    // Any other reply is read as seconds; for example "125" starts a 125,000 ms
                    // countdown shown as 00:02:05 near its start.
                    remainingSeconds = Integer.parseInt(text.trim());
                    countDownTimer = new ShutdownCountdownTimer(remainingSeconds * 1000, 1000);
                    countDownTimer.start();

                } else {
                    headerContentLayout.setVisibility(View.GONE);
                    footerContentLayout.setVisibility(View.GONE);
                    remainingTimeView.setText("");
                }
            }

            @Override
            public void handleFailure(Throwable error) {
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
        });
    }

    /**
     * Shows the remaining time on the UI thread
     */
    private void showRemaining(int seconds) {
        // Formats on the calling thread and posts only the text update through the handler.
        if (handler != null) {
            final String text = formatTime(seconds);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    remainingTimeView.setText(text);
                }
            });
        }
    }

    /**
     * Formats a number of seconds as HH:MM:SS
     *
     * @param time Time in seconds
     */
    private String formatTime(long time) {
        // Splits seconds into hours, minutes and seconds, padding each to two digits. Example:
        // 3725 gives 1 h, 125 s left, 2 min and 5 s, so "01:02:05"; 125 gives "00:02:05". A count
        // of 100 hours or more prints three hour digits.
        long allSeconds = time;
        long hours = allSeconds / 3600;
        long tmpSeconds = allSeconds % 3600;
        long minutes = tmpSeconds / 60;
        long secodes = tmpSeconds % 60;
        String result;
        if (hours <= 0) {
            result = "00:" + (minutes < 10 ? "0" : "") + minutes + ":" + (secodes < 10 ? "0" : "") + secodes;
        } else {
            result = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (secodes < 10 ? "0" : "") + secodes;
        }
        return result;
    }

    /**
     * A countdown timer
     */
    class ShutdownCountdownTimer extends CountDownTimer {
        public ShutdownCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Nothing runs at zero, so the header keeps the last text written by onTick.
         */
        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops partial seconds; for example 1,799,400 ms becomes 1799 s,
            // shown as "00:29:59".
            long seconds = millisUntilFinished / 1000;
            showRemaining((int) seconds);
        }
    }
}
