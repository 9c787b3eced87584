/*
 * Base class for the steps of the device-add flow hosted by LinkDeviceAddActivity. Subclasses
 * inflate a layout that contains the shared step views (prev and next buttons, a title and a
 * bottom bar) and pass its root view to these helpers to set text, color, visibility and
 * background. bindStepButtons routes the two buttons to the onPrev and onNext hooks. The hook
 * methods are empty here and each step overrides the ones it needs; the back key goes to onPrev
 * unless a step returns false from handlesBackPress. The remaining helpers move between steps or
 * remove the Wi-Fi configuration for the activity's stored scan result.
 */
package com.galsaza.view.pagesmsccontent.easylink.setup;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.WifiConfigManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;

public class LinkStepFragment extends Fragment{
	public static String modelName = "NOVA";
	/**
	 * Created on first use in deleteWifiConfig and reused after that.
	 */
	WifiConfigManager wifiConfigManager = null;
	
	public void setPrevText(View view, String text)
	{
	   	 // There is no null check, so the layout passed in must contain veasy_link_prev or this
	   	 // throws NullPointerException; setNextText has the same requirement for veasy_link_next.
	   	 Button prevBtn = ((Button) view
	                .findViewById(R.id.veasy_link_prev));
	   	prevBtn.setText(text);
	}
	public void setNextText(View view, String text)
	{
	   	 Button nextbtn = ((Button) view
	                .findViewById(R.id.veasy_link_next));
	   	nextbtn.setText(text);
	}
	
