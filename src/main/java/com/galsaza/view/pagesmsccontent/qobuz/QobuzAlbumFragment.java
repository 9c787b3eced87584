/*
 * Shows a description page for one album: a title bar, the title and artist, a bit-depth and
 * sample-rate line, a hi-res area, the release date with the label name, the description text, and
 * an optional link to a digital booklet. setAlbum and setBooklet must be called before the view is
 * first created, because initPageViews reads both objects to fill the page. onCreateView builds
 * and fills the views once, then keeps returning the same rootView. The back button pops the back
 * stack. The booklet link hands the booklet url to an external viewer.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.utils.TimeFormatUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.Observable;

public class QobuzAlbumFragment extends QobuzBaseFragment
{
    private Resources resources;
    private Handler handler = new Handler();

    /**
     * Top view region
     */
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;

    /**
     * description region
     */
    private RelativeLayout labelLayout = null;
    private TextView  label1 = null;
    private TextView  label2 = null;
    private TextView  label3 = null;
    private TextView  label4 = null;
    private TextView  label5 = null;
    private TextView label6 = null;
    private TextView bookletLink = null;

    /**
     * Must be set through setAlbum before onCreateView; initPageViews reads its fields with no
     * null check.
     */
    private AlbumInfo album = null;
    /**
     * Only its url is used: a null booklet or an empty url hides the link, and any other url is
     * opened when the link is tapped.
     */
    private AlbumInfo booklet = null;;

    public void setBooklet(AlbumInfo book)
    {
        this.booklet = book;
    }

    public void setAlbum(AlbumInfo _album)
    {
        this.album = _album;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are inflated and filled only on first creation. Later calls return the existing
        // rootView unchanged, so an album set afterwards is not shown.
        if( rootView == null )
        {
            rootView = inflater.inflate(R.layout.frag_qobuz_description, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initPageViews()
    {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);

        label1 = (TextView)rootView.findViewById(R.id.vlabel1);
        label2 = (TextView)rootView.findViewById(R.id.vlabel2);
        label3 = (TextView)rootView.findViewById(R.id.vlabel3);
        label4 = (TextView)rootView.findViewById(R.id.vlabel4);
        label5 = (TextView)rootView.findViewById(R.id.vlabel5);
        label6 = (TextView)rootView.findViewById(R.id.vlabel6);
        bookletLink = (TextView)rootView.findViewById(R.id.vlabel7);

        labelLayout = (RelativeLayout)rootView.findViewById(R.id.vlabellayout);
        titleView.setText(album.title.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        bookletLink.setText(StringResources.getString("qobuz_See_digital_booklet"));

       // A null booklet is treated like an empty url, so both cases reach the branch that hides
       // the link.
       String strBook =  booklet == null? "": booklet.url;

        if ( StringUtils.isEmpty(strBook)) {
            bookletLink.setVisibility(View.GONE);
        }
        else {
            bookletLink.setVisibility(View.VISIBLE);
        }

        label1.setText(album.title);
        label2.setText(album.artistName);

        // Example: bitDepth 24 and sampleRate 96 give "24 bits / 96 kHz - " followed by the
        // localized stereo word.
        String sample = album.bitDepth + " bits / " + album.sampleRate + " kHz - " +   StringResources.getString("qobuz_Stereo");
        label4.setText(sample);

        // The label layout area is shown only when the album is flagged hi-res and is removed from
        // the layout otherwise.
        if( album.hiRes )
        {
            labelLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            labelLayout.setVisibility(View.GONE);
        }

        label5.setText(StringResources.getString("qobuz_Released") + " " + TimeFormatUtils.formatMonthDate(album.releaseDate, resources) + "\nat "+album.labelName);

        // Show the label name in dark gray without underline
        int labelStart = label5.getText().toString().indexOf(album.labelName);
        // The span runs from the first occurrence of the label name to the end of the text. Since
        // the name is appended last, it normally covers only the name. If the name also appears
        // earlier in the text, the span starts there instead.
        SpannableString labelSpan = new SpannableString(label5.getText().toString());
        labelSpan.setSpan(
                new ClickableSpan()
                {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(resources.getColor(R.color.dark_gray));
                        ds.setUnderlineText(false);
                    }

                    // Clicking does nothing; the span only restyles the text.
                    @Override
                    public void onClick(View widget)
                    {
                    }
                },
                labelStart,
                labelSpan.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        label5.setText(labelSpan);
        label6.setText(album.description);

        // INVISIBLE keeps the button's space in the title bar, which GONE would not.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);
    }

    @Override
    public void bindPageListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The activity can be null if the fragment was detached before the click was
                // handled.
                if( getActivity() != null)
                {
                    FragmentUtils.popBackStack(getActivity());
                }
            }
        });


        bookletLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The url goes into an ACTION_VIEW intent, so the system picks an app to open it,
                // such as a browser for an http url.
                if (booklet != null) {
                    Uri uri = Uri.parse(booklet.url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {

    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer notifications are passed to the base class with no album-specific handling.
        super.update(observable, data);

    }
}
