/*
 * Stand-in for Apple's com.apple.eawt.Application, part of the macOS JDK (a host these machines lack).
 * One instance that keeps the handlers MacEventHandler gives it; on macOS the JDK's own class is used.
 */
package com.apple.eawt;

public class Application
{
    private static final Application application = new Application();

    private AboutHandler aboutHandler;
    private QuitHandler quitHandler;

    public static Application getApplication()
    {
        return application;
    }

    public void setAboutHandler(AboutHandler aboutHandler)
    {
        this.aboutHandler = aboutHandler;
    }

    public void setQuitHandler(QuitHandler quitHandler)
    {
        this.quitHandler = quitHandler;
    }
}
