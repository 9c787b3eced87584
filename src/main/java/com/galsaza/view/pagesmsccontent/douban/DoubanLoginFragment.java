/*
 * Shows a login form, sends the entered name and password to a device through DoubanLoginService,
 * and opens DoubanChannelFragment when the result carries an account. initPageViews prefills the
 * form from DoubanStorage, and bindPageListeners checks the input and starts the login.
 * loginCallback turns the result code into a toast, stores the credentials and swaps in the
 * channel page. A shared handler holds a 60-second loading timeout that both callback branches
 * cancel. In alarm mode the alarm device is used instead of the current device, and the host must
 * be an AlarmMusicSelectActivity.
 */
package com.galsaza.view.pagesmsccontent.douban;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.douban.DoubanLoginService;
import com.galsaza.api.douban.DoubanStorage;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceChannel;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import org.teleal.cling.support.c.a.b.e.DoubanEntry;

/**
 * 豆瓣登录界面 1.豆瓣登录 2.获取豆瓣频道
 */
public class DoubanLoginFragment extends BaseDoubanFragment {
    /**
     * 页面布局UI
     */
    private Button moreButton;
    /**
     * Label beside the name field; applyTheme recolours it only if the layout provides it.
     */
    private TextView nameLabel;
    private Button backButton = null;
    private Button confirmButton = null;
    private TextView titleText = null;
    private EditText nameEdit = null;
    private EditText passwordEdit = null;
    private TextView registerView = null;

    /**
     * 已保存的用户名和密码
     */
    private String[] savedCredentials;

    /**
     * 豆瓣服务类，登录<br/>
     * 1.豆瓣登录 2.获取豆瓣频道
     */
    private DoubanLoginService loginService = null;

    /**
     * 消息传递类
     */
    Handler handler = new Handler();



