// STAND-IN for the protocol terminal, a separate program that is not part of this project.
// A is a stop-and-wait sender, B its receiver; both speak the channel's line format (README)
// with their own code only. Run: java stubs/Terminal.java <host> <port> <packets> <timeout>

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

public class Terminal {

    static PrintStream out;
    static long time;
    static int frames_sent, frames_received, timeouts, retransmissions, payloads, acked;

    static void send(String s) {
        System.out.println("> " + time + " " + s);
        out.print(time + " " + s + "\n");
        out.flush();
    }

    // sends the data frame that carries payload number n and (re)starts the retransmission timer
    static void send_data(int seq, int n, long timeout) {
        send("FRAME DATA " + seq + " 0 - payload " + n);
        frames_sent++;
        send("SET_TIMER " + timeout + " 0");
    }

    public static void main(String[] args) throws Exception {
        int packets = Integer.parseInt(args[2]);
        long timeout = Long.parseLong(args[3]);
        String name;
        try (Socket s = new Socket(args[0], Integer.parseInt(args[1]))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            out = new PrintStream(s.getOutputStream(), false, "ISO-8859-1");
            name = in.readLine();
            if (name == null) {
                System.out.println("Refused by the channel");
                return;
            }
            System.out.println("Node: " + name);
            boolean sender = "A".equals(name);
            int seq = 0;        // A: sequence number of the frame in flight; B: the one expected
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("< " + line);
                String[] f = line.split(" ", 3);
                time = Long.parseLong(f[0]);
                String[] v = (f.length > 2) ? f[2].split(" ") : new String[0];
                if (f[1].equals("STOP"))
                    break;
                if (f[1].equals("REQ_CONFIG"))
                    send("CONFIG 1 1 1 1 " + timeout + " " + packets);
                else if (sender && f[1].equals("TIME") && packets > 0) {
                    send_data(seq, acked, timeout);
                    send("STATS 32");
                    payloads++;
                } else if (sender && f[1].equals("TIMER") && payloads > acked) {
                    timeouts++;
                    send_data(seq, acked, timeout);
                    send("STATS 31");
                    retransmissions++;
                } else if (f[1].equals("FRAME")) {
                    frames_received++;
                    int n = Integer.parseInt(v[1]);
                    if (sender && v[0].equals("ACK") && n == seq && payloads > acked) {
                        acked++;
                        send("SET_TIMER -1 0");
                        seq ^= 1;
                        if (acked == packets)
                            send("STOP");
                        else {
                            send_data(seq, acked, timeout);
                            send("STATS 32");
                            payloads++;
                        }
                    } else if (!sender && v[0].equals("DATA")) {
                        send("FRAME ACK " + n + " -");
                        frames_sent++;
                        if (n == seq) {
                            send("STATS 33");
                            payloads++;
                            seq ^= 1;
                        }
                    }
                }
                send("END");
            }
        }
        System.out.println(name + " finished at " + time + ": " + frames_sent + " frames sent, "
            + frames_received + " frames received, " + timeouts + " timeouts, " + retransmissions
            + " retransmissions, " + payloads + " payloads " + ("A".equals(name) ? "sent" : "received"));
    }
}
