/*
 * Vertical wheel picker that draws PickerItem texts, with the selected item centered, largest and
 * most opaque, and the others shrinking with distance along a parabola. Dragging changes the
 * offset mMoveLen and rotates mDataList itself between head and tail, so the centered item stays
 * at index mCurrentSelected. On release, a Timer posts to updateHandler every 10 ms; each tick
 * steps the offset toward 0, and when it arrives the current item is reported through
 * OnSelectListener. Text sizes and colors come from the PickerScrollView styleable attributes.
 */
package com.galsaza.view.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsaza.Creative.R;
import com.galsaza.view.alarm.model.PickerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class PickerScrollView extends View {
	
	private Timer timer;
	private MessageTask mTask;
	// Index of the centered item. setData and setSelected set it to size/2, and dragging rotates
	// the list instead of changing this index.
	private int mCurrentSelected;
	private Paint mPaint;
	
	// Pixels of offset removed per 10 ms tick while settling, so at most about 4500 px per second.
	public static final float SPEED = 45;//滑动速度。
	private List<PickerItem> mDataList;
	
	private int mViewHeight;
	private int mViewWidth;
	private float mLastDownY;
	private OnSelectListener mSelectListener;
	// Read once, after the superclass constructor has parsed the attributes, so later setId calls
	// do not update it.
	public int id = this.getId();
	
	public static final String TAG="PickerView";
	
	private float mMaxTextSize = 38.888f;
	private float mMinTextSize = 10.001f;
	private float mMaxTextAlpha = 255;
	private float mMinTextAlpha = 120;
	private int mColorText = 0xffffffff;
	
	// Row spacing is MARGIN_ALPHA * mMinTextSize; with the default minimum of 10.001, that is
	// about 22 px.
	public static final float MARGIN_ALPHA = 2.2f;//abs半径，值越大字体间距越大。
	// Vertical drag offset in pixels, with positive meaning downward; doMove keeps it within half
	// a row of zero.
	private float mMoveLen = 0;
	
	// Drawing waits for the first onMeasure, so mViewHeight and mViewWidth are known.
	private boolean isInit = false;
	
	public interface OnSelectListener {
		void onSelect(PickerItem pickerItem, int position);
	}
	
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: from an offset of 100, ticks give 55, then 10, and then 10 < 45 snaps to 0.
			// Because mTask is cleared at that point, performSelect runs only once per settle.
			if (Math.abs(mMoveLen) < SPEED) {
				mMoveLen = 0;
				
				
				if (mTask != null) {
					mTask.cancel();
					mTask = null;
					performSelect();
				}
			}else {
				mMoveLen = mMoveLen - mMoveLen / Math.abs(mMoveLen) * SPEED;
			}
			invalidate();
		}
	};

	private int selectColor;
	private int unSelectColor;
	public PickerScrollView(Context context) {
		this(context, null);
	}
	
	public PickerScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}
	
	public PickerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array=context.obtainStyledAttributes(attrs,R.styleable.PickerScrollView);
		
		// attribute indices within R.styleable.PickerScrollView
		mMaxTextSize=array.getDimension(0,38.888f);
		mMinTextSize=array.getDimension(1,10.001f);
		
		this.selectColor=array.getColor(2,Color.BLACK);
		this.unSelectColor=array.getColor(3,Color.BLACK);
		array.recycle();
		
		// init runs after selectColor is read, so the paint starts with the selected color.
		init();
	}
	
	public void setOnSelectListener(OnSelectListener listener) {
		mSelectListener = listener;
	}
	
	private void performSelect() {
		if (mSelectListener != null)
			if (mCurrentSelected < mDataList.size() && mCurrentSelected >= 0) {
				mSelectListener.onSelect(mDataList.get(mCurrentSelected), mCurrentSelected);
			}
			
	}
	
	public void setData(List<PickerItem> datas) {
		mDataList = datas;
		// The caller's list is kept by reference and is rotated in place by later drags. The
		// selection starts at the middle: 5 items select index 2, 4 items select index 2, and no
		// listener is notified.
		mCurrentSelected = datas.size()/2;
		invalidate();
	}
	
	/**
	 * set selected Item
	 * @param selected
	 */
	public void setSelected(int selected) {
		if (selected < mDataList.size() && selected >= 0) {
			mCurrentSelected = selected;
			// onSelect receives the index as it is before the rotation below.
			if (mSelectListener != null)
				mSelectListener.onSelect( mDataList.get(mCurrentSelected), mCurrentSelected);
			// Rotates so the chosen item lands at size/2. Example: [a,b,c,d,e] with 4 selected
			// gives distance -2; two head-to-tail moves give [c,d,e,a,b] and index 2, which is
			// still e.
			int distance = mDataList.size() / 2 - mCurrentSelected;
			if (distance < 0)
				for (int i = 0; i < -distance; i++) {
					moveHeadToTail();
					mCurrentSelected--;
				}
			else if (distance > 0)
				for (int i = 0; i < distance; i++) {
					moveTailToHead();
					mCurrentSelected++;
				}
			invalidate();
		}
		
	}
	
	public PickerItem getCurrentSelected()
	{
		// Throws IndexOutOfBoundsException when the data list is empty.
		return mDataList.get(mCurrentSelected);
	}
	
	public void setSelected(String selected) {
		// The first item whose text matches wins; with no match, the selection is left unchanged.
		for (int i = 0; i < mDataList.size(); i++) {
			if (TextUtils.equals(mDataList.get(i).getText(), selected)) {
				setSelected(i);
				break;
			}
		}
	}
	
	private void moveHeadToTail() {
		PickerItem head = mDataList.get(0);
		mDataList.remove(0);
		mDataList.add(head);
	}
	
	private void moveTailToHead() {
		PickerItem tail = mDataList.get(mDataList.size() - 1);
		mDataList.remove(mDataList.size() - 1);
		mDataList.add(0, tail);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mViewHeight = getMeasuredHeight();
		mViewWidth = getMeasuredWidth();
		isInit = true;
		invalidate();
	}
	
	private void init() {
		timer = new Timer();
		mDataList = new ArrayList<PickerItem>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Style.FILL);
		mPaint.setTextAlign(Align.CENTER);
		mColorText = this.selectColor;
		mPaint.setColor(mColorText);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching cancels the Timer but leaves mTask set, so a settle that was cut off resumes
		// here. A cancelled Timer cannot schedule again, which is why a new Timer and task are
		// created.
		if (mTask != null) {
			if (timer == null) timer = new Timer();
			mTask = new MessageTask(updateHandler);
			timer.schedule(mTask, 0, 10);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (isInit) drawData(canvas);
	}
	
	private void drawData(Canvas canvas) {
		// Example: with a view height of 200 and an offset of 50, the scale is 1 - (50/100)^2 =
		// 0.75, the size is min + 0.75*(max-min), and the alpha is 120 + 0.75*135 = 221.
		float scale = parabola(mViewHeight / 2.0f, mMoveLen);
		float tSize = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;

		mPaint.setTextSize(tSize);
		mPaint.setAlpha((int) (mMinTextAlpha + (mMaxTextAlpha - mMinTextAlpha) * scale));
		
		// text view x
		float x = (float) (mViewWidth / 2.0);
		// text view y
		float y = (float) (mViewHeight / 2.0 + mMoveLen);
		Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
		// Subtracts the midpoint of the font's top and bottom metrics so the text is vertically
		// centered on y.
		float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
		if (mCurrentSelected > -1 && mCurrentSelected < mDataList.size())
			canvas.drawText(mDataList.get(mCurrentSelected).getText(), x, baseline, mPaint);

		// Every other item is drawn, even those off screen; beyond half the height, parabola
		// returns 0, so they use the minimum size.
		for (int i =1 ; (mCurrentSelected - i) >= 0; i++) {
			drawOtherText(canvas, i, -1);
		}

		for (int i = 1; (mCurrentSelected + i) < mDataList.size(); i++) {
			drawOtherText(canvas, i, 1);
		}
		
	}

	private void drawOtherText(Canvas canvas, int i, int type) {
		
		// Distance from the center; because type*type is 1, y works out to center + type*spacing*i
		// + mMoveLen, so every row shifts by the same offset. Neighbors always use the minimum
		// alpha.
		float d = MARGIN_ALPHA * mMinTextSize * i + type * mMoveLen;
		//下面是控制字体大小变化的
		float scale = parabola(mViewHeight / 2.0f, d);//得到0～1之间的一个值，但是实际上是一个弧形，与y轴交于1.
		float size = (mMaxTextSize - mMinTextSize)* scale + mMinTextSize;
		mPaint.setTextSize(size);
		mPaint.setAlpha((int) mMinTextAlpha);
		float y = (float) (mViewHeight / 2.0 + type * d);
		Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
		float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
		int position = mCurrentSelected + i * type;
		canvas.drawText(mDataList.get(position).getText(), (float)(mViewWidth/2.0), baseline, mPaint);
	}
	
	private float parabola(float zero, float x) {
		// Example: x = 0 gives 1, x = zero/2 gives 0.75, and |x| >= zero gives 0.
		float f = (float) (1 - Math.pow(x / zero, 2));
		return f < 0 ? 0 : f;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops scrolling parents from intercepting the drag; returning true keeps MOVE and UP
		// events coming to this view.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			doDown(event);
			break;
		
		case MotionEvent.ACTION_MOVE:
			doMove(event);
			break;
		
		case MotionEvent.ACTION_UP:
			doUp(event);
			break;
		}
		
		return true;
	}
	
	private void doDown(MotionEvent event) {
		
		// Cancels any settle in progress, so the finger continues from the current offset.
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		
		mLastDownY = event.getY();
	}
	
	private void doMove(MotionEvent event) {
		float moveY = event.getY();
		mMoveLen += (moveY - mLastDownY);
		
		// Half a row (about 11 px by default). Crossing it rotates the list and shifts the offset
		// by a full row: an offset of 12 becomes 12 - 22 = -10, so the text stays where the finger
		// put it.
		float moveSize = MARGIN_ALPHA * mMinTextSize / 2;
		if (mDataList.isEmpty()) {
			mMoveLen = 0;
		} else if (mMoveLen > moveSize) {
			moveTailToHead();
			mMoveLen = mMoveLen - moveSize * 2;
		}else if (mMoveLen < -moveSize) {
			moveHeadToTail();
			mMoveLen = mMoveLen + moveSize * 2;
		}
		
		mLastDownY = moveY;
		
		invalidate();
	}
	
	private void doUp(MotionEvent event) {
		
		// A near-zero offset is reset without animation, and in that case no onSelect is sent.
		if (Math.abs(mMoveLen) < 0.0001) {
			mMoveLen = 0;
			return;
		}
		
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		
		mTask = new MessageTask(updateHandler);
		if (timer == null) timer = new Timer();
		timer.schedule(mTask, 0, 10);
	}
	
	// Runs on the Timer's background thread and only posts an empty message, so all state changes
	// happen in handleMessage on the handler's thread.
	class MessageTask extends TimerTask {
		
		Handler handler;
		
		public MessageTask(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			handler.sendMessage(handler.obtainMessage());
		}
	}

	// Setters do not invalidate, so the new size applies from the next draw.
	public void setmMaxTextSize(float mMaxTextSize) {
		this.mMaxTextSize = mMaxTextSize;
	}

	public void setmMinTextSize(float mMinTextSize) {
		this.mMinTextSize = mMinTextSize;
	}
	
}
