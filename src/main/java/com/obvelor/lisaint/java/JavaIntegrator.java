package com.obvelor.lisaint.java;

import com.obvelor.lisaint.Integrator;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Integrator for Java servers
 *
 */
public class JavaIntegrator extends Integrator implements Serializable {

	/** JVM arg for turning LISA integration on */
	private static final String LISA_INT_ON = "com.obvelor.lisaint.on";

	/** JVM arg for turning LISA integration off */
	private static final String LISA_INT_OFF = "com.obvelor.lisaint.off";

    public static boolean lisaOn;

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.java.JavaIntegrator");

	private static final long serialVersionUID = -1166749821783310409L;

	static {
		boolean lisaOff = getBool(System.getProperty(LISA_INT_OFF), false);
        lisaOn = !lisaOff;
	}

	public static boolean isLisaOn() {
		return lisaOn;
	}

	public static void setLisaOn(boolean on) {
		lisaOn = on;
	}
	
}
