/*
 * Shows each known device as a colored dot scattered around the layout's center. setDEVICES syncs
 * a map keyed by device uuid, adding new devices as undrawn entries and dropping those no longer
 * listed, then requests a redraw. onDraw gives each undrawn entry a random color and a
 * non-overlapping position once, then draws every entry at its stored spot, so dots keep their
 * place across redraws.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galsaza.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class KernelRelativeLayout extends RelativeLayout{
	/**
	 * Dot radius in pixels; two centers closer than twice this count as overlapping.
	 */
	int RADIUS=15;
	Random rand=new Random();
	Context context;
	class Point{
		int xPos;
		int yPos;
	}
	class DeviceDot{
		boolean drawn;
		int colorIndex;
		int centerX;
		int centerY;
	}
	public KernelRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	int height;
	int width;
	int countOfDevices=0;
	/**
	 * Entries keep their color and position for as long as the device stays in the list passed to
	 * setDEVICES.
	 */
	HashMap<String,DeviceDot> DEVICES=new HashMap<String,DeviceDot>();
	/**
	 * Ten entries, matching the nextInt(10) index range 0 to 9.
	 */
	int [] colors={-808564,
					-7816740,
					-1928038,
					-1971278,
					-5334084,
					-4469527,
					-3416676,
					-9795936,
					-4276134,
					-1971278,
	};
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Cached here because getPoint reads them, so positions are picked only during a draw,
		// once a size is known.
		height=this.getHeight();
		width=this.getWidth();
		Paint p=new Paint();
		for (Map.Entry<String, DeviceDot> entry : DEVICES.entrySet()) {
			String key=entry.getKey();
			DeviceDot value=entry.getValue();
		    if(value.drawn==false){
		    	// First draw: pick a random color and a free position
		    	value.drawn=true;
		    	value.colorIndex=rand.nextInt(10);
		    	Point center=getPoint();
				value.centerX=center.xPos;
				value.centerY=center.yPos;
				p.setColor(colors[value.colorIndex]);
				canvas.drawCircle(value.centerX,value.centerY,RADIUS,p);
		    	// Same key and same object, so the map's size does not change while it is being
		    	// iterated.
		    	DEVICES.put(key,value);
		    }else{
		    	p.setColor(colors[value.colorIndex]);
		    	canvas.drawCircle(value.centerX,value.centerY,RADIUS,p);
		    }
		}
		
	}
	public void setDEVICES(List<DeviceInfo> Devices) {
		List<String> devicesUdns=new ArrayList<String>();
		for(DeviceInfo info : Devices){
			devicesUdns.add(info.uuid);
			if(!this.DEVICES.containsKey(info.uuid)){
				DeviceDot d =new DeviceDot();
				d.drawn=false;
				DEVICES.put(info.uuid,d );			
			}
		}
		Iterator<Map.Entry<String, DeviceDot>> iterator = DEVICES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DeviceDot> entry = iterator.next();
			String key=entry.getKey();
			if(!devicesUdns.contains(key)){
				// Removing through the iterator avoids the ConcurrentModificationException that
				// removing from the map directly would cause.
				iterator.remove();
			}
		}
		this.invalidate();
	}
	// Random point inside a circle around the center, not overlapping any drawn dot
	private Point getPoint() {
		Point point=new Point();
		int x, y;
		boolean flag_overlap;
		int attempts = 0;
		do {
		double sita = rand.nextDouble() * 2 * Math.PI;
		// The radius ranges from 0 to (width-80)/2 minus one; a width of 480 gives at most 199, so
		// x stays 40 pixels inside each side. A width under 82 makes the bound zero or less, and
		// nextInt throws.
		int r = rand.nextInt((width-80)/2);
		x = (int) (Math.sin(sita) * r) + width / 2;
		y = (int) (Math.cos(sita) * r) + height / 2;
		flag_overlap = false;
		for (Map.Entry<String, DeviceDot> entry : DEVICES.entrySet()) {
			DeviceDot value=entry.getValue();
		    if(value.drawn==false){
		    	continue;
		    }
			if (Math.sqrt((x - value.centerX) * (x - value.centerX)
					+ (y - value.centerY) * (y - value.centerY)) < RADIUS
					* 2) {
				flag_overlap = true;
				break;
			}
		}
		// Retries with a fresh random point until none overlaps, keeping the last one after
		// 100 attempts.
		} while (flag_overlap && ++attempts < 100);
		point.xPos=x;
		point.yPos=y;
		return point;
	}
}
