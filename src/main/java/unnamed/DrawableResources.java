package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * Resources that send getDrawable through ResourceManager while the context is alive, and use the
 * platform lookup otherwise.
 */
public final class DrawableResources extends Resources {
    private static boolean vectorFallbackEnabled = false;
    /**
     * Held weakly so that these Resources do not keep the context alive.
     */
    private final WeakReference<Context> contextRef;

    public DrawableResources(Context context, Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        this.contextRef = new WeakReference<>(context);
    }

    public static boolean isVectorFallbackEnabled() {
        // True only when the flag is set and the API level is 20 or lower.
        return vectorFallbackEnabled && Build.VERSION.SDK_INT <= 20;
    }

    /**
     * Gives callers the platform lookup, bypassing the override below.
     */
    final Drawable getDrawableFromSuper(int id) {
        return super.getDrawable(id);
    }

    @Override
    public final Drawable getDrawable(int id) {
        final Context context = this.contextRef.get();

        if (context != null) {
            return ResourceManager.get().loadDrawable(context, this, id);
        }

        return super.getDrawable(id);
    }
}
