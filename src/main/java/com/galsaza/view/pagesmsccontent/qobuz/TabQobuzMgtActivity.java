/*
 * Hosts the add-to-playlist page. onCreate reads a serialized AlbumInfo and a serialized track
 * list from the intent, gives them to a new AddToPlaylistFragment as its playlist and songs, and
 * adds the fragment into the add frame. The hardware back key is swallowed.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.galsaza.Creative.R;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.AddToPlaylistFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabQobuzMgtActivity extends FragmentActivity {
	private AlbumInfo dataItem = null;
	/**
	 * The empty list is replaced in onCreate by the intent extra, which is null when the extra is
	 * absent.
	 */
	private List<QobuzItem> tracks = new ArrayList<QobuzItem>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.act_tabqobuz_add2playlist);
		dataItem =(AlbumInfo)getIntent().getSerializableExtra("TabQobuzMgtActivity_data_item");
		tracks = (List<QobuzItem>) getIntent().getSerializableExtra("TabQobuzMgtActivity_tracks");
		AddToPlaylistFragment atf = new AddToPlaylistFragment();
		atf.setPlaylist(dataItem);
		atf.setSongs(tracks);
		// atf is still strongly referenced here, so get() returns it and the effect is the same as
		// passing atf directly.
		FragmentUtils.addFragment(this, R.id.vfrag_add_frame, new WeakReference<Fragment>(atf).get(), false);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回 按键，有些时候我们不想让用户按返回键时直接关闭
		// 整个Activity,这时候只要覆写onKeyDown方法就可以做到这一点.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Skipping super.onKeyDown keeps the hardware back key from closing the activity.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
