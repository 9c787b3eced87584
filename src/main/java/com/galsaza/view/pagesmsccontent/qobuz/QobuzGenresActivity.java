/*
 * Hosts the genres page. onCreate reads an int genre type from the intent, defaulting to 0, passes
 * it to a new QobuzGenresFragment and adds that fragment into the genre frame. The hardware back
 * key is swallowed.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.genres.QobuzGenresFragment;

public class QobuzGenresActivity extends FragmentActivity {
	private int genreType = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.act_qobuz_genres);
		QobuzGenresFragment frag = new QobuzGenresFragment();
		genreType = getIntent().getIntExtra("QobuzGenresActivity genre type", 0);
		frag.setGenreType(genreType);
		FragmentUtils.addFragment(this, R.id.vfrag_genre_frame, frag, false);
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