	public void setTitleText(View view, String text)
	{
	   	 TextView vtitled = ((TextView) view
	                .findViewById(R.id.vtxt_title));
	   	 // Unlike the button setters, this accepts a layout without the title view and leaves it
	   	 // unchanged.
	   	 if(vtitled!=null)
	   		vtitled.setText(text);
	}
	public void setTitleColor(View view, int color)
	{
	   	 TextView vtitled = ((TextView) view
	                .findViewById(R.id.vtxt_title));
	   	 if(vtitled!=null)
	   		vtitled.setTextColor(color);
	}
	
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void bindStepButtons(final View rootView){
        // Moving the header needs measured sizes, so it waits for the first global layout; the
        // listener removes itself first, so translateHeaderMenu runs once and not on every later
        // layout pass.
        if (shouldTranslateHeader()){
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    LinkDeviceAddActivity.translateHeaderMenu(rootView);
                }
            });
        }
	    
		View btm = rootView.findViewById(R.id.easy_link_step_btm);
        View prevBtn = rootView
                .findViewById(R.id.veasy_link_prev);
        // Each button is wired only if it exists, so a step layout can leave out either one;
        // clicks go to the onPrev and onNext hooks, which do nothing unless a subclass overrides
        // them.
        if(prevBtn!=null)
        {
        	prevBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onPrev();
                    
                }
            });
        }

        View nextbtn = rootView
                .findViewById(R.id.veasy_link_next);
        if(nextbtn!=null)
        {
        	nextbtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onNext();
                    
                }
            });
        }
	}
	
	
	
	public void setBottomBackground(View view, Drawable drawable)
	{
		View btm = view.findViewById(R.id.easy_link_step_btm);
		if(btm!=null)
		{
			btm.setBackgroundDrawable(drawable);
		}
	}
    public void applyTheme(View view)
    {
        View btm = view.findViewById(R.id.easy_link_step_btm);
        TextView vtitled = ((TextView) view
                .findViewById(R.id.vtxt_title));
        if(btm!=null)
        {
            btm.setBackgroundColor(ThemeColors.darkSurface);
        }
        
        if(vtitled!=null)
        {
            vtitled.setTextColor(ThemeColors.surfaceText);
        }       
        
        // AppConfig.useColorBackground chooses a plain dark color for the root view; otherwise the
        // launch image is used.
        Drawable drawable=null;
        
        if(AppConfig.useColorBackground)
        {
            drawable = new ColorDrawable(ThemeColors.darkBackground);
        }
        else
        {
            drawable=WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        }
        
        if(drawable!=null)
        {
            view.setBackground(drawable);
        }

    }
	/**
	 * GONE removes the button from the layout so its neighbours take its space, and there is no
	 * null check; setPrevShown instead uses INVISIBLE, which keeps the space, and ignores a
	 * missing button.
	 */
	public void setPrevVisible(View view, boolean visible)
	{
		View btn = view.findViewById(R.id.veasy_link_prev);
		if (visible) {			
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);

		}
	}
	
	public void setNextVisible(View view, boolean visible)
	{
		View btn = view.findViewById(R.id.veasy_link_next);
		if (visible) {			
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);

		}
	}
	
	
	public void setTitleVisible(View view, boolean visible)
	{
		View txtTitle = view.findViewById(R.id.vtxt_title);
		if (visible) {			
			txtTitle.setVisibility(View.VISIBLE);
		} else {
			txtTitle.setVisibility(View.GONE);

		}
	}
	
	  /**
	   * INVISIBLE hides the button but keeps its space, so the bar does not shift; a layout
	   * without the button is ignored.
	   */
	  public void setPrevShown(View view, boolean visible)
	  {	  
	  	View btn = view.findViewById(R.id.veasy_link_prev);
	  	if (btn != null) {
	  		if (visible) {
	  			btn.setVisibility(View.VISIBLE);
	  		} else {
	  			btn.setVisibility(View.INVISIBLE);
	  		}
	  	}
	  }
	
	  public void setNextShown(View view, boolean visible)
	  {	  
	  	View btn = view.findViewById(R.id.veasy_link_next);
	  	if (btn != null) {
	  		if (visible) {
	  			btn.setVisibility(View.VISIBLE);
	  		} else {
	  			btn.setVisibility(View.INVISIBLE);
	  		}
	  	}
	  }
	  
	  public void setNextDrawable(View view, Drawable drawable)
	  {   
		  if(drawable!=null) {
			  // setCompoundDrawables uses the drawable's own bounds, so they are set here from its
			  // minimum size; the drawable goes on the right of the Next button, and a null
			  // drawable leaves the button unchanged.
			  drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
          Button btn = ((Button) view.findViewById(R.id.veasy_link_next));
          if(btn!=null)
          {
          	 btn.setCompoundDrawables(null, null, drawable, null);
          }
		  }
	  }
	  
    private void applyVisibility(View view, boolean visible) {
        if (view != null) {
            if (visible) {
            	view.setVisibility(View.VISIBLE);
            } else {
            	view.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void applyGoneVisibility(View view, boolean visible) {
        if (visible) {
        	view.setVisibility(View.VISIBLE);
        } else {
        	view.setVisibility(View.GONE);
        }
    }
    
    /**
     * Step hooks with empty bodies; subclasses override the ones they need.
     */
    public void onPrev(){}
    public void onNext(){}
    public void onStepShown(){}
    public void onStepHidden(){}
    public void onWifiConnected(){}
    public void onWifiDisconnected(){}

    /**
     * Back key: a step that handles it goes back as its Prev button does; otherwise the previous
     * step on the back stack returns.
     */
    public void onBackPressed() {
        if (handlesBackPress()) {
            onPrev();
        } else if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The default of true sends Back to onPrev; a step that returns false lets the fragment back
     * stack pop instead.
     */
    protected boolean handlesBackPress() {
        return true;
    }
    
    /**
     * Determines whether or not to translate the header for the current step
     */
    protected boolean shouldTranslateHeader(){
        return LinkDeviceAddActivity.isStatusBarTranslucent();
    }
    
    public void deleteWifiConfig(){
    	if(wifiConfigManager == null)
    		wifiConfigManager = new WifiConfigManager(WAApplication.instance);
    	// Removes the saved network for the SSID of the activity's static scanResult; with no scan
    	// result nothing is removed, though the manager is still created.
    	ScanResult scanResult = LinkDeviceAddActivity.scanResult;
    	if(scanResult != null)
    	{
    		Log.i("MUZO-UI", "Delete WifiConfiguration " + scanResult.SSID);
    		wifiConfigManager.removeNetwork(scanResult.SSID);
    	}
    	
    }
    
    public void goBackOrSearch(){
    	// With no devices the flow returns to the search step; when devices exist the activity is
    	// finished. A fragment with no hosting activity does neither.
    	if (!DeviceManager2.getInstance().hasDevices() && getActivity() != null) {			
			((LinkDeviceAddActivity)getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH);					
		} else {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
    }

}
