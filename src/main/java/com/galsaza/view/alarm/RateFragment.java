/*
 * Edits the repeat days of one AlarmItem. Rows come from the alarm_Rate_Weeks string array: row 0
 * maps to the alarm's day 7, row i maps to day i, and day 0 marks a one-time alarm shown by the
 * "once" check icon. After each row toggle, day 0 is set when getWeekMask() returns 0 and cleared
 * otherwise. Tapping the once row clears all days and sets day 0. setAlarmData must be called
 * before the view is created, and back sends the edited item on the EventBus before popping the
 * page.
 */
package com.galsaza.view.alarm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.view.alarm.adapter.RateAdapter;
import com.galsaza.view.alarm.model.RateItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class RateFragment extends AlarmPageBase {
    private Button backButton, moreButton;
    private ListView dayList;
    private View pageView;
    /**
     * Cleared and refilled in initPageViews, so a recreated view does not add a second set of
     * rows.
     */
    private List<RateItem> rates = new ArrayList<RateItem>();
    private String[] weekNames = null;
    private RelativeLayout clearLayout;
    private ImageView onceCheck;
    RateAdapter adapter;
    TextView title;
    AlarmItem alarmData;

    public void setAlarmData(AlarmItem alarmData) {
        this.alarmData = alarmData;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated page is kept and reused; on reuse it is first detached from its old parent.
        if (pageView == null) {
            pageView = layoutInflater.inflate(R.layout.frag_alarm_rate, null);
        } else if (pageView.getParent() != null) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageView;
    }

    @Override
    public void initPageViews() {
        dayList = (ListView) pageView.findViewById(R.id.frg_rate_listview);
        clearLayout = (RelativeLayout) pageView.findViewById(R.id.relative_rate_0);
        onceCheck = (ImageView) pageView.findViewById(R.id.alarm_rate_once);
        backButton = (Button) pageView.findViewById(R.id.vback);
        moreButton = (Button) pageView.findViewById(R.id.vmore);
        title = (TextView) pageView.findViewById(R.id.vtitle);
        weekNames = getActivity().getResources().getStringArray(R.array.alarm_Rate_Weeks);
        initPageView(pageView);
        title.setText("Repeat");
        moreButton.setVisibility(View.GONE);
        rates.clear();
        for (String name : weekNames) {
            RateItem rateItem = new RateItem();
            rateItem.text = name;
            rates.add(rateItem);
        }
        adapter = new RateAdapter(getActivity());
        dayList.setAdapter(adapter);
        adapter.setItems(rates);
        // A one-time alarm shows the once icon and does not copy any day flags into the rows.
        if (alarmData.isDaySelected(0)) {
            onceCheck.setVisibility(View.VISIBLE);
        } else {
            onceCheck.setVisibility(View.GONE);
            for (int i = 0; i < weekNames.length; ++i) {

                // Row 0 reads day 7 and the other rows read their own index. For example, with
                // seven names, row 0 shows day 7 and rows 1 to 6 show days 1 to 6.
                if (i == 0) {
                    rates.get(0).selected = alarmData.isDaySelected(7);
                } else {
                    rates.get(i).selected = alarmData.isDaySelected(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finishPageSetup() {
        // Here finishPageSetup only tints the "once" check icon.
        applyTheme();
    }

    /**
     * Loads the global_choice_an drawable and wraps it so tinting can apply. It tints it with
     * ThemeColors.accentPrimary using a tint list from StringResources.getTintColors, then shows
     * it in the once icon. The null check covers a call made before initPageViews has found the
     * icon.
     */
    private void applyTheme() {
        Drawable notSelKey = WAApplication.instance.getResources().getDrawable(R.drawable.global_choice_an);
        notSelKey = StringResources.wrapDrawable(notSelKey);
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(notSelKey,
                StringResources.getTintColors(ThemeColors.accentPrimary, ThemeColors.accentPrimary));
        if (onceCheck != null && notSelKey != null) {
            onceCheck.setImageDrawable(notSelKey);
        }
    }

    @Override
    public void bindPageListeners() {
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });
        dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                RateItem item = rates.get(position);
                // The row state and the alarm's day flag are each flipped, so they stay matched
                // only if they matched before the tap.
                item.selected = !item.selected;
                if (position == 0) {
                    alarmData.setDaySelected(7 , alarmData.isDaySelected(7) ? (byte)0 : (byte)1);
                } else {
                    alarmData.setDaySelected(position, alarmData.isDaySelected(position) ? (byte)0 : (byte)1);
                }

                // Example: unticking the only selected day gives a week mask of 0, which shows the
                // once icon and sets day 0. Ticking any day afterwards hides the icon and clears
                // day 0.
                final int weekMask = alarmData.getWeekMask();
                if (weekMask == 0) {
                    onceCheck.setVisibility(View.VISIBLE);
                    alarmData.setDaySelected(0, (byte)1);
                } else {
                    onceCheck.setVisibility(View.INVISIBLE);
                    alarmData.setDaySelected(0, (byte)0);
                }

                adapter.notifyDataSetChanged();
            }
        });
        clearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean onceSelected = alarmData.isDaySelected(0);
                // Does nothing when the alarm is already one-time. Otherwise it clears all day
                // flags, sets day 0 and unchecks every row, so the rows match the alarm.
                if (!onceSelected) {
                    onceCheck.setVisibility(View.VISIBLE);
                    alarmData.clearDays();
                    alarmData.setDaySelected(0, (byte)1);
                    for (int i = 0; i < rates.size(); ++i) {
                        RateItem item = rates.get(i);
                        item.selected = false;
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The edited alarmData is sent before the page is popped, so listeners receive the
                // final repeat days.
                EventBus.getInstance().send(new EventMessage(EventMessage.EventType.EVENT_UPDATE_ALARM_ITEM, alarmData));
                FragmentUtils.popBackStack(getActivity());
            }

        });
    }
}
