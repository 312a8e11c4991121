/*
 * Robolectric tests that drive BgSenderService against a local GreenMail SMTPS server, using files
 * in the app's pending_emails directory as the mail queue. Each queued .eml file holds, one per
 * line, the recipient, the subject, an attachment file name or "empty", and then the body. The
 * service's worker posts its result to the main looper, so a test waits for that post and then
 * idles the looper to run it. Connectivity is faked through the shadow ConnectivityManager. The
 * service's static sending flags outlive a single test, so setUp resets them.
 */
package com.example.testemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BgSenderServiceTest {

    /**
     * The server is built here but not started; each test starts it when it wants the server
     * reachable, which lets the second test begin with the server down.
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
    private Application app;
    private File queue;

    @Before
    public void setUp() {
        // Makes default SSL sockets come from GreenMail's DummySSLSocketFactory so the SMTPS
        // handshake with the local server can complete.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
        greenMail.setUser("reports@mailer.example", "reports@mailer.example", "YOUR_SMTP_PASSWORD");
        // Resetting both flags makes each test begin with no pass running and no replay pending.
        BgSenderService.email_is_sending = false;
        BgSenderService.email_send_request = false;
        app = RuntimeEnvironment.getApplication();
        queue = new File(app.getFilesDir(), "pending_emails");
        // The directory must exist before queue() writes files into it.
        queue.mkdirs();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void queue(String name, String... lines) throws Exception {
        // Lines are joined with "\n" and no trailing newline, so a file passed three lines has
        // exactly three lines.
        Files.write(new File(queue, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private BgSenderService start() {
        BgSenderService service = Robolectric.buildService(BgSenderService.class).create().get();
        // A null intent with startId 1 stands in for a plain start; the service is expected to
        // begin a send pass from here.
        service.onStartCommand(null, 0, 1);
        return service;
    }

    /** Waits for the worker to post its result to the main thread. */
    private void awaitWorker() throws Exception {
        // Polls every 50 ms, up to 400 times (about 20 s), while the main looper has nothing
        // queued. It returns once the worker has posted, or quietly after the limit.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the worker's result, then runs it on the main thread. */
    private void finishWorker() throws Exception {
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private List<BroadcastReceiver> connectivityReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The service's receiver is registered; the manifest's ConnectivityReciever always is. */
    private boolean waitingForNetwork() {
        // The manifest-declared receiver also matches this intent, so it is excluded and only a
        // receiver registered at runtime counts.
        return connectivityReceivers().stream().anyMatch(receiver -> !(receiver instanceof ConnectivityReciever));
    }

    @Test
    public void sendsQueuedMailWithAndWithoutAttachment() throws Exception {
        greenMail.start();
        queue("report.txt", "attached data");
        queue("1.eml", "alice@example.org", "With attachment", "report.txt", "See the file");
        queue("2.eml", "bob@example.org", "Plain", "empty", "<b>Grüße</b>");
        start();
        finishWorker();

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            if (message.getSubject().equals("With attachment")) {
                assertEquals("alice@example.org", message.getAllRecipients()[0].toString());
                MimeMultipart parts = (MimeMultipart) message.getContent();
                assertEquals("See the file", parts.getBodyPart(0).getContent());
                assertEquals("report.txt", parts.getBodyPart(1).getFileName());
                assertEquals("attached data", GreenMailUtil.getBody(parts.getBodyPart(1)));
            } else {
                assertEquals("bob@example.org", message.getAllRecipients()[0].toString());
                assertTrue(message.getContentType().startsWith("text/html; charset=UTF-8"));
                assertEquals("<b>Grüße</b>", message.getContent());
            }
        }
        // Zero entries means report.txt was removed along with both .eml files, not just the sent
        // messages.
        assertEquals(0, queue.list().length);
        assertFalse(BgSenderService.email_is_sending);
    }

    @Test
    public void failedAndSkippedMailStaysQueuedAndABusyRequestIsReplayed() throws Exception {
        queue("report.txt", "attached data");
        queue("1.eml", "alice@example.org", "Server down", "report.txt", "body");
        queue("2.eml", "bob@example.org", "Missing file", "gone.txt", "body");
        queue("3.eml", "carol@example.org", "No attachment line");
        queue("4.eml", "dan@example.org", "No body line", "empty");
        BgSenderService service = start();
        // The second start arrives while the first pass is still running, and the test expects it
        // to be recorded as a pending request rather than as a second worker.
        service.onStartCommand(null, 0, 2);
        assertTrue(BgSenderService.email_send_request);

        // No server: the first pass fails and keeps every file; the request made while busy
        // runs a second pass once the server is up.
        awaitWorker();
        assertEquals(5, queue.list().length);
        greenMail.start();
        // The first call runs the failed pass's result, which is expected to start the replay
        // pass. The second call waits for that pass and runs its result.
        finishWorker();
        finishWorker();

        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("Server down", greenMail.getReceivedMessages()[0].getSubject());
        // Only 1.eml and its attachment are gone. A missing attachment file, or too few lines,
        // leaves a file queued. TreeSet sorts the names so the check does not depend on listing
        // order.
        assertEquals("[2.eml, 3.eml, 4.eml]", new TreeSet<>(Arrays.asList(queue.list())).toString());
        assertFalse(BgSenderService.email_is_sending);
    }

    @Test
    public void offlineStartWaitsForConnectivity() throws Exception {
        greenMail.start();
        queue("1.eml", "alice@example.org", "Later", "empty", "body");
        setOnline(false);
        start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to every registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Still offline, so the service's runtime receiver is expected to stay registered.
        assertTrue(waitingForNetwork());
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertTrue(connectivityReceivers().stream().anyMatch(receiver -> receiver instanceof ConnectivityReciever));

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        finishWorker();
        assertFalse(waitingForNetwork());
        assertEquals("Later", greenMail.getReceivedMessages()[0].getSubject());

        // Offline again with mail, and the queue empties before the network returns.
        queue("2.eml", "bob@example.org", "Dropped", "empty", "body");
        setOnline(false);
        start();
        // The file is removed after start but before any network change.
        new File(queue, "2.eml").delete();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Still offline here, yet the receiver is expected to be gone because no .eml file remains
        // to send.
        assertFalse(waitingForNetwork());
    }

    @Test
    public void bootStartsTheServiceThatSendsTheQueue() throws Exception {
        greenMail.start();
        queue("1.eml", "alice@example.org", "After boot", "empty", "Queued before the reboot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers BOOT_COMPLETED to the manifest receiver, which is expected to start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgSenderService.class.getName(), started.getComponent().getClassName());
        // The intent that was actually started is replayed into a real service instance, since the
        // shadow only records the start.
        Robolectric.buildService(BgSenderService.class, started).create().startCommand(0, 1);
        finishWorker();
        assertEquals("After boot", greenMail.getReceivedMessages()[0].getSubject());
        System.out.println("Boot run: mail \"After boot\" arrived at GreenMail; queue left: " + queue.list().length);
    }
}
