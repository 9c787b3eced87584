/*
 * Shows an artist biography that arrives in the launching intent as a serialized Artist under the
 * key "BiographyActivity". onCreate inflates the layout and then calls loadViews, setBackListener
 * and initData in that order. loadViews binds the views, sets the upper-cased title, hides the
 * more button and fills the text view. The on-screen back button finishes the activity, while the
 * hardware back key is swallowed.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.artist.Artist;
import com.galsaza.view.header.HeaderPageInitializer;
import com.galsaza.view.header.PageView;

public class BiographyActivity extends Activity implements PageView {
	private TextView contentTextView = null;
	private Button backButton = null;
	private Button moreButton;
	private TextView titleView = null;
	private Resources resources = null;
	/**
	 * The empty Artist is replaced in loadViews by the intent extra, which is null when the extra
	 * is absent.
	 */
	private Artist biography = new Artist();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_biography);
		// loadViews must run before setBackListener, because it assigns backButton, which the
		// listener is attached to.
		loadViews();
		setBackListener();
		initData();
	}

	@Override
	public void initPageView(View page) {
		PageView pv = new HeaderPageInitializer();
		if (pv != null)
			pv.initPageView(page);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public void loadViews() {
		resources = WAApplication.instance.getResources();
		biography = (Artist) getIntent().getSerializableExtra("BiographyActivity");
		contentTextView = (TextView) findViewById(R.id.vtxt1);
		backButton = (Button) this.findViewById(R.id.vback);
		moreButton = (Button) this.findViewById(R.id.vmore);
		titleView = (TextView) this.findViewById(R.id.vtitle);
		this.initPageView(findViewById(R.id.vcontent));
		moreButton.setVisibility(View.INVISIBLE);
		titleView.setText(StringResources.getString("qobuz_Biography").toUpperCase());
		
		// Falls back to an empty string when either the artist or its biography text is null, so
		// setText never receives null.
		String txt = biography == null?"":biography.biographyText == null?"":biography.biographyText;
		contentTextView.setText(txt);
	}

	public void setBackListener() {
		backButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	public void initData() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回 按键，有些时候我们不想让用户按返回键时直接关闭
		// 整个Activity,这时候只要覆写onKeyDown方法就可以做到这一点.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning here skips super.onKeyDown, so the default back handling never starts and
			// only the on-screen button closes the page.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
