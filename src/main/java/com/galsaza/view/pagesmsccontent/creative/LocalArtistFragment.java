/*
 * Shows the artists found in the local music library as a list sorted by the pinyin of each artist
 * name, and opens an ArtistDetailFragment for the artist a user taps. createView inflates the
 * layout and then runs initPageViews, bindPageListeners and finishPageSetup. initPageViews builds
 * the adapter and starts loadArtists. loadArtists queries on a worker thread and hands results
 * back through the handler field. The worker and the UI thread share the same AlbumInfo objects:
 * the worker fills in their albumArtUri after the list has already been handed to the adapter, and
 * then posts a second redraw.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;
import org.c.a.PhoneFileServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalArtistFragment extends PresetPageSimpleFragment {

    private ListView artistListView;
    ArtistAdapter artistAdapter;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and that is where
     * both posts from loadArtists run.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so the worker thread started by loadArtists can read it.
     */
    private MusicQuery artistQuery;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup container, Bundle b) {
        rootView= layoutInflater.inflate(R.layout.frag_local_phone_artist_creative, null);
        // Order matters: the adapter created here is the one bindPageListeners attaches the click
        // listener to.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return rootView;
    }


    @Override
    public void initPageViews() {
        artistListView = (ListView)rootView.findViewById(R.id.vlist);
        artistAdapter = new ArtistAdapter();
        artistListView.setAdapter(artistAdapter);
        loadArtists();
    }

    /**
     * Holds the list reference it is given rather than a copy, so changes the worker makes to the
     * same objects show up on the next redraw.
     */
    class ArtistAdapter extends BaseListAdapter {
        private List<AlbumInfo> artists;

        public void setData(List<AlbumInfo> artists) {
            this.artists = artists;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first setData the list is null, so the ListView shows zero rows instead
            // of failing.
            return artists == null ? 0 : artists.size();
        }

        @Override
        public Object getItem(int position) {
            return artists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing here relies on item ids.
            return 0;
        }

        class ArtistViewHolder {
            TextView nameView;
            ImageView coverImage;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ArtistViewHolder holder = null;

            // A recycled row already carries its holder in its tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(LocalArtistFragment.this.getActivity()).inflate(R.layout.creative_local_music_artist_item, null);
                holder = new ArtistViewHolder();
                holder.coverImage = (ImageView) convertView.findViewById(R.id.vimg);
                holder.nameView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ArtistViewHolder) convertView.getTag();
            }

            AlbumInfo info = artists.get(position);
            holder.nameView.setText(info.artist);
            // strip the local server prefix from the art address
            String arturi = artists.get(position).albumArtUri.replaceAll("http://##:" + PhoneFileServer.port, "");
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_artist_02_an)
                    .setErrorResId(R.drawable.sourcemanage_mymusic_artist_02_an)
                    .setCropCircle(true)
                    .setSize(new ImageLoadConfig.OverrideSize(80, 80))
                    .build();
            GlideMgtUtil.loadStringRes(LocalArtistFragment.this.getActivity(), holder.coverImage, arturi, config, null);

            // The listener is set again on every bind, so the captured position always matches the
            // artist now shown in the recycled row. The whole list goes along so the handler can
            // index into it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, artists);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Queries on a worker thread and posts to handler. The first post shows the sorted artists
     * and closes the dialog, and the second redraws after the art addresses are filled in.
     */
    private void loadArtists() {
        artistQuery =  new MusicQuery(true, 0, 1, 0);
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        new Thread() {
            @Override
            public void run() {
                Collection<AlbumInfo> col = MusicLibrary.query(artistQuery);
                final List<AlbumInfo> artists = new ArrayList<AlbumInfo>();
                if (col != null) {
                    artists.addAll(col);
                }

                // The comparator comes from an overridable method, and a null result keeps the
                // order the library returned.
                Comparator<AlbumInfo> comparator = getArtistComparator();
                if (comparator != null) {
                    Collections.sort(artists, comparator);
                }
                // The first post happens before any art address is looked up, so the list appears
                // as soon as the query and sort finish.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        artistAdapter.setData(artists);
                    }
                });

                // This mutates the same objects the adapter now holds, which is why the second
                // post only needs notifyDataSetChanged.
                for (int i = 0; i < artists.size(); i ++) {
                    artists.get(i).albumArtUri = MusicHelper.getCachedArtUrl(artists.get(i));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        artistAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * Orders by PinyinComparator.comparePinyinIgnoreCase on the artist field. A subclass may
     * return a different comparator, or null to skip sorting.
     */
    protected Comparator<AlbumInfo> getArtistComparator() {
        Comparator<AlbumInfo> comparator = new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                return compareArtists(lhs, rhs);
            }

            public int compareArtists(AlbumInfo lhs, AlbumInfo rhs) {
                return PinyinComparator.comparePinyinIgnoreCase(lhs.artist, rhs.artist);
            }
        };
        return comparator;
    }


    @Override
    public void bindPageListeners() {
        artistAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {

            @Override
            public void onItemClick(int position, List<AlbumInfo> data) {
                // Skips the navigation when there is no list or the tapped slot holds null.
                if (data != null && data.get(position) != null){
                    ArtistDetailFragment fragment = new ArtistDetailFragment();
                    fragment.setArtistName(data.get(position).artist);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                }

            }
        });

    }

    /**
     * Nothing to finish for this page, but the override still runs as the last step of createView.
     */
    @Override
    public void finishPageSetup() {

    }

}
