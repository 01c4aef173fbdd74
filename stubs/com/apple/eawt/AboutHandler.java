/*
 * Stand-in for Apple's com.apple.eawt.AboutHandler (macOS JDK): called for the application menu's About.
 */
package com.apple.eawt;

public interface AboutHandler
{
    void handleAbout(AppEvent.AboutEvent event);
}
