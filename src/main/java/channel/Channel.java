/*
 * Builds the Swing window whose spinners give each run its parameters, then accepts TCP
 * connections forever on the main thread and passes each socket to new_terminal. Sockets are
 * grouped in twos into one Scheduler, and the second of a pair starts the simulation. Terminal
 * lines, terminal disconnects and the Stop button each lock that Scheduler before acting, so they
 * never interleave with one another. The scheduler field is replaced only when it is null or its
 * scheduler has no users left. Log can be called from any thread because it hands the append to
 * the Swing event thread.
 */
package channel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Main window of the channel: the settings, the log, and the TCP port where terminals A and B
 * join. A new Scheduler is built for each pair, with the tic time set at that moment.
 */
public class Channel extends JFrame {

    static final int DEFAULT_PORT=20000;

    /**
     * Static, so every window and scheduler shares them; the checkbox listeners in the constructor
     * write them on the event thread.
     */
    static boolean debug=false;
    static boolean end_automatic=true;

    final JSpinner port=spinner(DEFAULT_PORT,0,65535);
    final JSpinner per=spinner(0,0,100);
    final JSpinner delay=spinner(2,0,100000);
    final JSpinner data_delay=spinner(5,0,100000);
    /**
     * Read only when new_terminal builds a new Scheduler, so a change takes effect from the next
     * pair; the minimum is 1 ms.
     */
    final JSpinner tictime=spinner(100,1,100000);
    final JSpinner seed=spinner(1,Integer.MIN_VALUE,Integer.MAX_VALUE);
    final JButton stop=new JButton("Stop");
    final JLabel status=new JLabel("Idle: waiting for terminals");
    final JTextArea log=new JTextArea();

    /**
     * Read without a lock by time(), stop_pressed and the message handlers, and replaced by
     * new_terminal on the accept thread; volatile makes a replacement visible to those other
     * threads.
     */
    private volatile Scheduler scheduler;

    Channel(int port_number) {
        super("Channel");
        // The port is shown but cannot be edited, because main binds its server socket once at
        // start-up.
        port.setValue(port_number);
        port.setEnabled(false);
        // The "#" pattern shows the number without grouping separators, for example 20000 rather
        // than 20,000.
        port.setEditor(new JSpinner.NumberEditor(port,"#"));
        seed.setEditor(new JSpinner.NumberEditor(seed,"#"));
        JPanel settings=new JPanel(new GridLayout(0,4,4,4));
        String[] names={"Port","PER (%)","Prop. delay (tics)","Data trans. delay (tics)",
            "Tic time (ms)","Random seed"};
        JSpinner[] fields={port,per,delay,data_delay,tictime,seed};
        for (int i=0; i<names.length; i++) {
            settings.add(new JLabel(names[i]));
            settings.add(fields[i]);
        }
        JCheckBox debug_box=new JCheckBox("Debug",debug);
        debug_box.addActionListener(e -> debug=debug_box.isSelected());
        settings.add(debug_box);
        JCheckBox end_box=new JCheckBox("End idle run",end_automatic);
        end_box.addActionListener(e -> end_automatic=end_box.isSelected());
        settings.add(end_box);
        stop.addActionListener(e -> stop_pressed());
        settings.add(stop);
        settings.add(status);
        log.setEditable(false);
        add(settings,BorderLayout.NORTH);
        add(new JScrollPane(log),BorderLayout.CENTER);
        // Closing the window ends the whole process, including main's accept loop.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800,600);
    }

    private static JSpinner spinner(int value, int min, int max) {
        return new JSpinner(new SpinnerNumberModel(value,min,max,1));
    }

    private static int value(JSpinner s) {
        return ((Number)s.getValue()).intValue();
    }

    /**
     * Callers pass their own trailing "\n"; because invokeLater runs tasks in order, lines appear
     * in the order Log was called.
     */
    public void Log(String s) {
        SwingUtilities.invokeLater(() -> log.append(s));
    }

    public int get_PER() { return value(per); }
    public int get_delay() { return value(delay); }
    public int get_data_delay() { return value(data_delay); }
    public int get_tictime() { return value(tictime); }
    public int get_RNDseed() { return value(seed); }

