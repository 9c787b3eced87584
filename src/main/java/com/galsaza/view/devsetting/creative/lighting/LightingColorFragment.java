/*
 * Color page of the lighting settings: each resume reloads the current lighting item from
 * LightingManager, shows its colors in a swatch strip and sets the page up for the item's pattern.
 * The user changes the selected swatch by touching a color wheel or typing RGB values, both
 * handled by applyColor, or changes brightness with the slider. saveItem records the item locally
 * and then sends it to the MCU. colorIndex is the absolute slot in the item and baseIndex the
 * page's offset, so the strip position is their difference. The helper listeners in this package
 * write straight into its package-private fields.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.EmptySeekBarListener;
import com.wiimu.util.Logger;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.lighting.NumberRangeFilter;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.custom_view.ColorLayout;
import com.galsaza.view.custom_view.ColorPopup;

/**
 * 灯光颜色设置页面
 */
public class LightingColorFragment extends LightingBaseFragment implements
        View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener {

    private FragmentActivity activity;
    private LightingMainFragment host;
    private ImageView mainColorPick;
    private ImageView mainColorCursor;
    private ImageView alphaImage;
    private GradientDrawable alphaGradient;
    ColorLayout colorLayout;

    private LinearLayout rgbContainer;
    private EditText redInput;
    private EditText greenInput;
    private EditText blueInput;
    private EditText hexInput;

    TextView modeText;
    ColorPopup modePopup;
    private TextView manageText;
    private SeekBar alphaSeekBar;

    /**
     * colorIndex is the item's color slot being edited and baseIndex this page's first slot;
     * setBaseIndex sets both, and the strip position is colorIndex - baseIndex, e.g. base 2 and
     * colorIndex 4 edit swatch 2.
     */
    int colorIndex, baseIndex;
    /**
     * This and the picker geometry below are filled in lazily on the first touch, once the views
     * have been laid out and have real sizes.
     */
    private int cursorWidth;
    private int pickerWidth, pickerHeight;
    private int centerX, centerY;
    /**
     * Bitmap pixels per view pixel, used to map a touch point onto the wheel image.
     */
    private float scaleRatio = 1.0f;

    LightingItem lightingItem;
    private Bitmap colorBitmap = null;
    private boolean isWaveMode;

    /**
     * Swatch alpha 0–255, derived from the 0–100 brightness slider as progress * 255 / 100; e.g.
     * 50 gives 127 after integer division.
     */
    private int alpha = 128;
    private int currentColor = 0;

    /**
     * Working arrays shared with ColorModeListener: onResume overwrites presetColors in place with
     * the item's colors, and applyColor writes picked colors into the two- and seven-color sets.
     */
    int[] presetColors = {0xFF0FB259, 0xFF4D3BF3, 0xFF4B3DD8, 0xFF6D3FA1, 0xFF662E93, 0xFFB72468, 0xFFB52431};
    int colorCount = 0;
    int[] presetColorsTwo = {0xFFFADCB4, 0xFFFAC832};
    int[] presetColorsSeven = {0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF7D00, 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lighting_main_color, container, false);
        activity = getActivity();
        // Assumes this page is nested in a LightingMainFragment; the cast fails otherwise.
        host = (LightingMainFragment) getParentFragment();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mainColorPick = (ImageView) view.findViewById(R.id.iv_color_main_color_pick);
        mainColorCursor = (ImageView) view.findViewById(R.id.iv_color_main_color_cursor);
        alphaImage = (ImageView) view.findViewById(R.id.iv_rainbow_wave_color_alpha);
        colorLayout = (ColorLayout) view.findViewById(R.id.ll_rainbow_wave_colorLayout);
        colorLayout.setOnClickListener(ColorLayoutListener.create(this));
        bindRgbInputs(view);

        initColorPicker();
        // Color Modes PopupView
        modePopup = new ColorPopup(activity);
        modePopup.setSelectListener(ColorModeListener.create(this));

        modeText = (TextView) view.findViewById(R.id.tv_rainbow_wave_current_color_mode);
        modeText.setOnClickListener(this);
        manageText = (TextView) view.findViewById(R.id.tv_rainbow_wave_color_manage);
        manageText.setOnClickListener(this);

        // 透明度滑动条
        alphaSeekBar = (SeekBar) view.findViewById(R.id.sb_rainbow_wave_color_alpha_cursor);
        alphaSeekBar.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
                int progress = seekBar.getProgress();
                alpha = progress * 255 / 100;
                int index = colorIndex - baseIndex;
                colorLayout.setIndexColor(index, Color.argb(alpha,
                        Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
                // The item keeps the raw 0–100 progress, while the swatch uses the scaled alpha.
                lightingItem.setAppLiangDu(progress);
                saveItem(lightingItem);
            }
        });

        rgbContainer = (LinearLayout) view.findViewById(R.id.ll_lighting_color_rgb_container);

    }

    void showRgb(int color) {
        currentColor = color;
        int red = Color.red(currentColor);
        redInput.setText(String.valueOf(red));
        int green = Color.green(currentColor);
        greenInput.setText(String.valueOf(green));
        int blue = Color.blue(currentColor);
        blueInput.setText(String.valueOf(blue));
        // Masking drops the alpha byte so the hex field shows six digits, e.g. 0xFF0FB259 gives R
        // 15, G 178, B 89 and "0FB259".
        hexInput.setText(String.format("%06X", (0xFFFFFF & color)));
    }

    private void bindRgbInputs(View view) {
        redInput = (EditText) view.findViewById(R.id.et_rainbow_wave_color_r);
        greenInput = (EditText) view.findViewById(R.id.et_rainbow_wave_color_g);
        blueInput = (EditText) view.findViewById(R.id.et_rainbow_wave_color_b);
        hexInput = (EditText) view.findViewById(R.id.et_rainbow_wave_color_h);

        redInput.setOnEditorActionListener(this);
        greenInput.setOnEditorActionListener(this);
        blueInput.setOnEditorActionListener(this);

        // Each channel field gets a NumberRangeFilter built with bounds 0 and 255; the hex field
        // gets no listener or filter and only mirrors the color.
        redInput.setFilters(new InputFilter[]{new NumberRangeFilter(0, 255)});
        greenInput.setFilters(new InputFilter[]{new NumberRangeFilter(0, 255)});
        blueInput.setFilters(new InputFilter[]{new NumberRangeFilter(0, 255)});

    }

    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity currentActivity = getActivity();
        // isDestroyed needs API 17, hence the TargetApi annotation; returning early keeps a resume
        // on a gone activity from touching the views.
        if (currentActivity == null || currentActivity.isDestroyed())
            return;

        lightingItem = LightingManager.getCurrentItem();
        Log.d(TAG, "LightingColorFragment --> onResume(): mLightingItem " + lightingItem.toMcu());

        // The stored pattern is one-based; after subtracting 1, value 3 is treated as wave mode,
        // which shows the color-count label, and 6 as palette mode.
        int pattern = lightingItem.getPattern() - 1;
        colorCount = lightingItem.getColour_Shu();
        // A count below 1 hides the strip, the RGB fields and the cursor and disables the wheel
        // further down.
        boolean isColorless = colorCount < 1;
        modeText.setVisibility(pattern == 3 ? View.VISIBLE : View.INVISIBLE);
        modeText.setText(String.format("%d-Color", colorCount));

        // 亮度
        alphaSeekBar.setMax(100);
        alphaSeekBar.setProgress(lightingItem.getAppLiangDu());
        alpha = alphaSeekBar.getProgress() * 255 / 100;

        boolean isPaletteMode = pattern == 6;
        isWaveMode = pattern == 3;
        manageText.setVisibility(isPaletteMode && !isColorless ? View.VISIBLE : View.INVISIBLE);

        // 颜色值
        byte[][] colorValue = lightingItem.getColorValue();
        // Copies at most as many colors as the item holds, presetColors can hold and the count
        // says; e.g. count 2 with seven stored colors copies two, leaving slots 2–6 with their
        // earlier values.
        int loopCount = Math.min(Math.min(colorValue.length, presetColors.length), colorCount);
        if (!isPaletteMode) {
            for (int i = 0; i < loopCount; ++i) {
                presetColors[i] = LightingItem.rgba2Color(colorValue[i]);
            }
            colorLayout.setVisibility(isColorless ? View.INVISIBLE : View.VISIBLE);
            colorLayout.setColors(presetColors, colorCount);
        } else {
            // Palette mode shows only the single color at this page's base slot.
            presetColors[0] = LightingItem.rgba2Color(colorValue[baseIndex]);
            colorLayout.setVisibility(View.VISIBLE);
            colorLayout.setColors(presetColors, 1);
        }

        // The first swatch becomes the color being edited.
        currentColor = presetColors[0];

        showRgb(currentColor);

        rgbContainer.setVisibility(isColorless ? View.INVISIBLE : View.VISIBLE);
        mainColorCursor.setVisibility(isColorless ? View.INVISIBLE : View.VISIBLE);
        mainColorPick.setEnabled(!isColorless);
    }

    private void initColorPicker() {
        alphaGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF000000, Color.WHITE});
        alphaImage.setBackground(alphaGradient);
        mainColorPick.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_rainbow_wave_current_color_mode:
                if (modePopup != null) {
                    if (modePopup.isShowing()) {
                        modePopup.dismiss();
                    } else {
                        modePopup.showAsDropDown(v);
                    }
                }
                break;
            case R.id.tv_rainbow_wave_color_manage:
                // setColorFirst(true) is called before the palette page is shown; refreshState
                // sets it back to false.
                host.setColorFirst(true);
                host.showPaletteFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int moveX = (int) event.getX();
        int moveY = (int) event.getY();
        // First touch caches the wheel bitmap and sizes; they are not read again afterwards.
        if (colorBitmap == null) {
            colorBitmap = ((BitmapDrawable) mainColorPick.getDrawable()).getBitmap();
            pickerWidth = mainColorPick.getWidth();
            pickerHeight = mainColorPick.getHeight();
            centerX = pickerWidth / 2;
            centerY = pickerHeight / 2;
            cursorWidth = mainColorCursor.getWidth();
            // Width alone sets the ratio for both axes, e.g. a 600-pixel bitmap shown 300 pixels
            // wide gives 2.0, so a touch at (100, 150) reads pixel (200, 300).
            scaleRatio = (float) colorBitmap.getWidth() / (float) pickerWidth;
        }
        int mResultColor = 0;
        boolean isHit = false;
        // Touches outside the view rectangle or outside the inscribed circle apply no color.
        if (moveX >= 0 && moveY >= 0 && moveX <= pickerWidth && moveY <= pickerHeight) {
            if (isInsideCircle(moveX, moveY, centerX, centerY, pickerWidth / 2)) {
                mResultColor = colorBitmap.getPixel((int) (moveX * scaleRatio), (int) (moveY * scaleRatio));
                isHit = true;
                // The cursor moves only within the smaller radius (pickerWidth - cursorWidth) / 2,
                // which keeps it inside the wheel, while colors near the rim can still be picked.
                if (isInsideCircle(moveX, moveY, centerX, centerY, (pickerWidth - cursorWidth) / 2)) {
                    mainColorCursor.setTranslationX(moveX - centerX);
                    mainColorCursor.setTranslationY(moveY - centerY);
                }
            }

        }
        if (isHit) {
            // Colors apply live during a drag; only ACTION_UP saves and sends the item.
            applyColor(mResultColor, event.getAction() == MotionEvent.ACTION_UP);
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    private void applyColor(int mResultColor, boolean isUp) {
        currentColor = mResultColor;
        // Opaque copy of the picked color, used as the gradient's right end.
        int color = Color.argb(255,
                Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));

        showRgb(currentColor);

        int index = colorIndex - baseIndex;
        colorLayout.setIndexColor(index,
                Color.argb(alpha, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
        alphaGradient.setColors(new int[]{0xFF000000, color});
        alphaImage.setBackground(alphaGradient);

        // In wave mode the picked color is also written into the preset array for the current
        // count, so ColorModeListener brings it back if that count is chosen again; other counts
        // are not stored.
        if (isWaveMode) {
            if (colorCount == 2) {
                presetColorsTwo[index] = currentColor;
            } else if (colorCount == 7) {
                presetColorsSeven[index] = currentColor;
            }
        }
        if (isUp) {
            // Only on release or RGB entry is the item's slot colorIndex updated and sent.
            lightingItem.updateColourValue(colorIndex, currentColor);
            saveItem(lightingItem);
        }
    }

    public boolean isInsideCircle(double xInCircle, double yInCircle, int xCircleCenter, int yCircleCenter,
                                  int radius) {
        // Uses absolute differences and the Euclidean distance, strictly less than radius, so
        // points on the rim are outside; e.g. center (150, 150), radius 150, point (250, 250) is
        // about 141.4 away and inside.
        double x = xInCircle > xCircleCenter ? xInCircle - xCircleCenter : xCircleCenter - xInCircle;
        double y = yInCircle > yCircleCenter ? yInCircle - yCircleCenter : yCircleCenter - yInCircle;
        double length = Math.sqrt(x * x + y * y);
        return length < radius;
    }

    public void saveItem(LightingItem item) {
        // Records the item as current in LightingManager first, so a later onResume reloads this
        // edited item, then sends it to the MCU.
        LightingManager.selectItem(item);
        McuCommands.sendLightingItem(item);
    }

    public void refreshState() {
        host.setColorFirst(false);
        // Calls onResume directly to reload everything from LightingManager without a lifecycle
        // change.
        onResume();
    }

    public void setBaseIndex(int baseIndex) {
        this.baseIndex = baseIndex;
        // The edited slot restarts at this page's first slot.
        this.colorIndex = baseIndex;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // DONE only adds a log line; every editor action on the three channel fields falls through
        // to the parse below.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Logger.log("IOT_SERVICE", "onEditorAction: ");
        }
        String redStr = redInput.getText().toString();
        String greenStr = greenInput.getText().toString();
        String blueStr = blueInput.getText().toString();
        // Nothing happens until all three fields hold text; the color is forced opaque and saved
        // at once, like a released touch.
        if (!TextUtils.isEmpty(redStr) && !TextUtils.isEmpty(greenStr) && !TextUtils.isEmpty(blueStr)) {
            int red = Integer.parseInt(redStr);
            int green = Integer.parseInt(greenStr);
            int blue = Integer.parseInt(blueStr);
            int rgb = Color.argb(255, red, green, blue);
            applyColor(rgb, true);
        }
        // Returning false leaves the action unconsumed, so the default editor behaviour still
        // runs.
        return false;
    }
}
