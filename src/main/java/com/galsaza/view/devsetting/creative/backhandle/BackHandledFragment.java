/*
 * Base fragment that insists its hosting activity implements BackHandleInterface and hands itself
 * to that activity through registerHandler each time it resumes.
 */
package com.galsaza.view.devsetting.creative.backhandle;

import android.os.Bundle;

import com.galsaza.view.devsetting.creative.lighting.LightingBaseFragment;

public abstract class BackHandledFragment extends LightingBaseFragment {
	protected BackHandleInterface backHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failing in onCreate when the host lacks the interface means onResume can use backHandler
        // with no null check.
        if (getActivity() instanceof BackHandleInterface) {
            this.backHandler = (BackHandleInterface) getActivity();
        } else {
            throw new ClassCastException("Hosting Activity must implement BackHandleInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.backHandler.registerHandler(this);
    }
    /**
     * 需要进行检测的Fragment要重载这个方法
     *
     * @return 表示Fragment是否处理了返回事件， 如果true, Activity不对改事件进行处理
     *          如果false， Activity将会处理该事件
     */
    public abstract boolean handleBackPressed();
}
