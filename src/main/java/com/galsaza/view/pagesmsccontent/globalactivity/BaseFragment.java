package com.galsaza.view.pagesmsccontent.globalactivity;

import android.support.v4.app.Fragment;

/**
 * Base of the pages FragGlobalActivity shows.
 */
public class BaseFragment extends Fragment {
}
