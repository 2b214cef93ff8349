// Stand-in for the old Android Support Library's ResourcesCompat (support-v4 23.1.1, which
// ShowcaseView 5.4.3 calls but which no repository here serves): the one method ShowcaseView's
// StandardShowcaseDrawer calls, answered by the platform's own Resources.getDrawable.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }
}
