/*
 * Collects an email and password for iHeartRadio, checks them locally, and asks the current or
 * alarm device to log in through IHeartRadioManager. When the login returns a usable session id,
 * the credentials are saved against the device and a user-info fetch follows, and its message
 * decides whether to open IHeartRadioFragment. A 20-second delayed post on the inherited handler
 * hides the loading indicator if no callback has hidden it by then. A text watcher keeps the login
 * button enabled only while both fields hold non-blank text.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.ClientInfo;
import com.galsaza.model.iheart.IHeartAccount;
import com.galsaza.model.iheart.IHeartCredentials;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.api.iheart.IHeartRadioManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.wiimu.util.Logger;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;
import com.galsaza.view.pagesmsccontent.dialog.DialogHelper;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;

import java.util.Observable;

public class IHeartLoginFragment extends IHeartContentFragment {

    private Button backButton;
    private Button loginButton;
    private Activity activity;
    private Context appContext;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView titleView;
    /**
     * Filled in initPageViews from AccountManager, looked up by the current device's id.
     */
    private IHeartAccount currentAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        appContext = getActivity().getApplicationContext();
        // Registration here runs in onCreate, once for each fragment instance, not only when the
        // view is first built.
        registerClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.frag_niheartradio_login_request_page, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
            initPageView(contentView);
        }
        return contentView;
    }


    // 设置播放控制界面
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the views exist, so the button starts disabled when either field is
        // empty.
        updateLoginButtonState();
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Registers the radio client only on the first run
    private void registerClient() {
        final SharedPreferences sharePreferences = appContext.getSharedPreferences("index", Context.MODE_PRIVATE);
        int index = sharePreferences.getInt("index", 0);
        // Unlike the index page, the counter is committed to 1 before the request returns, so
        // other pages skip registration while it is pending. onFailure resets it to 0 so that a
        // later page creation retries.
        if (index == 0) {
            SharedPreferences.Editor editor = sharePreferences.edit();
            editor.putInt("index", ++index);
            editor.commit();


            IHeartRequests.registerRadioClient(new IHeartRequests.RegisterClientCallback() {
                @Override
                public void onSuccess(ClientInfo clientInfo) {
                }

                @Override
                public void onFailure(Throwable error) {
                    sharePreferences.edit().putInt("index", 0).commit();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initPageViews() {
        contentView.findViewById(R.id.vheader).setBackground(null);

        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        titleView.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Log_In"));

        accountEdit = (EditText) contentView.findViewById(R.id.iheart_accont_edit);
        passwordEdit = (EditText) contentView.findViewById(R.id.iheart_password_edit);
        loginButton = (Button) contentView.findViewById(R.id.btn_iheart_login);

        accountEdit.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_Email_Address"));
        passwordEdit.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_Password"));
        loginButton.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Log_In"));

        // The lookup uses only currentDevice, never the alarm device, even when isAlarmMode is
        // set.
        PlayStatus playStatus = getCurrentSourceInfo();

        if (playStatus == null) {
            accountEdit.setText("");
            passwordEdit.setText("");
        } else {
            String currentDeviceID = playStatus.getDeviceId();
            currentAccount = (IHeartAccount) AccountManager.getInstance().getAccount(currentDeviceID);

            // Only an IHeartCredentials account carries an email and a password to prefill.
            if (currentAccount != null && currentAccount instanceof IHeartCredentials) {
                String email = ((IHeartCredentials) currentAccount).email;
                String password = ((IHeartCredentials) currentAccount).password;

                accountEdit.setText(email);
                passwordEdit.setText(password);

            } else {
                accountEdit.setText("");
                passwordEdit.setText("");
            }
            accountEdit.setText("");
            passwordEdit.setText("");
        }

    }

    /**
     * Clears focus first, then hides the soft keyboard using the view's own context and flag 0.
     * hideKeyboard, by contrast, uses the application context and keeps focus.
     */
    private void clearFocusAndHideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void bindPageListeners() {
        loginButton.setOnClickListener(loginClickListener);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are cleared, because either one may hold focus when the user leaves
                // the page.
                clearFocusAndHideKeyboard(accountEdit);
                clearFocusAndHideKeyboard(passwordEdit);

                IHeartIndexFragment fragment = new IHeartIndexFragment();
                // getActivity returns null once the fragment is detached, so the page is only
                // replaced while it is attached.
                if (getActivity() != null) {
                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, false);
                }


            }
        });

        accountEdit.addTextChangedListener(loginTextWatcher);
        passwordEdit.addTextChangedListener(loginTextWatcher);
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
        // This gives the enabled look; onActivityCreated may then switch it to the disabled
        // drawable through updateLoginButtonState.
        loginButton.setBackgroundResource(R.drawable.iheart_button_4_select);

        // The back icon is tinted with a color state list built from white and gray; the null
        // check skips it if the view or the drawable is missing.
        Drawable d = resources.getDrawable(R.drawable.select_icon_menu_back);
        d = StringResources.wrapDrawable(d);
        int fromColor = resources.getColor(R.color.white);
        int toColor = resources.getColor(R.color.gray);
        ColorStateList clr = StringResources.blendColors(fromColor, toColor);
        DrawableCompat.setTintList(d, clr);

        if (null != backButton && null != d) {
            backButton.setBackground(d);
        }
    }

    @Override
    protected boolean useBlurBackground() {
        return false;
    }

    @Override
    protected void applyBackground() {

    }

    /**
     * Only closes the dialog, leaving the typed text in place so the user can correct it.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogHelper.dismissDialog();
        }
    };

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard(accountEdit);
            hideKeyboard(passwordEdit);

            // Guards that the click came from the login button, the one view this listener is
            // bound to.
            if (loginButton == view) {

                // The account is trimmed before checking, but the password is kept as typed and
                // trimmed only for the length test.
                final String account = accountEdit.getText().toString().trim();
                String tempPw = passwordEdit.getText().toString();
                // This requires at least one character on each side of an @: "a@b" passes, while
                // "@b" and "ab" fail.
                String ss = ".+[@].+";
                if (!account.matches(ss)) {

                    showAlertDialog(StringResources.getString(WAApplication.instance, 0, "iheartradio_Invalid_Email_Address"),
                            StringResources.getString(WAApplication.instance, 0, "iheartradio_Please_enter_a_valid_address"),
                            StringResources.getString(WAApplication.instance, 0, "iheartradio_Retry"), retryClickListener);

                    return;
                }

                // The trimmed length must be 4 to 32. For example, " abc " trims to "abc", which
                // has length 3 and is rejected, while the untrimmed text is what gets encoded.
                if (StringUtils.isEmpty(tempPw) || (tempPw.trim().length() < 4 || tempPw.trim().length() > 32)) {
                    showAlertDialog(StringResources.formatTitle(StringResources.getString("iheartradio_Invalid_Password")),
                            StringResources.getString(WAApplication.instance, 0, "iheartradio_Password_must_be_4_32_characters_long__consisting_of_letters_or_numbers__with_no_spaces_"),
                            StringResources.getString(WAApplication.instance, 0, "iheartradio_Retry"), retryClickListener);
                    return;
                }

                WAApplication.instance.showLoading(activity, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"));
                if (null == handler) return;
                // login receives the form produced by PasswordEncoder with the given char
                // argument, not the typed text.
                final String pw = PasswordEncoder.encode(tempPw, '\u1e00');
                final String loadingMsg = StringResources.getString("iheartradio_Loading____");
                WAApplication.instance.showLoading(getActivity(), true, loadingMsg);
                if (null != handler) {
                    // This is a fallback: after 20000 ms (20 seconds) the loading indicator is
                    // hidden even if login has not answered. It is not cancelled when a callback
                    // arrives.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showLoading(getActivity(), false, null);
                        }
                    }, 20000);
                }

                // Alarm mode sends the request to the alarm device. The callback and
                // startIHeartLogin make the same choice, so all three target the same device while
                // isAlarmMode and those fields stay unchanged.
                DeviceInfo tmpD = (isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice);
                IHeartRadioManager.getInstance().login(tmpD, "iHeartRadio", account, pw, "", loginCallback);
            }
        }
    };

    private IHeartRadioManager.IHeartLoginCallback loginCallback = new IHeartRadioManager.IHeartLoginCallback() {
        @Override
        public void onSuccess(IHeartAccount account) {
            // A session id that is null, empty, or the literal text "null" counts as failed
            // authentication.
            if (((IHeartCredentials) account).sessionId != null && ((IHeartCredentials) account).sessionId.length() != 0 && !((IHeartCredentials) account).sessionId.equals("null")) {
                // The email and password are read again from the fields at callback time, so the
                // stored password is the plain typed text, not the encoded one sent to login.
                String tempAccount = accountEdit.getText().toString();
                String pw = passwordEdit.getText().toString();

                ((IHeartCredentials)account).email = tempAccount;
                ((IHeartCredentials)account).password = pw;

                DeviceInfo loginDevice = (isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice);
                PlayStatus playStatus = (loginDevice != null ? loginDevice.playStatus : null);
                if (playStatus != null) {
                    // Credentials are saved only when the device has a play status to supply its
                    // device id.
                    AccountManager.getInstance().saveAccount(account, playStatus.getDeviceId());
                }

                // The user-info fetch, and so any navigation, only starts while a handler exists.
                if (null != handler) {
                    Logger.log("IHEART_NEW", "从盒子登录成功！！！");
                    startIHeartLogin();
                }
            } else {
                // The failure dialog is shown through a handler post, while the loading indicator
                // below is hidden directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(StringResources.getString(WAApplication.instance, 0, "iheartradio_Authentication_Failed"),
                                StringResources.getString(WAApplication.instance, 0, "iheartradio_The_email_password_does_not_match_our_records__Please_try_again_"),
                                StringResources.getString(WAApplication.instance, 0, "iheartradio_OK"), retryClickListener);
                    }
                });

                // A blank IHeartCredentials replaces whatever account was stored under sourceId.
                AccountManager.getInstance().saveAccount(new IHeartCredentials(), sourceId);
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Logger.log("IHEART_NEW", "从盒子登录失败！！！" + error.getLocalizedMessage());

            // The error's localized message is shown as a message before loading is hidden.
            WAApplication.instance.showMessage(getActivity(), true, error.getLocalizedMessage());
            WAApplication.instance.showLoading(getActivity(), false, null);
        }
    };

    private IHeartRadioManager.IHeartUserInfoCallback userInfoCallback =  new IHeartRadioManager.IHeartUserInfoCallback() {
        @Override
        public void onSuccess(IHeartUserInfo userInfo) {
            Logger.log("IHEART_NEW", "从盒子获取用户信息成功！！！");
            // Loading is hidden before any branch runs, so the hide calls in the later branches
            // repeat it.
            WAApplication.instance.showLoading(getActivity(), false, null);

            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Three literal messages are handled. Only "Auto_Define" saves the user
                        // info and opens IHeartRadioFragment. Any other text leaves the user on
                        // this page.
                        if (userInfo.message.equals("Auto_Define")) {
                            Logger.log("IHEART_NEW", "盒子已经有iHeartRadio用户登录！！！" +
                                    "      msg: " + userInfo.message +
                                    ", name: " + userInfo.name +
                                    ", profileId: " + userInfo.profileId);

                            AccountManager.getInstance().saveUserInfo(userInfo, sourceId);

                            IHeartRadioFragment radioFragment = new IHeartRadioFragment();
                            if (getActivity() != null) {
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, radioFragment, false);
                            }

                        } else if (userInfo.message.equals("not login")) {
                            Logger.log("IHEART_NEW", "盒子没有iHeartRadio用户登录！！！");
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.showLoading(getActivity(), false, null);
                                    }
                                });
                            }

                        } else if (userInfo.message.equals("action timeout")) {
                            Logger.log("IHEART_NEW", "用户登录超时！！！");
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.showLoading(getActivity(), false, null);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Logger.log("IHEART_NEW", "从盒子获取用户信息失败！！！");
            WAApplication.instance.showLoading(getActivity(), false, null);
        }
    };

    /**
     * Returns null when no device is selected, and initPageViews then leaves both fields empty.
     */
    private PlayStatus getCurrentSourceInfo() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            return device.playStatus;
        }

        return null;
    }

    private void showAlertDialog(String title, String message, String okTitle, View.OnClickListener listener) {
        DialogHelper.showDialog(getActivity(), title, message, okTitle, listener);
    }

    /**
     * Posts a second 20-second loading fallback, besides the one from the click, then asks the
     * same device for the logged-in user info.
     */
    private void startIHeartLogin() {
        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            }, 20000);

            DeviceInfo  tmpD = (isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice);
            IHeartRadioManager.getInstance().fetchUserInfo(tmpD, "iHeartRadio", userInfoCallback);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            FragmentEventType type = ((FragmentEvent) data).getType();
            if (type == FragmentEventType.TYPE_IHEARTRDIO_CHANGED) {

            }
        }
    }

    /**
     * Uses the application context and HIDE_NOT_ALWAYS, and keeps focus on the field, unlike
     * clearFocusAndHideKeyboard.
     */
    protected void hideKeyboard(EditText editView) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive())
            imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void updateLoginButtonState() {
        // Both values are trimmed, so an account of only spaces counts as empty and disables the
        // button.
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (account.equals("") || password.equals("")) {
            setLoginButtonEnabled(false);
        } else {
            setLoginButtonEnabled(true);
        }
    }

    /**
     * The background drawable follows the enabled state, so a disabled button looks different from
     * an active one.
     */
    private void setLoginButtonEnabled(boolean enabled) {
        if (enabled) {
            loginButton.setEnabled(true);
            loginButton.setBackgroundResource(R.drawable.iheart_button_4_select);
        } else {
            loginButton.setEnabled(false);
            loginButton.setBackgroundResource(R.drawable.iheart_button_3_default);
        }
    }

    /**
     * Only onTextChanged acts, rechecking the button on every edit to either field.
     */
    private TextWatcher loginTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
