/*
 * Starts the real main on a free port in a daemon thread, finds its window, and then plays both
 * terminals through sockets that speak the line protocol. Each test checks the exact lines the
 * channel sends at each tic and the per-process statistics it writes to its log. The tic time is
 * cut to 1 ms so that runs finish quickly.
 */
package channel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** Runs the channel as main starts it, with sockets as terminals A and B. */
public class ChannelTest {

    Channel ch;
    int port;

    /** A terminal: a socket that reads and writes the channel's lines. */
    class Term {
        final Socket s;
        final BufferedReader in;
        final PrintStream out;

        /**
         * The channel's first line names the node, so terminals must be created in the order A,
         * then B. The 5 s read timeout makes a missing line fail the test instead of blocking it.
         */
        Term(String name) throws Exception {
            s=new Socket("localhost",port);
            s.setSoTimeout(5000);
            in=new BufferedReader(new InputStreamReader(s.getInputStream(),"8859_1"));
            out=new PrintStream(s.getOutputStream(),true,"8859_1");
            assertEquals(name,in.readLine());
        }

        void expect(String line) throws Exception {
            assertEquals(line,in.readLine());
        }

        void send(String... lines) {
            // Ends each line with "\n" itself, rather than using println, which writes the
            // platform's line separator.
            for (String l: lines) out.print(l+"\n");
            out.flush();
        }

        /**
         * A null from readLine means the channel has closed the socket.
         */
        void closed() throws Exception {
            assertNull(in.readLine());
        }
    }

    @Before
    public void start_channel() throws Exception {
        // Lets the system pick a free port, then frees it so that main can bind it.
        try (ServerSocket ss=new ServerSocket(0)) { port=ss.getLocalPort(); }
        Thread t=new Thread(() -> Channel.main(new String[]{""+port}));
        t.setDaemon(true);
        t.start();
        // Polls until this test's window exists and has logged "Listening", meaning its server
        // socket is bound. Matching on the port value skips windows left by earlier tests; the
        // spinner holds an Integer, so equals with the boxed port works.
        while (ch==null || !ch.log.getText().contains("Listening")) {
            Thread.sleep(20);
            for (java.awt.Frame f: java.awt.Frame.getFrames())
                if (f instanceof Channel && ((Channel)f).port!=null && ((Channel)f).port.getValue().equals(port))
                    ch=(Channel)f;
        }
        // Set before any terminal connects, so the new Scheduler is built with a 1 ms tic.
        ch.tictime.setValue(1);
    }

    /** Waits for the channel to log text, and returns the whole log. */
    String log_with(String text) throws Exception {
        // Waits up to 250 × 20 ms, about 5 s; on failure the whole log becomes the assertion
        // message.
        for (int i=0; i<250 && !ch.log.getText().contains(text); i++) Thread.sleep(20);
        assertTrue(ch.log.getText(),ch.log.getText().contains(text));
        return ch.log.getText();
    }

    /** Connects A and B and answers REQ_CONFIG and TIME; A's TIME answer ends with extra lines. */
    Term[] start_run(String... a_at_time) throws Exception {
        // Both terminals send CONFIG with protocol 1, max_seq 1, swnd 1, rwnd 1, timeout 20 and
        // packets 5. The channel then sends TIME to A first and to B only after A's END.
        Term a=new Term("A"), b=new Term("B");
        a.expect("0 REQ_CONFIG");
        a.send("0 CONFIG 1 1 1 1 20 5","0 END");
        b.expect("0 REQ_CONFIG");
        b.send("0 CONFIG 1 1 1 1 20 5","0 END");
        a.expect("0 TIME");
        a.send(a_at_time);
        a.send("0 END");
        b.expect("0 TIME");
        b.send("0 END");
        return new Term[]{a,b};
    }

    static String stat(String name, int a, int b) {
        // (?s) lets .* cross lines; the value must follow the name on A's section first, then on
        // B's, for example stat("Last event",9,9).
        return "(?s).*\nProcess A\n.*\t"+name+":\\s*\t"+a+"\n.*\nProcess B\n.*\t"+name+":\\s*\t"+b+"\n.*";
    }

    @Test
    public void relays_a_pair_until_a_terminal_stops() throws Exception {
        // The double space in the frame's info must reach B unchanged.
        Term[] t=start_run("0 FRAME DATA 1 0 [3,4] hello  world");
        Term a=t[0], b=t[1];
        Socket third=new Socket("localhost",port);
        // A third socket during a run is closed before any name is sent, so read gives -1.
        assertEquals(-1,third.getInputStream().read());
        log_with("refused");
        // With the default delays (data 5, propagation 2), A's frame sent at 0 ends at 5 and
        // reaches B at 7. B's ack, sent at 7, reaches A at 7+2 = 9.
        a.expect("5 DATA_END 1");
        a.send("5 END");
        b.expect("7 FRAME DATA 1 0 [3,4] hello  world");
        b.send("7 FRAME ACK 1 [1]","7 END");
        a.expect("9 FRAME ACK 1 [1]");
        // A STOP from one terminal is echoed to both at the same tic, and then both sockets are
        // closed.
        a.send("9 STOP");
        a.expect("9 STOP");
        b.expect("9 STOP");
        a.closed();
        b.closed();
        String log=log_with("Channel idle");
        assertTrue(log.matches(stat("Last event",9,9)));
        assertTrue(log.matches(stat("Data frames successful",1,0)));
        assertTrue(log.matches(stat("Ack frames successful",0,1)));
    }

    @Test
    public void stop_button_ends_a_run_with_a_cancelled_frame() throws Exception {
        Term[] t=start_run("0 FRAME DATA 0 0 - x","0 CANCEL DATA 0 0 - x");
        // Clicks Stop on the event thread, as a user would.
        SwingUtilities.invokeAndWait(() -> ch.stop.doClick());
        t[0].expect("0 STOP");
        t[1].expect("0 STOP");
        t[1].closed();
        String log=log_with("Channel idle");
        assertTrue(log.contains("Data frame transmission interrupted"));
        assertTrue(log.matches(stat("Data frames dropped\\(c\\)",1,0)));
        assertTrue(log.matches(stat("Data frames successful",0,0)));
        // the link is free again for a new pair
        Term a=new Term("A");
        new Term("B");
        a.expect("0 REQ_CONFIG");
    }

    @Test
    public void duplicate_data_frame_is_dropped_on_the_senders_row() throws Exception {
        // A sends two data frames at tic 0; only "b" reaches B at 7, and A's row counts 2 sent, 1
        // successful and 1 dropped.
        Term[] t=start_run("0 FRAME DATA 0 0 - a","0 FRAME DATA 1 0 - b");
        t[0].expect("5 DATA_END 1");
        t[0].send("5 END");
        t[1].expect("7 FRAME DATA 1 0 - b");
        // Closing A mid-run makes the channel stop B at the current tic, 7.
        t[0].s.close();
        t[1].expect("7 STOP");
        String log=log_with("Channel idle");
        assertTrue(log.matches(stat("Total data frames sent",2,0)));
        assertTrue(log.matches(stat("Data frames successful",1,0)));
        assertTrue(log.matches(stat("Data frames dropped\\(c\\)",1,0)));
    }
}
