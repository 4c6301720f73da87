/*
 * Tests MailSender against a GreenMail SMTP server that runs in the same process and is started
 * anew for each test, with an account that matches the sender's credentials. A helper builds a
 * sender aimed at a given port. One test sends twice through the same sender and checks that each
 * message arrives with only its own body. The other test points the sender at a port with no
 * listener and expects send to throw MessagingException.
 */
package app.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;

import javax.mail.MessagingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {
    private GreenMail smtp;

    @Before
    public void start() {
        // dynamicPort lets the server take a free port instead of the fixed test port, and the
        // tests read the port back from getSmtp().
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // The user and password match the ones that mail() builds every sender with.
        smtp.setUser("guard@site.example", "guard", "pw");
    }

    @After
    public void stop() {
        smtp.stop();
    }

    /**
     * Sets every field a message needs, with an empty CC array rather than null, and passes the
     * port as a string.
     */
    private static MailSender mail(int port) {
        MailSender sender = new MailSender("guard", "pw");
        sender.setHost("127.0.0.1");
        sender.setPort(Integer.toString(port));
        sender.setFrom("guard@site.example", "Guard");
        sender.setTo(new String[] {"help@site.example"});
        sender.setCc(new String[0]);
        sender.setSubject("SOS alarm");
        sender.setHtmlBody("<b>Man down</b>");
        return sender;
    }

    @Test
    public void aMessageReachesTheSmtpServer() throws Exception {
        MailSender sender = mail(smtp.getSmtp().getPort());
        assertTrue(sender.send());
        // waitForIncomingEmail counts every message received since the start, so the second wait
        // asks for 2, not 1.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        assertEquals("SOS alarm", smtp.getReceivedMessages()[0].getSubject());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("Man down"));

        // the same sender's next message carries its own body alone
        sender.setHtmlBody("<b>Battery low</b>");
        assertTrue(sender.send());
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        String next = com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[1]);
        assertTrue(next, next.contains("Battery low") && !next.contains("Man down"));
    }

    @Test
    public void noServerIsReportedAsAFailure() throws Exception {
        int closed;
        // Port 0 binds a free ephemeral port, and closing the socket when the try block ends
        // leaves a port number with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertThrows(MessagingException.class, () -> mail(closed).send());
    }
}
