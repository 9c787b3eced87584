/*
 * Shows a playlist's current name and cover beside an edit field; pressing Done with a non-empty
 * name that differs from the old one renames the folder in both MusicFolderDao and PlaylistDao,
 * pops the back stack and passes the new name to the QueueDetailFragment set as listener. The
 * setters must be called before the view is created, because bindViews reads playlistName and
 * coverUrl only once. The bottom play footer is shown while the page is resumed and hidden again
 * in onPause, which also closes the keyboard.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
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

import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.MusicFolderDao;
import com.galsaza.api.PlaylistDao;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

public class PlaylistRenameFragment extends Fragment {

    private View rootView = null;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private ImageView coverView = null;
    private TextView nameView = null;
    private EditText nameEdit = null;
    private ImageView clearButton = null;
    /**
     * Optional; when null the rename still happens but nobody is told the new name.
     */
    private QueueDetailFragment renameListener = null;
    private String playlistName;
    private String coverUrl = "";

    public PlaylistRenameFragment() {
    }

    public void setRenameListener(QueueDetailFragment listener) {
        this.renameListener = listener;
    }

    public void setPlaylistName(String name) {
        this.playlistName = name;
    }

    public void setCoverUrl(String url) {
        this.coverUrl = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.creative_playlist_rename, null);
        bindViews();
        setListeners();
        applyTheme();
        return rootView;
    }

    public void bindViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setVisibility(View.GONE);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.GONE);
        coverView = (ImageView) rootView.findViewById(R.id.vimg);
        nameView = (TextView) rootView.findViewById(R.id.tv1);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        clearButton = (ImageView) rootView.findViewById(R.id.img_del);
        
        // The old name fills both the label and the field, with the cursor placed after its last
        // character.
        if (!TextUtils.isEmpty(playlistName)) {
            nameView.setText(playlistName);
            nameEdit.setText(playlistName);
            nameEdit.setSelection(playlistName.length());
        }
        
        // A cover is loaded only when a URL was set; the same drawable serves as placeholder and
        // as error image, and the source image is disk-cached.
        if (!TextUtils.isEmpty(coverUrl)) {
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .build();
            GlideMgtUtil.loadStringRes(getActivity(), coverView, coverUrl, config, null);
        }
    }

    public void setListeners() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // INVISIBLE keeps the clear button's space in the layout, so the field does not
                // shift as text appears and disappears.
                if (editable == null || editable.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only IME_ACTION_DONE is consumed; other actions return false and are left to the
                // system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(nameEdit);
                    String newName = nameEdit.getText().toString();
                    // The keyboard is hidden in every case, but renaming is skipped for an empty
                    // or unchanged name; e.g. with "Rock" left as "Rock", Done just closes the
                    // keyboard.
                    if (newName != null && newName.length() != 0 && !newName.equals(playlistName)) {
                        PlaylistRenameFragment.this.renamePlaylist(newName);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText("");
            }
        });
    }

    /**
     * Both stores are renamed with the same old and new names; the page is popped before the
     * listener is given the new name.
     */
    private void renamePlaylist(String newName) {
        MusicFolderDao dao = new MusicFolderDao();
        PlaylistDao playlistDao = new PlaylistDao();
        dao.renameFolder(playlistName, newName);
        playlistDao.renameFolder(playlistName, newName);
        FragmentUtils.popBackStack(getActivity());
        if (renameListener != null) {
            renameListener.changeQueue(newName);
        }
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // Used by Done and by onPause, so the keyboard never stays open after the page leaves.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void applyTheme() {
        rootView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_17171A));
        // Shows the footer right after the view is built; onResume repeats this whenever the page
        // returns.
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(nameEdit);
        // Hides the footer again when the page pauses, balancing the calls in applyTheme and
        // onResume.
        BottomPlayFragment.setFooterVisible(false);
    }
}
