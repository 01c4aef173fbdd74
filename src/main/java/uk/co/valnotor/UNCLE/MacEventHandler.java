/*
 * Connects the macOS application menu to the program: constructing an instance registers it with
 * the eawt Application, the About event is logged and passed to UNCLE.doAbout, and a quit request
 * is only logged.
 */
package uk.co.valnotor.UNCLE;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import org.apache.log4j.Logger;

public class MacEventHandler implements AboutHandler, QuitHandler 
{
    private static final Logger log = Logger.getLogger(UNCLE.class);
    
    /**
     * Registration happens here, so the handlers take effect only once an instance is created.
     */
    public MacEventHandler() 
    {
        Application.getApplication().setAboutHandler(this);
        Application.getApplication().setQuitHandler(this);
    }
    
    @Override
    public void handleAbout(AppEvent.AboutEvent ae) 
    {
        log.info("Mac About");
        UNCLE.doAbout();
    }

    @Override
    public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) 
    {
        // The QuitResponse is not used here.
        log.info("Mac Quit");
    }
}
