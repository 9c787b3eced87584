/*
 * Feedback form screen: it collects name, email, subject, issue type, music service and
 * description, checks them, and sends a FeedbackForm through FeedbackRequest. Issue-type options
 * come from FeedbackApi.fetchTicketFields. They are preloaded once the activity is created, and
 * fetched again behind a progress dialog if they are still missing when the picker is tapped. A
 * pick in CategoryPickerDialog sets selectedIssueType and the visible label. Submitting shows a
 * progress dialog with a 120-second fallback hide. The result reaches messageHandler as what 1 or
 * -1 for a toast, and success also pops the back stack.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.feedback.CustomField;
import com.galsaza.feedback.CustomFieldOption;
import com.galsaza.feedback.FeedbackApi;
import com.galsaza.service.feedback.FeedbackRequest;
import com.galsaza.utils.LocaleUtils;
import com.galsaza.logging.FeedbackForm;
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.DebugLog;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.CategoryPickerDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.List;
import java.util.Locale;

public class FeedbackFragment2 extends Fragment {
    /**
     * Inflated only on the first onCreateView and then returned as-is on later calls.
     */
    private View rootView;
    private android.content.res.Resources resources = null;
    private EditText nameEdit;
    private TextView titleText;
    private EditText subjectEdit;
    private EditText emailEdit;
    private TextView issueTypeText;
    private TextView issueLabelText;
    private EditText descEdit;
    private RelativeLayout issueTypeLayout;
    private TextView retailerText;
    private EditText musicServiceEdit;
    private TextView descriptionText;

    Button backButton;
    Button submitButton;
    private View headerView;

    private CategoryPickerDialog issueTypeDialog;

    /**
     * Null until a fetchTicketFields call succeeds. showIssueTypes treats null as "not loaded" and
     * fetches again.
     */
    private List<CustomField> issueTypes;
    /**
     * Set only by the picker dialog. Its value, not the label shown in issueTypeText, goes into
     * form.issueType.
     */
    private CustomFieldOption selectedIssueType;
    /**
     * Request code routing both showIssueTypes and the dialog callback to the issue-type field. It
     * is final and initialised with a constant, so it can serve as a switch case label.
     */
    private final int issueTypeRequest = 1;

    /**
     * Bound to the looper of the thread that constructs the fragment. It runs both the 2-second
     * re-enable of the submit button and timeoutRunnable.
     */
    private Handler handlers = new Handler();
    private View.OnClickListener issueTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the issue-type row is handled, and any other view id is ignored.
            switch (v.getId()) {
                case R.id.rl_issue_type:
                    showIssueTypes(issueTypeRequest);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_submit_feedback, null);
        }

        initViews();
        setListeners();
        setUp();

        return rootView;

    }

    // lifecycle callback with the saved state; starts loading the issue types
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the background load as soon as the activity exists. onError leaves issueTypes
        // null, so the first tap on the issue-type row fetches again.
        preloadIssueTypes();
    }

    private void preloadIssueTypes() {
        FeedbackApi.fetchTicketFields(new FeedbackApi.TicketCallback() {
            @Override
            public void onSuccess(List<CustomField> cfs) {
                issueTypes = cfs;
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        submitButton = (Button) rootView.findViewById(R.id.vmore);

        issueTypeText = (TextView) rootView.findViewById(R.id.tv_issue_type);
        issueLabelText = (TextView) rootView.findViewById(R.id.tv_issue_label);
        descriptionText = (TextView) rootView.findViewById(R.id.tvdescrip);
        retailerText = (TextView) rootView.findViewById(R.id.tv_retailer);

        subjectEdit = (EditText) rootView.findViewById(R.id.et_subject);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        emailEdit = (EditText) rootView.findViewById(R.id.et_email);
        musicServiceEdit = (EditText) rootView.findViewById(R.id.et_music_service);
        descEdit = (EditText) rootView.findViewById(R.id.et_desc);
        issueTypeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_issue_type);
        // toUpperCase without an argument uses the device's default locale.
        titleText.setText(getString(R.string.settings_txt_002).toUpperCase());

        // The trailing asterisk marks a required field. For the subject, any asterisks already in
        // the resource are stripped first, so "Subject*" becomes "Subject" and then "Subject*",
        // ending with exactly one.
        emailEdit.setHint(WAApplication.instance.getString(R.string.feedback_txt_003) + "*");
        subjectEdit.setHint(WAApplication.instance.getString(R.string.feedback_txt_001).replaceAll("\\*", "") + "*");

        // The header's vmore slot becomes the submit button. Clearing its background leaves it as
        // plain text in the header.
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(getString(R.string.settings_txt_005));
        submitButton.setBackground(null);
    }

    public void setListeners() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Ignore other touches
                return true;
            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }

        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for 2000 ms to absorb repeated taps. The timer re-enables it whether
                // validation failed or the request is still running.
                submitButton.setEnabled(false);
                submitFeedback();
                handlers.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        submitButton.setEnabled(true);
                    }
                }, 2000);
            }
        });
        issueTypeLayout.setOnClickListener(issueTypeClickListener);
    }

    public void setUp() {
        applyTheme();
    }

    private void applyColors() {
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.sliderText);
        }

        nameEdit.setTextColor(ThemeColors.blackColor);
        emailEdit.setTextColor(ThemeColors.blackColor);
        descEdit.setTextColor(ThemeColors.blackColor);
        musicServiceEdit.setTextColor(ThemeColors.blackColor);
        subjectEdit.setTextColor(ThemeColors.blackColor);
        issueTypeText.setTextColor(ThemeColors.borderGray);
        issueLabelText.setTextColor(ThemeColors.blackColor);
        descriptionText.setTextColor(ThemeColors.blackColor);


        // The back button is tinted only when both the drawable and the colour list exist. Its
        // icon and text share one two-colour state list.
        Drawable blueBack = StringResources.wrap(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
        ColorStateList textColor = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
        if (textColor != null && blueBack != null) {
            DrawableCompat.setTintList(blueBack, textColor);
            backButton.setTextColor(textColor);
            backButton.setBackground(blueBack);
        }

        // The submit text uses the same two colours as the back button, with its own null checks.
        ColorStateList textColors = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
        if (submitButton != null && textColors != null) {
            submitButton.setTextColor(textColors);
        }
    }

    private void applyTheme() {
        applyColors();
    }

    private void showIssueTypes(int resultCode) {
        // When the list is missing, the fetch path calls back into this method after loading. On
        // that second call issueTypes is set, so the dialog branch runs.
        if (issueTypes == null) {
            fetchIssueTypesThenShow(resultCode);
        } else {
            switch (resultCode) {
                case issueTypeRequest:
                    // Only a field whose title is exactly "Issue Type" is used. If no such field
                    // exists, the tap shows nothing.
                    CustomField issueTypeField = findIssueType("Issue Type");
                    if (issueTypeField != null) {
                        showIssueTypeDialog(resultCode, issueTypeField.getOptions());
                    }
                    break;
            }
        }
    }

    private CustomField findIssueType(String type) {
        // Linear scan that returns the first field whose title matches exactly, case-sensitive, or
        // null when none does. Callers reach it only after checking that issueTypes is non-null.
        for (int i = 0; i < issueTypes.size(); i++) {
            if (issueTypes.get(i).getTitle().equals(type)) {
                return issueTypes.get(i);
            }
        }
        return null;
    }

    private void fetchIssueTypesThenShow(int resultCode) {
        // The progress dialog is shown before the request. The 15000 ms timer hides it even if
        // neither callback ever arrives.
        WAApplication.instance.showProgressDialog(getActivity(), true, WAApplication.instance.getString(R.string.loading));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);

        FeedbackApi.fetchTicketFields(new FeedbackApi.TicketCallback() {
            @Override
            public void onSuccess(List<CustomField> cfs) {
                issueTypes = cfs;
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                // issueTypes is now assigned, so this call goes straight to finding the field and
                // showing the dialog.
                showIssueTypes(resultCode);
            }

            @Override
            public void onError(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        });
    }

    private void showIssueTypeDialog(final int resultCode, List<CustomFieldOption> list) {
        // A new dialog is built on every request with the current option list, so a fresh load is
        // always reflected.
        issueTypeDialog = new CategoryPickerDialog(getActivity(), list);
        issueTypeDialog.setCategorySelectListener(new SubmitRequestFragment.CategorySelectListener() {

            @Override
            public void onSelected(CustomFieldOption option) {
                // The dialog is closed first, then the choice is stored: the option's name is
                // displayed, and its value is kept for submission.
                issueTypeDialog.dismiss();
                switch (resultCode) {
                    case issueTypeRequest:
                        selectedIssueType = option;
                        issueTypeText.setText(option.getName());
                        break;
                }
            }
        });

        if (!issueTypeDialog.isShowing()) {
            issueTypeDialog.show();
        }
    }

    private void submitFeedback() {
        String subject = subjectEdit.getText().toString();
        String name = nameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String type = issueTypeText.getText().toString();
        String service = musicServiceEdit.getText().toString();
        String desc = descEdit.getText().toString();

        // Checks run in a fixed order: name, email, subject, issue type, description, then email
        // format. The first failure toasts and returns before anything is sent. Each missing-field
        // message fills feedback_txt_010 with that field's label, asterisks removed.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010),
                    getString(R.string.feedback_txt_002).replace("*", "")), Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010),
                    getString(R.string.feedback_txt_003).replace("*", "")), Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (TextUtils.isEmpty(subject)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010),
                    getString(R.string.feedback_txt_001).replace("*", "")), Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (TextUtils.isEmpty(type)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010),
                    getString(R.string.feedback_txt_004).replace("*", "")), Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (TextUtils.isEmpty(desc)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010),
                    getString(R.string.feedback_txt_008).replace("*", "")), Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (!StringUtils.isValidEmail(email)) {
            Toast.makeText(getActivity(), getString(R.string.feedback_txt_013), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The 120000 ms timeoutRunnable hides the progress dialog if the request never calls back.
        WAApplication.instance.showProgressDialog(getActivity(), true, WAApplication.instance.getString(R.string.loading));
        handlers.postDelayed(timeoutRunnable, 120000);

        FeedbackForm form = new FeedbackForm();
        form.subject = subject;
        form.email = email;
        form.description = desc;
        form.name = name;
        // Expects the picker to have set selectedIssueType before submission.
        form.issueType = selectedIssueType.getValue();
        form.musicService = service;

        Resources res = WAApplication.instance.getResources();
        // The app name is read under the "es" locale via LocaleUtils, and the prior locale is
        // saved so it can be restored afterwards. The key is then lowercased with spaces turned
        // into underscores, so "My App" becomes "my_app".
        Locale prev = res.getConfiguration().locale;
        String appName = LocaleUtils.forLanguage(res, "es").getString(R.string.app_name);
        form.appName = appName;
        appName = appName.toLowerCase().replaceAll(" ", "_");
        DebugLog.log("ACME-UI", "APP NAME EN: " + appName);
        form.appKey = appName;
        LocaleUtils.restoreLocale(res, prev); // restore the previous locale
        DeviceInfo info = WAApplication.instance.currentDevice;
        // Firmware is filled only when a current device is known. Otherwise the form field keeps
        // its default.
        if (info != null) {
            form.firmware = info.status.firmwareVersion;
        }

        new FeedbackRequest(form, new HttpClient.Callback() {

            @Override
            public void onSuccess2(Object response) {
                // Success hides the progress dialog, posts the success toast, and leaves the
                // screen only if the fragment is still attached.
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                // The toast goes through messageHandler, so it is shown on that handler's thread
                // rather than on the callback's thread.
                messageHandler.sendEmptyMessage(1);
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError2(Exception error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                // Errors keep the form on screen, so the user can retry after the failure toast.
                messageHandler.sendEmptyMessage(-1);
            }
        }).send();

    }
    /**
     * This is the fallback for a submit that never calls back. It is cancelled in onDestroy().
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 picks the success text and -1 the failure text. Any other value leaves txt
            // empty and still shows a toast.
            String txt = "";
            switch (msg.what) {
                case 1:
                    txt = WAApplication.instance.getString(R.string.feedback_txt_011);
                    break;
                case -1:
                    txt = WAApplication.instance.getString(R.string.feedback_txt_012);
                    break;
            }
            // Falls back to the application context when the fragment is detached, so the toast
            // can still appear after the back stack pops.
            Toast.makeText(getActivity() != null ? getActivity() : WAApplication.instance, txt, Toast.LENGTH_SHORT).show();
        }
    };

    // lifecycle callback; cancels the pending submit timeout
    @Override
    public void onDestroy() {
        super.onDestroy();
        handlers.removeCallbacks(timeoutRunnable);
    }
}
