/*
 * Drives PowerLog end to end: each test writes a log file, runs CpmAgent as a separate JVM on a
 * free local port, and builds the applet with a stub whose base URLs point at that port. It then
 * checks the text area, label and Clear Log button after a read. Clear Log tests run the button
 * handler on its own thread, because it blocks on a modal DlgConfirm, and answer that dialog from
 * the test thread. The agent process is destroyed after each test. The class timeout is the only
 * limit on the polling loops, which otherwise wait forever.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Runs the real PowerLog against the agent stand-in stubs/CpmAgent.java; needs a display (xvfb-run -a).
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PowerLogTest {
    @TempDir
    Path dir;
    Path log;
    Process agent;
    BufferedReader agentOut;

    /**
     * Writes the lines to pow.log in the per-test temp dir and starts the agent as a single source
     * file with this JDK's launcher. Reading one line waits for the agent's banner, so its server
     * is listening before the applet sends any request.
     */
    int startAgent(List<String> lines) throws Exception {
        log = dir.resolve("pow.log");
        Files.write(log, lines);
        int port = freePort();
        agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CpmAgent.java",
                String.valueOf(port), log.toString()).redirectErrorStream(true).start();
        agentOut = new BufferedReader(new InputStreamReader(agent.getInputStream()));
        agentOut.readLine();
        return port;
    }

    @AfterEach
    void stopAgent() {
        // Null when a test never started the agent, as in the read-error and refused-post tests.
        if (agent != null)
            agent.destroy();
    }

    /**
     * Port 0 lets the OS pick an unused port; the socket is closed on return so the agent can bind
     * it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Both bases are the agent's root page, so every applet request goes to that port. Every
     * parameter reads as null and there is no context. Only init is called here; each test calls
     * start, run or readData itself.
     */
    static PowerLog applet(int port) throws Exception {
        URL base = new URL("http://127.0.0.1:" + port + "/index.html");
        PowerLog applet = new PowerLog();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.setSize(400, 300);
        applet.init();
        return applet;
    }

    /**
     * Polls every 50 ms and has no limit of its own.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean())
            Thread.sleep(50);
    }

    /**
     * Returns the first showing DlgConfirm among all of this JVM's windows, or null.
     */
    static DlgConfirm shownDialog() {
        for (Window window : Window.getWindows())
            if (window instanceof DlgConfirm && window.isShowing())
                return (DlgConfirm) window;
        return null;
    }

    // Runs the Clear Log handler as a click would and answers its dialog with the event that
    // answer makes. A dialog can show before its modal wait begins, and a hide at that moment is
    // lost, so the answer is sent again until the handler returns.
    static void clearLog(PowerLog applet, Function<DlgConfirm, AWTEvent> answer) throws Exception {
        // A null event is passed, as the handler is called directly rather than by a button click.
        Thread handler = new Thread(() -> applet.bClearLog_ActionPerformed(null));
        handler.start();
        await(() -> shownDialog() != null);
        DlgConfirm dialog = shownDialog();
        AWTEvent event = answer.apply(dialog);
        do {
            ((Component) event.getSource()).dispatchEvent(event);
            // Waits at most 2 s before sending the same event again.
            handler.join(2000);
        } while (handler.isAlive());
    }

    static void clearLog(PowerLog applet, boolean yes) throws Exception {
        // The answer is an action event whose source is bYes or bNo, so dispatching it acts like a
        // click on that button.
        clearLog(applet, dialog -> new ActionEvent(yes ? dialog.bYes : dialog.bNo, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    void viewShowsTheLogWithTheBundlesTexts() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a", "b")));
        applet.start();
        // start reads in the background, so the test waits until the button shows. The expected
        // text joins the lines with newlines and has no EOF line.
        await(applet.bClearLog::isVisible);
        assertEquals("a\nb", applet.textAreaLog.getText());
        assertTrue(applet.textAreaLog.isVisible() && applet.labelLog.isVisible() && applet.bClearLog.isEnabled());
        ResourceBundle bundle = ResourceBundle.getBundle("CpmResources");
        assertEquals(bundle.getString("clearlog"), applet.bClearLog.getLabel());
        assertEquals(bundle.getString("PEL"), applet.labelLog.getText());
    }

    @Test
    void readErrorKeepsTheControlsHidden() throws Exception {
        // Nothing listens on the fresh port, so the connection fails and readData reports false.
        PowerLog applet = applet(freePort());
        assertFalse(applet.readData());
        assertFalse(applet.textAreaLog.isVisible() || applet.bClearLog.isVisible() || applet.labelLog.isVisible());
    }

    @Test
    void stopAndStartReadTheLogAgain() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a")));
        applet.start();
        await(applet.bClearLog::isVisible);
        // The log changes between stop and start, so the new text proves that start reads again.
        Files.write(log, List.of("c", "d"));
        applet.stop();
        applet.start();
        await(() -> applet.textAreaLog.getText().equals("c\nd"));
    }

    @Test
    void aLongLogIsTruncatedTo501Lines() throws Exception {
        List<String> lines = IntStream.range(0, 600).mapToObj(i -> "line " + i).collect(Collectors.toList());
        PowerLog applet = applet(startAgent(lines));
        assertTrue(applet.readData());
        // Of 600 lines only indices 0 to 500 are expected, which is 501 lines.
        assertEquals(String.join("\n", lines.subList(0, 501)), applet.textAreaLog.getText());
    }

    @Test
    void clearLogWithYesEmptiesTheLogAndReadsItAgain() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a", "b")));
        // run is called on the test thread, so the read is finished before the clear starts.
        applet.run();
        clearLog(applet, true);
        assertEquals(0, Files.size(log));
        // After clearing, the agent's reply is only the "EOF" line, and the applet shows that line
        // itself.
        assertEquals("EOF", applet.textAreaLog.getText());
    }

    @Test
    void clearLogWithNoLeavesTheLog() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a", "b")));
        applet.run();
        clearLog(applet, false);
        assertEquals(List.of("a", "b"), Files.readAllLines(log));
        assertEquals("a\nb", applet.textAreaLog.getText());
    }

    @Test
    void closingTheDialogAfterAnEarlierYesLeavesTheLog() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a")));
        applet.run();
        clearLog(applet, true);
        Files.write(log, List.of("c"));
        // Closing the window after an earlier yes must not clear, so the earlier answer is not
        // reused.
        clearLog(applet, dialog -> new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        assertEquals(List.of("c"), Files.readAllLines(log));
    }

    @Test
    void aFailedClearHidesTheControls() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a")));
        applet.run();
        agent.destroy();
        // Waiting for the process to exit makes sure the clear request cannot connect.
        agent.waitFor();
        clearLog(applet, true);
        assertFalse(applet.textAreaLog.isVisible() || applet.bClearLog.isVisible() || applet.labelLog.isVisible());
    }

    @Test
    void eachReadPostsToInformation() throws Exception {
        PowerLog applet = applet(startAgent(List.of("a")));
        applet.run();
        String line;
        // Scans the agent's request lines; if the post never comes, only the class timeout ends
        // the loop.
        do
            line = agentOut.readLine();
        while (!line.startsWith("POST /CPMAGENT/INFORMATION.CPM"));
    }

    @Test
    void aRefusedInformationPostDisablesClearLog() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "a\nEOF\n".getBytes();
            boolean log = exchange.getRequestURI().getPath().equals("/CPMAGENT/POW.CPM");
            // A length of -1 sends no body, so every path except the log gets a bare 404,
            // including the INFORMATION post.
            exchange.sendResponseHeaders(log ? 200 : 404, log ? reply.length : -1);
            exchange.getResponseBody().write(log ? reply : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            PowerLog applet = applet(server.getAddress().getPort());
            applet.run();
            // The log still shows as "a" while Clear Log stays disabled, so only the refused post
            // affects the button.
            assertFalse(applet.bClearLog.isEnabled());
            assertTrue(applet.textAreaLog.isVisible());
            assertEquals("a", applet.textAreaLog.getText());
        } finally {
            server.stop(0);
        }
    }
}
