/*
 * Base class for Qobuz list pages, built on PresetPageFragment. It gives subclasses a replace
 * helper with slide animations and re-applies pull-to-refresh modes on every resume. appendTrack
 * adds the song chosen in optionsPopup to the current device queue: it checks the device source
 * mode, skips the song that is playing, fetches the queue into queueSongs, removes any matching
 * entry and then appends the song. Login-status events show a logout dialog that leads to the
 * login page. Enter animations report their end through onFragAnimationEnd.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.LoginStatus;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.Map;
import java.util.Observable;

/**
 * 功能：为了方便子fragment继承添加歌曲到当前的歌单
 * 
 */
public class QobuzBaseFragment extends PresetPageFragment {
	/**
	 * Bound to the looper of the thread that constructs the fragment; failure callbacks post their
	 * UI work through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Assigned in onCreate, so the toast texts in appendTrack rely on onCreate having run.
	 */
	private Resources baseResources;

	protected PTRGridView gridView;
	protected PTRListView listView;
	/**
	 * Subclasses set this to false to keep their own list pull mode, because updateRefreshModes only switches
	 * listView to BOTH when it is true.
	 */
	public boolean scrollEnabled = true;
	// 为true时跳过下一次登出提示
	public static boolean skipLoginNotice = false;
	/**
	 * The one instance passed to every appendToQueue call made by this fragment.
	 */
	public org.teleal.cling.support.c.a.b.e.PlaylistHeader appendTask = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();

	@Override
	public void initPageView(View page) {
		super.initPageView(page);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, after subclasses have created listView or gridView in onCreateView.
		this.updateRefreshModes();
	}

	/**
	 * Does nothing when the activity or its fragment manager is null. With stack true the back key
	 * returns to the previous fragment. commitAllowingStateLoss allows a commit after state is
	 * saved, at the cost of the change being lost if the activity is restored.
	 */
	public static void replaceFragment(FragmentActivity activity, int id, Fragment frag, boolean stack) {
		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction transaction = fm.beginTransaction();
				// Enter, exit, pop-enter and pop-exit animations, in that order.
				transaction.setCustomAnimations(R.anim.frag_left_in, R.anim.frag_left_out, R.anim.frag_right_in, R.anim.frag_right_out);
				if (transaction != null) {
					transaction.replace(id, frag);
					if (stack) {
						transaction.addToBackStack(null);
					}
					transaction.commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * The grid is always set to BOTH, while the list is set only when scrollEnabled is true.
	 */
	private void updateRefreshModes() {
		if (gridView != null) {
			gridView.setMode(PullToRefreshBase.Mode.BOTH);
			gridView.setJustScrolling(true);
		}
		if (listView != null && scrollEnabled) {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			listView.setJustScrolling(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Resources are taken from the application instance before super.onCreate runs.
		baseResources = WAApplication.instance.getResources();
		super.onCreate(savedInstanceState);
	}


	/**
	 * Disabled options are ignored with no feedback.
	 */
	public void appendTrack(final SongOption item) {
		if (item.enabled) {

			// The song to add is the one at the popup's selected position.
			final AlbumInfo selectedAlbum = optionsPopup.songs.get(optionsPopup.selectedPosition);
			DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
			// The device qualifies only when its source mode contains one of the two song-list
			// markers; a null device or any other source mode ends with the unable-to-append
			// toast.
			boolean isDeviceAvailable = selectedDevice != null
					&& (selectedDevice.playStatus.getSourceMode().contains("SONGLIST-NETWORK")
							|| selectedDevice.playStatus.getSourceMode().contains("SONGLIST-LOCAL"));
			if (isDeviceAvailable) {
				AlbumInfo playingAlbum = WAApplication.instance.currentDevice.playStatus.getCurrentItem();
				// The playing item matches on title, album and artist; adding the song that is
				// playing only shows a toast.
				boolean isEqual = playingAlbum.title.equals(selectedAlbum.title)
						&& playingAlbum.album.equals(selectedAlbum.album)
						&& playingAlbum.artist.equals(selectedAlbum.artist);
				if (isEqual) {
					WAApplication.instance.showToast(getActivity(), true, baseResources.getString(R.string.txt_msg_play_current));
					return;
				} else {
					// Every later success and failure path hides this loading indicator again.
					WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Please_wait"));
					PlaybackService.getQueue(new DeviceChannel.PlaybackListener() {

						@Override
						public void onSuccess(org.teleal.cling.support.c.a.b.b.SpeakerQueue content) {
							boolean isEqual1 = false;
							int index = 0;
							if (queueSongs != null) {
								// queueSongs is rebuilt from the fetched queue, so it mirrors the
								// device queue.
								queueSongs.clear();
							}

							for (int i = 0, j = content.tracks.size(); i < j; i++) {
								AlbumInfo item = content.tracks.get(i);
								queueSongs.add(item);
							}
							// With an empty queue nothing matches, so the song is appended at 1.
							if (queueSongs != null) {
								// index is 1-based. For example, with queue [X, Y] and the
								// selected song equal to Y, the loop breaks at index 2 and
								// removeFromQueue(2, 2) runs. Matching here also accepts an equal
								// creator in place of an equal artist.
								for (index = 1; index <= queueSongs.size(); index++) {
									AlbumInfo playingAlbum1 = queueSongs.get(index - 1);
									isEqual1 = playingAlbum1.title.equals(selectedAlbum.title)
											&& playingAlbum1.album.equals(selectedAlbum.album)
											&& (playingAlbum1.artist.equals(selectedAlbum.artist)
													|| playingAlbum1.creator.equals(selectedAlbum.creator));
									if (isEqual1) {
										break;
									}
								}

								if (isEqual1) {
									// Removing the match before appending moves an existing entry
									// instead of duplicating it; the append uses the same
									// arguments as the no-match branch.
									PlaybackService.removeFromQueue(index, index, new DlnaCallback() {

										@Override
										public void onSuccess(Map result) {
											PlaybackService.appendToQueue(appendTask, selectedAlbum, 1, new DlnaCallback() {

												@Override
												public void onSuccess(Map map) {
													WAApplication.instance.showLoading(getActivity(), false, null);
													WAApplication.instance.showToast(getActivity(), true,
															baseResources.getString(R.string.txt_msg_append_success));
												}

												@Override
												public void onFailure(Throwable throwable) {
													WAApplication.instance.showLoading(getActivity(), false, null);
													WAApplication.instance.showToast(getActivity(), true,
															baseResources.getString(R.string.txt_msg_append_failed));
												}

											});
										}

										@Override
										public void onFailure(Throwable error) {
											// Posted so the dialog and toast calls run on the
											// handler's thread.
											handler.post(new Runnable() {
												@Override
												public void run() {
													WAApplication.instance.showLoading(getActivity(), false, null);
													WAApplication.instance.showToast(getActivity(), true,
															baseResources.getString(R.string.txt_msg_append_failed));
												}
											});
										}
									});
								} else {
									PlaybackService.appendToQueue(appendTask, selectedAlbum, 1, new DlnaCallback() {

										@Override
										public void onSuccess(Map map) {
											WAApplication.instance.showLoading(getActivity(), false, null);
											WAApplication.instance.showToast(getActivity(), true,
													baseResources.getString(R.string.txt_msg_append_success));
										}

										@Override
										public void onFailure(Throwable throwable) {
											WAApplication.instance.showLoading(getActivity(), false, null);
											WAApplication.instance.showToast(getActivity(), true,
													baseResources.getString(R.string.txt_msg_append_failed));
										}

									});
								}
							}
						}

						@Override
						public void onFailure(Throwable error) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									WAApplication.instance.showLoading(getActivity(), false, null);
									WAApplication.instance.showToast(getActivity(), true,
											baseResources.getString(R.string.txt_msg_append_failed));
								}
							});
						}

					});
				}
			} else {
				WAApplication.instance.showToast(getActivity(), true, baseResources.getString(R.string.txt_msg_unable_append));
			}
		}
	}
	
