package zero.core.cfadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "zero run" keeps the application running until it is stopped; SIGTERM (as Ctrl-C) ends it with
 * exit code 0 after the listener is closed.
 */
public class RunTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runWritesThePidAndEndsWithZeroOnSigterm() throws Exception {
        RunningApp app = new RunningApp(tmp.newFolder("app"), "");
        app.start();
        // The pid is written for instance 0 under .zero/private/instance.
        String pid = new String(Files.readAllBytes(new File(app.root, ".zero/private/instance/0/zero.pid").toPath()));
        assertTrue(pid.matches("\\d+"));
        // stop sends SIGTERM; run.out is the failure message if the exit code is not 0.
        assertEquals(app.output(), 0, app.stop());
    }
}
