package com.galsaza.view.pagesmsccontent.easylink.yz_easylink;

import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

/**
 * Base of the YZ link steps (LinkStep.LINK_YZ_*): a setup step.
 */
public class YZLinkBaseFragment extends LinkStepFragment {
}
