/*
 * Starts a Derby network server in a child JVM whose system home is a fresh temporary directory,
 * and pings it until it answers. It then registers that server as the sink and imports the frames
 * of the data/sink-frames.xml resource into it. TransFrame2IntegratorTester then runs twice in a
 * further child JVM: once for frame f1, whose output file must hold f1, f2 and "order 42", and
 * once for the unknown id nope, which must print a not-found message and write no file. The
 * finally block clears the runtime sink, stops the server and deletes the directory whatever the
 * outcome.
 */
package com.obvelor.lisaint.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisaint.CompInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.Test;

/**
 * The program as the README starts it, in a child JVM, against a Derby network server on
 * localhost:1528 (started here in another child JVM) holding the frames of data/sink-frames.xml.
 */
public class TransFrame2IntegratorTesterTest
{
    /**
     * Child JVMs use the same Java runtime as the test.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Passing the test's own classpath lets both children load Derby and the program's classes.
     */
    private static final String CP = System.getProperty("java.class.path");

    @Test
    public void writesIntegratorXmlOfStoredFrame() throws Exception
    {
        // The directory is derby.system.home, so the relative database name in the sink URL
        // resolves inside it; it also holds the server log and the output files.
        File home = Files.createTempDirectory("sink").toFile();
        // Sending server output to a file keeps the child from blocking on a pipe nobody reads.
        Process server = new ProcessBuilder(JAVA, "-Dderby.system.home=" + home, "-cp", CP,
            "org.apache.derby.drda.NetworkServerControl", "start", "-h", "localhost", "-p", "1528")
            .redirectErrorStream(true).redirectOutput(new File(home, "server.out")).start();
        NetworkServerControl control = new NetworkServerControl(InetAddress.getByName("localhost"), 1528);
        try
        {
            // Up to 151 pings with 150 sleeps of 200 ms between them, about 30 s; the last failure
            // is rethrown.
            for (int i = 0; ; i++)
            {
                try
                {
                    control.ping();
                    break;
                }
                catch (Exception notYet)
                {
                    if (i == 150)
                    {
                        throw notYet;
                    }
                    Thread.sleep(200);
                }
            }
            // The Derby client URL points at the server started above; create=true makes Derby
            // create the database on first connection.
            Rules.addSink("org.apache.derby.jdbc.ClientDriver::jdbc:derby://localhost:1528/database/lisa.db;create=true::rpt::rpt");
            AgentIntegrator.importTransactions(new ArrayList<CompInfo>(), new ArrayList<CompInfo>(),
                new HashMap<Long, String>(), getClass().getResourceAsStream("data/sink-frames.xml"), true);

            File out = new File(home, "out.xml");
            run("f1", out);
            String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // The whole XML is the failure message, so a miss shows what was written.
            assertTrue(xml, xml.contains("f1") && xml.contains("f2") && xml.contains("order 42"));

            File none = new File(home, "none.xml");
            // run also asserts exit code 0, so an unknown id is reported without the process
            // failing.
            assertTrue(run("nope", none).contains("Integrator not found for nope"));
            assertFalse(none.exists());
        }
        finally
        {
            // Clears the sink registered above, so later tests in this JVM do not write to it.
            PersistManager.setRuntimeDefinedSink(null);
            control.shutdown();
            // Waiting for the server to exit before deletion keeps its files from being in use.
            server.waitFor();
            // Reverse order deletes files before the directories that hold them.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static String run(String frameId, File out) throws Exception
    {
        Process p = new ProcessBuilder(JAVA, "-cp", CP, "com.obvelor.lisaint.agent.TransFrame2IntegratorTester",
            frameId, out.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // Output is read to the end before waitFor, so a chatty child cannot stall on a full pipe.
        for (int b; (b = in.read()) >= 0; )
        {
            text.write(b);
        }
        assertEquals(text.toString(), 0, p.waitFor());
        return text.toString();
    }
}
