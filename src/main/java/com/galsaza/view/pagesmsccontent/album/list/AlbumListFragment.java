/*
 * Fetches an album list from SearchApi when the fragment's activity is created and feeds the
 * result into the inherited playlist views. loadAlbums opens a progress dialog and starts the
 * fetch with albumsCallback. The callback closes the dialog and then either fills the list and
 * enables the play and preset buttons, or shows the empty layout and disables them. Selecting an
 * item opens its song list and shows the options menu.
 */
package com.galsaza.view.pagesmsccontent.album.list;

import android.os.Bundle;

import com.galsaza.Creative.R;
import com.galsaza.api.SearchApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.view.pagesmsccontent.PlaylistFragment;

import java.util.List;

/**
 * A PlaylistFragment to display information about album list.
 */
public class AlbumListFragment extends PlaylistFragment {

    /**
     * Both outcomes first hide the progress dialog that loadAlbums opened.
     */
    final SearchApi.SongSearchCallback albumsCallback = new SearchApi.SongSearchCallback(){
        @Override
        public void onSuccess(final List<AlbumInfo> albums) {
            WAApplication.instance.showProgressDialog( getActivity(),false,null);
            // UI changes are posted through the inherited handler; when it is null, only the
            // dialog is hidden and the list stays as it was.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null result still enables both buttons and is still passed
                        // to updateSongs; the only extra step is showing the empty layout.
                        if(albums == null || albums.size() <= 0) {
                            setEmptyLayoutVisibility(mContainer, true);
                        }

                        //更新播放、收藏按钮显示状态
                        playButton.setEnabled(true);
                        presetButton.setEnabled(true);
                        updateSongs(albums);
                    }
                });
            }
        }

        // The overload that carries a total count leaves the list and buttons untouched.
        @Override
        public void onSuccess(List<AlbumInfo> albums, final int totalCount) {

        }

        @Override
        public void onFailure(Throwable error) {
            WAApplication.instance.showProgressDialog( getActivity(),false,null);
            setEmptyLayoutVisibility(mContainer,true);
            playButton.setEnabled(false);
            presetButton.setEnabled(false);
            // Any exception while showing the error message is dropped, so the failure path still
            // completes.
            try {
                WAApplication.instance.showMessage(getActivity(), true, WAApplication.instance.getResources().getString(R.string.error_no_albums));
            }catch (Exception e){

            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAlbums();
    }

    private void loadAlbums() {
        // Without a list view there is nothing to fill, so the fetch is skipped and only the empty
        // layout is shown.
        if(listView == null){
            setEmptyLayoutVisibility(mContainer, true);
        }else{
            String pleasewait = getActivity().getString(R.string.pleasewait);
            WAApplication.instance.showProgressDialog( getActivity(),true,pleasewait);
            SearchApi.fetchSongList(source, albumsCallback);
        }
    }

    @Override
    public void onItemSelected(int position, List<AlbumInfo> albums) {
        showSongList(albums, position);

        setRestricted(false);
        loadOptions();

        // Options are set after loadOptions and before showOptions, so the menu opens with option
        // 6 on and option 7 off.
        setOption6Enabled(true);
        setOption7Enabled(false);
        showOptions(listView);
    }
}
