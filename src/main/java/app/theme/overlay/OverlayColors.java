/*
 * Resolves a few white, red and near-black overlay colours once, when the class is first loaded,
 * from the application's resources. WAApplication.instance must exist by then. The colours are
 * final, and the public enabled flag starts false and is not read here.
 */
package app.theme.overlay;

import android.content.res.Resources;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class OverlayColors {

    public static boolean enabled = false;
    private static Resources resources = WAApplication.instance.getResources();
    public static final int fullWhite = resources.getColor(R.color.percent_100_white);
    public static final int white40 = resources.getColor(R.color.percent_40_white);
    public static final int red = resources.getColor(R.color.red);
    public static final int white30 = resources.getColor(R.color.percente_30_white);
    public static final int nearBlack = resources.getColor(R.color.black_141414);
}
