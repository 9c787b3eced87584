/*
 * Collects the Wi-Fi password in the device-add flow. When continue is pressed, the trimmed input
 * and speakerInfo go to a new ConnectSpeakerFragment, which LinkDeviceAddActivity shows. The title
 * bar's back action returns to the previous step, and its next action, labeled Cancel, finishes
 * the activity.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.model.WifiNetwork;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class WifiPasswordFragment extends LinkStepFragment {
  private View rootView = null;
  private Button continueButton = null;
  EditText passwordInput = null;
  private ImageView clearButton = null;
  private TextView promptText;

  /**
   * Must be set by the caller before continue is pressed; it is handed unchanged to the next step.
   */
  WifiNetwork speakerInfo;

  public void setSpeakerInfo(WifiNetwork speakerInfo) {
    this.speakerInfo = speakerInfo;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A fresh layout is inflated on each call, so the field lookups, listeners and title bar are
    // redone every time.
    rootView = inflater.inflate(R.layout.creative_connect_speaker_pwd_input, null);
    initViews();
    bindListeners();
    setupContent();
    bindStepButtons(rootView);
    return rootView;
  }

  public void initViews() {
    promptText = ((TextView) rootView.findViewById(R.id.vtxt));
    passwordInput = ((EditText) rootView.findViewById(R.id.et_name));
    clearButton = ((ImageView) rootView.findViewById(R.id.img_del));
    clearButton.setVisibility(View.INVISIBLE);
    continueButton = ((Button) rootView.findViewById(R.id.btn_continue));
    // Focuses the field and toggles the soft keyboard so input can start at once.
    passwordInput.requestFocus();
    ((InputMethodManager) passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

    promptText.setText(StringResources.getString("adddevice_Please_enter_Wi_Fi_password").toUpperCase());
    continueButton.setText(StringResources.getString("adddevice_Continue").toUpperCase());
  }

  public void bindListeners() {
    passwordInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // the clear icon is only shown while there is text
        if ((s != null) && (s.length() != 0)) {
          clearButton.setVisibility(View.VISIBLE);
        } else {
          clearButton.setVisibility(View.INVISIBLE);
        }

      }
    });

    // the "done" action of the keyboard hides it
    passwordInput.setOnEditorActionListener(EditorActionDelegate.create(this));

    continueButton.setOnClickListener(ClickDelegate.create(this));
  }

  /**
   * Consumes only the Done action after hiding the keyboard. Other actions return false and keep
   * their default handling.
   */
  static boolean handleEditorAction(WifiPasswordFragment owner, TextView view, int actionId, KeyEvent event) {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        owner.hideKeyboard(owner.passwordInput);
        return true;
      }
      return false;
  }

  static void handleClick(WifiPasswordFragment owner, View view) {
      // Surrounding spaces are trimmed, for example " abc " becomes "abc". An empty entry is still
      // passed on.
      String password = owner.passwordInput.getText().toString().trim();
      ConnectSpeakerFragment connectFragment = new ConnectSpeakerFragment();
      connectFragment.setDevice(owner.speakerInfo);
      // The password reaches the next step through setSsid.
      connectFragment.setSsid(password);
      ((LinkDeviceAddActivity) owner.getActivity()).showFragment(connectFragment, true);
  }

  public void hideKeyboard(EditText et) {
    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(et.getWindowToken(), 0);
  }

  public void setupContent() {
    configureTitleBar();
  }

  /**
   * The next slot is labeled Cancel, and onNext ends the whole add flow.
   */
  private void configureTitleBar() {
    setTitleText(rootView, StringResources.getString("adddevice_Add_Device"));
    setNextText(rootView, StringResources.getString("adddevice_Cancel"));
    setTitleColor(rootView, ThemeColors.surfaceText);

    setNextShown(rootView, true);
    setTitleVisible(rootView, true);
    setPrevShown(rootView, true);
  }

  @Override
  public void onPrev() {
    super.onPrev();
    // Popping the back stack returns to the step shown before this one.
    getActivity().getSupportFragmentManager().popBackStack();
  }

  @Override
  public void onNext() {
    super.onNext();
    getActivity().finish();
  }
}
