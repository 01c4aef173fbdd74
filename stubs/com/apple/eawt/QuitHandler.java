/*
 * Stand-in for Apple's com.apple.eawt.QuitHandler (macOS JDK): called for the application menu's Quit.
 */
package com.apple.eawt;

public interface QuitHandler
{
    void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response);
}
