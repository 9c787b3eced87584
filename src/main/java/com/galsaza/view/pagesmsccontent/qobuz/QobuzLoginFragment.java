/*
 * Shows the login page: the name and password fields are prefilled from the saved user, and one
 * shared listener handles the back, more and confirm buttons. On confirm, the input is checked and
 * a progress indicator shown, then QobuzApi.login is called with the encoded password. On success,
 * the user is stored in PlayerManager as both the saved and the current user, with the plain
 * password and the device id. The main page then replaces this one through a handler post. The
 * player footer is hidden while this page is active.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.app.Service;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzUser;
import com.galsaza.utils.TextEncoder;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

public class QobuzLoginFragment extends QobuzBaseFragment
{
    private TextView titleView = null;
    private Button confirmButton = null;
    private Button backButton = null;
    private Button moreButton = null;
    private Handler handler = new Handler();

    private EditText nameEdit = null;
    private EditText passwordEdit = null;
    private Resources resources = null;
    /**
     * Holds the user read from PlayerManager in initPageViews; it is used only to prefill the two
     * fields.
     */
    private QobuzUser savedUser = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the bottom player footer while the login page is active.
        BottomPlayFragment.setFooterVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A reused rootView is detached from its old parent before being returned, because a view
        // cannot be added to a second parent. Setup runs on every call, so the fields are looked
        // up again and the saved credentials are refilled.
        if( rootView == null )
        {
            rootView = inflater.inflate(R.layout.frag_qobuz_login, null);
        }
        else
        {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if( parent != null )
            {
                parent.removeView(rootView);
            }
        }

        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initPageViews()
    {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        nameEdit = (EditText)rootView.findViewById(R.id.veditname);
        passwordEdit = (EditText)rootView.findViewById(R.id.veditpwd);
        confirmButton = (Button)rootView.findViewById(R.id.vconfirm);
        confirmButton.setText(StringResources.getString("qobuz_Login"));
        titleView.setText(StringResources.getString("qobuz_Qobuz").toUpperCase());

        initPageView(rootView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.selector_icon_qobuz_more);

        nameEdit.setHint(StringResources.getString("qobuz_Email_Username"));
        passwordEdit.setHint(StringResources.getString("qobuz_Password"));

       // Prefilling replaces whatever was typed before, each time the view is created.
       savedUser =  PlayerManager.getInstance().getSavedUser();

        if ( savedUser != null ) {
            nameEdit.setText(savedUser.userName);
            passwordEdit.setText(savedUser.password);
        }
    }

    @Override
    public void bindPageListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    /**
     * One listener serves all three buttons and decides which was tapped by comparing view
     * identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( backButton == v )
            {
                // Focus is cleared and the keyboard hidden before going back, so the soft keyboard
                // does not stay over the next page.
                rootView.clearFocus();
                hideKeyboard(nameEdit);
                hideKeyboard(passwordEdit);
                FragmentUtils.goBack(getActivity());
            }
            else if( moreButton == v )
            {

            }
            else if( confirmButton == v )
            {
                final String username = nameEdit.getText().toString();
                final String password = passwordEdit.getText().toString();

                // A username made only of whitespace is rejected. The password is checked only for
                // being empty, so spaces are accepted.
                if( username == null || username.trim().length() <= 0 )
                {
                    WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getResources().getString(R.string.txt_msg_douban_err_imput_name));
                    return;
                }

                if( password == null || password.length() <= 0 )
                {
                    WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getResources().getString(R.string.txt_msg_douban_err_imput_pwd));
                    return;
                }

                String loadingText = StringResources.getString("qobuz_Loading____");
                // The progress indicator stays up until one of the two callbacks hides it.
                WAApplication.instance.showProgress(getActivity(), true, loadingText);
                // Only the encoded password is sent. The plain text is kept in the final local
                // used by the success callback.
                QobuzApi.login("Qobuz", username, TextEncoder.encode(password,'\u1E00'), "", new QobuzApi.LoginCallback() {
                    @Override
                    public void onSuccess(QobuzUser user) {
                        WAApplication.instance.showProgress(getActivity(), false, null);
                        // Ties the stored user to the id of the currently selected device.
                        user.deviceId = WAApplication.instance.currentDevice.status.getId();

                        // The typed values are stored, rather than anything returned by the
                        // server, so initPageViews can put them back in the fields next time.
                        user.password = password;
                        user.userName = username;

                        PlayerManager.getInstance().saveUser(user );

                        PlayerManager.getInstance().setCurrentUser(user);
                        // The handler was created with the fragment, so the fragment change runs
                        // on that thread's looper and not inside the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                QobuzMainFragment fragment = new QobuzMainFragment();
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, false);
                                FragmentUtils.attachFragment(getActivity(), QobuzLoginFragment.this);
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable error) {
                        // On failure, the progress indicator is removed and a centered toast is
                        // shown; the typed credentials stay in the fields.
                        WAApplication.instance.showProgress(getActivity(), false, null);
                        String failedText = resources.getString(R.string.Log_in_failed);
                        WAApplication.instance.showToastWithGravity(getActivity(), true, failedText,Gravity.CENTER);
                    }
                });

            }

        }
    };


    @Override
    public void finishPageSetup() {

        // The drawable is wrapped before tinting, and its tint list is built from the
        // accentHighlight and accentMuted theme colors.
        Drawable bk  = StringResources.wrapDrawable( WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));

        android.support.v4.graphics.drawable.DrawableCompat.setTintList(bk, StringResources.createColorStates(  ThemeColors.accentHighlight,  ThemeColors.accentMuted
        ));
        confirmButton.setBackground(bk);
        confirmButton.setTextColor(ThemeColors.selectedText);
    }



    /**
     * Clears the view's focus, then hides the soft keyboard for the view's window only if the
     * input method manager reports itself active.
     */
    private void hideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive())
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
