package uk.co.valnotor.UNCLE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * All instances share one static Properties set. Loading is tried again on each construction until
 * one load succeeds.
 */
public class PropertyManager
{
    /**
     * The single instance of the Properties registry.
     */
    protected static Properties properties;

    /**
     * The name of the file containing the property definitions.
     */
    private static String _propertiesName;
    
    private static String _workingDirectory;
    
    private static boolean _hasInitialised = false;
    
    private static Logger log = Logger.getLogger(PropertyManager.class);
    
    public PropertyManager(String workingDirectory)
    {                
            _propertiesName = "UNCLE.properties";
            
            // Overwritten by every construction, which changes where setProperty writes for all
            // instances.
            _workingDirectory = workingDirectory;
            
            if (!_hasInitialised)
            {
                properties = new Properties();
                _hasInitialised = loadProperties(properties);
            }        
    }
    
    public boolean loadedConfig()
    {
        return _hasInitialised;
    }

    /**
     * Loads the properties from the configuration file.
     * @param properties The <code>java.util.Properties</code> instance to store properties into.
    */
    public boolean loadProperties(Properties properties)
    {
        FileInputStream		fis;
        try
        {
            File f = new File(_workingDirectory + File.separatorChar + _propertiesName);

            if(!f.exists())
            {
                // Falls back to the file name relative to the process's current directory.
                f = new File(_propertiesName);
            }

            log.debug("PropertyManager:loadProperties: '" + _propertiesName + "' at location '" + f + "'");
            fis = new FileInputStream(f);
        }
        catch (FileNotFoundException exception)
        {            
            // A missing file is not logged. Properties stays empty, so the getters return their
            // defaults.
            return false;
        }
        try (fis)
        {
            properties.load(fis);
            log.info("Finished reading " + properties.size() + " entries from '" + _propertiesName + "'");
            
            return true;
     
        }
        catch (IOException exception)
        {

            log.error("PropertyManager Got IOException - " + exception.getMessage());
            return false;
        }
    }
    
    public void setProperty(String key, String newValue)
    {
        // Properties rejects a null key or value with a NullPointerException.
        properties.setProperty(key, newValue);
        
        // Always writes to the working-directory path, even if the file was read from the current
        // directory. The whole set is rewritten, and comments in the file are lost. On failure the
        // new value stays in memory only.
        try (FileOutputStream fos = new FileOutputStream(_workingDirectory + File.separatorChar + _propertiesName))
        {
            properties.store(fos, null);
        }
        catch (FileNotFoundException e)
        {
            log.error("PropertyManager Got FileNotFound Exception - " + e.getMessage());
        }
        catch (IOException e)
        {
            log.error("PropertyManager Got IOException - " + e.getMessage());
        }                     
    }
    
    /**
     * Returns the property with the specified name.
     * @param name   The name of the property to retrieve.
     * @return   The property's value.
     */
    public String getProperty(String name)
    {
        return properties.getProperty(name, null);
    }
    
    /**
     * Returns the property with the specified name or default property if
     * named property not available.
     * @param name   The name of the property to retrieve.
     * @return   The property's value.
     */
    public String getProperty(String name, String defaultProperty)
    {
        String retval = getProperty(name);
        if (retval == null) retval = defaultProperty;
        return retval;
    }

    /**
     * Returns the boolean property with the specified name or false if none.
     * @return Returns true if property exists and value is
     *         one of "yes", "true" or "t", ignoring case
     */
    public boolean getBoolProperty(String name)
    {
        return getBoolProperty(name, false);
    }

    /**
     * Returns the boolean property with the specified name or default property
     * if no named property.
     * @return Returns true if property exists and value is
     *         one of "yes", "true" or "t", ignoring case
     */
    public boolean getBoolProperty(String name, boolean defaultProperty)
    {
        String keyValue = getProperty(name);
        if (keyValue == null) return defaultProperty;
        // The non-short-circuit | evaluates all three tests. Any other text, such as "1" or "on",
        // gives false.
        if ( keyValue.equalsIgnoreCase("yes")
            | keyValue.equalsIgnoreCase("true")
            | keyValue.equalsIgnoreCase("t") )
          return true;
        else return false;
    }

    public long getLongProperty(String name, long defaultValue)
    {
        String value = getProperty(name);
        if (value == null) return defaultValue;
        try
        {
          // No trimming is done here, so a value with trailing spaces is reported as not a number.
          return Long.parseLong(value);
        }
        catch (NumberFormatException nfe)
        {
            String msg = "Property " + name + "{=" + value + "} is not an integer";
            System.err.println(msg);
          return defaultValue;
        }
    }

    public int getIntegerProperty(String name)
    {
        // A stored -1 cannot be told apart from a missing or invalid value.
        return getIntegerProperty(name, -1);
    }

    public int getIntegerProperty(String name, int defaultValue)
    {
        String value = getProperty(name);
        if (value == null) return defaultValue;
        try
        {
          return Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            // Reported on standard error rather than the log.
            String msg = "Property " + name + "{=" + value + "} is not an integer";
            System.err.println(msg);
          return defaultValue;
        }
    }
}
