/*
 * Inflates seven ImageView blocks, keeps them in a list from color1 to color7, and lets callers
 * fill the first few with solid colors. Each block shown by setColors keeps its color int in its
 * view tag. A click reads that tag back and maps the view id to a 0-based index for the
 * ColorClickListener. setIndexColor repaints one block without touching its tag, so a later click
 * still reports the color from the last setColors call.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsaza.Creative.R;

import java.util.ArrayList;

/**
 * Row of up to seven color blocks that reports the clicked block's index and color value
 */
public class ColorLayout extends LinearLayout implements View.OnClickListener{
    ImageView mIvColor1;
    ImageView mIvColor2;
    ImageView mIvColor3;
    ImageView mIvColor4;
    ImageView mIvColor5;
    ImageView mIvColor6;
    ImageView mIvColor7;

    /**
     * List position is the index used by setColors and setIndexColor, and it matches the ids
     * mapped in onClick.
     */
    private ArrayList<ImageView> mIvColors = new ArrayList<>();
    private ColorClickListener clickListener;

    public interface ColorClickListener{
        //Color click Callback
        void onColorSelected(int colorIndex, int colorValue);
    }

    public ColorLayout(Context context) {
        this(context, null);
    }

    public ColorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //The constructor
    public ColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //initialization view
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.color_view, this);
        mIvColor1 =(ImageView)findViewById(R.id.iv_color_view_color1);
        mIvColor2 =(ImageView)findViewById(R.id.iv_color_view_color2);
        mIvColor3 =(ImageView)findViewById(R.id.iv_color_view_color3);
        mIvColor4 =(ImageView)findViewById(R.id.iv_color_view_color4);
        mIvColor5 =(ImageView)findViewById(R.id.iv_color_view_color5);
        mIvColor6 =(ImageView)findViewById(R.id.iv_color_view_color6);
        mIvColor7 =(ImageView)findViewById(R.id.iv_color_view_color7);

        //settings Click listeners
        mIvColor1.setOnClickListener(this);
        mIvColor2.setOnClickListener(this);
        mIvColor3.setOnClickListener(this);
        mIvColor4.setOnClickListener(this);
        mIvColor5.setOnClickListener(this);
        mIvColor6.setOnClickListener(this);
        mIvColor7.setOnClickListener(this);

        mIvColors.clear();
        mIvColors.add(mIvColor1);
        mIvColors.add(mIvColor2);
        mIvColors.add(mIvColor3);
        mIvColors.add(mIvColor4);
        mIvColors.add(mIvColor5);
        mIvColors.add(mIvColor6);
        mIvColors.add(mIvColor7);
    }

    /**
     * Uses the array length as the limit; the overload ignores a null array.
     */
    public void setColors(int[] colorResIds){
        setColors(colorResIds, colorResIds == null ? 0 : colorResIds.length);
    }

    /**
     * Values are applied directly as color ints. All blocks are hidden first, then the first
     * min(length, 7, pathNum) are shown and tagged. For example, 5 colors with pathNum 3 show
     * blocks 0 to 2, and a pathNum of 0 or less leaves all of them hidden.
     */
    public void setColors(int []colorResIds, int pathNum){
        if (mIvColors == null || colorResIds==null)
            return;

        for(ImageView iv: mIvColors){
            //Hide all color blocks
            iv.setVisibility(GONE);
        }

        int count = Math.min(Math.min(colorResIds.length, 7), pathNum);
        for(int i =0;i<count;i++){
            ImageView iv = mIvColors.get(i);
            iv.setImageDrawable(new ColorDrawable(colorResIds[i]));
            iv.setTag(colorResIds[i]);
            //Show color block
            iv.setVisibility(VISIBLE);
        }
    }

    //Set up single color block color
    public void setIndexColor(int index, int colorValue){
        // Out-of-range indexes are ignored; visibility and tag stay as they were.
        if (mIvColors == null || index <0 || index > mIvColors.size()-1)
            return;
        mIvColors.get(index).setImageDrawable(new ColorDrawable(colorValue));
    }

    @Override
    public void onClick(View view) {
        if(clickListener != null){
            // The tag is the Integer set by setColors. A block that never got one has a null tag,
            // and unboxing null throws a NullPointerException.
            int colorValue = (int)view.getTag();
            int colorIndex = 0;
            // An id outside the seven leaves the index at 0.
            switch (view.getId()) {
                case R.id.iv_color_view_color1:
                    colorIndex = 0;
                    break;
                case R.id.iv_color_view_color2:
                    colorIndex = 1;
                    break;
                case R.id.iv_color_view_color3:
                    colorIndex = 2;
                    break;
                case R.id.iv_color_view_color4:
                    colorIndex = 3;
                    break;
                case R.id.iv_color_view_color5:
                    colorIndex = 4;
                    break;
                case R.id.iv_color_view_color6:
                    colorIndex = 5;
                    break;
                case R.id.iv_color_view_color7:
                    colorIndex = 6;
                    break;
            }
            clickListener.onColorSelected(colorIndex, colorValue);
        }
    }

    /**
     * This overload takes a ColorClickListener and is separate from the View method that takes an
     * OnClickListener.
     */
    public void setOnClickListener(ColorClickListener listener){
        this.clickListener = listener;
    }
}
