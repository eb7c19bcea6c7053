/*
 * Integration tests that start the real Maven 2.0.11 in a child process with the built agent jar
 * on MAVEN_OPTS, handing the agent a local port and the id 51200. projects() writes a parent POM
 * with two child modules into a temporary folder, and mvn() runs Maven there. When listening,
 * mvn() accepts one connection, reads an int id and then every remaining byte as UTF-8 text, waits
 * for Maven to exit and keeps its combined output. The tests compare exit code, id, text and log
 * across a single-module build, a multi-module build and a run with no listener; the last test
 * calls transform directly.
 */
package org.netbeans.maven;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real Maven 2.0.11, unpacked by the build, with the built agent jar, as the caller does.
 */
public class MyInstrumentationIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by mvn() and read by the test afterwards; without a listener, id stays 0 and pom stays
     * null.
     */
    private int id;
    private String pom;
    private String log;

    /** A parent POM with modules a and b in the folders below it; returns the parent's folder. */
    private File projects() throws Exception {
        File root = tmp.newFolder();
        Files.write(new File(root, "pom.xml").toPath(), ("<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>test.group</groupId><artifactId>parent</artifactId><version>1.0</version>"
                + "<packaging>pom</packaging><properties><inherited.prop>from-parent</inherited.prop></properties>"
                + "<modules><module>a</module><module>b</module></modules></project>").getBytes());
        for (String m : new String[] {"a", "b"}) {
            new File(root, m).mkdir();
            Files.write(new File(root, m + "/pom.xml").toPath(), ("<project><modelVersion>4.0.0</modelVersion>"
                    + "<parent><groupId>test.group</groupId><artifactId>parent</artifactId><version>1.0</version></parent>"
                    + "<artifactId>module-" + m + "</artifactId><name>Module " + m + "</name>"
                    + "<properties><own.prop>own-" + m + "</own.prop></properties></project>").getBytes());
        }
        return root;
    }

    /** Runs "mvn -o validate" in dir with the agent; reads the id and the rest when listening. */
    private int mvn(File dir, boolean listen) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Closing the socket frees the port but leaves its number readable through
            // getLocalPort(), so the agent is handed a port nobody accepts on.
            if (!listen) {
                server.close();
            }
            File out = tmp.newFile();
            ProcessBuilder pb = new ProcessBuilder("sh", new File("target/apache-maven-2.0.11/bin/mvn").getAbsolutePath(),
                    "-o", "-Dmaven.repo.local=" + tmp.newFolder(), "validate")
                    .directory(dir).redirectErrorStream(true).redirectOutput(out);
            pb.environment().put("MAVEN_OPTS",
                    "-javaagent:" + new File("target/agent.jar").getAbsolutePath() + "=" + server.getLocalPort() + "_51200");
            Process p = pb.start();
            if (listen) {
                // After 60 seconds without a connection, accept() throws instead of blocking the
                // test forever.
                server.setSoTimeout(60000);
                try (Socket s = server.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                    // readInt() takes four big-endian bytes, and readAllBytes() then returns once
                    // the agent closes its end.
                    id = in.readInt();
                    pom = new String(in.readAllBytes(), "UTF-8");
                }
            }
            int exitCode = p.waitFor();
            log = new String(Files.readAllBytes(out.toPath()));
            return exitCode;
        }
    }

    @Test
    public void oneProjectSendsIdThenItsEffectivePomAndStops() throws Exception {
        // With one project, the agent sends the effective POM and Maven then ends with exit code
        // 1.
        assertEquals(1, mvn(new File(projects(), "a"), true));
        // 51200 is 0x0000C800: its third byte is negative when signed
        assertEquals(51200, id);
        assertTrue(pom, pom.startsWith("<?xml"));
        for (String own : new String[] {"<artifactId>module-a</artifactId>", "<name>Module a</name>",
                "<own.prop>own-a</own.prop>", "<groupId>test.group</groupId>", "<version>1.0</version>",
                "<inherited.prop>from-parent</inherited.prop>"}) {
            assertTrue(own, pom.contains(own));
        }
        // Inherited values must appear while the parent element is gone, which shows the POM was
        // merged with its parent.
        assertFalse(pom.contains("<parent>"));
        assertTrue(log, log.contains("Toss away further processing.."));
    }

    @Test
    public void severalProjectsSendOnlyTheIdAndBuildToTheEnd() throws Exception {
        assertEquals(0, mvn(projects(), true));
        assertEquals(51200, id);
        // With several projects, only the id is sent, so the remaining stream is empty and the
        // build runs to completion.
        assertEquals("", pom);
        assertTrue(log, log.contains("BUILD SUCCESSFUL"));
    }

    @Test
    public void withNothingListeningMavenExitsWith100() throws Exception {
        // With no listener on the port, the agent cannot connect and Maven is expected to exit
        // with 100.
        assertEquals(100, mvn(projects(), false));
    }

    @Test
    public void otherClassesKeepTheirBytes() throws Exception {
        byte[] bytes = {1, 2, 3};
        // assertSame checks that the same array instance comes back, not just equal contents.
        assertSame(bytes, new MyInstrumentation().transform(null, "java/lang/String", null, null, bytes));
    }
}