    /**
     * Copies the field once so the null test and the calls use the same scheduler; gives -1 when
     * there is no scheduler or it is not running.
     */
    public long time() {
        Scheduler sc=scheduler;
        return (sc!=null && sc.is_running())?sc.time():-1;
    }

    /**
     * Admits an accepted socket; the second terminal of a pair starts the simulation. Terminal
     * events are handled under the scheduler's lock, which its watchdog's stop_simulation takes.
     */
    void new_terminal(Socket s) {
        // The first socket after start-up or after a finished pair gets a fresh Scheduler with the
        // current tic time; the second socket joins that same one, since its count is then 1.
        if (scheduler==null || scheduler.count()==0)
            scheduler=new Scheduler(this,get_tictime());
        // Local copy, so the lock and every call below use one scheduler even if the field is
        // replaced meanwhile.
        Scheduler sc=scheduler;
        String from=s.getInetAddress().getHostAddress()+":"+s.getPort();
        synchronized (sc) {
            int node=sc.add_user(s);
            // A negative node means the scheduler would not take the socket; for example, a third
            // connection while a pair is running is closed without a name.
            if (node<0) {
                Log("Connection from "+from+" refused\n");
                try {s.close();} catch (IOException e) {}
                return;
            }
            Log("Terminal "+sc.nodeName(node)+" connected from "+from+"\n");
            // The count reaches 2 exactly once per scheduler, so start_simulation runs once per
            // pair.
            if (sc.count()==2) {
                Log("Simulation started\n");
                SwingUtilities.invokeLater(() -> status.setText("Running"));
                sc.start_simulation();
            }
        }
    }

    void receive_message(Terminal_conn terminal_conn, String line) {
        Scheduler sc=scheduler;
        // Lines from a connection that this scheduler no longer counts as active are dropped
        // without logging.
        synchronized (sc) {
            if (sc.user_is_active(terminal_conn))
                sc.handle_socket_event(terminal_conn,line);
        }
    }

    void connection_thread_ended(Terminal_conn terminal_conn) {
        Scheduler sc=scheduler;
        synchronized (sc) {
            // A second end report for the same terminal returns here, so the disconnect is logged
            // and handled only once.
            if (!sc.user_is_active(terminal_conn)) return;
            Log("Terminal "+terminal_conn.nodeName()+" disconnected\n");
            sc.mark_user_has_ended(terminal_conn);
            // A running pair is stopped, which in ChannelTest sends STOP to the other terminal;
            // before the run starts, every connection is closed instead.
            if (sc.is_running())
                sc.stop_simulation();
            else
                sc.close_all();
        }
    }

    void stop_pressed() {
        Scheduler sc=scheduler;
        if (sc==null) return;
        synchronized (sc) {
            // Pressing Stop when idle or before both terminals join does nothing; the log line is
            // stamped with the current simulated tic.
            if (sc.is_running()) {
                Log(sc.time()+" Simulation stopped by the user\n");
                sc.stop_simulation();
            }
        }
    }

    void scheduler_ended() {
        // ChannelTest waits for this log text to know a run has fully ended.
        Log("Channel idle: waiting for two terminals\n");
        SwingUtilities.invokeLater(() -> status.setText("Idle: waiting for terminals"));
    }

    public static void main(String[] args) {
        // The first argument, if any, is the port; a non-numeric one throws before the window is
        // built.
        int port_number=(args.length>0)?Integer.parseInt(args[0]):DEFAULT_PORT;
        Channel ch=new Channel(port_number);
        ch.setVisible(true);
        // The socket is closed when the loop leaves, which happens only when binding or accept
        // throws; the window stays open after that.
        try (ServerSocket ss=new ServerSocket(port_number)) {
            ch.Log("Listening for terminals on port "+port_number+"\n");
            for (;;)
                ch.new_terminal(ss.accept());
        } catch (IOException e) {
            ch.Log("Cannot listen on port "+port_number+": "+e+"\n");
        }
    }
}
