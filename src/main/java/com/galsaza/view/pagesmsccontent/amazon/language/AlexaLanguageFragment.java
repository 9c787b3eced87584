/*
 * Shows a list of Alexa languages for one device, marks the language the device reports, and lets
 * the user change it after a confirmation dialog. The Continue button then opens a next setup page
 * picked by the device's speaker type. onCreateView inflates the layout once, then sets up views,
 * listeners and theme and fills the adapter. onActivityCreated then asks the server for the
 * current language and marks that row. The page params and launch flag must be set before the view
 * is created, because the device name, both server calls and the navigation all read them.
 */
package com.galsaza.view.pagesmsccontent.amazon.language;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.language.LanguageInfo;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaViewHelper;
import com.galsaza.view.pagesmsccontent.amazon.AlexaLoginSuccessFragment;
import com.galsaza.view.pagesmsccontent.amazon.LoginSuccessFarFieldFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ObserverFragment;

import java.util.List;

/**
 * Each server call goes through AlexaAuth with the device uuid, and each one shows a progress
 * dialog that its success and error callbacks both close.
 */
public class AlexaLanguageFragment extends ObserverFragment {

	private TextView deviceNameView = null;
	private Button nextButton;
	private Button settingButton;
	
	private TextView hintView;
	private TextView subHintView;
	private ListView listView;
	LanguageAdapter adapter;
	
	/**
	 * Holds the code the device last reported in requestLanguage; it starts empty until that call
	 * succeeds.
	 */
	private String currentLanguage = "";
	
	/**
	 * Used by initViews for the device name, by both server calls for the uuid, and passed on to
	 * whichever fragment showNextStep opens.
	 */
	AlexaPageParams pageParams = null;
	
	/**
	 * When false, showNextStep does nothing, so Continue has no effect; when true it is also
	 * passed to the next fragment.
	 */
	private boolean launchFlag = false;
	
	public void setPageParams(AlexaPageParams params)
	{
		this.pageParams = params;
	}
	
	public void setLaunchFlag(boolean flag) {
		this.launchFlag = flag;
	}

    public boolean isLaunchFlag() {
        return launchFlag;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, but views are looked up, listeners bound and the
		// theme applied again on every onCreateView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_amazon_chooselanguage_creative, null);
		}
		
		initViews();
        bindListeners();
		applyTheme();
		
        loadLanguages();
		return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because it needs getActivity() for the progress
        // dialog text. With no page params no request is made and no row is marked.
        requestLanguage();
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();

        hintView = (TextView)rootView.findViewById(R.id.txt_hint);
        subHintView = (TextView)rootView.findViewById(R.id.txt_hint_2);
        deviceNameView = (TextView) rootView.findViewById(R.id.device_name);
        nextButton = (Button) rootView.findViewById(R.id.vnext);
        settingButton = (Button) rootView.findViewById(R.id.alexa_setting);

        listView = (ListView)rootView.findViewById(R.id.vlist);

        hintView.setText(StringResources.getText("alexa_Please_choose_your_preferred_language_for_Alexa_"));
        subHintView.setText(StringResources.getText("alexa_You_can_change_the_language_later_in___Amazon_Alexa_Settings___"));

        nextButton.setText(StringResources.getText("adddevice_Continue"));

        // The device name falls back to the alias when the name is empty; with no params or no
        // device the name view keeps its layout text.
        if (pageParams!= null && pageParams.device!= null) {
            String devName = pageParams.device.name;
            if (StringUtils.isEmpty(devName)) {
                devName = pageParams.device.alias;
            }
            if (deviceNameView!= null) {
                TextViewUtils.setText(deviceNameView, devName, 0);
            }
        }

        if (settingButton != null) {
            settingButton.setVisibility(View.GONE);
        }

