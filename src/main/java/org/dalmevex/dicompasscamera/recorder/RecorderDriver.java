/*
 * Abstract hardware driver for the capture input, looked up by type name through a static cache
 * that builds implementations by reflection. Callers select an Input and then poll isSignalStable.
 * In Recorder, the input is set before init is called.
 */
package org.dalmevex.dicompasscamera.recorder;

import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecorderDriver {

    public enum Input {
        HDMI,
        NONE
    }

    private static final Logger log = LoggerFactory.getLogger( RecorderDriver.class );

    public static final String MSTAR = "mstar";

    private static Map<String,RecorderDriver> registry = new HashMap<String,RecorderDriver>();

    /**
     * Builds the class name from this package, the type and RecorderDriverImpl; for example,
     * "mstar" gives org.dalmevex.dicompasscamera.recorder.mstar.RecorderDriverImpl, which needs a
     * no-argument constructor. A failure logs and returns null without caching, so a later call
     * tries again. A success is cached and shared by every caller of that type.
     */
    public static RecorderDriver getInstance( String type ) {
        RecorderDriver driver = registry.get( type );
        if( driver == null ) {
            String className = RecorderDriver.class.getPackage().getName() + "." + type + ".RecorderDriverImpl";
            Class<? extends RecorderDriver> clazz;
            try {
                clazz = (Class<? extends RecorderDriver>)Class.forName( className );
            } catch (ClassNotFoundException e) {
                log.warn("Class " + className + " not found");
                return null;
            }
            try {
                driver = clazz.newInstance();
            } catch ( Throwable t ) {
                log.error("Unable create instance of "+ className, t );
                return null;
            }
            registry.put(type, driver);
        }
        return driver;
    }

    public abstract void setPreviewPanel(SurfaceHolder holder);

    public abstract void setInput( Input input );

    public abstract boolean isSignalStable();

    public abstract void init();

    public abstract boolean isCompatibileDevice();
}
