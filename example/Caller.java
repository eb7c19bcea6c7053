// Stands in for the caller program that loads the agent: it listens on a port of this machine,
// starts the real Maven 2 that the build unpacked, with the agent, on a project folder, and prints
// the id and what came after it (the effective POM of a one-project build), then Maven's exit code.
// Run from the project's root after the build: java example/Caller.java <project folder>
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class Caller {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            ProcessBuilder pb = new ProcessBuilder("sh", new File("target/apache-maven-2.0.11/bin/mvn").getAbsolutePath(),
                    "-o", "-Dmaven.repo.local=" + Files.createTempDirectory("m2repo"), "validate")
                    .directory(new File(args[0])).redirectErrorStream(true).redirectOutput(new File("target/caller-maven.log"));
            pb.environment().put("MAVEN_OPTS",
                    "-javaagent:" + new File("target/agent.jar").getAbsolutePath() + "=" + server.getLocalPort() + "_4711");
            Process maven = pb.start();
            try (Socket s = server.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                System.out.println("id: " + in.readInt());
                System.out.println(new String(in.readAllBytes(), "UTF-8"));
            }
            System.out.println("Maven's exit code: " + maven.waitFor() + " (its output: target/caller-maven.log)");
        }
    }
}
