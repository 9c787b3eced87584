/*
 * A fragment that adds nothing of its own at creation and builds no view. Its nested span subclass
 * keeps linked text from being underlined.
 */
package com.galsaza.view.pagesmsccontent.easylink.yz_easylink;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragEasyYZLinkPwd extends YZLinkBaseFragment {

    class NoUnderlineSpan extends UnderlineSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // Leaves the paint unchanged so no underline is drawn.
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without any view hierarchy.
        return null;
    }
}
