/*
 * Runs the app's load calls against the server that WithAppHost starts before each test. Each test
 * first initialises the application, then makes full loads, logs in or queues a raw file load.
 * Every call is given a fresh listener and then waits in await. That listener's callbacks set the
 * shared done and error fields, which the test checks once the call has answered.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The app's server loads against the server stand-in, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class ProdManagerTest extends WithAppHost {
    /**
     * Holds the message of the last onError, and is null when the last call finished without one.
     * done turns true on either callback and is what await polls.
     */
    private String error;
    private boolean done;

    @Before
    public void initApplication() {
        Utils.initApplicationAsync(host.app, listener());
        await();
    }

    /**
     * Resets done and error on each call, so a listener must be made just before the call it waits
     * on. onError keeps only the message; the code is dropped.
     */
    private ServerTaskListener listener() {
        done = false;
        error = null;
        return new ServerTaskListener() {
            @Override
            public void onFinished() {
                done = true;
            }

            @Override
            public void onError(int code, String msg) {
                error = msg;
                done = true;
            }
        };
    }

    private void await() {
        // Fails with "no answer" unless done is set within the 30000 limit passed to runUntil.
        assertTrue("no answer", host.runUntil(() -> done, 30000));
    }

    private void loadFull() {
        ProdManager.getInstance().loadFullAsync(null, listener());
        await();
    }

    @Test
    public void fullLoadGivesTheServersIssues() {
        loadFull();
        assertEquals(null, error);
        List<IssueManager> issues = ProdManager.getInstance().getIssueList();
        // The server lists three issues, newest first: index 0 is 3/2024 and index 2 is the
        // January issue.
        assertEquals(3, issues.size());
        assertEquals("Magazyn 3/2024", issues.get(0).issName);
        assertEquals("Marzec 2024", issues.get(0).dateStr);
        assertEquals("2024-02-01", issues.get(1).date);
        assertEquals("wydanie_2024_01", issues.get(2).productId);
        // Before any login, every issue is not purchased.
        for (IssueManager im : issues)
            assertEquals(IssueStatus.stNotPurchased, im.getStatus());

        // After logging in with the subscriber's account, a new full load is needed before the
        // statuses turn to purchased.
        AuthorizeManager.getInstance().authorizeAsync("prenumerator@example.com", "tajne123", listener());
        await();
        loadFull();
        for (IssueManager im : ProdManager.getInstance().getIssueList())
            assertEquals(IssueStatus.stPurchased, im.getStatus());
    }

    @Test
    public void unknownApplicationGivesTheServersMessage() throws Exception {
        // Rewrites server.properties in host.data so it names a different application. The
        // expected message still names czytnik-android, so the app keeps sending its own name and
        // the server rejects it.
        Path settings = new File(host.data, "server.properties").toPath();
        String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        Files.write(settings, text.replace("application=czytnik-android", "application=inna")
                .getBytes(StandardCharsets.UTF_8));
        loadFull();
        // The error starts with the app's connect-error text and contains the server's message, so
        // the app joins both into one message.
        assertTrue(error, error.startsWith(host.app.getString(R.string.error_server_connect)));
        assertTrue(error, error.contains("Nieznana aplikacja: „czytnik-android”"));
    }

    @Test
    public void lostSessionIsReconnected() throws Exception {
        loadFull();
        // The server forgets its sessions after the first load. The next request is sent through a
        // FileLoadTask queued directly on the load queue.
        host.server.dropSessions();
        File answer = new File(host.app.getFilesDir(), "check.xml");
        FileLoadTask task = new FileLoadTask("GET", ProdManager.getInstance().getCheckPurchaseUrl()
                + "?productId=wydanie_2024_03", answer.getPath(), null, true);
        task.setFileLoadTaskListener(listener());
        AsyncTaskQueue.getLoadInstance().addTask(task, false);
        await();
        assertEquals(null, error);
        String body = new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8);
        // An answer without "disconnected" and with "<tok>" shows the request was served after the
        // session was made again, not answered as a lost session.
        assertFalse(body, body.contains("disconnected"));
        assertTrue(body, body.contains("<tok>"));
    }
}
