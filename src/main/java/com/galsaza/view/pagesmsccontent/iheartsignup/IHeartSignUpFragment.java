/*
 * Shows an iHeartRadio sign-up form, creates the account through IHeartRequests, then logs the
 * chosen device into that account and reads back its user info before opening the radio page. The
 * view is inflated once into rootView, and then the fields are looked up, listeners are bound and
 * styling is applied, in that order. The submit button stays disabled until all four text fields
 * are non-blank and the agreement box is checked. On click, email, password and birth year are
 * checked again, and the chain createUser, device login (loginCallback) and fetchUserInfo
 * (userInfoCallback) runs. A loading dialog is shown at submit and hidden on failure or when user
 * info arrives.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.api.iheart.IHeartRadioManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.iheart.CreateUserResult;
import com.galsaza.model.iheart.IHeartAccount;
import com.galsaza.model.iheart.IHeartCredentials;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;
import com.galsaza.view.pagesmsccontent.dialog.DialogHelper;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;

import java.util.Calendar;

public class IHeartSignUpFragment extends IHeartContentFragment {

    private Button backButton;
    private TextView titleView;
    private Button moreButton;

    private Button signUpButton;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView genderLabel;
    private RadioGroup genderGroup;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private EditText zipEdit;
    private EditText birthYearEdit;

    private CheckBox agreeCheckBox;
    private TextView agreeText;

    /**
     * Set only by the gender radio listener and defaults to male, so the gender choice is
     * optional.
     */
    private boolean isMale = true;
    /**
     * Set in the submit handler just before createUser and read by its success callback, so the
     * device login uses the same credentials that were submitted.
     */
    String accountEmail = "";
    String encryptedPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only on the first call; a later onCreateView reuses the
        // cached rootView, so listeners are never bound twice. initPageViews must run before
        // bindPageListeners and finishPageSetup, because both dereference the fields it fills.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_sign_up, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
            initPageView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the initial button state: with empty fields or an unchecked box this disables the
        // button and gives it the default background.
        updateSubmitState();
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @TargetApi(16)
    public void initPageViews() {
        // The header background is cleared so the page background shows through; this uses
        // View.setBackground, which needs API 16, hence the TargetApi annotation.
        View header = rootView.findViewById(R.id.vheader);
        header.setBackground(null);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE rather than GONE keeps the button's space, so the title layout does not shift.
        moreButton.setVisibility(View.INVISIBLE);
        titleView.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Sign_Up"));

        backButton = (Button) rootView.findViewById(R.id.vback);

        signUpButton = (Button) rootView.findViewById(R.id.btn_sign_in);
        emailEdit = (EditText) rootView.findViewById(R.id.iheart_accont_edit);
        passwordEdit = (EditText) rootView.findViewById(R.id.iheart_password_edit);
        genderLabel = (TextView) rootView.findViewById(R.id.tv_label);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        maleRadio = (RadioButton) rootView.findViewById(R.id.radio_male);
        femaleRadio = (RadioButton) rootView.findViewById(R.id.radio_female);
        zipEdit = (EditText) rootView.findViewById(R.id.et_zip_code);
        birthYearEdit = (EditText) rootView.findViewById(R.id.et_birth_year);

        agreeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_agree);
        agreeText = (TextView) rootView.findViewById(R.id.tv_agree);

        signUpButton.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Sign_Up"));
        emailEdit.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_Email_Address"));
        passwordEdit.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_Password"));
        zipEdit.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_ZIP_Code"));
        birthYearEdit.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_Birth_Year"));
        genderLabel.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Gender__optional_"));
        maleRadio.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Male"));
        femaleRadio.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Female"));

    }

    /**
     * Clearing focus first and then hiding the keyboard by window token closes the soft keyboard
     * for the window that holds the view; the check skips the call when no input method is active.
     */
    private void hideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void bindPageListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any of the four edits may hold focus, so each one is cleared before the page is
                // replaced.
                hideKeyboard(emailEdit);
                hideKeyboard(passwordEdit);
                hideKeyboard(zipEdit);
                hideKeyboard(birthYearEdit);

                IHeartIndexFragment fragment = new IHeartIndexFragment();
                if (getActivity() != null) {
                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, false);
                }
            }
        });

        // All four edits share one watcher, so a keystroke in any of them re-evaluates the button
        // state.
        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        zipEdit.addTextChangedListener(textWatcher);
        birthYearEdit.addTextChangedListener(textWatcher);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = emailEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                final String zipCode = zipEdit.getText().toString();
                final String birthYear = birthYearEdit.getText().toString();

                // With no handler, the later login callbacks could not post their UI work, so the
                // click is ignored before any validation or network call.
                if (null == handler) {
                    return;
                }

                // matches() tests the whole string, so there must be at least one character before
                // and after an @: "a@b" passes, while "@b" and "a@" fail. The zip code gets no
                // check here beyond the non-blank rule that enables the button.
                if (!email.matches(".+[@].+")) {
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Invalid_Email_"));
                    return;
                }

                // The untrimmed password is checked here, while the button rule trims it, so "ab
                // " (four characters) passes both, but four spaces keep the button disabled.
                if (!isValidPassword(password)) {
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Password_must_be_4_32_characters_"));
                    return;
                }

                if (!isValidBirthYear(birthYear)) {
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Please_enter_a_valid_birth_year_"));
                    return;
                }

                // The dialog stays up across createUser, the login and the user-info fetch, and is
                // hidden by whichever step ends the chain.
                WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"));

                // Encoded password used for the login on the device
                String cryptPassword = PasswordEncoder.encode(password, '\u1e00');

                // Stored in fields so the anonymous createUser callback reads them after this
                // click handler has returned.
                accountEmail = email;
                encryptedPassword = cryptPassword;

                // The account is created with the plain text of the password field, while the
                // device login below uses the encoded form kept in encryptedPassword.
                IHeartRequests.createUser(email, passwordEdit.getText().toString(), zipCode, birthYear,
                        new IHeartRequests.CreateUserCallback() {
                            @Override
                            public void onSuccess(CreateUserResult result) {
                                // isAlarmMode selects which device is logged in: the alarm device
                                // or the current one.
                                DeviceInfo device = isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice;
                                IHeartRadioManager.getInstance().login(device, "iHeartRadio", accountEmail, encryptedPassword, "", loginCallback);
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // The loading dialog is hidden before the error dialog opens; a
                                // null message becomes an empty one, and the OK button only
                                // dismisses the dialog.
                                WAApplication.instance.setLoadingDialogVisible(getActivity(), false, null);
                                showDialog("", errorMessage == null ? "" : errorMessage, StringResources.getString("iheartradio_OK"), new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        DialogHelper.dismissDialog();
                                    }
                                });
                            }
                        });
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // A cleared group reports -1, which falls to the default branch and sets male
                // again.
                switch (i) {
                    case R.id.radio_male:
                        isMale = true;
                        break;
                    case R.id.radio_female:
                        isMale = false;
                        break;
                    default:
                        isMale = true;
                        break;
                }
            }
        });

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The box is part of the enable rule, so checking or unchecking it recomputes the
                // button state just as typing does.
                updateSubmitState();
            }
        });
    }

    private void showDialog(String title, String message, String btnText, final View.OnClickListener clickListener) {
        DialogHelper.showDialog(getActivity(), title, message, btnText, clickListener);

    }

    /**
     * Runs after the device accepts the new credentials; its success path ends in fetchUserInfo,
     * so the loading dialog stays visible until userInfoCallback answers.
     */
    private IHeartRadioManager.IHeartLoginCallback loginCallback = new IHeartRadioManager.IHeartLoginCallback() {
        @Override
        public void onSuccess(final IHeartAccount account) {
            // The work is posted to the handler, so the field reads, the save and the next request
            // run on the handler's thread rather than the callback's thread.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The account passed in must be an IHeartCredentials; its email and
                        // password are overwritten with the current field text before it is saved.
                        final String email = emailEdit.getText().toString();
                        final String password = passwordEdit.getText().toString();
                        ((IHeartCredentials) account).email = email;
                        ((IHeartCredentials) account).password = password;

                        DeviceInfo dev = isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice;
                        PlayStatus d = dev == null ? null : dev.playStatus;
                        // The account is saved under the device's play-status uuid only when both
                        // the device and its playStatus exist; the user-info fetch runs either
                        // way.
                        if (d != null) {
                            AccountManager.getInstance().saveAccount(account, d.getUuid());
                        }

                        fetchUserInfo();
                    }
                });
        }

        @Override
        public void onFailure(Throwable t) {
            Log.i("IHEART_NEW", "从盒子登录失败！！！");
            WAApplication.instance.setLoadingDialogVisible(getActivity(), false, null);
        }
    };

    /**
     * Uses the same alarm-or-current device choice as the login, so the user info is read from the
     * device that was just logged in.
     */
    private void fetchUserInfo() {
        DeviceInfo d = isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice;
        IHeartRadioManager.getInstance().getUserInfo(d, "iHeartRadio", userInfoCallback);
    }

    private IHeartRadioManager.IHeartUserInfoCallback userInfoCallback = new IHeartRadioManager.IHeartUserInfoCallback() {
        @Override
        public void onSuccess(final IHeartUserInfo info) {
            Log.i("IHEART_NEW", "从盒子获取用户信息成功！！！");
            // The dialog is hidden before the message is inspected, so each outcome below ends
            // with it closed.
            WAApplication.instance.setLoadingDialogVisible(getActivity(), false, null);
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "Auto_Define" means the device reports a logged-in user: name,
                        // sessionId, profileId and extra are copied into a new IHeartUserInfo,
                        // saved under sourceId, and the page is replaced by the radio page. Any
                        // message other than the three tested here leads to nothing further.
                        if (info.message.equals("Auto_Define")) {
                            Log.i("IHEART_NEW", "盒子已经有iHeartRadio用户登录！！！      msg: " + info.message + ", name: " + info.name + ", profileId: " + info.profileId);

                            IHeartUserInfo userInfo = new IHeartUserInfo();
                            userInfo.name = info.name;
                            userInfo.sessionId = info.sessionId;
                            userInfo.profileId = info.profileId;
                            userInfo.extra = info.extra;

                            AccountManager mgr = AccountManager.getInstance();
                            mgr.saveUserInfo(userInfo, sourceId);
                            IHeartRadioFragment fragment = new IHeartRadioFragment();
                            if (getActivity() != null) {
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, false);
                            }

                        } else if (info.message.equals("not login")) {
                            Log.i("IHEART_NEW", "盒子没有iHeartRadio用户登录！！！");
                            if (null != handler)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.setLoadingDialogVisible(getActivity(), false, null);
                                    }
                                });
                        } else if (info.message.equals("action timeout")) {
                            Log.i("IHEART_NEW", "用户登录超时！！！");
                            if (null != handler)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.setLoadingDialogVisible(getActivity(), false, null);
                                    }
                                });
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable t) {
            Log.i("IHEART_NEW", "从盒子获取用户信息失败！！！");
            WAApplication.instance.setLoadingDialogVisible(getActivity(), false, null);
        }
    };

    @Override
    public void finishPageSetup() {
        // The superclass setup runs first, so the styling below applies on top of it; it relies on
        // agreeText and signUpButton having been set by initPageViews.
        super.finishPageSetup();
        setupAgreementText();
        // This starts the button in its enabled look; onActivityCreated then calls
        // updateSubmitState, which sets the real state.
        signUpButton.setBackgroundResource(R.drawable.iheart_button_4_select);

        Drawable bg = StringResources.wrapDrawable(resources.getDrawable(R.drawable.select_icon_menu_back));
        int color0 = resources.getColor(R.color.white);
        int color1 = resources.getColor(R.color.gray);
        // The tint list gives the back icon two colours, white and gray, according to the button's
        // state.
        DrawableCompat.setTintList(bg, StringResources.createColorStateList(color0, color1));

        // The null checks leave the back button with its layout background if wrapping produced no
        // drawable.
        if (null != backButton && null != bg) {
            backButton.setBackground(bg);
        }
    }

    /**
     * Builds the sentence as plain prefix, Terms link, plain joiner, then Privacy link. setText
     * resets the text, and the parts after it are appended, so running this again rebuilds the
     * sentence instead of doubling it.
     */
    private void setupAgreementText()
    {
        String prevText = StringResources.getString(WAApplication.instance, 0, "iheartradio_I_agree_to_the_");
        final String mid1Text = StringResources.getString(WAApplication.instance, 0, "iheartradio_Terms_of_Service");
        String mid2Text = StringResources.getString(WAApplication.instance, 0, "iheartradio__and_");
        // The full stop is added inside postText, so it falls within the Privacy span and is drawn
        // white and underlined with it.
        String postText = StringResources.getString(WAApplication.instance, 0, "iheartradio_Privacy_Policy") + ".";

        agreeText.setText(prevText);

        SpannableString ss1 = new SpannableString(mid1Text);
        // Each span covers its whole segment, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge out of the link.
        ss1.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openTermsOfService();
            }
        }, 0, mid1Text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreeText.append(ss1);
        agreeText.append(mid2Text);

        SpannableString ss2 = new SpannableString(postText);
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openPrivacyPolicy();
            }
        }, 0, postText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeText.append(ss2);

        // A transparent highlight stops the pressed link from flashing a coloured background, and
        // LinkMovementMethod is what sends taps to the ClickableSpans; without it the links would
        // not respond.
        agreeText.setHighlightColor(Color.TRANSPARENT);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the fixed policy page with an ACTION_VIEW intent, which Android hands to whichever app
     * handles web links.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.iheart.com/news/iheartradiocom-privacy-and-cookie-notice-12516929/");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Same as openPrivacyPolicy, but for the terms page; it is reached from the first link in the
     * agreement text.
     */
    private void openTermsOfService() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.iheart.com/news/terms-of-use-11584658/");
        intent.setData(content_url);
        startActivity(intent);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Enabled only when the trimmed email, password, zip code and birth year are all non-empty and
     * the agreement box is checked; gender plays no part. Whitespace-only input counts as empty.
     */
    private void updateSubmitState() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String zipCode = zipEdit.getText().toString().trim();
        String birthYear = birthYearEdit.getText().toString().trim();
        boolean isChecked = agreeCheckBox.isChecked();
        if (!email.equals("") && !password.equals("") && !zipCode.equals("") && !birthYear.equals("") && isChecked) {
            setSubmitEnabled(true);
        } else {
            setSubmitEnabled(false);
        }
    }

    /**
     * The enabled flag and the background drawable change together, so the button's look always
     * matches whether it accepts clicks.
     */
    private void setSubmitEnabled(boolean enabled) {
        if (enabled) {
            signUpButton.setEnabled(true);
            signUpButton.setBackgroundResource(R.drawable.iheart_button_4_select);
        } else {
            signUpButton.setEnabled(false);
            signUpButton.setBackgroundResource(R.drawable.iheart_button_3_default);
        }
    }

    /**
     * Counts characters, so "abc" (3) fails and any string of 4 to 32 characters passes, spaces
     * included.
     */
    public boolean isValidPassword(String text) {
        return text.length() >= 4 && text.length() <= 32;
    }

    /**
     * Age is the current calendar year minus the entered year and must be from 1 to 100. The
     * current year itself gives age 0 and fails; the year before gives 1 and passes; the current
     * year minus 100 passes, and minus 101 fails. Text that is not an integer, such as "19x0" or
     * an empty string, makes parseInt throw and returns false.
     */
    public boolean isValidBirthYear(String text) {
        Calendar calendar = Calendar.getInstance();
        int yearNow = calendar.get(Calendar.YEAR);
        try {
            int age = yearNow - Integer.parseInt(text);
            return age >= 1 && age <= 100;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected boolean useBlurBackground() {
        return false;
    }

    @Override
    protected void applyBackground() {

    }
}
