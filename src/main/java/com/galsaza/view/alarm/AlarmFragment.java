/*
 * Shows the alarms stored for the current device as a list whose rows can be opened to delete,
 * with an add button capped at four alarms. createView inflates the page once and reuses it, then
 * runs initPageViews, bindPageListeners and finishPageSetup in that order; the last of these loads
 * alarms from AlarmStore into the shared alarms list. The listener classes in this package read
 * the package-visible adapter and alarms fields directly, and the editors they open get this
 * fragment as callback. On every pause, an EVENT_UPDATE_DEVICE_ALARM message with the device and
 * the alarms list is sent over the EventBus.
 */
package com.galsaza.view.alarm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.alarm.adapter.AlarmListAdapter;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.creative.lighting.LightingBundle;

import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends AlarmPageBase {
	
	private ListView alarmList;
	private Button moreButton;
	private Button backButton;
	private ImageView alarmIcon;
	private TextView tipsText;
	private View pageView;
	private LinearLayout emptyLayout;
	RelativeLayout headerLayout, listLayout,maxTipsLayout;
	/**
	 * Rebuilt on each initPageViews call, so a reused page view gets a fresh adapter over the same
	 * alarms list.
	 */
	AlarmListAdapter adapter;
	/**
	 * This same list instance is given to each adapter and is afterwards only cleared, refilled or
	 * shrunk in place, so notifyDataSetChanged is enough to show changes; AlarmItemClickListener
	 * indexes it by row position.
	 */
	ArrayList<AlarmItem> alarms = new ArrayList<>();
	
	/**
	 * Read from WAApplication.currentDevice in initPageViews; it may be null, and it is passed
	 * unchanged to AlarmStore and to the pause event.
	 */
	DeviceInfo device;
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		// A reused view is detached from its old parent first, because Android throws
		// IllegalStateException when a view that already has a parent is added again.
		if(pageView==null)
		pageView = inflater.inflate(R.layout.set_alarm_main, null);
		
		else {
			ViewGroup parent = (ViewGroup)pageView.getParent();
			if(parent!=null)parent.removeView(pageView);
		}
		
		
		// Order matters: bindPageListeners uses the views and adapter set up by initPageViews, and
		// finishPageSetup replaces the header button icon applied in initPageView.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		return pageView;
	}

	@Override
	public void initPageViews()// 查找控件-对应xml文件
	{
		TextView title = (TextView) pageView.findViewById(R.id.vtitle);
		alarmList = (ListView) pageView.findViewById(R.id.listview_all_alarm);
		backButton = (Button) pageView.findViewById(R.id.vback);
		moreButton = (Button) pageView.findViewById(R.id.vmore);
		alarmIcon = (ImageView) pageView.findViewById(R.id.iv_alarm);
		tipsText = (TextView) pageView.findViewById(R.id.tips);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(pageView);
		adapter = new AlarmListAdapter(getActivity());
		adapter.setAlarms(alarms);
		alarmList.setAdapter(adapter);
		emptyLayout = (LinearLayout)pageView.findViewById(R.id.line_empty);
		((TextView)pageView.findViewById(R.id.tv_alarm_empty)).setText(Html.fromHtml(HtmlTextHelper.getAlarmHint(), HtmlTextHelper.getImageGetter(getActivity()), null));
		tipsText.setText(StringResources.getString("alarm_Maximum_4_alarms_are_supported_"));
		title.setText(StringResources.getString("alarm_Alarm_Clock").toUpperCase());
		
		device = WAApplication.instance.currentDevice;
		// The device name replaces the generic title; an empty name falls back to the generic title.
		if(device != null){
			String Name = device.name;
			if(StringUtils.isEmpty(device.name)){
				Name = StringResources.getString("alarm_Alarm_Clock").toUpperCase();
			}
			title.setText(Name);
		}
		headerLayout = (RelativeLayout) pageView.findViewById(R.id.vheader);
		listLayout = (RelativeLayout) pageView.findViewById(R.id.set_alarm_linerlayout);
		maxTipsLayout = (RelativeLayout) pageView.findViewById(R.id.rl_max_tips);
		// With an empty alarms list, the ListView shows emptyLayout, whose hint text is HTML with
		// inline images from HtmlTextHelper.
		alarmList.setEmptyView(emptyLayout);
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		super.onVisibilityChanged(isVisible);

		// Folding rows when the page is hidden means it never reappears with a row left open.
		if (!isVisible) {
			if (adapter != null) adapter.closeAllItems();
		}
	}

	@Override
	public void onPause() {
		// The event is sent on every pause, whether or not anything changed, and carries whatever
		// alarms holds at that moment.
		if (adapter != null) adapter.closeAllItems();

		// send update event
		EventBus.getInstance().send(new EventMessage(
				EventMessage.EventType.EVENT_UPDATE_DEVICE_ALARM,
				new LightingBundle(device, alarms)));

		super.onPause();
	}

	@Override
	public void bindPageListeners()// 控件监听和方法
	{
		// Both touch listeners fold open rows and return true, which consumes the touch event.
		pageView.setOnTouchListener(AlarmTouchListener.create(this));
		
		alarmList.setOnTouchListener(AlarmListTouchListener.create(this));
		
		moreButton.setOnClickListener(AddAlarmClickListener.create(this));
		
		alarmList.setOnItemClickListener(AlarmItemClickListener.create(this));
		
		backButton.setOnClickListener(CloseClickListener.create(this));

		adapter.setOnDeleteListener(AlarmDeleteListener.create(this));
	}

	// removes the alarm from the list and the device
	void deleteAlarm(AlarmItem alarm) {
		adapter.closeAllItems();
		alarms.remove(alarm);
		// The max-tips row is shown only while at least one alarm remains, which is the same rule
		// reloadAlarms applies.
		if(alarms.size() <= 0)
			maxTipsLayout.setVisibility(View.GONE);
		else
			maxTipsLayout.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		// The removed item gets mode 3 before it is sent through McuCommands, whereas edits use
		// mode 2.
		alarm.setMode(3);
		McuCommands.sendCreativeValue(alarm);
		// getSlot() fills this argument, as AlarmItemClickListener does for setAlarmArgs.
		AlarmStore.replaceAlarmAndSave(device, alarm.getSlot(), null);
	}
	
	@Override

	public void finishPageSetup() {
		refreshViews();
	}
	
	
	private void refreshViews() {
		Drawable drawBack = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_mymusic_edit_add));
	    DrawableCompat.setTintList(drawBack, StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray));
		if (drawBack != null&&moreButton!=null) {
			
			moreButton.setBackground(drawBack);
		}
		
		Drawable drawAlarm =WAApplication.instance.getResources().getDrawable(R.drawable.devicemanage_alarmsetting_001_an);
		// Unlike the add button, which takes a two-color state list, the alarm icon is tinted with
		// the single inactiveGray color.
		Drawable drawAlarm2=StringResources.tintDrawable(WAApplication.instance, drawAlarm, ThemeColors.inactiveGray);
		if (alarmIcon != null && drawAlarm2!=null) {
			alarmIcon.setImageDrawable(drawAlarm2);
			
		}

		reloadAlarms();
	}

	/**
	 * Refills alarms in place from AlarmStore, dropping items that report isInvalid. For example,
	 * four stored items with one invalid yield three rows and a visible tips row, while zero valid
	 * items show the empty view and hide the tips row.
	 */
	public void reloadAlarms() {
		List<AlarmItem> tmp = AlarmStore.loadAlarms(device);
		alarms.clear();
		for (AlarmItem i : tmp) {
			if (!i.isInvalid()) alarms.add(i);
		}

		adapter.notifyDataSetChanged();
		
		if(alarms.size() <= 0)
			maxTipsLayout.setVisibility(View.GONE);
		else
			maxTipsLayout.setVisibility(View.VISIBLE);
	}


}
