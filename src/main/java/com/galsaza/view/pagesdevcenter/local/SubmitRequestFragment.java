/*
 * Implements a support-request form: a subject, name, email, music service and description typed
 * by the user, plus issue type and retailer options picked from ticket field definitions. The
 * field definitions are fetched once the host activity exists and are kept in productList. The
 * pickers do nothing until that fetch succeeds, and the submit path needs a chosen issue type and
 * retailer, so it only runs after the list has loaded. The header's right button validates the
 * form, builds a ticket JSON whose custom-field ids come from the fetched definitions, and posts
 * it. A response containing the subject counts as success: a toast is shown through the handler
 * and the page is popped.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.feedback.CustomField;
import com.galsaza.feedback.CustomFieldOption;
import com.galsaza.feedback.FeedbackApi;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.dialog.CategoryPickerDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import app.core.ThemeColors;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitRequestFragment
        extends Fragment {
    /**
     * Inflated at most once, with no parent, and reused when the view is recreated; view lookups
     * and listeners are still redone on every onCreateView.
     */
    private View rootView;
    private Resources resources;
    View headerView;
    private TextView titleView;
    private Button moreButton;
    private Button backButton;
    private TextView issueTypeView;
    private TextView retailerView;
    private EditText subjectField;
    private EditText nameField;
    private EditText emailField;
    private EditText musicServiceField;
    private EditText descriptionField;
    /** Opens the picker of the tapped row's ticket field ("Issue Type" or "Retailer") once the fields are loaded. */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Any view other than the issue-type row that uses this listener, meaning the retailer
            // row, is treated as the retailer picker.
            final boolean issueType = v.getId() == R.id.rl_issue_type;
            // Stays null until fetchTicketFields succeeds and also after a failed fetch, so taps
            // before or without a loaded list are ignored silently.
            if (SubmitRequestFragment.this.productList == null) {
                return;
            }
            // Needs a fetched field titled exactly "Issue Type" or "Retailer"; findProductByName
            // returns null otherwise.
            final CategoryPickerDialog dialog = new CategoryPickerDialog(getActivity(), findProductByName(issueType ? "Issue Type" : "Retailer").getOptions());
            dialog.setCategorySelectListener(new CategorySelectListener() {
                public void onSelected(CustomFieldOption option) {
                    dialog.dismiss();
                    if (issueType) {
                        // The stored option later supplies the id and value of the first custom
                        // field in buildCustomFields.
                        SubmitRequestFragment.this.issueTypeItem = option;
                        SubmitRequestFragment.this.issueTypeView.setText(option.getName());
                    } else {
                        SubmitRequestFragment.this.retailerItem = option;
                        SubmitRequestFragment.this.retailerView.setText(option.getName());
                    }
                }
            });
            dialog.show();
        }
    };
    private RelativeLayout issueTypeLayout;
    private RelativeLayout retailerLayout;
    /**
     * Null until chosen in a picker; submitFeedback refuses to send while either option is null.
     */
    private CustomFieldOption issueTypeItem;
    private CustomFieldOption retailerItem;
    /**
     * Written from the fetch callback and read by the pickers, by findProductByName and by
     * buildCustomFields.
     */
    private List<CustomField> productList;
    /**
     * Shows the outcome of a submit: 1 sent, -1 failed. The page may already be closed when the
     * message is handled, so the toast uses the application context.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message other than 1 shows the failure text.
            int text = msg.what == 1 ? R.string.feedback_txt_011 : R.string.feedback_txt_012;
            Toast.makeText(WAApplication.instance, WAApplication.instance.getString(text), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_submit_request, null);
        }
        // Runs on each onCreateView, so the fields and listeners are rebound to the cached
        // rootView every time.
        initViews();
        setListeners();
        initTheme();
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here rather than in onCreateView, so it runs once per activity
        // creation.
        loadProductList();
    }

    private void loadProductList() {
        FeedbackApi.fetchTicketFields(new FeedbackApi.TicketCallback() {
            public void onSuccess(List<CustomField> product) {
                // Only stored; no view is refreshed, and the next picker tap or submit reads it.
                SubmitRequestFragment.this.productList = product;
            }

            // Errors are swallowed and productList keeps its previous value.
            public void onError(Throwable e) {
            }
        });
    }

    public void initViews() {
        this.resources = WAApplication.instance.getResources();

        this.headerView = this.rootView.findViewById(R.id.vheader);
        this.titleView = ((TextView) this.rootView.findViewById(R.id.vtitle));
        this.moreButton = ((Button) this.rootView.findViewById(R.id.vmore));
        this.backButton = ((Button) this.rootView.findViewById(R.id.vback));
        this.issueTypeView = ((TextView) this.rootView.findViewById(R.id.tv_issue_type));
        this.retailerView = ((TextView) this.rootView.findViewById(R.id.tv_retailer));
        this.subjectField = ((EditText) this.rootView.findViewById(R.id.et_subject));
        this.nameField = ((EditText) this.rootView.findViewById(R.id.et_name));
        this.emailField = ((EditText) this.rootView.findViewById(R.id.et_email));
        this.musicServiceField = ((EditText) this.rootView.findViewById(R.id.et_music_service));
        this.descriptionField = ((EditText) this.rootView.findViewById(R.id.et_desc));
        this.issueTypeLayout = ((RelativeLayout) this.rootView.findViewById(R.id.rl_issue_type));
        this.retailerLayout = ((RelativeLayout) this.rootView.findViewById(R.id.rl_retailer));

        this.titleView.setText(getString(R.string.settings_txt_002).toUpperCase());

        // The header's right button becomes a text button without a background; its click submits
        // the form.
        this.moreButton.setVisibility(View.VISIBLE);
        this.moreButton.setBackground(null);
        this.moreButton.setText(getString(R.string.settings_txt_005));
    }

    public void setListeners() {
        // Returning true consumes any touch that the child views leave unhandled, so it does not
        // pass through to views beneath this page.
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.rootView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentUtils.popBackStack(SubmitRequestFragment.this.getActivity());
            }
        });
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled for 2000 ms after each tap to block repeat submits; it is re-enabled on
                // the timer whether or not the request has finished.
                SubmitRequestFragment.this.moreButton.setEnabled(false);
                SubmitRequestFragment.this.submitFeedback();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        SubmitRequestFragment.this.moreButton.setEnabled(true);
                    }
                }, 2000L);
            }
        });
        this.issueTypeLayout.setOnClickListener(this.clickListener);
        this.retailerLayout.setOnClickListener(this.clickListener);
    }

    public void initTheme() {
        applyTheme();
    }

    private void applyTheme() {
        // Null checks let the theme be applied even if the layout lacks a header or title.
        if (this.headerView != null) {
            this.headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }
        if (this.titleView != null) {
            this.titleView.setTextColor(ThemeColors.sliderText);
        }
        // The back icon is tinted with the same color list used for the back button's text, so
        // both follow ThemeColors.
        Drawable backImg = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
        if ((csl != null) && (backImg != null)) {
            DrawableCompat.setTintList(backImg, csl);
            this.backButton.setTextColor(csl);
            this.backButton.setBackground(backImg);
        }
        ColorStateList colorStateList = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
        if ((this.moreButton != null) && (colorStateList != null)) {
            this.moreButton.setTextColor(csl);
        }
    }

    public boolean isValidEmail(String email) {
        String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(check);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Linear search with a case-sensitive exact title match; the first match wins and null means
     * no match. productList must be non-null.
     */
    private CustomField findProductByName(String name) {
        for (int i = 0; i < this.productList.size(); i++) {
            if (this.productList.get(i).getTitle().equals(name)) {
                return this.productList.get(i);
            }
        }
        return null;
    }

    /**
     * Checks run in form order: subject, name, email, issue type, retailer, music service, description, then email
     * format. Only the first failure is toasted. Its label has '*' removed, so a label like
     * "Name*" reads "Name".
     */
    private void submitFeedback() {
        final String subject = this.subjectField.getText().toString();
        final String name = this.nameField.getText().toString();
        String email = this.emailField.getText().toString();
        String musicService = this.musicServiceField.getText().toString();
        String desc = this.descriptionField.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_001).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_002).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_003).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (this.issueTypeItem == null) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_004).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (this.retailerItem == null) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_005).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(musicService)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_006).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(desc)) {
            Toast.makeText(getActivity(), String.format(getString(R.string.feedback_txt_010), new Object[]{getString(R.string.feedback_txt_008).replace("*", "")}), Toast.LENGTH_SHORT).show();
        } else if (!isValidEmail(email)) {
            Toast.makeText(getActivity(), getString(R.string.feedback_txt_013), Toast.LENGTH_SHORT).show();
        } else {
            // The progress dialog closes on a response or, at the latest, after the 15000 ms timer
            // below.
            WAApplication.instance.showProgDlg(getActivity(), true, WAApplication.instance.getString(R.string.loading));
            // Hide the loading dialog if no response arrives in time
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    WAApplication.instance.showProgDlg(SubmitRequestFragment.this.getActivity(), false, null);
                }
            }, 15000L);

            // Reaching here means both options were picked, and that can only happen after
            // productList loaded, so buildCustomFields has the definitions it reads.
            String json = buildTicketJson(subject, name, email, musicService, desc);

            FeedbackApi.createTicket(json, new HttpClient.Callback() {
                public void onSuccess2(Object result) {
                    WAApplication.instance.showProgDlg(SubmitRequestFragment.this.getActivity(), false, null);
                    if (result == null) {
                        onError2(null);
                    } else if (result.toString().contains(subject)) {
                        // The toast goes through the handler, whose handleMessage uses the
                        // application context, so it can show even after the page is popped on the
                        // next line.
                        SubmitRequestFragment.this.handler.sendEmptyMessage(1);
                        FragmentUtils.popBackStack(SubmitRequestFragment.this.getActivity());
                    } else {
                        onError2(null);
                    }
                }

                public void onError2(Exception e) {
                    WAApplication.instance.showProgDlg(SubmitRequestFragment.this.getActivity(), false, null);
                    SubmitRequestFragment.this.handler.sendEmptyMessage(-1);
                }
            });
        }
    }

    /**
     * Produces
     * {"ticket":{"subject","comment":{"body"},"requester":{"locale_id","name","email"},"custom_fields":[...]}}.
     * A JSONException is printed and whatever was built so far is returned, down to "{}" if the
     * ticket was never attached.
     */
    private String buildTicketJson(String subject, String name, String email, String musicService, String description) {
        JSONObject json = new JSONObject();
        JSONObject ticket = new JSONObject();
        try {
            JSONObject comment = new JSONObject();
            comment.put("body", description);

            JSONObject requester = new JSONObject();
            requester.put("locale_id", 1);
            requester.put("name", name);
            requester.put("email", email);

            JSONArray customFields = buildCustomFields(subject, musicService, description);

            ticket.put("subject", subject);
            ticket.put("comment", comment);
            ticket.put("requester", requester);
            ticket.put("custom_fields", customFields);

            json.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Nine entries: issue type and retailer from the picked options, music service, description
     * and subject keyed by ids of the fetched fields with those titles, then four entries with
     * fixed ids carrying the platform, OS release, app name and language.
     */
    private JSONArray buildCustomFields(String subject, String musicService, String description) {
        JSONArray customFields = new JSONArray();
        try {
            JSONObject issueTypeJson = new JSONObject();
            issueTypeJson.put("id", issueTypeItem.getId());
            issueTypeJson.put("value", issueTypeItem.getValue());

            JSONObject retailerJson = new JSONObject();
            retailerJson.put("id", retailerItem.getId());
            retailerJson.put("value", retailerItem.getValue());

            // A missing title makes f null, and the resulting exception is swallowed by the catch
            // below.
            CustomField f = findProductByName("Music Service");
            JSONObject musicServiceJson = new JSONObject();
            musicServiceJson.put("id", f.getId());
            musicServiceJson.put("value", musicService);

            f = findProductByName("Description");
            JSONObject descriptionJson = new JSONObject();
            descriptionJson.put("id", f.getId());
            descriptionJson.put("value", description);

            f = findProductByName("Subject");
            JSONObject subjectJson = new JSONObject();
            subjectJson.put("id", f.getId());
            subjectJson.put("value", subject);

            JSONObject platformJson = new JSONObject();
            platformJson.put("id", "27316478");
            platformJson.put("value", "android");

            JSONObject osJson = new JSONObject();
            osJson.put("id", "29881348");
            osJson.put("value", Build.VERSION.RELEASE);

            JSONObject appJson = new JSONObject();
            appJson.put("id", "27320077");
            appJson.put("value", WAApplication.instance.config.appInfo.name);

            JSONObject languageJson = new JSONObject();
            languageJson.put("id", "27320128");
            languageJson.put("value", WAApplication.instance.getLanguage());

            // Entries are appended only after all nine objects are built, so any exception above
            // leaves the returned array empty.
            customFields.put(issueTypeJson);
            customFields.put(retailerJson);
            customFields.put(musicServiceJson);
            customFields.put(descriptionJson);
            customFields.put(subjectJson);
            customFields.put(platformJson);
            customFields.put(osJson);
            customFields.put(appJson);
            customFields.put(languageJson);
        } catch (Exception e) {
        }
        return customFields;
    }

    /**
     * Implemented inline in clickListener and handed to CategoryPickerDialog, which reports the
     * chosen option through it.
     */
    public static abstract interface CategorySelectListener {
        public abstract void onSelected(CustomFieldOption option);
    }
}
