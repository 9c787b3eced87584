/*
 * Lists the user's Qobuz playlists in a pull-to-refresh grid with an edit mode for deleting them.
 * Loading goes through QobuzApi.loadPlaylists with loadCallback, which posts the result to the
 * handler to replace the playlists list the adapter shows. Edit toggles, adapter callbacks and
 * successful server removals become Bundle messages whose "Key" string picks a handler branch.
 * That branch swaps header buttons, marks one row, drops a removed entry or clears selections,
 * then hands the list back to the adapter. Tapping a playlist opens a detail fragment and records
 * its position in selectedIndex, so a later observed delete event removes that same entry.
 */
package com.galsaza.view.pagesmsccontent.qobuz.playlists;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.PlaylistAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment;

import java.util.List;
import java.util.Observable;

public class QobuzPlaylistsFragment extends QobuzBaseFragment
{
    private Resources resources;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView finishButton = null;
    private RelativeLayout container = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;
    /**
     * Null until the first load. loadCallback replaces it as a whole, while the handler and update
     * change it in place.
     */
    private List<QobuzItem> playlists = null;
    private PlaylistAdapter playlistAdapter = null;
    /**
     * Position of the most recently opened playlist. update removes this entry when a
     * Type_Delete_Playlist event arrives.
     */
    int selectedIndex = 0;
    /**
     * Every message carries a "Key" string that picks one branch below. Each branch ends by giving
     * the playlists list back to the adapter, except the Edit branch, which only swaps header
     * buttons.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            Bundle data = message.getData();
            String str = data.getString("Key");
            // In edit mode only the finish button shows; otherwise only the more button shows. The
            // two never appear together.
            if (str.equals("Edit"))
            {
                if (editMode)
                {
                    finishButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    finishButton.setVisibility(View.INVISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            }
            else if (str.equals("Del_Status"))
            {
                // Single selection: only the entry at Curr_Index is marked, and every other
                // QobuzTrack is cleared. With 4 entries and Curr_Index 2, only entry 2 ends up
                // selected. Entries that are not QobuzTrack are left as they are.
                int k = data.getInt("Curr_Index");
                for (int m = 0; m < playlists.size(); m++)
                {
                    QobuzItem item = playlists.get(m);
                    if ((item instanceof QobuzTrack))
                    {
                        QobuzTrack track = (QobuzTrack) item;
                        if (m == k) {
                            track.selected = true;
                        } else {
                            track.selected = false;
                        }
                        playlists.set(m, track);
                    }
                }
                playlistAdapter.setItems(playlists);
                playlistAdapter.notifyDataSetChanged();
            }
            else if (str.equals("Remove_Item"))
            {
                // Removes by the position captured when the delete dialog opened, then clears all
                // selections. If the list is now empty, the empty hint is shown instead.
                int i = data.getInt("Curr_Index");
                playlists.remove(i);
                if ((playlists != null) && (playlists.size() > 0))
                {
                    showEmptyView(false);
                    for (int j = 0; j < playlists.size(); j++)
                    {
                        QobuzItem item = playlists.get(j);
                        if ((item instanceof QobuzTrack))
                        {
                            QobuzTrack track = (QobuzTrack) item;
                            track.selected = false;
                            playlists.set(j, track);
                        }
                    }
                    playlistAdapter.setItems(playlists);
                    playlistAdapter.notifyDataSetChanged();
                }
                else
                {
                    showEmptyView(true);
                    playlistAdapter.setItems(playlists);
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if (str.equals("Refresh"))
            {
                // Curr_Index is sent with this message but not read; every selection is cleared.
                for (int n = 0; n < playlists.size(); n++)
                {
                    QobuzItem item = playlists.get(n);
                    if ((item instanceof QobuzTrack))
                    {
                        QobuzTrack track = (QobuzTrack) item;
                        track.selected = false;
                        playlists.set(n, track);
                    }
                }
                playlistAdapter.setItems(playlists);
                playlistAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Flipped by both the more and finish buttons; the Edit handler branch reads it to decide
     * which button to show.
     */
    private boolean editMode = false;
    MessageDialog deleteDialog = null;
    /**
     * onSuccess hides the progress indicator right away, then posts the list swap to the handler
     * so that the adapter and the grid's refresh spinner are updated there.
     */
    QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback()
    {
        @Override
        public void onSuccess(final List<QobuzItem> list)
        {
            WAApplication.instance.showProgress(getActivity(), false, null);
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playlists = list;
                        if ((playlists != null) && (playlists.size() > 0)) {
                            showEmptyView(false);
                        } else {
                            showEmptyView(true);
                        }
                        playlistAdapter.setItems(playlists);
                        playlistAdapter.notifyDataSetChanged();
                        gridView.onRefreshComplete();
                    }
                });
            }
        }

        @Override
        public void onError(Throwable throwable, int code)
        {
            // A failed load keeps any list already shown and redisplays it. The empty hint appears
            // only when nothing has been loaded yet. Both paths stop the refresh spinner and the
            // progress indicator.
            if ((playlists == null) || (playlists.size() == 0)) {
                showEmptyView(true);
            } else {
                showEmptyView(false);
                playlistAdapter.setItems(playlists);
                playlistAdapter.notifyDataSetChanged();
            }
            gridView.onRefreshComplete();
            WAApplication.instance.showProgress(getActivity(), false, null);
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Same once-only build as other Qobuz pages. A recreated view reuses contentView and does
        // not reload.
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.frag_qobuz_option_playlist, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return this.contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplied on every resume. -1 is the ARGB int 0xFFFFFFFF, so the loading text is opaque
        // white.
        this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        this.gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        ((GridView)this.gridView.getRefreshableView()).setScrollingCacheEnabled(false);
    }

    @Override
    public void initPageViews()
    {
        this.resources = WAApplication.instance.getResources();
        this.titleView = ((TextView)this.contentView.findViewById(R.id.vtitle));
        this.backButton = ((Button)this.contentView.findViewById(R.id.vback));
        this.moreButton = ((Button)this.contentView.findViewById(R.id.vmore));
        this.finishButton = ((TextView)this.contentView.findViewById(R.id.vfinish));
        this.container = ((RelativeLayout)this.contentView.findViewById(R.id.container));
        this.infoLayout = ((RelativeLayout)this.contentView.findViewById(R.id.vinfolayout));
        this.emptyHintView = ((TextView)this.contentView.findViewById(R.id.vemptyHint));
        this.gridView = ((PTRGridView)this.contentView.findViewById(R.id.vgrid));
        this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        this.gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        ((GridView)this.gridView.getRefreshableView()).setScrollingCacheEnabled(false);
        initPageView(this.contentView);
        this.moreButton.setVisibility(View.VISIBLE);
        this.moreButton.setBackgroundResource(R.drawable.selector_icon_edit);
        this.titleView.setText(StringResources.getString("qobuz_Playlists").toUpperCase());
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The adapter must exist before bindPageListeners runs, because that method attaches its
        // select, delete and refresh listeners to it.
        this.playlistAdapter = new PlaylistAdapter(getActivity(), this);
        this.gridView.setAdapter(this.playlistAdapter);
        // On the first build playlists is null, so a load always starts here.
        if ((this.playlists == null) || (this.playlists.size() <= 0)) {
            loadPlaylists();
        }
    }

    @Override
    public void bindPageListeners()
    {
        super.bindPageListeners();
        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        this.moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The more button is only visible outside edit mode, so it flips editMode to true
                // and switches the grid to a single column. The Edit message then swaps the header
                // buttons.
                editMode = (!editMode);
                if (editMode)
                {
                    playlistAdapter.setEditMode(true);
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    ((GridView)gridView.getRefreshableView()).setNumColumns(1);
                    gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
                    ((GridView)gridView.getRefreshableView()).setScrollingCacheEnabled(false);
                }
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Key", "Edit");
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
        this.finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Leaving edit mode restores two columns and turns off the adapter's edit mode
                // before the header buttons are swapped back.
                editMode = (!editMode);
                if (!editMode)
                {
                    playlistAdapter.setEditMode(false);
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    ((GridView)gridView.getRefreshableView()).setNumColumns(2);
                    gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
                    ((GridView)gridView.getRefreshableView()).setScrollingCacheEnabled(false);
                }
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Key", "Edit");
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
        // Row taps in the adapter become Del_Status messages, which mark just that row.
        this.playlistAdapter.setOnSelectListener(new PlaylistAdapter.OnSelectListener()
        {
            @Override
            public void onSelect(int position)
            {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Key", "Del_Status");
                bundle.putInt("Curr_Index", position);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
        // Deletion always goes through the confirmation dialog; nothing is removed until its
        // option button is pressed.
        this.playlistAdapter.setOnDeleteListener(new PlaylistAdapter.OnDeleteListener()
        {
            @Override
            public void onDelete(int position) {
                showDeleteDialog(position);
            }
        });
        this.playlistAdapter.setOnRefreshListener(new PlaylistAdapter.OnRefreshListener() {
            @Override
            public void onRefresh(int position) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Key", "Refresh");
                bundle.putInt("Curr_Index", position);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
        // Only pulling up from the end reloads, and it reloads the whole list through
        // loadPlaylists. The pull-down callback is empty.
        this.gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {}

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadPlaylists();
            }
        });
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before the detail page opens, so a delete event from that
                // page removes the matching row.
                selectedIndex = position;
                QobuzPlaylistDetailFragment detailFragment = new QobuzPlaylistDetailFragment();
                detailFragment.setPlaylist((QobuzTrack) playlists.get(position), false);
                QobuzBaseFragment.replaceFragment(getActivity(), R.id.vfrag, detailFragment, true);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
    }

    private void showDeleteDialog(int position) {
        // Any delete dialog still showing is dismissed first, so only one exists at a time.
        if ((this.deleteDialog != null) && (this.deleteDialog.isShowing()))
        {
            this.deleteDialog.dismiss();
            this.deleteDialog = null;
        }
        // The playlist and position are captured as finals so the listener acts on the row the
        // user tapped, even after the dialog is shown.
        final QobuzTrack playlist = (QobuzTrack) this.playlists.get(position);
        final int i = position;
        this.deleteDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        this.deleteDialog.show();
        this.deleteDialog.setTitle(StringResources.getString("qobuz_Please_note"));
        this.deleteDialog.setMessage(StringResources.getString("qobuz_Are_you_sure_want_to_delete_this_playlist_"));
        this.deleteDialog.setCancelTextAndColor(StringResources.getString("qobuz_Cancel"), ThemeColors.activeAccent);
        this.deleteDialog.setOptionTextAndColor(StringResources.getString("qobuz_Delete"), ThemeColors.activeAccent);
        this.deleteDialog.setTwoButtonMode(true);
        this.deleteDialog.setCanceledOnTouchOutside(false);
        this.deleteDialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }

            @Override
            public void onOption() {
                deleteDialog.dismiss();
                // Playlists listed in the user's state are deleted, others are only removed
                if (PlayerManager.getInstance().getState().playlistIds.contains(playlist.playlistKey)) {
                    deleteItemFromServer(i);
                } else {
                    removeItemFromServer(i);
                }
            }
        });
    }

    /**
     * Calls QobuzApi.removeItem with the playlist's playlistId and, on success, sends Remove_Item
     * for the same position. A failure leaves the list unchanged, and no progress indicator is
     * shown on this path.
     */
    private void removeItemFromServer(final int position) {
        QobuzItem item = this.playlists.get(position);
        if ((item instanceof QobuzTrack)) {
            QobuzApi.removeItem(((QobuzTrack)item).playlistId, new QobuzApi.QobuzApiCallback()
            {
                @Override
                public void onSuccess(List<QobuzItem> list)
                {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Key", "Remove_Item");
                    bundle.putInt("Curr_Index", position);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }

                @Override
                public void onError(Throwable throwable, int code) {}
            });
        }
    }

    /**
     * Shows a progress indicator and hides it on both success and failure. Only success sends
     * Remove_Item, so a failed delete leaves the row in place.
     */
    private void deleteItemFromServer(final int position) {
        QobuzItem item = this.playlists.get(position);
        if ((item instanceof QobuzTrack)) {
            QobuzTrack playlist = (QobuzTrack)item;
            WAApplication.instance.showProgress(getActivity(), true, StringResources.getString("qobuz_Please_wait"));
            QobuzApi.deleteItem(playlist.playlistId, new QobuzApi.QobuzApiCallback()
            {
                @Override
                public void onSuccess(List<QobuzItem> list) {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Key", "Remove_Item");
                    bundle.putInt("Curr_Index", position);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }

                @Override
                public void onError(Throwable throwable, int code)
                {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                }
            });
        }
    }

    /**
     * Hides the empty hint and shows a progress indicator, which loadCallback hides again on
     * success or error.
     */
    private void loadPlaylists()
    {
        showEmptyView(false);
        WAApplication.instance.showProgress(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.loadPlaylists(false, this.loadCallback);
    }

    /**
     * When shown, the hint uses the global none_search string from resources; hiding uses GONE, so
     * the layout takes no space.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            this.infoLayout.setVisibility(View.VISIBLE);
            String str = this.resources.getString(R.string.global_none_search);
            this.emptyHintView.setText(str);
        } else {
            this.infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // A playlist rename triggers a full reload. A delete event removes the entry at
        // selectedIndex, but only when handler and adapter exist and the list is non-empty, and
        // then posts an adapter refresh.
        super.update(observable, data);
        if ((data instanceof FilterEvent)) {
            FilterEvent event = (FilterEvent)data;
            if (event.getEventType() == QobuzEventType.Type_Edit_Playlist_Name) {
                loadPlaylists();
            }
            else if ((event.getEventType() == QobuzEventType.Type_Delete_Playlist) &&
                    (this.handler != null) && (this.playlistAdapter != null)) {
                if ((this.playlists != null) && (this.playlists.size() > 0)) {
                    this.playlists.remove(this.selectedIndex);
                }
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playlistAdapter.setItems(playlists);
                        playlistAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
