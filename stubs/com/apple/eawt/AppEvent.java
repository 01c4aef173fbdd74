/*
 * Stand-in for Apple's com.apple.eawt.AppEvent (macOS JDK): the events handed to the handlers.
 */
package com.apple.eawt;

public abstract class AppEvent
{
    public static class AboutEvent extends AppEvent
    {
    }

    public static class QuitEvent extends AppEvent
    {
    }
}
