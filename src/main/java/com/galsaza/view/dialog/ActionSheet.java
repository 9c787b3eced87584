package com.galsaza.view.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galsaza.Creative.R;
import com.galsaza.adapter.SongOptionAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.SongOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheet of a song's options, shown at the bottom of the screen: the checked options of the
 * list it is given, one row each. It keeps the songs of the list the song was picked from and
 * the picked position (songs, selectedPosition). A tap on an enabled row hands its index among
 * the shown rows and those rows to the listener; dismissing it otherwise tells the cancel
 * listener.
 */
public class ActionSheet extends PopupWindow {

    public interface OnActionItemSelectedListener {
        void onItemSelected(int selectedItem, List<SongOption> items);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
    public int selectedPosition = 0;

    private final SongOptionAdapter adapter;
    private final List<SongOption> shown = new ArrayList<SongOption>();
    private OnActionItemSelectedListener itemListener;
    private OnCancelListener cancelListener;
    private boolean chosen = false;

    public ActionSheet(Context context) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.dlg_song_options, null);
        ListView list = (ListView) root.findViewById(R.id.vlist);
        adapter = new SongOptionAdapter(context);
        adapter.setOptions(shown);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!shown.get(position).enabled) {
                    return;
                }
                chosen = true;
                if (itemListener != null) {
                    itemListener.onItemSelected(position, new ArrayList<SongOption>(shown));
                }
            }
        });
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!chosen && cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
    }

    /** The songs of the list and the position of the one the options are for. */
    public void setSongs(List<AlbumInfo> songs, int position) {
        this.songs = songs == null ? new ArrayList<AlbumInfo>() : songs;
        this.selectedPosition = position;
    }

    /** The options; the checked ones show. */
    public void setOptions(List<SongOption> options) {
        shown.clear();
        if (options != null) {
            for (SongOption option : options) {
                if (option.checked) {
                    shown.add(option);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setItems(List<SongOption> options) {
        setOptions(options);
    }

    public void setOnActionItemSelectedListener(OnActionItemSelectedListener listener) {
        this.itemListener = listener;
    }

    public void setOnItemSelectedListener(OnActionItemSelectedListener listener) {
        setOnActionItemSelectedListener(listener);
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        chosen = false;
        super.showAtLocation(parent, gravity, x, y);
    }
}
