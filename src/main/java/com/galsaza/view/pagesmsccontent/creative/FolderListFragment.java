/*
 * Lists the phone library's music folders, each with its song count. initPageViews starts a worker
 * thread that runs a FolderQuery through MusicLibrary. filterNewSongs then drops entries already
 * held in loadedSongs and keeps the rest, and buildFolderList merges entries with the same
 * folderId into one row. The rows, or the empty layout when no row remains, are posted to the
 * handler. Tapping a row opens a MusicFolderDetailFragment with that folder and the item ids of
 * its loaded songs.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.model.folder.FolderQuery;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;

import org.music.library.MusicLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FolderListFragment extends PresetPageSimpleFragment {

    /**
     * Runnables posted here update the list or show the empty layout on the Looper of the thread
     * that built the fragment.
     */
    private Handler handler = new Handler();

    private ListView listView;

    private FolderAdapter folderAdapter;

    @Override

    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_local_phone_folder_creative,

        null);

        initPageViews();

        // Follows initPageViews, because it sets a listener on the adapter created there.
        bindPageListeners();

        finishPageSetup();

        return rootView;
    }

    @Override

    public void initPageViews() {
        listView = (ListView) rootView.findViewById(R.id.vlist);
        folderAdapter = new FolderAdapter();

        listView.setAdapter(folderAdapter);

        loadFolders();
    }

    /**
     * Its page is advanced after a load that produced folders.
     */
    FolderQuery folderQuery = null;
    /**
     * Every entry accepted so far, kept across loads; both duplicate filtering and
     * getFolderSongNames read it.
     */
    private List<AlbumInfo> loadedSongs = new ArrayList<AlbumInfo>();

    private void loadFolders() {
        folderQuery = new FolderQuery(true, 0, 1);

        WAApplication.instance.showLoadingDialog(getActivity(), true,

        StringResources.getString("mymusic_Please_wait"));

        new Thread() {

            public void run() {
                Collection<AlbumInfo> folders = MusicLibrary.query(folderQuery);
                // The dialog is hidden as soon as the query returns, before the result is
                // processed.
                WAApplication.instance.showLoadingDialog(getActivity(), false,
                        null);
                FolderListFragment.this.onFoldersLoaded(folders);
            }
        }.start();

    }

    private void onFoldersLoaded(Collection<AlbumInfo> folders) {
        final List<AlbumInfo> folderList = buildFolderList(folders);
        // An empty list covers a null query result, a result with no new entries, and a result
        // holding only null entries.
        if (folderList == null || folderList.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FolderListFragment.this
                            .setEmptyLayoutShown(true);
                }
            });
        } else {
            // The page advances only when rows were built, so a load with no new rows leaves it in
            // place.
            if (folders != null && folders.size() > 0)
                folderQuery.page++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    folderAdapter.setData(folderList);
                }
            });
        }
    }

    // Groups the songs by folder; another folder whose name is taken gets a numeric suffix.
    private List<AlbumInfo> buildFolderList(Collection<AlbumInfo> folders) {
        // Every element is cast to CategoryItem, so the query must return that type.
        List<AlbumInfo> newList = filterNewSongs(folders);
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        if (newList != null && newList.size() > 0)
            for (int i = 0; i < newList.size(); i++) {
                CategoryItem newSong = (CategoryItem) newList.get(i);
                if (newSong == null)
                    continue;

                boolean newSongFolder = true;

                String title = newSong.folderName;

                int titleIndex = 0;

                // Example: A (id 1, "Music"), then B (id 2, "Music"), then C (id 1). A is added. B
                // clashes with A's name, becomes "Music1", the rescan finds no clash, and B is
                // added. C matches A's id, so A's itemCount grows and C gets no row.
                while (newSongFolder) {

                    boolean existingFolder = true;

                    boolean breakWhile = false;
                    // Each pass scans from the start again, so a renamed title is checked against
                    // every row; a folderId match ends the search, and a name clash moves on to
                    // the next numeric suffix.
                    for (int j = 0; j < list.size(); j++) {
                        CategoryItem oldSong = (CategoryItem) list
                                .get(j);
                        if (oldSong == null) {
                            continue;
                        }
                        if (newSong.folderId.equals(oldSong.folderId)) {
                            oldSong.itemCount++;
                            breakWhile = true;
                            break;
                        }
                        if (title.equals(oldSong.folderName)) {
                            titleIndex++;
                            title = newSong.folderName + titleIndex;
                            existingFolder = false;
                            break;
                        }
                    }
                    if (breakWhile) {
                        break;
                    } else if (existingFolder) {
                        // The entry itself becomes the row: one is added to its own itemCount and
                        // the final name is stored on it.
                        newSong.itemCount++;
                        newSong.folderName = title;
                        list.add(newSong);
                        newSongFolder = false;
                    }
                }
            }
        return list;
    }

    // Returns the songs not loaded before and remembers them as loaded.
    private List<AlbumInfo> filterNewSongs(Collection<AlbumInfo> folderQueryRes) {
        // Null input gives null; any other input gives a list, which may be empty.
        List<AlbumInfo> panlist = null;
        if (folderQueryRes != null) {
            List<AlbumInfo> collList = new ArrayList<AlbumInfo>(folderQueryRes);
            panlist = new ArrayList<AlbumInfo>();
            for (int i = 0; i < collList.size(); i++) {
                AlbumInfo item = collList.get(i);
                // The length is read before this batch is added, so two entries with the same
                // uniqueKey in one batch both pass; only entries from earlier loads are checked.
                int length = loadedSongs.size();
                boolean foundSong = false;
                for (int j = 0; j < length; j++) {
                    AlbumInfo songItem = loadedSongs.get(j);
                    if (songItem == null) {
                        continue;
                    }
                    if (((CategoryItem) item).uniqueKey.equals(((CategoryItem) songItem).uniqueKey)) {
                        foundSong = true;
                        break;
                    }
                }
                if (!foundSong) {
                    panlist.add(item);
                }
            }
            if (panlist != null) {
                loadedSongs.addAll(panlist);
            }
        }
        return panlist;
    }

    /**
     * Collects as strings the itemId of each loaded entry whose folderId equals id, e.g. entries
     * with itemIds 7 and 9 in that folder give "7" and "9".
     */
    private List<String> getFolderSongNames(String id) {
        List<String> list = new ArrayList<String>();
        if (loadedSongs != null && loadedSongs.size() > 0) {
            for (int i = 0; i < loadedSongs.size(); i++) {
                AlbumInfo song = loadedSongs.get(i);
                if (((CategoryItem) song).folderId.equals(id)) {
                    list.add(((CategoryItem) song).itemId
                            + "");
                }
            }
        }
        return list;
    }

    @Override

    public void bindPageListeners() {
        folderAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {
            @Override

            public void onItemClick(int position, List<AlbumInfo> dataSource) {

                // The tapped row carries the folder; its song ids come from loadedSongs, not from
                // the row's count.
                AlbumInfo item = dataSource.get(position);

                MusicFolderDetailFragment fragment = new MusicFolderDetailFragment();
                fragment.setFolder(item, getFolderSongNames(((CategoryItem) item).folderId));

                FragmentUtils.addFragment(getActivity(),

                R.id.vfrag,

                fragment,

                true);

            }
        });
    }

    @Override

    public void finishPageSetup() {

    }

    class FolderAdapter extends BaseListAdapter {

        private List<AlbumInfo> folders;

        public void setData(List<AlbumInfo> data) {
            folders = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            FolderViewHolder holder;
            // The child views are looked up once per new row and cached in the tag, and recycled
            // rows read them back from it.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(FolderListFragment.this.getActivity())
                        .inflate(
                                R.layout.creative_local_music_folder_item,
                                null);
                holder = new FolderViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.vsong_name);
                holder.countText = (TextView) convertView
                        .findViewById(R.id.vsong_singername);
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView
                        .getTag();
            }
            CategoryItem folder = (CategoryItem) folders
                    .get(position);
            holder.nameText.setText(folder.folderName);
            String text = "";
            // The count is shown as the number followed by the mymusic__Songs string, e.g. 3 gives
            // "3" and then that string.
            if (folder.itemCount <= 1) {
                text = folder.itemCount
                        + StringResources
                                .getString("mymusic__Songs");
            } else {
                text = folder.itemCount
                        + StringResources
                                .getString("mymusic__Songs");
            }
            holder.countText.setText(text);

            // Set again on each bind so a click reports the row's current position and the
            // adapter's whole list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(position,
                                folders);
                }
            });
            return convertView;
        }

        class FolderViewHolder {
            TextView nameText;

            TextView countText;
        }

    }

}
