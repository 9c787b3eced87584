/*
 * Builds a vertical layout with a header row of tabCount equal-width text tabs above a content
 * area that holds one FrameLayout per tab. Clicking tab j gives it its pressed background and the
 * others their status backgrounds. It then shows frame j, hides the rest and finally notifies the
 * listener. Background resource IDs are stored per tab index in maps that the setters fill and the
 * selection code reads. Until the first click, every frame is visible and no tab is marked.
 */
package com.views.view.tabframe;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.util.HashMap;
import java.util.Map;

public class TabFramelayout extends LinearLayout {
	
	 OnTabChangedListener onTabChangedListener; 
	 FrameLayout[] vtabFrames;
	 LinearLayout vtabcontent;
	 LinearLayout vtabheader;
	 TextView[] vtabs;
	 /**
	  * Fixed at 3, which matches the three colours in init. A larger count would run past that
	  * array.
	  */
	 int tabCount = 3;
	    
    /**
     * All three maps are keyed by tab index. Only the status and pressed maps are filled in init.
     */
    Map<Integer, Integer> tabFoucusedRes = new HashMap<Integer, Integer>();
	Map<Integer, Integer> tabPressedRes = new HashMap<Integer, Integer>();
	Map<Integer, Integer> tabStatusRes = new HashMap<Integer, Integer>();
	    
	public interface OnTabChangedListener {
		public void onTabSelected(int index);
	}
		
