package turtle.oldies.onlinemusic.in;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import streamserver.StreamServer;

/**
 * Tests whose tracks come from the stand-in stream server, on the port that the track data names.
 */
public abstract class WithStreamServer {
    static StreamServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StreamServer(8765, new File("stubs/server/files")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
