/*
 * Stand-in for the Turbolinks Android library, which no registry reached here serves: only the
 * callbacks that MainActivity implements, called by TurbolinksSession on its WebView's events.
 */
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
