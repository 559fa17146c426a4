/*
 * Stand-in for the Turbolinks Android library, which no registry reached here serves: the layout's
 * frame that TurbolinksSession.view() moves the shared WebView into.
 */
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {
    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