	public TabFramelayout(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs, defStyle);  
		init(context);
	}
		
	public TabFramelayout(Context context, AttributeSet attrs){
		this(context,attrs,0);  
	}
		
	public TabFramelayout(Context context){
		this(context,null);  
	}
		
	// Header above content: the layout is always vertical
	@Override
	public void setOrientation(int orientation) {
		super.setOrientation(VERTICAL);
	}
		
	private void init(Context context) {
	    int n = tabCount;
	    vtabheader = new LinearLayout(context);
	    // With a weight sum of 3 and each tab at weight 1 and width 0, each tab takes one third of
	    // the header width.
	    vtabheader.setWeightSum(n*1.0f);
	    vtabheader.setOrientation(HORIZONTAL);
	    vtabheader.setBackgroundColor(0xFFCCCCCC);
	    vtabs = new TextView[n];
	    vtabFrames = new FrameLayout[n];
	    
	    setOrientation(VERTICAL);
	      
	    int[] vcolors = new int[3];
	    vcolors[0] = 0xFF888888;
	    vcolors[1] = 0xFFFFFF00;
	    vcolors[2] = 0xFF00FF00;
	      
	    for(int i = 0; i < n; i++) {
	    	vtabs[i] = new TextView(context);
	    	// The tab height is 100 raw pixels.
	    	LayoutParams lp = new LayoutParams(0, 100);
	    	lp.weight = 1.0f;
	    	vtabheader.addView(vtabs[i],lp);
	    	vtabs[i].setTextColor(Color.RED);
	    	// Every tab starts with the same text and the same pair of backgrounds until a caller
	    	// changes them.
	    	setTabText(i, R.string.volume_ling);
		    setTabStatusRes(i, R.drawable.abs_dialog_btn_selector);
		    setTabPressedRes(i, R.drawable.abs_dialog_btn_press);
	    }
	    addView(vtabheader);
	    // The same MATCH_PARENT params are used for the content area and for each frame.
	    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    vtabcontent = new LinearLayout(context); 
	    vtabcontent.setBackgroundColor(0xFFFF00FF);
	    addView(vtabcontent,lp);
        for(int i = 0; i < n; i++) {
        	vtabFrames[i] = new FrameLayout(context);
        	vtabcontent.addView(vtabFrames[i],lp);
        	vtabFrames[i].setBackgroundColor(vcolors[i]);
        }
       
        for(int i = 0; i < n; i++) {
        	// The loop index is copied into a final variable so each click listener keeps its own
        	// tab number.
        	final int j = i;
        	vtabs[j].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Backgrounds and frame visibility are updated before the listener runs, so
					// the listener sees the new state.
					selectTabAtIndex(j);
					showTabFrameAtIndex(j);
					
					if(onTabChangedListener != null) {
						onTabChangedListener.onTabSelected(j);
					}
				}
			});
        }
		
        invalidate();
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
		
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
		
    private boolean isValidIndex(int i) {
    	return i >= 0 && i < tabCount;
    }
        
    private boolean isValidResID(int resID) {
    	return resID > 0;
    }
    
    int getTabFocusedResID(int index) {
    	// Unboxing a missing entry throws a NullPointerException, and init never sets focused
    	// resources, so setTabFocusedRes must come first for that index.
    	return tabFoucusedRes.get(index);
    }
    
    int getTabPressedResID(int index) {
    	return tabPressedRes.get(index);
    }
        
    int getTabStatusResID(int index) {
    	return tabStatusRes.get(index);
    }
        
    /**
     * An index outside 0 to tabCount-1 is silently ignored, and the same instance is returned for
     * chaining.
     */
    TabFramelayout setTabFocusedRes(int index, int resID) {
    	if(isValidIndex(index)) {
        	tabFoucusedRes.put(index,resID);
    	}
    	return this;
    }
        
    TabFramelayout setTabPressedRes(int index, int resID) {
    	if(isValidIndex(index)) {
        	tabPressedRes.put(index,resID);
    	}
    	return this;
    }

    TabFramelayout setTabStatusRes(int index, int resID) {
    	if(isValidIndex(index)) {
        	tabStatusRes.put(index,resID);
    	}
    	return this;
    }
        
    TextView getTabViewAtIndex(int index) {
		// There is no bounds check here, so an invalid index throws. The setTabText methods check
		// the index before calling.
		return vtabs[index];
	}
        
    TabFramelayout setTabText(int index, int strResId) {
    	if(isValidIndex(index)) {
    		TextView tv = getTabViewAtIndex(index);
    		tv.setText(strResId);
    	}    	
    	return this;
    }
    
    TabFramelayout setTabText(int index, String s) {
    	if(isValidIndex(index)) {
    		TextView tv = getTabViewAtIndex(index);
    		tv.setText(s);
    	}   	
    	return this;
    }
       
    int getTabCount() {
    	return tabCount;
    }
        
    /**
     * An invalid index leaves every frame unchanged. Otherwise the chosen frame becomes VISIBLE
     * and every other visible frame becomes GONE, and visibility is only set when it differs.
     */
    private TabFramelayout showTabFrameAtIndex(int index) {
    	if(isValidIndex(index)) {
    		FrameLayout tabFrame = vtabFrames[index];
    		if(tabFrame.getVisibility() != View.VISIBLE) {
    			tabFrame.setVisibility(View.VISIBLE);
    		}
    		
    	    int n = getTabCount();
    		for(int i = 0; i < n; i++) {
    			if(i != index) {
    				tabFrame = vtabFrames[i];
    		    		if(tabFrame.getVisibility() == View.VISIBLE) {
    		    			tabFrame.setVisibility(View.GONE);
    		    		}
    			}
   		}
    	}
		
    	return this;
    }
        
	private TabFramelayout selectTabAtIndex(int index) {
		if(isValidIndex(index)) {
			int n = getTabCount();
			for(int j = 0; j < n; j++) {
				if(j != index) {
					// Relies on init having stored a status resource for every index, so the
					// unboxing never meets null.
					vtabs[j].setBackgroundResource(getTabStatusResID(j));
				}
			}	
			int pressedResID = getTabPressedResID(index);
			vtabs[index].setBackgroundResource(pressedResID);
			
		}
		
		return this;
	}
        
	public void setOnTabChangedListener(OnTabChangedListener listener) {
		this.onTabChangedListener = listener;
	}
    
}
