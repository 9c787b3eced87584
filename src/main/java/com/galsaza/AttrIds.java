package com.galsaza;

import com.galsaza.Creative.R;

/**
 * The attribute lists the custom views read with obtainStyledAttributes, by index. The attributes
 * are pinned in res/values/public.xml in this order, so each list is ascending as Android needs.
 */
public class AttrIds {

    /** lineColor, lineWidth, lineSpacing, lineCount, refreshInterval. */
    public static final int[] MyVoiceAnimView = {
            R.attr.voiceLineColor, R.attr.voiceLineWidth, R.attr.voiceLineSpacing, R.attr.voiceLineCount, R.attr.voiceRefreshInterval};

    public static final class Styleable {
        /** strokeWidth, strokeColor, startAngle, sweepAngle, currentAngle. */
        public static final int[] ArchProgressBar = {
                R.attr.archStrokeWidth, R.attr.archStrokeColor, R.attr.archStartAngle, R.attr.archSweepAngle, R.attr.archCurrentAngle};
        /** color, progressColor, roundWidth, padding, max. */
        public static final int[] CircleProgressBar = {
                R.attr.circleColor, R.attr.circleProgressColor, R.attr.circleRoundWidth, R.attr.circlePadding, R.attr.circleMax};
        public static final int[] MyVoiceAnimView = AttrIds.MyVoiceAnimView;
    }
}
