/*
 * Shows one artist's picture, name and HTML biography, which the caller supplies through
 * setArtistAndBio before the fragment's activity is created. createView inflates the layout once
 * and then runs initPageViews, bindPageListeners and finishPageSetup in that order, so the view
 * fields exist before onActivityCreated fills them. The back button pops the back stack, and the
 * more button stays hidden.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.galsaza.Creative.R;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;

public class RhapsodyArtistBioFragment extends RhapsodyBaseFragment {

    private ArtistItem artist;
    private String bio;

    /**
     * Must be called before onActivityCreated. When artist is non-null, bio must be non-null too,
     * because its text is rewritten with replaceAll.
     */
    public void setArtistAndBio(ArtistItem artist, String bio) {
        this.artist = artist;
        this.bio = bio;
    }

    private ImageView artistImage;
    private TextView artistNameView;
    private TextView bioView;

    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // contentView is kept across calls, so a recreated view reuses the same inflated layout
        // and the setup steps run only once per fragment instance.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.frag_rhapsody_bioblurbs, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        scrollView = (PTRScrollView) contentView.findViewById(R.id.main_view);

        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(contentView);

        artistImage = (ImageView) contentView.findViewById(R.id.artist_image);
        artistNameView = (TextView) contentView.findViewById(R.id.artist_name);
        bioView = (TextView) contentView.findViewById(R.id.artist_bio);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    public void finishPageSetup() {
        updateRefreshModes();
    }

    private void updateRefreshModes() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (artist != null) {
            // For an artist id X this yields imageBase() followed by
            // "/artists/X/images/500x500.png?montage=1x1". The id is the only format argument.
            String imageUrl = String.format(RhapsodyApi.imageBase() + "/artists/%s/images/500x500.png?montage=1x1", artist.id);
            loadResourceInto(artistImage, imageUrl);

            artistNameView.setText(artist.name);

            titleView.setText(artist.name.toUpperCase());

            // Tint the links of the biography with the theme color
            String color = HtmlTextHelper.formatNumberText(ThemeColors.accentPrimary);
            // Each link is wrapped in a font tag, so "<a href='u'>Go</a>" becomes "<font
            // color='C'><a href='u'>Go</a> </font>", where C is the accent color as formatted by
            // HtmlTextHelper. Both patterns are regexes, but neither contains a special character.
            bio = bio.replaceAll("<a", "<font color='" + color + "'><a");
            bio = bio.replaceAll("/a>", "/a> </font>");

            bioView.setText(Html.fromHtml(bio));
            bioView.setClickable(true);
            // LinkMovementMethod makes the anchors in the Html.fromHtml result respond to taps.
            bioView.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }
}
