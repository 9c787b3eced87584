/*
 * Shows the Tidal login form, prefilled from the login saved for sourceId. The confirm button
 * checks that neither field is empty, encodes the password with encodePassword, and passes it to
 * TidalLoginManager.login. A result whose code is "3001" or "1002" only shows a toast. Any other
 * code stores the typed fields in the result, saves it, and calls getItemInfo; a status of
 * "Auto_Define" saves that info and replaces this fragment with TidalHomeFragment, then clears the
 * host activity's back stack. A Handler posts UI work and a 20-second fallback that hides the
 * progress dialog.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalLoginManager;
import com.wiimu.util.Logger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.LoginResult;
import com.galsaza.model.tidal.TidalLoginInfo;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.Observable;

/**
 * 登陆Tidal
 *
 */
public class TidalLoginFragment extends TidalRefreshFragment {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private EditText usernameEdit = null;
    private EditText passwordEdit = null;
    private Button confirmButton;
    /**
     * Login saved for this sourceId; its username and password prefill the fields.
     */
    LoginResult cachedAccount = null;
    ImageView tidalIcon;

    private Resources resources = null;

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With adjust-pan the soft keyboard pans the window instead of resizing it, so the form
        // keeps its layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation. If it is still attached to an old parent it
        // must be detached first, because Android rejects adding a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_login, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // Setup runs on every createView, so the fields are refilled from the saved login each
        // time the view is recreated.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bottom play footer is shown once the activity exists and hidden again when this
        // fragment is destroyed.
        BottomPlayFragment.setFooterVisible(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(rootView);

        usernameEdit = (EditText) rootView.findViewById(R.id.veditname);
        passwordEdit = (EditText) rootView.findViewById(R.id.veditpwd);
        confirmButton = (Button) rootView.findViewById(R.id.vconfirm);
        tidalIcon = (ImageView) rootView.findViewById(R.id.iv_tidal_icon);

        titleView.setText(StringResources.getString("tidal_Please_login_tidal_").toUpperCase());
        if (usernameEdit != null) {
            usernameEdit.setHint(StringResources.getString("tidal_Email_Username"));
        }
        if (passwordEdit != null) {
            passwordEdit.setHint(StringResources.getString("tidal_Password"));
        }
        if (confirmButton != null) {
            confirmButton.setText(StringResources.getString("tidal_Login"));
        }

        setEmptyText(rootView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        cachedAccount = AccountManager.getInstance().getLoginInfo(sourceId);
        // The instanceof test also rejects null. Without a saved TidalLoginInfo both fields are
        // cleared, so nothing stays from an earlier view.
        if (cachedAccount != null && cachedAccount instanceof TidalLoginInfo) {
            usernameEdit.setText(((TidalLoginInfo) cachedAccount).username);
            passwordEdit.setText(((TidalLoginInfo) cachedAccount).password);
        } else {
            usernameEdit.setText("");
            passwordEdit.setText("");
        }
    }

    @Override
    public void bindPageListeners() {

        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        // A touch on the background drops focus and hides the keyboard for both fields. Returning
        // false leaves the touch unconsumed, so normal handling still sees it.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rootView.hasFocus()) {
                    rootView.clearFocus();
                    hideKeyboard(usernameEdit);
                    hideKeyboard(passwordEdit);
                }
                return false;
            }
        });
    }

    /**
     * Focus is cleared first, and the hide request is made only when an input method service
     * exists and is active.
     */
    private void hideKeyboard(View v) {
        v.clearFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // Scrambles the text with a rolling key, then writes each char as two characters from 'A'
    private String encodePassword(String sText, char key) {
        // Null or empty input returns an empty string.
        String encodeResult = "";

        if (sText != null && sText.length() > 0) {
            char[] charInText = sText.toCharArray();
            char c = key;
            for (int i = 0; i < sText.length(); ++i) {
                charInText[i] = (char) (sText.charAt(i) ^ (c >> 8));
                // The next key is built from the just-encoded char plus the current key, and the
                // char cast keeps it to 16 bits, so each output char depends on every earlier one.
                c = (char) ((charInText[i] + c) * 0xce6d + 0x58bf);
            }
            StringBuffer sb = new StringBuffer();
            sb.reverse();

            char[] chars = new char[3];
            // Each encoded char b becomes two chars, b / 26 + 'A' and b % 26 + 'A'. For example, b
            // = 100 gives 'D' and 'W', so the output is twice as long as the input. A value of b
            // of 676 or more gives a first char past 'Z'.
            for (int i = 0; i < charInText.length; ++i) {
                char b = charInText[i];
                chars[0] = (char) (b / 26 + 65);
                chars[1] = (char) (b % 26 + 65);
                chars[2] = '\0';

                sb.append(chars, 0, 2);
            }
            encodeResult = sb.toString();
        }

        return encodeResult;
    }

    /**
     * Back clears focus, hides the keyboard and pops the back stack. Clicks on the more button are
     * ignored. Confirm validates the fields and then logs in.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                rootView.clearFocus();
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                FragmentUtils.popBackStack(getActivity());
            }
            else if (v != moreButton) {
                if (v == confirmButton) {
                    String usernameText = usernameEdit.getText().toString();
                    String passwordText = passwordEdit.getText().toString();
                    // The username must contain a non-space character but is sent untrimmed, while
                    // the password only has to be non-empty, so a password of spaces passes.
                    if (usernameText == null || usernameText.trim().length() <= 0) {
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_The_username_can_t_be_empty"));
                    } else {
                        if (passwordText == null || passwordText.length() <= 0) {
                            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_The_password_can_t_be_empty"));
                        } else {
                            // Only the encoded form reaches login; the fields keep the typed text.
                            passwordText = encodePassword(passwordText, '\u1e00');
                            login(usernameText, passwordText);
                        }
                    }
                }
            }
        }
    };

    /**
     * Kept as one field instance so that both login callbacks can cancel this exact runnable with
     * removeCallbacks.
     */
    private final Runnable hideLoginProgress = new Runnable() {

        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };

    private void login(String name, String pwd) {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Log_in____"));
        // Hides the dialog after 20000 ms if neither callback cancels it first.
        handler.postDelayed(hideLoginProgress, 20000L);
        setEmptyLayoutShown(false);
        new TidalLoginManager().login(sourceId, "Tidal", name, pwd, "", loginCallback);
    }

    TidalLoginManager.TidalLoginListener loginCallback = new TidalLoginManager.TidalLoginListener() {
        @Override
        public void onSuccess(LoginResult result) {
            Logger.log("AUDIOHUB-UI", "tidal: login onSuccess");
            // The fallback is cancelled before the dialog is hidden, so it cannot fire later
            // against a following screen.
            handler.removeCallbacks(hideLoginProgress);
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            String code = ((TidalLoginInfo) result).code;
            // These two codes are treated as a rejected login and nothing is saved. The flag
            // chooses between a generic message and the server's message. code must be non-null.
            if (code.equals("3001") || code.equals("1002")) {
                if (AppFlags.useGenericLoginError) {
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Login_failed"));
                } else {
                    WAApplication.instance.showToast(getActivity(), true, ((TidalLoginInfo) result).message);
                }
            } else {
                ((TidalLoginInfo) result).username = usernameEdit.getText().toString();
                ((TidalLoginInfo) result).password = passwordEdit.getText().toString();

                AccountManager.getInstance().saveLoginInfo(sourceId, result);

                // Navigation is posted to the handler so that it runs on the UI thread.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Logger.log("AUDIOHUB-UI", "tidal: clickTidal");
                            openHomeIfLoggedIn();
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Logger.log("AUDIOHUB-UI", "tidal: login onFailure");
            // A failure only cancels the fallback and posts the toast and dialog hide, leaving the
            // user on the form.
            handler.removeCallbacks(hideLoginProgress);
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Login_failed"));
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }
                });
            }
        }
    };

    /**
     * Only a status of "Auto_Define" moves on: the item info is saved and the home fragment
     * replaces this one. The "not login" and "action timeout" branches, like any other status,
     * leave the screen as it is.
     */
    private void openHomeIfLoggedIn() {
        TidalLoginManager.getInstance().getItemInfo(
                sourceId,
                "Tidal",
                new TidalLoginManager.TidalLoginCallback() {

                    @Override
                    public void onFailure(Throwable error) {
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Login_failed"));
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(final ItemInfo result) {
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (result.status.equals("Auto_Define")) {
                                        AccountManager.getInstance().saveItemInfo(sourceId, result);

                                        if (result != null) {
                                            // getActivity() is null once the fragment is detached,
                                            // so navigation is skipped then.
                                            if (getActivity() != null) {
                                                TidalHomeFragment tidalHomeFrag = new TidalHomeFragment();
                                                tidalHomeFrag.setUserInfo(result);

                                                FragmentUtils.replaceFragment(
                                                        getActivity(), R.id.vfrag, tidalHomeFrag, false);

                                                // The cast depends on isAlarmMode. An alarm-mode
                                                // fragment must be hosted by
                                                // AlarmMusicSelectActivity and any other by
                                                // MusicContentPagersActivity, or the cast fails.
                                                if (isAlarmMode) {
                                                    ((AlarmMusicSelectActivity) getActivity()).clearBackStack();
                                                } else {
                                                    ((MusicContentPagersActivity) getActivity()).clearBackStack();
                                                }

                                                FragmentUtils.attachFragment(getActivity(), TidalLoginFragment.this);
                                            }
                                        }
                                    } else if (result.status.equals("not login")) {
                                    } else if (result.status.equals("action timeout")) {

                                    }
                                }
                            });
                        }
                    }
                });

    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        // The confirm background is tinted with a color state list built from two theme colors, so
        // the button changes color by state.
        Drawable bg = StringResources.tintWithColorList(
                StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background)),
                StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        confirmButton.setBackground(bg);
        confirmButton.setTextColor(ThemeColors.selectedText);

        Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_003);
        d = StringResources.tintDrawable(WAApplication.instance, d, ThemeColors.pressedText);
        // setCompoundDrawables draws the drawable within its existing bounds; the null check skips
        // the icon when tinting returns nothing.
        if (d != null) {
            usernameEdit.setCompoundDrawables(d, null, null, null);
        }
        usernameEdit.setTextColor(ThemeColors.pressedText);

        d = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_005);
        d = StringResources.tintDrawable(WAApplication.instance, d, ThemeColors.pressedText);
        if (d != null) {
            passwordEdit.setCompoundDrawables(d, null, null, null);
        }
        passwordEdit.setTextColor(ThemeColors.pressedText);


        // When this flag is set, the default styling above is overridden: the divider lines and
        // text turn gray, and both icons are tinted with the accent color.
        if (AppFlags.tintLoginFields) {
            int editLineColor = ThemeColors.inactiveGray;
            int color = ThemeColors.accentPrimary;
            rootView.findViewById(R.id.v_line_1).setBackgroundColor(editLineColor);
            rootView.findViewById(R.id.v_line_2).setBackgroundColor(editLineColor);

            Drawable src = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_003);
            d = StringResources.tintDrawable(WAApplication.instance, src, color);
            // Bounds are copied from the source drawable's minimum size, because
            // setCompoundDrawables uses the drawable's bounds to size the icon.
            d.setBounds(0, 0, src.getMinimumWidth(), src.getMinimumHeight());
            usernameEdit.setCompoundDrawables(d, null, null, null);
            usernameEdit.setTextColor(ThemeColors.inactiveGray);

            src = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_005);
            d = StringResources.tintDrawable(WAApplication.instance, src, color);
            d.setBounds(0, 0, src.getMinimumWidth(), src.getMinimumHeight());
            passwordEdit.setCompoundDrawables(d, null, null, null);
            passwordEdit.setTextColor(ThemeColors.inactiveGray);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only a PlayerEvent triggers onDataRefresh; any other event reaches the superclass alone.
        if (data instanceof SettingEvents.PlayerEvent) {
            onDataRefresh();
        }
    }

    @Override
    public void onDataRefresh() {

    }
}