    /**
     * Set in initPageViews and read by loginCallback.onError for its failure message.
     */
    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because the confirm button's listener calls it.
        loginService = new DoubanLoginService();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 清理资源
        ViewUtils.unbindDrawables(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView comes from the base class and is reused when the view is built again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_douban_login, null);
        } else {
            // A reused view is first detached from its old parent, because Android refuses to add
            // a view that already has a parent.
            if (contentView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) contentView.getParent();
                viewGroup.removeView(contentView);
            }
        }

        // Runs on every creation, so listeners are rebound and stored credentials overwrite
        // whatever the fields held before.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return contentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Consumes every touch so taps on empty areas do not reach views underneath, such as the
        // channel page this form is added over.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
       super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        confirmButton = (Button) contentView.findViewById(R.id.vdouban_login_confirm);
        nameEdit = (EditText) contentView.findViewById(R.id.vdouban_login_edit_name);
        passwordEdit = (EditText) contentView.findViewById(R.id.vdouban_login_edit_pwd);
        titleText = (TextView) contentView.findViewById(R.id.vtitle);
        registerView = (TextView) contentView.findViewById(R.id.vdouban_login_register);
        nameLabel = (TextView) contentView.findViewById(R.id.vdouban_login_name_label);
        // Hidden but still takes its space in the title bar.
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(contentView);
        titleText.setText(StringResources.getString("douban_Douban_FM_login").toUpperCase());
        // Reparses the layout text as HTML so that any markup in it is shown styled.
        registerView.setText(Html.fromHtml(registerView.getText().toString()));

        // Index 0 holds the name and index 1 the password; a field is filled only when its value
        // is non-null, and otherwise keeps its layout text.
        savedCredentials = DoubanStorage.loadCredentials();
        if (savedCredentials[0] != null)
            nameEdit.setText(savedCredentials[0]);
        if (savedCredentials[1] != null)
            passwordEdit.setText(savedCredentials[1]);
    }

    @Override
    public void bindPageListeners() {
        // Both fields give up focus and the keyboard before navigating.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideKeyboard(nameEdit);
                hideKeyboard(passwordEdit);
                goBack();
            }
        });

        // Sends a view intent for the sign-up web page after hiding the keyboard.
        registerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(nameEdit);
                hideKeyboard(passwordEdit);

                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("https://accounts.douban.com/register");
                intent.setData(content_url);
                startActivity(intent);

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String username = nameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // Only empty strings are rejected; whitespace-only input is sent as typed.
                if (username.length() <= 0) {
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("douban_The_username_can_t_be_empty"));
                    return;
                }

                if (password.length() <= 0) {
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("douban_The_password_can_t_be_empty"));
                    return;
                }

                // Loading is shown with a 60-second fallback hide, which loginCallback cancels
                // through removeCallbacksAndMessages(null).
                WAApplication.instance.showLoading(getActivity(), true,
                        StringResources.getString("douban_Loading____"));
                handler.postDelayed(new Runnable() {
                    public void run() {
                        WAApplication.instance.showLoading(getActivity(), false, null);
                    }
                }, 60 * 1000);

                hideKeyboard(nameEdit);
                hideKeyboard(passwordEdit);

                // In alarm mode the login goes to the alarm device; otherwise it goes to the
                // current device.
                DeviceInfo info = isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice;
                // The outcome arrives asynchronously in loginCallback.
                loginService.login(info, username, password, 1, 10, loginCallback);

            }
        });
    }

    /**
     * Clears the view's focus, then asks the input method manager to hide the soft keyboard for
     * the view's window if input is active.
     */
    private void hideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && manager.isActive()) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        // Wrapped first so DrawableCompat can apply the tint list, which switches between
        // accentHighlight and accentMuted by state.
        Drawable drawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        DrawableCompat.setTintList(drawable,
                StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));

        if (drawable != null) {
            confirmButton.setBackground(drawable);
        }


        if (nameLabel != null) {
            nameLabel.setTextColor(ThemeColors.pressedText);
        }

        Resources resource = WAApplication.instance.getResources();
        Drawable sigColorImage = resource.getDrawable(R.drawable.sourcemanage_iheartlogin_003);

        // The icon replaces only the left compound drawable, and only when tinting returns a
        // drawable.
        sigColorImage = StringResources.tintDrawable(WAApplication.instance, sigColorImage, ThemeColors.pressedText);
        if (sigColorImage != null) {
            nameEdit.setCompoundDrawables(sigColorImage, null, null, null);
        }

        nameEdit.setTextColor(ThemeColors.pressedText);


        // The same drawable variable is reused for the password icon, tinted the same way.
        sigColorImage = resource.getDrawable(R.drawable.sourcemanage_iheartlogin_005);
        sigColorImage = StringResources.tintDrawable(WAApplication.instance, sigColorImage, ThemeColors.pressedText);
        if (sigColorImage != null) {
            passwordEdit.setCompoundDrawables(sigColorImage, null, null, null);
        }

        passwordEdit.setTextColor(ThemeColors.pressedText);
        registerView.setTextColor(ThemeColors.pressedText);
    }

    /**
     * 如果有BackStack则回退，否则调用 showArtist()
     */
    private void goBack() {
        // Does nothing once the fragment is detached and getActivity() returns null.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentUtils.popBackStack(getActivity());
            } else {
                showArtist();
            }
        }
    }

    DeviceChannel.LoginCallback loginCallback = new DeviceChannel.LoginCallback() {

        @Override
        public void onSuccess(final DoubanEntry data) {
            // If the fragment is detached, the result is ignored and the loading dialog and
            // timeout stay as they are.
            if (getActivity() == null)
                return;

            WAApplication.instance.showLoading(getActivity(), false, null);
            String errorMsg = "";
            // Trimmed before matching. Codes 1, 2, 3, 4 and 6 map to string keys; any other code
            // leaves the key empty, so no toast is shown.
            String resultCode = data.resultCode.trim();

            if (resultCode.equals("1")) {
                errorMsg = "douban_Success";
            } else if (resultCode.equals("2")) {
                errorMsg = "douban_Fail";
            } else if (resultCode.equals("3")) {
                errorMsg = "douban_Wrong_email_address_or_password";
            } else if (resultCode.equals("4")) {
                errorMsg = "douban_Internal_error";
            } else if (resultCode.equals("6")) {
                errorMsg = "douban_Invalid_Pandora_login";
            }

            if (!StringUtils.isEmpty(errorMsg)) {
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString(errorMsg));
            }

            // Moving on depends only on hasAccount(), not on the result code.
            if (data.hasAccount()) {

                // Stored so the form can be prefilled next time through loadCredentials.
                DoubanStorage.saveChannel(data.userName, data.password);

                if (handler != null) {
                    // Cancels the 60-second hide set when confirm was pressed.
                    handler.removeCallbacksAndMessages(null);
                }

                handler.post(new Runnable() {
                    public void run() {

                        DoubanChannelFragment channelFrag = new DoubanChannelFragment();

                        if (channelFrag == null || getActivity() == null)
                            return;

                        // The entry is passed before the transaction, so the channel page's load
                        // callback finds the account.
                        channelFrag.setChannel(data);
                        // In alarm mode the host's back stack is cleared; otherwise the bottom
                        // play content is cleared. Both paths then replace the container with the
                        // channel page.
                        if (isAlarmMode) {
                            ((AlarmMusicSelectActivity) getActivity()).clearBackStack();
                            FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, channelFrag, false);
                        } else {
                            BottomPlayFragment.clearPlayContent(getActivity());
                            FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, channelFrag, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(Throwable ex) {
            if (getActivity() == null)
                return;

            // On failure the dialog and the timeout are cleared and the fixed login-failure string
            // is shown.
            WAApplication.instance.showLoading(getActivity(), false, null);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            String msg = resources.getString(R.string.douban_login_2);

            WAApplication.instance.showToast(getActivity(), true, msg);
        }
    };
}
