/*
 * Stand-in for Apple's com.apple.eawt.QuitResponse (macOS JDK): handed to QuitHandler with a quit request.
 */
package com.apple.eawt;

public class QuitResponse
{
}