        // The cast assumes the row's parent is a RelativeLayout; centering is added each time
        // initViews runs.
        LinearLayout llDevName = (LinearLayout) rootView.findViewById(R.id.ll_devname);
        if (llDevName != null) {
            RelativeLayout.LayoutParams llLp = (RelativeLayout.LayoutParams)llDevName.getLayoutParams();
            llLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            llDevName.setLayoutParams(llLp);
        }
    }

    private void loadLanguages() {
        List<LanguageInfo> items = AlexaViewHelper.getLanguageItems();

        // The adapter is created before requestLanguage can call setSelected on it, because
        // onCreateView runs before onActivityCreated.
        adapter = new LanguageAdapter();
        listView.setAdapter(adapter);
        adapter.setItems(items);
    }

    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the row already marked returns without a dialog; for example, with
                // "en-US" selected, tapping the en-US row does nothing. Before requestLanguage
                // succeeds the selection is the empty string, so any tap opens the dialog.
                if(adapter!= null) {
                    String selectedLanguage = adapter.getSelected();
                    LanguageInfo info = (LanguageInfo)adapter.getItem(position);

                    String languageCode = info.languageCode;
                    if(languageCode.equals(selectedLanguage))
                        return;

                    changeLanguage(languageCode, info.displayName);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Continue needs an attached activity and page params; otherwise the click is
                // ignored.
                if (getActivity() != null && pageParams != null) {
                    showNextStep(pageParams.device);
                }
            }
        });

    }

    /**
     * Leaves the page unchanged unless launchFlag is set and the host activity is
     * LinkDeviceAddActivity. The speaker type picks the next page: 3 or 4 opens
     * LoginSuccessFarFieldFragment, 1 or 2 opens AlexaLoginSuccessFragment, and 0 opens
     * AlexaFragment through FragmentUtils using pageParams.status. Any other value opens nothing.
     */
    private void showNextStep(DeviceInfo info) {

        if (!isLaunchFlag())
            return;
        if (getActivity() == null)
            return;

        if (!(getActivity() instanceof LinkDeviceAddActivity))
            return;

        int type = AlexaViewHelper.getSpeakerType(info);
        if (type == 3 || type == 4) {
            LoginSuccessFarFieldFragment f = new LoginSuccessFarFieldFragment();
            f.setDevice(pageParams);
            f.setFromDeviceAdd(isLaunchFlag());
            ((LinkDeviceAddActivity)getActivity()).showFragment(f, false);
        } else if (type == 2 || type == 1) {
            AlexaLoginSuccessFragment f = new AlexaLoginSuccessFragment();
            f.setSetupParams(pageParams);
            f.setLinkMode(isLaunchFlag());
            ((LinkDeviceAddActivity)getActivity()).showFragment(f, false);
        } else if (type == 0) {
            AlexaFragment alexaFragment = new AlexaFragment();
            alexaFragment.setPageParams(pageParams);
            alexaFragment.setLaunchFlag(isLaunchFlag());
            FragmentUtils.addFragment(getActivity(), pageParams.status, alexaFragment, false);
        }
    }
	
	/**
	 * Colors the root background, the device name and the hint; the second hint keeps its layout
	 * color.
	 */
	private void applyThemeColors()
	{
		rootView.setBackgroundColor(ThemeColors.contentBackground);
		if (deviceNameView != null) {
			deviceNameView.setTextColor(ThemeColors.pressedText);
		}
		
		if (hintView != null) {
			hintView.setTextColor(ThemeColors.pressedText);
		}
		
		
        // This runs after initViews, so the upper-cased resource string replaces the Continue text
        // set there; the order in onCreateView decides which label shows.
        nextButton.setText(resources.getString(R.string.Continue).toUpperCase());
	}
	
	public void applyTheme()
	{
		applyThemeColors();
	}
	
    private void requestLanguage()
    {
        // Without page params the progress dialog is never shown, so no callback needs to close
        // it.
        if(pageParams == null)
            return;

        WAApplication.instance.showProgressDialog(getActivity(), true, getActivity().getString(R.string.Please_wait));
        AlexaAuth.getLanguage(pageParams.device.uuid, new HttpClient.Callback()
        {
            @Override
            public void onSuccess2(Object o)
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                // The result is cast to String and passed to the adapter as the selection. A code
                // that matches no row leaves every check mark hidden.
                if(o != null) {
                    String language = (String) o;
                    if(language != null) {
                        currentLanguage = language;

                        if(listView != null && adapter != null) {
                            adapter.setSelected(language);
                        }
                    }
                }
            }

            @Override
            public void onError2(Exception e)
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        });
    }

    private void changeLanguage(final String code, String name)
    {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setTitle(StringResources.getText("adddevice_Are_you_sure_"));

        // The display name fills the format placeholder of the notice string, so the message names
        // the language being chosen.
        String msg = resources.getString(R.string.choose_language_notice3);
        msg = String.format(msg, name);

        dialog.setMessage(msg);
        dialog.setButtons(StringResources.getText("alexa_Cancel"), StringResources.getText("adddevice_Yes__change"));

        dialog.setListener(new ConfirmDialog.ConfirmDialogListener()
        {
            @Override
            public void onConfirm(Dialog dialog)
            {
                // An empty code skips the request, and the dialog is only dismissed.
                if(!TextUtils.isEmpty(code)) {
                    WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getText("adddevice_Setting____"));

                    AlexaAuth.setLanguage(pageParams.device.uuid, code, new HttpClient.Callback()
                    {
                        @Override
                        public void onSuccess2(Object o)
                        {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, StringResources.getText("adddevice_Successfully_Set"));
                            // The check mark moves only after the server confirms, so a failed set
                            // leaves the previous row marked and shows the fail toast instead.
                            if(adapter != null) {
                                adapter.setSelected(code);
                            }
                        }

                        @Override
                        public void onError2(Exception e)
                        {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, StringResources.getText("adddevice_Set_fail"));
                        }
                    });
                }

                // Runs right after the request starts, not after its response; the progress dialog
                // covers the wait.
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Holds the language rows and the code of the marked row; each change to either redraws the
     * list through notifyDataSetChanged.
     */
    class LanguageAdapter extends BaseAdapter {
        private List<LanguageInfo> items;
        /**
         * Starts empty, so no row is marked until setSelected is called.
         */
        private String selected = "";

        public void setSelected(String value) {
            this.selected = value;
            notifyDataSetChanged();
        }

        public String getSelected() {
            return selected;
        }

        public void setItems(List<LanguageInfo> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list can be drawn before setItems runs.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Has no null check; the list only asks for positions below getCount, which is zero
            // while items is null.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is none to reuse, and its ViewHolder is
            // stored as the view's tag. Reused views read the holder back from the tag and skip
            // the findViewById calls.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_language_creative, null);

                holder = new ViewHolder();
                holder.selectedIcon = (ImageView)convertView.findViewById(R.id.iv_selected);
                holder.label = (TextView)convertView.findViewById(R.id.id_txt);
                holder.divider = (ImageView)convertView.findViewById(R.id.vline);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            LanguageInfo info = items.get(position);
            holder.label.setText(info.displayName);
            // The icon is set INVISIBLE rather than GONE, so it keeps its space and labels stay
            // aligned whether or not a row is marked.
            holder.selectedIcon.setVisibility(info.languageCode.equals(selected) ? View.VISIBLE : View.INVISIBLE);
            // The divider is hidden only on the last row; for example, with 5 items, position 4
            // has none and positions 0 to 3 show one.
            holder.divider.setVisibility(position == getCount()-1 ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }


        class ViewHolder {
            ImageView selectedIcon;
            TextView label;
            ImageView divider;
        }

    }

}
