/*
 * Stand-in for the ad network's banner view, whose library cannot be had here. It shows one
 * solid placeholder rectangle with the word "Ad" and loads nothing.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A grey banner-sized rectangle reading "Ad".
 */
public class BannerAd extends TextView {

    public BannerAd(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics()));
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Removes the banner from its parent.
     */
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
