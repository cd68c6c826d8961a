// Stand-in for the premium (billing) check, which can't be had here. It always answers unpaid: only a
// test may set premium.
package ad;

import android.content.Context;

public class AdHelper {

    public static boolean premium;

    public static boolean isPremium(Context context) {
        return premium;
    }
}
