/*
 * A themed dialog with a title, a message, and either one confirm button or a cancel/option pair.
 * onCreate binds the views and routes clicks to listeners held in fields. It then applies the mode
 * and the style, whose fields hold resource ids resolved through the application's Resources.
 * Setters that touch views work only after onCreate has run, that is once the dialog has been
 * shown or created. setStyle re-runs the whole styling pass.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppFlags;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.alarm.util.StringUtils;

public class MessageDialog extends Dialog {
    public TextView titleView;
    public TextView messageView;
    public Button confirmButton;
    public Button cancelButton;
    public Button optionButton;

    private View line1, line2;
    private View splitLine;

    private View.OnClickListener positiveListener;
    private LinearLayout twoButtonLayout;
    private LinearLayout dialogLayout;
    private DialogActionListener actionListener;

    /**
     * The style fields below are resource ids, not raw values, except the two Integer overrides.
     * applyStyle resolves them each time it runs.
     */
    private int backgroundRes = R.drawable.dialog_message;
    private int titleColor = R.color.black;
    private int titleSize = R.dimen.ts_20;
    private boolean titleBold = true;

    private int messageColor = R.color.black;
    private int messageSize = R.dimen.ts_big;
    private boolean messageBold = false;

    private int confirmColor = R.color.blue;
    private int confirmSize = R.dimen.ts_20;
    private boolean confirmBold = true;
    private int confirmBackground = R.drawable.iheart_button_5_select;

    private int cancelColor = R.color.blue;
    /**
     * This is a raw ARGB value set by setCancelTextAndColor. When it is non-null it wins over
     * cancelColor in applyStyle.
     */
    private Integer cancelColorValue = null;
    private int cancelSize = R.dimen.ts_20;
    private boolean cancelBold = true;
    private int cancelBackground = R.drawable.iheart_button_6_select;

    private int optionColor = R.color.blue;
    /**
     * This is a raw ARGB value set by setOptionTextAndColor. When it is non-null it wins over
     * optionColor in applyStyle.
     */
    private Integer optionColorValue = null;
    private int optionSize = R.dimen.ts_20;
    private boolean optionBold = true;
    private int optionBackground = R.drawable.iheart_button_7_select;

    private Resources resources = null;
    /**
     * Mode 2 makes applyMode clear optionBold and set messageBold. Mode 1 leaves the defaults.
     */
    private int buttonMode = 1;

    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors and sizes are read from the application instance's Resources rather than the
        // dialog's context.
        resources = WAApplication.instance.getResources();
        setContentView(R.layout.message_dialog_layout);

        bindViews();
        bindListeners();

        // applyMode must run before applyStyle, because it changes the bold flags that applyStyle
        // writes to the text paints.
        applyMode();
        applyStyle();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);

        confirmButton = (Button) findViewById(R.id.btn_message_dlg);

        twoButtonLayout = (LinearLayout) findViewById(R.id.layout_two_btn);
        cancelButton = (Button) findViewById(R.id.vcancel);
        optionButton = (Button) findViewById(R.id.voption);

        line1 = findViewById(R.id.vline1);
        line2 = findViewById(R.id.vline2);

        splitLine = findViewById(R.id.split);

        dialogLayout = (LinearLayout) findViewById(R.id.linearLayout1);

        // The title and message start empty until setTitle or setMessage fills them.
        titleView.setText("");
        messageView.setText("");
    }

    private void bindListeners() {
        // The confirm click only forwards to positiveListener; with none set, the click does
        // nothing. The dialog is not dismissed here, so the listener must close it.
        confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null)
                    positiveListener.onClick(v);
            }
        });

        // The cancel and option clicks go to the one DialogActionListener. Neither click dismisses
        // the dialog itself.
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onCancel();
            }
        });

        optionButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onOption();
            }
        });
    }

    private void applyMode() {
        switch (buttonMode) {
            case 1:

                break;
            case 2:
                optionBold = false;
                messageBold = true;
                break;
        }
    }

    /**
     * Style 1 uses dlg_msg_bg, and any other value uses dialog_message, for the window, the layout
     * and the cancel and option buttons. The confirm background is left unchanged. This method
     * calls applyStyle at once, so it needs onCreate to have run; before that, the views and
     * resources are still null.
     */
    public void setStyle(int buttonStyle) {
        if (buttonStyle == 1) {
            cancelBackground = R.drawable.dlg_msg_bg;
            backgroundRes = R.drawable.dlg_msg_bg;
            optionBackground = R.drawable.dlg_msg_bg;
        } else {
            cancelBackground = R.drawable.dialog_message;
            backgroundRes = R.drawable.dialog_message;
            optionBackground = R.drawable.dialog_message;
        }
        applyStyle();
    }

    private void applyStyle() {
        // The same drawable is set on both the window and the root layout.
        getWindow().setBackgroundDrawableResource(backgroundRes);

        dialogLayout.setBackgroundResource(backgroundRes);

        titleView.setTextColor(resources.getColor(titleColor));
        // The dimension is already converted to pixels, so the unit is COMPLEX_UNIT_PX to keep the
        // size from being scaled a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSize));
        titleView.getPaint().setFakeBoldText(titleBold);

        messageView.setTextColor(resources.getColor(messageColor));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(messageSize));
        messageView.getPaint().setFakeBoldText(messageBold);

        confirmButton.setTextColor(resources.getColor(confirmColor));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(confirmSize));
        confirmButton.getPaint().setFakeBoldText(confirmBold);
        confirmButton.setBackgroundResource(confirmBackground);

        // The override set by setCancelTextAndColor survives a later setStyle, because it is read
        // again here.
        cancelButton.setTextColor(cancelColorValue != null ? cancelColorValue : resources.getColor(cancelColor));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(cancelSize));
        cancelButton.getPaint().setFakeBoldText(cancelBold);
        cancelButton.setBackgroundResource(cancelBackground);

        optionButton.setTextColor(optionColorValue != null ? optionColorValue : resources.getColor(optionColor));
        optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(optionSize));
        optionButton.getPaint().setFakeBoldText(optionBold);
        optionButton.setBackgroundResource(optionBackground);
        
        // This flag check runs last, so black cancel text overrides both cancelColor and any value
        // from setCancelTextAndColor.
        if (AppFlags.blackCancelText) {
        	cancelButton.setTextColor(resources.getColor(R.color.black));
        }
    }

    /**
     * An empty title hides the view with GONE, so the space it took collapses.
     */
    public void setTitle(String title) {
    	if (!StringUtils.isEmpty(title)) {
        	titleView.setVisibility(View.VISIBLE);
        	titleView.setText(title);
    	} else {
    		titleView.setVisibility(View.GONE);
    	}
    }

    /**
     * An empty message uses INVISIBLE instead, so the message area keeps its space.
     */
    public void setMessage(String message) {
    	if (!StringUtils.isEmpty(message)) {
    		messageView.setVisibility(View.VISIBLE);
    		messageView.setText(message);
    	} else {
    		messageView.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void setMessageColor(int color) {
    	messageView.setTextColor(color);
    }

    public void setConfirmText(String text) {
    	// Empty text is ignored, so the button keeps the text it already has.
    	if (confirmButton != null && !StringUtils.isEmpty(text)) {
    		confirmButton.setText(text);
    	}
    }
    
    public void setConfirmTextAndColor(String text, int color){
        if(confirmButton != null && !StringUtils.isEmpty(text))
        {
            confirmButton.setText(text);
            confirmButton.setTextColor(color);
        }
    }
    
    public void setConfirmListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setActionListener(DialogActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * colorId is applied directly as a color value, not looked up as a resource. It is also stored
     * so that later applyStyle passes keep it.
     */
    public void setCancelTextAndColor(String text, int colorId){
        cancelButton.setText(text);
        cancelColorValue = colorId;
        cancelButton.setTextColor(cancelColorValue);
    }

    public void setOptionText(String text) {
        optionButton.setText(text);
    }

    /**
     * As with cancel, the int is used as a raw color and stored in optionColorValue so that
     * restyling keeps it.
     */
    public void setOptionTextAndColor(String text, int colorId){
        optionButton.setText(text);
        optionColorValue = colorId;
        optionButton.setTextColor(optionColorValue);
    }

    /**
     * The two layouts are swapped: two-button mode shows the cancel/option pair and hides confirm,
     * and single mode does the reverse.
     */
    public void setTwoButtonMode(boolean isTwoButton){
        if(isTwoButton){
            twoButtonLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
        } else {
            twoButtonLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These callbacks are for the two-button layout; the single confirm button uses a plain
     * View.OnClickListener instead.
     */
    public interface DialogActionListener {

        public void onCancel();

        public void onOption();
    }
}
