/*
 * Shows a login form for a music streaming account and runs a two-step sign-in: attemptLogin
 * checks both fields, encodes the password and calls RhapsodyService.login, then a login reply
 * that is not a refusal leads to fetchUserInfo asking for the account status. The view is built
 * once in onCreateView by initPageViews, bindPageListeners and finishPageSetup, and stored
 * credentials prefill the form. Saved credentials are written by loginCallback and read back
 * through AccountManager on the next build. Only the "Auto_Define" status moves on to
 * RhapsodyLoginFragment2. The loading indicator is closed by the callbacks or by a 20 second
 * timer.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.rhapsody.AccountManager;
import com.galsaza.api.rhapsody.RhapsodyService;
import com.wiimu.util.Logger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.AccountStatus;
import com.galsaza.model.rhapsody.LoginResult;
import com.galsaza.model.rhapsody.RhapsodyLoginResult;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;
import com.galsaza.view.pagesmsccontent.rhapsody.DialogHelper;

import app.core.AppFlags;
import app.core.ThemeColors;

public class RhapsodyLoginFragment extends RhapsodyBaseFragment {
/**
 * Set by attemptLogin and read again by loginCallback when a login is accepted, so they must hold
 * the values of the latest attempt.
 */
String username, password;
    private Button backButton = null;
    private Button moreButton;
    private TextView titleView = null;
    private EditText usernameEdit = null;
    private EditText passwordEdit = null;
    private Button confirmButton = null;
    private TextView signUpText = null;

    /**
     * Shared by every dialog opened through showDialog; any click on it just closes the dialog.
     */
    View.OnClickListener dialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelper.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated once and reused afterwards, so this setup runs only on first inflation. Order
        // matters: initPageViews looks up the views that bindPageListeners and finishPageSetup then use.
        if (contentView == null) {
            contentView = layoutInflater.inflate(R.layout.frag_rhapsody_login, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with onDestroy, which hides the footer again.
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void initPageViews() {
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        usernameEdit = (EditText) contentView.findViewById(R.id.et_username);
        passwordEdit = (EditText) contentView.findViewById(R.id.et_passwd);
        confirmButton = (Button)contentView.findViewById(R.id.vconfirm);
        signUpText = (TextView) contentView.findViewById(R.id.vsignup);

        // Hint and button texts are looked up by key through StringResources rather than by
        // Android resource id.
        usernameEdit.setHint(StringResources.getString(WAApplication.instance,0,"napster_Email_Username"));
        passwordEdit.setHint(StringResources.getString(WAApplication.instance,0,"napster_Password"));
        confirmButton.setText(StringResources.getString(WAApplication.instance,0,"napster_Login"));

        // INVISIBLE hides the button but keeps its space in the header layout.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(contentView);

        initSignUpText();

        // Prefills only when both a username and a password were saved; a record with either one
        // empty leaves both fields untouched.
        AccountStatus status = getSavedUser();
        if (status != null && !StringUtils.isEmpty(status.username) && !StringUtils.isEmpty(status.password)) {
            usernameEdit.setText(status.username);
            passwordEdit.setText(status.password);
        }
    }

    /**
     * Builds the text as a plain prompt plus a space in pressedText, followed by a clickable part;
     * only the appended part reacts to taps.
     */
    private void initSignUpText() {
        String signUpText1 = StringResources.getString(WAApplication.instance, 0, "napster_Don_t_have_an_account_");
        String signUpText2 = StringResources.getString(WAApplication.instance, 0, "napster_Sign_up_now");

        signUpText.setText(signUpText1 + " ");
        signUpText.setTextColor(ThemeColors.pressedText);

        SpannableString spanText = new SpannableString(signUpText2);
        // The span runs from 0 to the length of the second string, so the whole appended phrase is
        // the link.
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.activeAccent);
                // Keeps the link marked by color alone, without the default underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                openSignUpPage();
            }
        }, 0, signUpText2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        signUpText.append(spanText);
        // Removes the colored block normally drawn behind a span while it is pressed.
        signUpText.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        signUpText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the sign-up web page in whichever app handles a VIEW intent. Any exception, such as
     * having no app that can handle it, is caught. The toast and log appear only when
     * AppFlags.debug is set; otherwise the tap silently does nothing.
     */
    private void openSignUpPage() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("https://order.rhapsody.com/checkout/rdp");
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            if (AppFlags.debug) {
                WAApplication.instance.showToast(getActivity(), true, "Napster is not available in your country/region");
                Logger.log("MUZO-UI", "Napster Sign Up Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

        // Touching the page outside a field drops focus and closes the keyboard. hasFocus is true
        // when any child field has focus. Returning false leaves the touch unconsumed so other
        // handling still receives it.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (contentView.hasFocus()) {
                    contentView.clearFocus();
                    hideKeyboard();
                }

                return false;
            }
        });
    }

    /**
     * Tells buttons apart by comparing the clicked view with the stored references. Back closes
     * the keyboard before popping the back stack.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                hideKeyboard();
                FragmentUtils.popBackStack(getActivity());
            } else if (v == confirmButton) {
                attemptLogin();
            }
        }
    };

    private void showDialog(String title, String message, String buttonTitle) {
        DialogHelper.show(getActivity(), title, message, buttonTitle, dialogListener);
    }

    @TargetApi(21)
    @Override
    public void finishPageSetup() {
        // Base setup runs first; the tinting below then styles the fields and button.
        super.finishPageSetup();

        // Each field gets its icon tinted to pressedText. The icon is set only when tinting
        // returns a drawable, but the text color is applied either way.
        Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_003);
        drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.pressedText);
        if (drawable != null) {
            usernameEdit.setCompoundDrawables(drawable, null, null, null);
        }
        usernameEdit.setTextColor(ThemeColors.pressedText);

        drawable = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_005);
        drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.pressedText);
        if (drawable != null) {
            passwordEdit.setCompoundDrawables(drawable, null, null, null);
        }
        passwordEdit.setTextColor(ThemeColors.pressedText);

        drawable =  StringResources.mutateDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        // The confirm background is tinted with the color list that mixColors builds from the two
        // accent colors.
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.mixColors(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        confirmButton.setBackground(drawable);
        confirmButton.setTextColor(ThemeColors.selectedText);

        titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_napster").toUpperCase());

    }

    /**
     * A reply with both a non-empty status and a non-empty message counts as a refusal: stored
     * credentials are reset to empty strings, loading is hidden, and the reply's message is shown.
     * Any other reply counts as accepted. The typed credentials are saved and fetchUserInfo is
     * called, leaving the loading indicator up for its callbacks to close.
     */
    RhapsodyService.RhapsodyLoginCallback loginCallback = new RhapsodyService.RhapsodyLoginCallback() {
        @Override
        public void onSuccess(LoginResult item) {
            Logger.log("RHAPSODY", "getUserLogin   onSuccess...");
            Logger.log("RHAPSODY","item: " + ((RhapsodyLoginResult)item).toString());
            if(!StringUtils.isEmpty(item.status) && !StringUtils.isEmpty(item.message))
            {
                saveCredentials("","");
                WAApplication.instance.showLoading(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, item.message, Gravity.CENTER);
            }else{
                saveCredentials(username,password);
                fetchUserInfo();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // Transport failure: close loading and show the generic login-failed text.
            WAApplication.instance.showLoading(getActivity(), false, null);
            String loginFailed = StringResources.getString(WAApplication.instance, 0, "napster_Login_failed");
            WAApplication.instance.showToast(getActivity(), true, loginFailed, Gravity.CENTER);
        }
    };

    /**
     * The username is checked before the password, so with both fields empty only the username
     * dialog appears. Either empty field stops the attempt before anything is sent or any loading
     * is shown.
     */
    private void attemptLogin() {
        username = usernameEdit.getText().toString();
        password = passwordEdit.getText().toString();;

        if (username == null || username.length() == 0) {
            showDialog(StringResources.getString(WAApplication.instance, 0, "napster_Hint"), StringResources.getString(WAApplication.instance, 0, "napster_The_username_can_t_be_empty"), StringResources.getString(WAApplication.instance, 0, "napster_Confirm"));
            return;
        }

        if (password == null || password.length() == 0) {
            showDialog(StringResources.getString(WAApplication.instance, 0, "napster_Hint"), StringResources.getString(WAApplication.instance, 0, "napster_The_password_can_t_be_empty"), StringResources.getString(WAApplication.instance, 0, "napster_Confirm"));
            return;
        }

        // Only this encoded form goes to the service; the second argument is a fixed char passed
        // to PasswordEncoder.
        String encryptedPassword  = PasswordEncoder.encode(password, '\u1e00');
        String loading = StringResources.getString(WAApplication.instance, 0, "napster_Log_in____");
        WAApplication.instance.showLoading(getActivity(), true, loading);

        // Hide the loading indicator if no answer arrives in time
        if(uiHandler!=null){
            // 20*1000 milliseconds gives 20 seconds before the indicator is closed.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            }, 20*1000);
        }

        // The reply comes back through loginCallback, which uses the username and password fields
        // set above.
        RhapsodyService.getInstance().login(sourceId, "Rhapsody", username, encryptedPassword, "", loginCallback);
    }

    /**
     * Asks the service for the account status after an accepted login, using the same sourceId and
     * service name as the login call.
     */
    private void fetchUserInfo()
    {
        RhapsodyService.getInstance().getUserInfo(sourceId,"Rhapsody",new RhapsodyService.RhapsodyUserCallback(){
            @Override
            public void onSuccess(final AccountStatus status)
            {
                if(uiHandler!=null)
                {
                    // Moves the work onto uiHandler before touching views. If uiHandler is null
                    // the status is dropped and the loading indicator is not closed here.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showLoading(getActivity(), false, null);
                            // Nothing below runs when getActivity() returns null.
                            if (getActivity() != null) {
                                // "Auto_Define" stores the status under sourceId and swaps this
                                // page for RhapsodyLoginFragment2. The host activity is then cast
                                // according to isAlarmMode: the alarm picker clears its back
                                // stack, and the music pager receives onLoginSuccess.
                                if (status.state.equals("Auto_Define")) {
                                    Logger.log("RHAPSODY", "盒子已经有RHAPSODY用户登录！！！      msg: " + status.toString());
                                    AccountManager.getInstance().save(status,sourceId);
                                    RhapsodyLoginFragment2 mainFragment = new RhapsodyLoginFragment2();
                                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, mainFragment, false);
                                    if (isAlarmMode) {
                                        ((AlarmMusicSelectActivity) getActivity()).clearBackStack();
                                    } else {
                                        ((MusicContentPagersActivity) getActivity()).onLoginSuccess();
                                    }
                                } else if (status.state.equals("action timeout")) {
                                    // The other two known states only log. Loading was already
                                    // closed above, so the user stays on this form.
                                    Logger.log("RHAPSODY", "用户登录超时！！！");
                                } else if (status.state.equals("not login")) {
                                    Logger.log("RHAPSODY", "盒子没有RHAPSODY用户登录！！！");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Shows login-failed and closes loading, matching the login failure path.
                Logger.log("RHAPSODY", "从盒子获取用户信息失败！！！");
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Login_failed"));
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        });
    }

    private void saveCredentials(String username, String password) {
        AccountManager.getInstance().saveCredentials(username, password);
    }

    /**
     * Returns the stored account record; initPageViews uses it to prefill the form.
     */
    private AccountStatus getSavedUser() {
        return AccountManager.getInstance().getStatus();
    }

    // Hides the soft keyboard.
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            // The window token comes from usernameEdit when it is activated, and from passwordEdit
            // otherwise. Both fields sit in the same view hierarchy.
            imm.hideSoftInputFromWindow((usernameEdit.isActivated() ? usernameEdit : passwordEdit).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the footer shown in onActivityCreated.
        BottomPlayFragment.setFooterVisible(false);
    }
}
