// Stand-in for the one member of the support library's ViewCompat that GraphView 4.2.2 calls:
// com.android.support:support-v4 is served by no registry here. It hands on to the platform.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
