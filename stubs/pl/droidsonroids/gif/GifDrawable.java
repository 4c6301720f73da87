package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Stand-in for the GIF library's drawable, whose native decoder can't load on this host: a still
 * drawable that keeps its playback speed.
 */
public class GifDrawable extends BitmapDrawable {
    private float speed = 1;

    public GifDrawable(Resources res, int resId) {
        super(res, BitmapFactory.decodeResource(res, resId));
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }
}
