package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisaint.Integrator;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A point to run/debug to test the xml conversions.  It writes the integrator xml 
 * built from the parent of the given frame id to a file.
  */
public class TransFrame2IntegratorTester {
    static {
        // Basic console logging is set up only when no appender exists, so an existing log4j setup
        // is kept.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
    }
	public static void main(String[] args) throws Throwable {
		// Exactly two arguments are required, otherwise the program exits with status 1.
		if (args.length!=2) {
			System.out.println("Usage: frameId integrator.xml");
			System.out.println("       123456 filename.xml");
			System.exit(1);
		}
		Rules.addSink("org.apache.derby.jdbc.ClientDriver::jdbc:derby://localhost:1528/database/lisa.db::rpt::rpt");

		Integrator integrator = AgentIntegrator.getIntegratorFromParentFrame(args[0]);
		
		// A missing integrator is only reported, and the exit status is still 0.
		if (integrator!=null) {
			writeFileOfString(args[1], integrator.getCurTrans().toXML());
		} else {
			System.out.println("Integrator not found for "+args[0]);
		}
		System.exit(0);
	}

	private static void writeFileOfString(String fname, String buffer) throws IOException {
		// Passing false overwrites any existing file.
		FileWriter fw = new FileWriter(fname, false);
		fw.write(buffer);
		fw.close();
	}
}
