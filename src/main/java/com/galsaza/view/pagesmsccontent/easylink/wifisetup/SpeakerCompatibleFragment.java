/*
 * Lists compatible speaker names from a string array resource so the user can pick one during
 * device linking. A tap hides the keyboard and moves the host LinkDeviceAddActivity on to the 2.4G
 * or password step. It also hands the picked name to WpsAnimation, whose tips and animation
 * WpsConnectFragment shows later. Cancel and back both hide the keyboard and return to the speaker
 * category step, and SpeakerNameAdapter draws each name as a plain text row.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppConfig;
import com.galsaza.Creative.R;
import com.galsaza.utils.animation.WpsAnimation;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class SpeakerCompatibleFragment extends LinkStepFragment {
    private View rootView = null;

    private TextView cancelText = null;
    private EditText searchEdit= null;
    private ListView speakerList= null;

    private String[] speakerNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused; a new adapter is built and set each time onCreateView runs.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_select_compatible, null);
        }

        initViews();
        initListeners();
        applyTheme();

        return rootView;
    }

    public void initViews() {
        cancelText = (TextView) rootView.findViewById(R.id.search_cancel);
        speakerList = (ListView) rootView.findViewById(R.id.vlist);
        searchEdit = (EditText) rootView.findViewById(R.id.et_search);

        // The same array goes to the adapter and stays in speakerNames, so a row's position in the
        // list indexes the name that the click handler passes on.
        speakerNames = getResources().getStringArray(R.array.compatible_speaker_name);

        SpeakerNameAdapter adapter = new SpeakerNameAdapter();
        adapter.setNames(speakerNames);
        speakerList.setAdapter(adapter);
    }

    public void initListeners() {
        cancelText.setOnClickListener(cancelClickListener);
        speakerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyboard is closed before leaving the step so it does not stay up over the
                // next screen.
                hideKeyboard(searchEdit);

                if (AppConfig.show2p4gStep) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_2P4G);
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_INPUT_PWD);
                }
                // This runs after showStep, so the chosen name reaches WpsAnimation only after the
                // step change has been requested.
                WpsAnimation.updateAnimation(speakerNames[position]);
            }
        });
    }

    public void applyTheme() {
        applyHeadBackground();
    }

    public void applyHeadBackground() {
        View head = rootView.findViewById(R.id.search_head);
        // Clears the search header's background so whatever lies behind it shows through.
        head.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPrev() {
        super.onPrev();
        // Same exit as the cancel text: close the keyboard, then go back to the category step.
        hideKeyboard(searchEdit);
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_SPEAKER_COMPATIBLE);
    }

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reacts only to the cancel text; any other view given this listener does nothing.
            if (view == cancelText) {
                hideKeyboard(searchEdit);
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_SPEAKER_COMPATIBLE);
            }
        }
    };


    class SpeakerNameAdapter extends BaseAdapter {
        private String[] names;
        public void setNames(String[] names) {
            this.names = names;
        }

        @Override
        public int getCount() {
            // A null array counts as empty, so the list shows no rows until setNames is called.
            return (names == null) ? 0 : names.length;
        }

        @Override
        public Object getItem(int position) {
            // There is no bounds check, so positions must lie between zero and getCount minus one.
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id zero, so item ids cannot tell rows apart; the click handler
            // relies on the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Builds a fresh TextView for every row instead of using the passed-in view. The row
            // has white text, the ts_big size in pixels, and px10 padding on the left, top and
            // bottom.
            TextView v = new TextView(getActivity());
            v.setTextColor(0xffffffff);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_big));
            v.setPadding(getResources().getDimensionPixelSize(R.dimen.px10), getResources().getDimensionPixelSize(R.dimen.px10), 0, getResources().getDimensionPixelSize(R.dimen.px10));
            v.setText(names[position]);
            return v;
        }
    }

    private void hideKeyboard(View view) {
        // Focus is cleared first, then the soft keyboard is hidden through the view's window
        // token; nothing happens if the input manager is missing or not active.
        view.clearFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null) {
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


}
