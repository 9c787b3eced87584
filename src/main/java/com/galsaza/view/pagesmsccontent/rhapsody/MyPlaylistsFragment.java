/*
 * Lists the user's playlists grouped by a one-character section, with a header that stays pinned
 * above the list and is pushed up as the next section arrives. Loading starts after the page
 * animation ends. Every result from loading, creating or deleting goes through
 * assignSectionLetters, a sort by PlaylistComparator and then the adapter, so the playlists field
 * is always the sorted list the adapter shows. Tapping a row opens the playlist for editing. In
 * pick mode, set by setPickTarget before the page is shown, tapping a row instead adds the pending
 * track or album to that playlist and leaves the page on success. The section lookups
 * sectionForPosition and positionForSection work on that same shared field.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.rhapsody.PlaylistAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.ItemCallback;
import com.galsaza.http.StringResponseHandler;
import com.wiimu.util.Logger;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.InputDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.mymusic.pinyin.PinyinConverter;
import com.skin.StringResources;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;

public class MyPlaylistsFragment extends RhapsodyBaseFragment
{
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private TextView createButton;
    /**
     * First visible row seen by the previous onScroll call; it starts at -1 so the first call
     * always resets the pinned header.
     */
    private int lastFirstVisibleItem = -1;

    private ListView playlistView;
    private PlaylistAdapter playlistAdapter;
    private List<Playlist> playlists;
    private LinearLayout titleLayout;
    private TextView sectionTitle;
    /**
     * Orders by section only, so rows with the same section keep the order they had before the
     * sort.
     */
    private PlaylistComparator playlistComparator;

    // Pick playlists to add but not view
    private int pickMode = 0; // 0: no, 1: pick track, 2: pick album
    private CatalogItem pendingTrack = null;
    private AlbumItem pendingAlbum = null;

    /**
     * Mode 0 clears pick mode but leaves the earlier pending track and album untouched; a nonzero
     * mode stores only the argument that fits it and ignores the other.
     */
    public void setPickTarget(int mode, CatalogItem track, AlbumItem album)
    {
        pickMode = mode;

        if (mode != 0)
        {
            if (mode == 1)
            {
                pendingTrack = track;
            }
            if (mode == 2)
            {
                pendingAlbum = album;
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are inflated and wired only once, and the same view is returned on later calls, so
        // the list and its state survive a return through the back stack. Views must exist before
        // listeners are bound, and finishPageSetup colours those same views.
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.frag_rhapsody_my_playlists, null);

            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews()
    {
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(contentView);
        titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Playlists").toUpperCase());

        createButton = (TextView) contentView.findViewById(R.id.create_new_playlist);
        createButton.setText(StringResources.getString(WAApplication.instance, 0, "napster_Create_New_Playlist"));
        playlistView = (ListView) contentView.findViewById(R.id.vlist);
        titleLayout = (LinearLayout) contentView.findViewById(R.id.title_layout);
        // The pinned section header stays hidden until the first non-empty load makes it visible.
        titleLayout.setVisibility(View.GONE);
        sectionTitle = (TextView) contentView.findViewById(R.id.title_layout_catalog);
        playlistComparator = new PlaylistComparator();


        // The playlists field may still be null here; the adapter gets the real list later through
        // setPlaylists.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists);
        playlistView.setAdapter(playlistAdapter);

        playlistView.setDividerHeight(0);
    }

    @Override
    public void bindPageListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        createButton.setOnClickListener(clickListener);

        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Playlist playlist = (Playlist) playlistAdapter.getItem(position);
                Logger.log("RHAPSODY", "FragRhapsodyMyPlaylists" + " playlistId:" + playlist.id + "   " + playlist.name);
                // In pick mode a tap only adds content, and it does nothing when the pending item
                // is missing or, for an album, has no tracks.
                if (pickMode == 0)
                {
                    RhapsodyPlaylistFragment fragment = new RhapsodyPlaylistFragment();
                    fragment.setPlaylist(playlist);
                    fragment.setEditable(true);
                    fragment.setPlaylistsFragment(MyPlaylistsFragment.this);
                    replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
                else if (pickMode == 1)
                {
                    // Add Track to PlayList
                    if (pendingTrack != null)
                    {
                        addTrackToPlaylist(pendingTrack, playlist);
                    }
                }
                else if (pickMode == 2)
                {
                    // Add Album to PlayList
                    if (pendingAlbum != null && pendingAlbum.tracks != null && pendingAlbum.tracks.size() != 0)
                    {
                        addAlbumToPlaylist(pendingAlbum, playlist);
                    }
                }
            }
        });

        playlistView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                Logger.log("RHAPSODY", "onScroll" + "....   firstVisibleItem:" + firstVisibleItem + "       lastFirstVisibleItem:" + lastFirstVisibleItem);
                // With no data there are no sections to pin, so the header is left alone.
                if (playlists == null || playlists.size() == 0)
                    return;

                // Sections are read as char codes, and -1 means the position is out of range. For
                // sections A, A, B at rows 0 to 2, firstVisibleItem 1 gives section 'A',
                // nextSection 'B' and nextSecPosition 2.
                int section = sectionForPosition(firstVisibleItem);
                int nextSection = sectionForPosition(firstVisibleItem + 1);
                int nextSecPosition = positionForSection(nextSection);
                Logger.log("RHAPSODY", "section:" + (char) section + "   nextSection:" + (char) nextSection + "  nextSecPosition:" + nextSecPosition);
                // Whenever the top row changes, the header goes back to its resting place and
                // shows the section of the current top row, found as that section's first row.
                if (firstVisibleItem != lastFirstVisibleItem)//移动到新的section
                {
                    Logger.log("RHAPSODY", "firstVisibleItem != lastFirstVisibleItem");
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                    params.topMargin = 0;
                    titleLayout.setLayoutParams(params);
                    //移动时只有标题头显示section
                    sectionTitle.setText(playlists.get(positionForSection(section)).getSection());
                }

                // The row just below the top one starts a new section, so the header must slide up
                // as the top row scrolls away. On the last row nextSection is -1, which gives -1
                // and never matches.
                if (nextSecPosition == firstVisibleItem + 1)//向上推移
                {
                    Logger.log("RHAPSODY", "nextSecPosition == firstVisibleItem + 1");
                    View childView = view.getChildAt(0);
                    if (childView != null)
                    {
                        int titleHeight = titleLayout.getHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                        Logger.log("RHAPSODY", "titleHeight:" + titleHeight + "       bottom:" + bottom);

                        // Once the top row's bottom edge rises into the header, a negative top
                        // margin moves the header up by the overlap. With titleHeight 40 and
                        // bottom 25, topMargin becomes -15.
                        if (bottom < titleHeight)
                        {
                            float pushedDistance = bottom - titleHeight;
                            layoutParams.topMargin = (int) pushedDistance;
                            titleLayout.setLayoutParams(layoutParams);
                        }
                        else
                        {
                            // The layout is only reapplied when the margin really needs resetting,
                            // which avoids a relayout on every scroll event.
                            if (layoutParams.topMargin != 0)
                            {
                                layoutParams.topMargin = 0;
                                titleLayout.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
                // Saved after both checks so that the next call can tell whether the top row
                // changed.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    private void showCreatePlaylistDialog()
    {
        // Any open dialog is dismissed and dropped first, so at most one create dialog exists and
        // the listeners below always refer to the current one.
        if (createDialog != null && createDialog.isShowing())
        {
            createDialog.dismiss();
            createDialog = null;
        }
        createDialog = new InputDialog(getActivity(), R.style.CustomDialog);
        createDialog.setTitleText(StringResources.getText("napster_Create_New_Playlist"));
        createDialog.setMessageText(StringResources.getText("napster_Enter_a_name_for_the_new_playlist"));

        createDialog.setCancelButton(StringResources.getString(WAApplication.instance, 0, "napster_Cancel"), ThemeColors.activeAccent);
        createDialog.setConfirmButton(StringResources.getString(WAApplication.instance, 0, "napster_Create"), ThemeColors.activeAccent);

        createDialog.setOutsideTouchable(false);

        createDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                Logger.log("RHAPSODY", "onDismiss");
                // The keyboard is hidden on every dismissal, whether it comes from cancel, confirm
                // or the system.
                hideKeyboard(createDialog.editText);
            }
        });

        createDialog.setInputListener(new InputDialog.InputDialogListener()
        {
            @Override
            public void onCancel()
            {
                createDialog.dismiss();
            }

            @Override
            public void onConfirm(String value)
            {
                createDialog.dismiss();
                // The confirm button is already disabled for empty text, and this check also
                // guards any other way confirm might be reached.
                if (!StringUtils.isEmpty(value))
                {
                    createPlaylist(value);
                }
            }
        });

        createDialog.setTextWatcher(new InputDialog.InputDialogWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, Button _button)
            {
                // The confirm button is enabled only while the text is non-empty, and its colour
                // follows that state.
                if (s.length() <= 0)
                {
                    _button.setTextColor(ThemeColors.inactiveGray);
                    _button.setEnabled(false);
                }
                else
                {
                    _button.setTextColor(ThemeColors.activeAccent);
                    _button.setEnabled(true);
                }
            }
        });
        createDialog.show();
    }

    InputDialog createDialog = null;

    protected void hideKeyboard(EditText edittext)
    {
        // Uses the application context held by the base class, so it does not depend on the
        // activity still being attached.
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    CreatePlaylistListener createPlaylistListener = null;

    /**
     * The callback is made once and reused for every create request.
     */
    private void createPlaylist(String name)
    {
        if (!StringUtils.isEmpty(name))
        {
            if (createPlaylistListener == null)
                createPlaylistListener = new CreatePlaylistListener();
            RhapsodyApi.createPlaylist(sourceId, name, createPlaylistListener);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (view == backButton)
            {
                FragmentUtils.popBackStack(getActivity());
            }
            else if (view == moreButton)
            {
                RhapsodySearchFragment fragment = new RhapsodySearchFragment();
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
            else if (view == createButton)
            {
                showCreatePlaylistDialog();
            }
        }
    };

    @Override
    public void finishPageSetup()
    {
        if (createButton != null)
        {
            createButton.setTextColor(ThemeColors.pressedText);
        }

        if (sectionTitle != null)
        {
            sectionTitle.setBackgroundColor(ThemeColors.inactiveGray);
            sectionTitle.setTextColor(ThemeColors.pressedText);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFragAnimationEnd()
    {
        super.onFragAnimationEnd();

        // The loading toast stays up to 5000 ms. The request itself is sent 150 ms later from the
        // fragment handler.
        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        rhapsodyHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                if (playlistListener == null)
                    playlistListener = new PlaylistListener();
                // This first load passes true; the refreshes after a delete or a create pass
                // false.
                RhapsodyApi.getPlaylists(sourceId, playlistListener, true);
            }
        }, 150);
    }

    /**
     * The deleted playlist is taken out of the local list and shown at once, and then the list is
     * fetched again so it matches the server.
     */
    public void updatePlaylist(Playlist deletedPlaylist)
    {
        Logger.log("RHAPSODY", "updatePlaylist" + " playlistId:" + deletedPlaylist.id + "   " + deletedPlaylist.name);
        // Iterating backwards keeps the remaining indices valid while removing, so every entry
        // with the matching id is removed, duplicates included. This assumes playlists has already
        // been loaded.
        for (int i = playlists.size() - 1; i >= 0; i--)
        {
            if (playlists.get(i).id.equals(deletedPlaylist.id))
                playlists.remove(i);
        }


        playlists = assignSectionLetters(playlists);
        Collections.sort(playlists, playlistComparator);
        playlistAdapter.setPlaylists(playlists);
        updateEmptyState(playlists);

        Logger.log("RHAPSODY", "updatePlaylist" + " size:" + playlists.size());

        if (playlistListener == null)
            playlistListener = new PlaylistListener();
        RhapsodyApi.getPlaylists(sourceId, playlistListener, false);
    }

    PlaylistListener playlistListener;

    /**
     * Handles every playlist load, whether it is the first load or a refresh.
     */
    class PlaylistListener implements DataLoadCallback<Playlist>
    {

        @Override
        public void onSuccess(List<Playlist> list)
        {
            // An empty or null result only shows the empty view and keeps the previous playlists
            // field as it was.
            if (list != null && list.size() != 0)
            {
                titleLayout.setVisibility(View.VISIBLE);
                showEmptyView(contentView, false, null);
                playlists = assignSectionLetters(list);
                Collections.sort(playlists, playlistComparator);
                playlistAdapter.setPlaylists(playlists);

                Logger.log("RHAPSODY", "playlistListener" + " size:" + playlists.size());

                updateEmptyState(playlists);
                // The progress indicator is hidden only in this non-empty branch.
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
            else
            {
                titleLayout.setVisibility(View.INVISIBLE);
                showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0, "napster_Create_playlists_to_play_"));
            }
        }

        @Override
        public void onFailure(Throwable error)
        {
            WAApplication.instance.showProgress(getActivity(), false, null);
        }
    }

    /**
     * On success the new playlist is shown at once, and then a refresh brings the list in line
     * with the server. A failed create changes nothing on screen.
     */
    class CreatePlaylistListener implements ItemCallback<Playlist>
    {

        @Override
        public void onSuccess(Playlist playlist)
        {
            if (playlist != null)
            {
                // Creation can succeed before any load has filled the list, so an empty list is
                // made to hold the new entry.
                if (playlists == null)
                    playlists = new ArrayList<Playlist>();
                playlists.add(playlist);

                playlists = assignSectionLetters(playlists);
                Collections.sort(playlists, playlistComparator);
                playlistAdapter.setPlaylists(playlists);
                updateEmptyState(playlists);


                Logger.log("RHAPSODY", "createPlaylistListener" + " size:" + playlists.size());

                if (playlistListener == null)
                    playlistListener = new PlaylistListener();
                RhapsodyApi.getPlaylists(sourceId, playlistListener, false);
            }
        }

        @Override
        public void onFailure(Throwable error)
        {
        }
    }

    private void updateEmptyState(List<Playlist> list)
    {
        // The section of the current top row is read before the list is checked, so that after a
        // change the header keeps showing that row's section if it still exists.
        int section = sectionForPosition(playlistView.getFirstVisiblePosition());
        if (list == null || list.size() == 0)
        {
            titleLayout.setVisibility(View.INVISIBLE);
            showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0, "napster_Create_playlists_to_play_"));
        }
        else
        {
            titleLayout.setVisibility(View.VISIBLE);
            showEmptyView(contentView, false, null);
            int sectionPosition = positionForSection(section);
            // When the saved section no longer exists, positionForSection gives -1 and the header
            // falls back to the first row's section.
            sectionTitle.setText(list.get(sectionPosition < 0 ? 0 : sectionPosition).getSection());
        }
    }

    /**
     * Gives each playlist a section from the first character of its name's pinyin form,
     * upper-cased. The same Playlist objects are updated in place and collected into a new list.
     */
    private List<Playlist> assignSectionLetters(List<Playlist> lists)
    {
        List<Playlist> list = new ArrayList<Playlist>();
        for (int i = 0; i < lists.size(); i++)
        {
            Playlist catalogItem = lists.get(i);
            String pinyin = PinyinConverter.getInstance().toPinyin(lists.get(i).name);
            // For example a name whose pinyin starts with "rock" gets section "R", and one
            // starting with a digit gets "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]"))
            {
                catalogItem.setSection(sortString.toUpperCase());
            }
            else
            {
                catalogItem.setSection("#");
            }
            list.add(catalogItem);
        }
        return list;
    }

    /**
     * Raw Comparator, so the casts below assume the list holds only Playlist objects.
     */
    private class PlaylistComparator implements Comparator
    {

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return comparePlaylists((Playlist) lhs, (Playlist) rhs);
        }

        public int comparePlaylists(Playlist playlist, Playlist playlist2)
        {
            // Sections sort alphabetically, except that "@" comes before all others and "#" after
            // all others. Equal sections give 0, so a stable sort keeps their incoming order.
            if (playlist.getSection().equals(playlist2.getSection()))
                return 0;
            else if (playlist.getSection().equals("@") || playlist2.getSection().equals("#"))
                return -1;
            else if (playlist.getSection().equals("#") || playlist2.getSection().equals("@"))
                return 1;
            else
                return playlist.getSection().compareTo(playlist2.getSection());
        }
    }

    /**
     * Returns the char code of the section at the given row, or -1 when there is no data or the
     * row is out of range.
     */
    public int sectionForPosition(int position)
    {
        if (playlists == null || playlists.size() == 0 || position < 0 || position >= playlists.size())
        {
            return -1;
        }

        // Only the first character counts, which is the whole section as assignSectionLetters sets
        // it.
        return playlists.get(position).getSection().charAt(0);
    }

    /**
     * Linear search for the first row whose section starts with the given char code, or -1 when
     * there is none. With the list sorted, this is where that section begins.
     */
    public int positionForSection(int section)
    {
        if (playlists == null || playlists.size() == 0)
        {
            return -1;
        }

        for (int i = 0; i < playlists.size(); i++)
        {
            char fLetter = playlists.get(i).getSection().toUpperCase().charAt(0);
            if (fLetter == section)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows progress at once and also hides it after 5000 ms whatever the request does, so the
     * indicator cannot stay on screen forever.
     */
    private void addTrackToPlaylist(final CatalogItem track, final Playlist playlist)
    {
        WAApplication.instance.showProgress(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Adding____"));

        rhapsodyHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
        }, 5000);

        RhapsodyApi.addTrackToPlaylist(sourceId, track.id, playlist.id, new StringResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                super.onSuccess(statusCode, headers, response);
                String info = track.name + " " + StringResources.getString(WAApplication.instance, 0, "napster_added_to") + " " + playlist.name;
                WAApplication.instance.showToastMessage(getActivity(), true, info);
                WAApplication.instance.showProgress(getActivity(), false, null);
                // After a successful add the pick page is popped, returning the user to where the
                // track came from.
                FragmentUtils.popBackStack(getActivity());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
            {
                super.onFailure(statusCode, headers, response, error);
                String errInfo = StringResources.getString(WAApplication.instance, 0, "napster_add_failed");
                WAApplication.instance.showToastMessage(getActivity(), true, errInfo);
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
        });
    }

    /**
     * Reads the playlist's current tracks first, then sends the album tracks plus those tracks in
     * a single add request. The same 5000 ms timer bounds the progress indicator.
     */
    private void addAlbumToPlaylist(final AlbumItem album, final Playlist playlist)
    {
        WAApplication.instance.showProgress(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Adding____"));

        rhapsodyHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
        }, 5000);

        // Merge the playlist's current tracks before adding the album's tracks
        RhapsodyApi.getPlaylistTracks(playlist.id, new DataLoadCallback<CatalogItem>()
        {
            @Override
            public void onSuccess(List<CatalogItem> trackList)
            {
                List<CatalogItem> albumTracks = album.tracks;
                // A copy is built so the album's own track list is never extended, and the
                // original reference is put back after the request is started.
                album.tracks = new ArrayList<CatalogItem>(albumTracks);
                if (trackList != null && trackList.size() != 0)
                {
                    // The playlist's current tracks are appended to the tracks that are sent. For
                    // example, 10 album tracks plus 3 existing tracks sends 13 tracks.
                    album.tracks.addAll(trackList);
                }

                // The request is given the merged list that album.tracks holds at this moment.
                addAlbumTracks(album, playlist);
                // The album keeps only its own tracks for any later add.
                album.tracks = albumTracks;
            }

            @Override
            public void onFailure(Throwable error)
            {
                String errInfo = StringResources.getString(WAApplication.instance, 0, "napster_Added_failed");
                WAApplication.instance.showToastMessage(getActivity(), true, errInfo);
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
        }, false);
    }

    /**
     * Sends whatever album.tracks holds when it is called, which is the merged list when it comes
     * from addAlbumToPlaylist. On success the page is popped, as for a single track.
     */
    private void addAlbumTracks(final AlbumItem album, final Playlist playlist)
    {
        RhapsodyApi.addTracksToPlaylist(sourceId, album.tracks, playlist.id, new StringResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                super.onSuccess(statusCode, headers, response);
                WAApplication.instance.showProgress(getActivity(), false, null);

                String info = album.name + " " + StringResources.getString(WAApplication.instance, 0, "napster_added_to") + " " + playlist.name;
                WAApplication.instance.showToastMessage(getActivity(), true, info);
                FragmentUtils.popBackStack(getActivity());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
            {
                super.onFailure(statusCode, headers, response, error);
                String errInfo = StringResources.getString(WAApplication.instance, 0, "napster_Added_failed");
                WAApplication.instance.showToastMessage(getActivity(), true, errInfo);
                WAApplication.instance.showProgress(getActivity(), false, null);
            }
        });
    }
}