	/**
	 * Only FilterEvents of type Type_Login_Status are handled; every other argument is left to the
	 * superclass.
	 */
	@Override
	public void update(Observable o, Object arg) {
		super.update(o, arg);
		if (arg instanceof FilterEvent) {
			FilterEvent event = (FilterEvent)arg;
			QobuzEventType eventType = event.getType();
			if (eventType == QobuzEventType.Type_Login_Status) {
				LoginStatus status = event.getStatus();
				// The flag is consumed by the next login-status event whatever its status. For
				// example, with the flag true a logged-out event shows nothing and clears the
				// flag; the following logged-out event shows the dialog.
				if (skipLoginNotice) {
					skipLoginNotice = false;
					return;
				} else {
					if (status.loggedIn == false) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showLogoutDialog();
							}
	
						});
						return;
					}
				}
				
			}
		}
	}
	
	/**
	 * Shows the dialog with an empty title and one confirm button.
	 */
	private void showLogoutDialog() {
		QobuzDialogUtil.showDialog(getActivity(), "",
				StringResources.getString("qobuz_Qobuz_account_has_logout"),
				StringResources.getString("qobuz_I_got_it"), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cast throws unless getActivity() returns a MusicContentPagersActivity. After
						// it, the login page replaces the content in R.id.vfrag.
						QobuzDialogUtil.dismissDialog();
						((MusicContentPagersActivity) getActivity()).resetContent();
						// Replaces the page with a login page without adding it to the back stack.
						QobuzLoginFragment frag = new QobuzLoginFragment();
						FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, frag,
								false);
					}
				});
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// With no animation requested the default applies, and onFragAnimationEnd is not called
		// from here.
		if (nextAnim == 0) {
			return super.onCreateAnimation(transit, enter, nextAnim);
		} else {
			Animation an = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			// Exit animations, and an animation that failed to load, are returned without a
			// listener, so only enter animations trigger onFragAnimationEnd.
			if (!enter || an == null) {
				return an;
			} else {
				an.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						onFragAnimationEnd();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				return an;
			}
		}
	}

	/**
	 * Empty by default; subclasses override it to act once their enter animation has finished.
	 */
	protected void onFragAnimationEnd() {
		
	}
}
