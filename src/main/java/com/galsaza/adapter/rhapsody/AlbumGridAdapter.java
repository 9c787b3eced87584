package com.galsaza.adapter.rhapsody;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galsaza.model.rhapsody.AlbumItem;

import java.util.Calendar;
import java.util.List;

/**
 * Napster albums for the grids and lists of the Napster pages: per album its cover (from the setting
 * {@code napster.image.base}), name and artist. Grid style stacks the name under the cover; otherwise a row puts
 * them beside it (compact: a smaller cover). Artist pages show the release year in place of the artist; a
 * maximum count limits how many albums show. The pages handle the taps (getItem gives the album).
 */
public class AlbumGridAdapter extends AlbumListAdapter {

    private boolean fromArtist;
    private boolean compact;
    private boolean showTitle = true;
    private boolean showSubtitle = true;

    public AlbumGridAdapter(Fragment fragment) {
        super(fragment);
    }

    public void setAlbums(List<AlbumItem> albums) {
        setItems(albums);
    }

    public void setGridStyle(boolean gridStyle) {
        this.gridStyle = gridStyle;
    }

    /** Display mode 2 is the grid; any other the list rows. */
    public void setDisplayMode(int mode) {
        setGridStyle(mode == 2);
    }

    public void setFromArtist(boolean fromArtist) {
        this.fromArtist = fromArtist;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** Without the header line only the covers and album names show. */
    public void setHeaderShown(boolean shown) {
        setShowSubtitle(shown);
    }

    public void setShowTitle(boolean show) {
        this.showTitle = show;
    }

    public void setShowAlbumName(boolean show) {
        setShowTitle(show);
    }

    public void setShowSubtitle(boolean show) {
        this.showSubtitle = show;
    }

    public void setShowArtistName(boolean show) {
        setShowSubtitle(show);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        AlbumItem album = items.get(position);
        LinearLayout cell = convertView instanceof LinearLayout ? (LinearLayout) convertView : create(context);
        ImageView cover = (ImageView) cell.getChildAt(0);
        LinearLayout texts = (LinearLayout) cell.getChildAt(1);
        TextView title = (TextView) texts.getChildAt(0);
        TextView subtitle = (TextView) texts.getChildAt(1);
        title.setText(album.title);
        title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        if (fromArtist) {
            Calendar released = Calendar.getInstance();
            released.setTimeInMillis(album.releaseDate);
            subtitle.setText(album.releaseDate > 0 ? String.valueOf(released.get(Calendar.YEAR)) : "");
        } else {
            subtitle.setText(album.artist == null ? "" : album.artist.name);
        }
        subtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
        if (fragment.getActivity() != null) {
            Glide.with(fragment).load(imageUrl(album)).into(cover);
        }
        return cell;
    }

    private LinearLayout create(Context context) {
        int pad = dp(context, 6);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(gridStyle ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        cell.setGravity(gridStyle ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        cell.setPadding(pad, pad, pad, pad);
        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(Color.DKGRAY);
        int size = gridStyle ? dp(context, 140) : dp(context, compact ? 48 : 72);
        cell.addView(cover, new LinearLayout.LayoutParams(gridStyle ? ViewGroup.LayoutParams.MATCH_PARENT : size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(gridStyle ? 0 : pad, gridStyle ? pad : 0, 0, 0);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        TextView subtitle = new TextView(context);
        subtitle.setTextColor(Color.LTGRAY);
        subtitle.setSingleLine(true);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(title);
        texts.addView(subtitle);
        cell.addView(texts);
        return cell;
    }
}
