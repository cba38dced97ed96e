/*
 * Runs a discrete-event simulation of a link between two socket-connected hosts, A and B. Host
 * messages arrive through handle_socket_event, which parses them, updates per-node counters and
 * schedules frames, DATA_END notices and timers into a list kept sorted by trigger time. A
 * Scheduler_Thread takes events in order, sleeps tictime milliseconds per simulated tick to pace
 * them in wall-clock time, and hands each to its node through run_event. The thread stops while a
 * host still owes END answers or when the queue empties, and handle_socket_event starts a new one
 * once the answers arrive. add_user accepts hosts only before start_simulation, and
 * stop_simulation or close_all returns everything to the idle state.
 */
package channel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.Timer;

import simulator.Frame;

/**
 * Owns the event queue, the two host connections and the per-node statistics; its queue methods
 * are synchronized on this instance because both the socket handlers and the event thread change
 * the list.
 */
public class Scheduler {

    // statistics
    
    int[] payloads_tx=new int[2];
    /**
     * Each statistics array has one slot per node, index 0 for A and 1 for B, and is filled by
     * handle_socket_event, run_event and remove_event.
     */
    int[] payloads_rx=new int[2];
    int[] payloads_rxinvalid=new int[2];
    int[] payloads_rxBufFull=new int[2];
    int[] data_sent=new int[2];
    int[] data_retransmitted=new int[2];
    /**
     * Frames dropped by the random error check in the frame case are counted here and also in the
     * matching sent counter.
     */
    int[] data_lost=new int[2];
    /**
     * Raised when a DATA frame is scheduled for delivery and lowered again if remove_event or
     * add_event later drops it from the queue, so it ends up counting only frames that stayed
     * scheduled.
     */
    int[] data_recd=new int[2];
    int[] data_dropped=new int[2];
    int[] acks_sent=new int[2];
    int[] acks_lost=new int[2];
    int[] acks_recd=new int[2];
    int[] timeouts=new int[2];
    /**
     * Separate from timeouts because run_event counts a timer expiry whose key is -1 here and
     * every other key in timeouts.
     */
    int[] ack_timeouts=new int[2];
    
    
    // internals
    
        
    boolean wrote_stat=false;

    private final Channel root;
    /**
     * Indexed by node id, which is also the slot assigned in add_user; an entry becomes null when
     * that host ends or close_all runs.
     */
    private final Terminal_conn[] terminal;
    /**
     * Number of slots handed out by add_user, at most 2; loops over terminal stop here rather than
     * at the array length.
     */
    private int terminal_count;
    /**
     * One-shot Swing timer created in start_simulation; its action runs on the Swing event thread,
     * not on Scheduler_Thread.
     */
    private Timer watchdog_timer;
    private Random keygen;
    private boolean running;
    /**
     * Wall-clock milliseconds that one simulated tick lasts, used by Scheduler_Thread to pace
     * events.
     */
    private final int tictime;
    /**
     * Simulated clock in ticks; it jumps to the trigger time of each event taken from the queue
     * rather than advancing one tick at a time.
     */
    private long time;
    /**
     * At most one event thread is kept here; handle_events_thread replaces it only when it is null
     * or has finished.
     */
    Scheduler_Thread thread;
    /**
     * Pending events sorted by ascending trigger time, ties broken by has_higher_priority in
     * add_event; the head is always the next event to run.
     */
    private final ArrayList<EventElem> list;

    
    Scheduler(Channel root, int tictime) {
        this.root=root;
        list=new ArrayList<>();
        time=0;
        this.tictime=tictime; // time interval in msec
        terminal_count=0;
        terminal=new Terminal_conn[2];
        running=false;
        thread=null;
    }
    
    /*************************************
     ** Handles
     *************************************/
        
    private void dump_event_list() {
        // Only called when Channel.debug is on, after each change to the queue, to trace its full
        // contents.
        root.Log("\n"+time+" Event list contents:\n");
        for (int i=0; i<list.size(); i++) {
            root.Log(list.get(i).toString()+"\n");
        }
        root.Log("\n");
    }
    
    void close_all() {
        // stops all running threads
        running=false;
        if (watchdog_timer!=null) {
            watchdog_timer.stop();
            watchdog_timer=null;
        }
        if (thread!=null) {
            thread.stopRunning();
            thread=null;
        }
        if (terminal_count>0) {
            // stopRunning on each connection ends its reader; the slot is nulled so user_is_active
            // no longer matches it.
            for (int i=0; i<terminal_count; i++) {
                if (terminal[i]!=null) {
                    terminal[i].stopRunning();
                    terminal[i]=null;
                }
            }
            terminal_count=0;
        }
        list.clear();
        time=0;
        // This also clears wrote_stat, so a report printed by stop_simulation just before is not
        // blocked for the next run.
        reset_statistics();
        // Notifies the owning Channel once all state is idle; it runs on every call, even when
        // nothing was running.
        root.scheduler_ended();
    }
    
    private void handle_events_thread() {
        // if appropriate, creates a new thread to handle events
        if (!running) return;
        // A finished thread cannot be restarted in Java, so a fresh Scheduler_Thread is created
        // whenever the previous one has left its loop.
        if (thread==null || !thread.is_Running()) {
            thread=new Scheduler_Thread(this,tictime);
            thread.start();
        }
        return;
    }
    
    /**
     * Delivers one dequeued event to its node and returns false when the event could not be sent,
     * which makes Scheduler_Thread leave its loop.
     */
    private boolean run_event(EventElem elem) {
        if (!running) return false;
        final String s=elem.event_to_str();
        final int node=elem.node();
        // The simulated clock advances to this event's trigger time before sending, so any log
        // line and reply refer to the delivery time.
        time=elem.trigger_time();
        elem.set_time(time);
        // Fails for a node id beyond the registered hosts, a host that has already ended, or a
        // send that the connection reports as failed.
        if (node<terminal_count && terminal[node]!=null &&
                terminal[node].send_message(s)) {
            if (Channel.debug)
                root.Log(time+" event to "+terminal[node].nodeName()+": "+s+"\n");
            else
                // DATA_END, frame and timer events go to the log
                if (elem.kind()==7 || 
                    elem.kind()==3  ||
                    elem.kind()==5)
                    root.Log(time+" event to "+terminal[node].nodeName()+": "+s+"\n");
                else
                    System.out.println(time+" event to "+terminal[node].nodeName()+": "+s);
            // Recorded per host so print_statistics can report when each one last received an
            // event.
            terminal[node].set_time_last_event(time);
            if (elem.kind()==5)
                // key -1 marks the ack timer
                if (elem.key()==-1) ack_timeouts[node]++;
                else timeouts[node]++;
            return true;
        } else
            return false;
    }
    
    private void events_ended(Scheduler_Thread thread) {
        if (is_running()) {
            if (Channel.debug)
                root.Log(time+" Events ended\n");
            else
                System.out.println(time+" Events ended");
            restart_terminal_watchdog_timer();
        }
    }

    /**
     * Entry point for every line read from a host socket; returning false means the message was
     * rejected, and some rejections also stop the whole simulation.
     */
    public boolean handle_socket_event(Terminal_conn terminal_conn, String s) {
        // receives the event from a process
        // handles the appropriate internal data structures
        // returns true if the message was parsed and handled
        if (!is_running()) return false;
        // Any message from a host counts as activity, so the watchdog period starts over before
        // parsing.
        restart_terminal_watchdog_timer();
        // The new event starts with the sender's node id and the current simulated time; the frame
        // case later swaps the node to the receiver.
        EventElem elem=new EventElem(root,terminal_conn.node(),0,time);
        if (!elem.str_to_event(s,root)) {
            root.Log(time+" Error parsing received message\n");
            stop_simulation();
            return false;
        }
        if (Channel.debug)
                root.Log(time+" received from host "+terminal_conn.nodeName()+": "+elem.toString()+"\n");
            else {
                System.out.println(time+" received from host "+terminal_conn.nodeName()+": "+elem.toString());
        }
        switch (elem.kind()) {
            case 11: // REQ_CONFIG
                root.Log(time+" Host cannot send REQ_CONFIG events\n");
                return false;
            case 12: // configuration
                // Stored on the connection so print_statistics can report each host's protocol
                // settings.
                terminal_conn.store_configuration(elem.protocol(),elem.max_seq(),elem.swnd(),elem.rwnd(),elem.timeout(),elem.packets());
                break;
            case 1: // payload statistics
                // Keys outside the four listed values are accepted without changing any counter.
                switch (elem.key()) {
                    case 32:
                        payloads_tx[terminal_conn.node()]++;
                        break;
                    case 33:
                        payloads_rx[terminal_conn.node()]++;
                        break;
                    case 34:
                        payloads_rxinvalid[terminal_conn.node()]++;
                        break;
                    case 31:
                        data_retransmitted[terminal_conn.node()]++;
                        break;
                }
                break;
            case 6: // END
                // Each END settles one pending answer; while any host still has answers pending,
                // the event thread pauses, so an extra END indicates a broken exchange and stops
                // the run.
                if (!terminal_conn.decr_pending()) {
                    root.Log(time+" Host "+terminal_conn.nodeName()+" sent too many END messages\n");
                    stop_simulation();
                    return false;
                }
                break;
            case 2: // TIME
                root.Log(time+" Host cannot send TIME events\n");
                return false;
            case 10: // stop
                root.Log(time+" Host "+terminal_conn.nodeName()+" ended simulation\n");
                stop_simulation();
                return false;
            case 4: // set or cancel a timer
                // A negative interval asks to cancel; a missing timer is not an error and is
                // simply not logged.
                if (elem.interval()<0) {
                    // negative interval cancels the timer
                    if (cancel_timer(elem)) {
                        if (Channel.debug)
                            root.Log(time+" Canceled timer "+elem.key()+" of "+terminal_conn.nodeName()+"\n");
                        else 
                        System.out.println(time+" Canceled timer "+elem.key()+" of "+terminal_conn.nodeName());
                        if (Channel.debug) dump_event_list();
                    }
                }
                else {
                    // Any queued timer with the same key and node is cancelled first, so re-arming
                    // a timer replaces it instead of leaving two expiries queued; this must happen
                    // before set_kind because cancel_timer only accepts kind 4 events.
                    cancel_timer(elem);
                    // adding new timer event
                    elem.set_kind(5);
                    // Fires interval ticks from now, for example set at time 12 with interval 30
                    // it triggers at 42.
                    add_event(elem,time+elem.interval());
                    if (Channel.debug)
                        root.Log(time+" Timer ("+elem.key()+") of "+terminal_conn.nodeName() +" set to "+elem.trigger_time()+"\n");
                    else
                    System.out.println(time+" Timer ("+elem.key()+") of "+terminal_conn.nodeName() +" set to "+elem.trigger_time());
                }
                break;
            case 3: // frame
                // A lost frame is counted as sent and lost but never queued, so the receiver gets
                // nothing; the DATA_END below is still scheduled for the sender.
                if (is_packet_error()) {
                    root.Log(time+" Frame lost due to error: "+elem.toString()+"\n");
                    switch (elem.frame().kind()) {
                        case Frame.DATA_FRAME:
                            data_sent[terminal_conn.node()]++;
                            data_lost[terminal_conn.node()]++;
                            break;
                        case Frame.ACK_FRAME:
                            acks_sent[terminal_conn.node()]++;
                            acks_lost[terminal_conn.node()]++;
                            break;
                        default:
                            root.Log("Invalid FRAME type - aborting simulation\n");
                            stop_simulation();
                            return false;
                    }                    
                }
                else {
                    // Redirected to the other node, 0 to 1 and 1 to 0, so delivery goes to the
                    // receiver.
                    elem.set_node((terminal_conn.node()==0)?1:0);
                    if (elem.frame().kind()==Frame.DATA_FRAME) {
                        // A DATA frame needs transmission plus propagation time, an ACK only
                        // propagation; with time 10, data delay 5 and delay 3 the data frame
                        // arrives at 18 and an ACK at 13.
                        add_event(elem,time+root.get_data_delay()+root.get_delay());
                    }
                    else {
                        add_event(elem,time+root.get_delay());
                    }
                    if (Channel.debug)
                        root.Log(time+" Scheduled transmission of "+elem.toString()+" to " +
                            ((elem.node()==0)?"A":"B")+" at "+
                            elem.trigger_time()+"\n");
                    else
                    System.out.println(time+" Scheduled transmission of "+elem.toString()+" to " +
                            ((elem.node()==0)?"A":"B")+" at "+
                            elem.trigger_time());
                    switch (elem.frame().kind()) {
                        case Frame.DATA_FRAME:
                            data_sent[terminal_conn.node()]++;
                            // Counted as successful at scheduling time; remove_event and add_event
                            // decrement it if the frame is later dropped from the queue.
                            data_recd[terminal_conn.node()]++;
                            break;
                        case Frame.ACK_FRAME:
                            acks_sent[terminal_conn.node()]++;
                            acks_recd[terminal_conn.node()]++;
                            break;
                        default:
                            root.Log("Invalid FRAME type - aborting simulation\n");
                            stop_simulation();
                            return false;

                    }
                }
                // sending also a DATA_END message
                if (elem.frame().kind()==Frame.DATA_FRAME) {
                    // The sender learns its transmission has finished after the data delay alone,
                    // for example at 15 in the case above, using the frame's sequence number as
                    // the event key.
                    EventElem elem1=EventElem.new_Data_End_Event(root,terminal_conn.node(),time,elem.frame().seq());
                    add_event(elem1,time+root.get_data_delay());
                    if (Channel.debug)
                        root.Log(time+" Scheduled transmission of DATA_END to "+terminal_conn.nodeName() +" at "+
                            elem1.trigger_time()+"\n");
                    else
                    System.out.println(time+" Scheduled transmission of DATA_END to "+terminal_conn.nodeName() +" at "+
                            elem1.trigger_time()+"\n");
                }
                break;
            case 7: // DATA_END
                root.Log(time+" Host cannot send DATA_END events\n");
                return false;
            case 5: // timer expiry
                root.Log(time+" Host cannot send TIMER events\n");
                return false;
            case 8: // CANCEL_FRAME_EVENT
                // removes a frame at the end of transmission - removing the DATA_END too
                if (elem.frame().kind()!=Frame.DATA_FRAME) {
                    root.Log(time+" Invalid frame type in CANCEL_FRAME_EVENT "+elem.frame());
                    break;
                }
                // Removes the queued DATA frame heading to the other node and the sender's
                // DATA_END with the same sequence number.
                remove_event(elem,time);
                break;
            default:
                root.Log(time+" Invalid kind of message '"+elem.kind()+"' - aborting\n");
                stop_simulation();
                return false;
        }
        // rearm the thread
        if (!list.isEmpty() && !pending_answers()) {
            if (thread==null || !thread.is_Running())
                handle_events_thread();
        }
        return true;
    }
    
    boolean user_is_active(Terminal_conn terminal_conn) {
        if (terminal_conn==null || terminal_conn.node()<0 ||
                terminal==null || terminal_count<=terminal_conn.node()) return false;
        // Compared by identity, so a connection object that was replaced or nulled in its slot is
        // no longer treated as active.
        return terminal[terminal_conn.node()]==terminal_conn;
    }
    
    public void mark_user_has_ended(Terminal_conn terminal_conn) {
        // marks that the host terminal_conn has exited
        if (user_is_active(terminal_conn))
            terminal[terminal_conn.node()]=null;
    }
    
    public boolean is_packet_error() {
        // returns TRUE if a packet error occurs
        int per=root.get_PER();
        // nextInt(1000) yields 0 to 999, so PER acts as a percentage: PER 5 gives 50 of 1000
        // values, a 5% loss chance; 0 never loses and 100 or more always loses.
        return keygen.nextInt(1000)<per*10;
    }
    
    public int add_user(Socket socket) {
        // adds a new user - returns the node id if successful, otherwise -1
        if (running || terminal_count>=2)
            return -1;
        terminal[terminal_count]=new Terminal_conn(root,socket,terminal_count);
        // The connection's own thread is started at once so it can read from its socket.
        terminal[terminal_count].start();
        terminal_count++;
        return terminal_count-1;
    }
    
    public boolean is_running() {
        return this.running;
    }
    
    public int count() { 
        return this.terminal_count;
    }

    public long time() { 
        return this.time;
    }
    
    public String nodeName(int i) { 
        if (i==0) return "A";
        else return "B";
    }
    
    public void reset_random_seed() {
        // reinitialize the PRNG with default seed
        keygen=new Random(root.get_RNDseed());
    }
    
    void start_simulation() {
        // notifies both the terminals to start the simulation, clear queue and statistics, seed PRNG, schedule initial events, starts thread
        list.clear();
        time=0;
        reset_statistics();
        reset_random_seed();
        running=true;
        // put events REQ_CONFIG, TIME in the queue
        add_event(EventElem.new_ReqConfig_Event(root,0,0),time);
        add_event(EventElem.new_Time_Event(root,0,0),time);
        add_event(EventElem.new_ReqConfig_Event(root,1,0),time);
        add_event(EventElem.new_Time_Event(root,1,0),time);
        // defines watchdog timer
        define_timer_function((20+2*root.get_delay()+2*root.get_data_delay())*Integer.max(root.get_tictime(),100));
        // The Swing timer is created here but not started; the first
        // restart_terminal_watchdog_timer call starts it.
        handle_events_thread();
    }
    
    /**
     * Synchronized with the queue primitives so no event is added or taken while the run is torn
     * down.
     */
    public synchronized void stop_simulation() {
        // instructs the terminals to stop, prints statistics and returns to inactive state
        if (terminal_count>0) {
            for (int i=0; i<terminal_count; i++) {
                // delivered while still running, since run_event drops events otherwise
                if (terminal[i]!=null) run_event(EventElem.new_Stop_Event(root,i));
            }
        }
        // Cleared only after the STOP events, then statistics are written before close_all resets
        // the counters.
        running=false;
        print_statistics();
        close_all();
    }
    
    /**
     * True while a host still owes END answers for delivered events; Scheduler_Thread stops
     * delivering until every answer has arrived.
     */
    public boolean pending_answers() {
        // returns true if there are pending END answers to simulation steps
        if (running || terminal==null) {
            for (int i=0; i<2; i++) {
                if (terminal[i]!=null && terminal[i].pending_ans()>0)
                    return true;
            }
        }
        return false;
    }
    
    /*************************************
     ** Event queue primitives
     *************************************/
    
    private void define_timer_function(int interval) {
        // defines the timer event - not repeatable
        ActionListener af = (ActionEvent e) -> {
            // When automatic ending is off the watchdog fires without effect, leaving the
            // simulation running.
            if (Channel.end_automatic) {
                // timed out - closes!
                if (running) {
                    root.Log(time+" Timeout: channel will be closed\n");
                    stop_simulation();
                } else root.Log(time+" Timer fired while inactive\n");
            }
        };
        // Non-repeating, so it fires once per quiet period; every restart moves the deadline
        // forward by the full interval.
        watchdog_timer=new Timer(interval,af);
        watchdog_timer.setRepeats(false);
    }
    
    public void restart_terminal_watchdog_timer() {
        // restart the timer waiting for events from the terminal
        if (!running || watchdog_timer==null) return;
        if (Channel.debug) System.out.println("... restart_watchdog_timer()\n");
        watchdog_timer.restart();
    }
    
    /**
     * Handles a CANCEL_FRAME_EVENT from the sender in elem_in, removing the matching DATA frame
     * and its DATA_END so an interrupted transmission is neither delivered nor reported as
     * finished.
     */
    public synchronized void remove_event(EventElem elem_in, long time) {
        // removes events matching elem_in if type and source are equals
        EventElem elem;
        Frame frame;
        
        if (elem_in.kind()!=8) {
            root.Log(time+" invalid parameter in remove_event\n");
            return;
        }
        frame=elem_in.frame();
        if (frame==null) {
            root.Log(time+" Internal error - null frame in CANCEL_FRAME_EVENT\n");
            return;
        }
        if (frame.kind()!=Frame.DATA_FRAME) {
            root.Log(time+" Warning - remove_frame only supports DATA_FRAMEs\n");
            return;
        }
        for (int i=0; i<list.size(); i++) {
            elem=list.get(i); 
            // Queued DATA frames carry the receiver's node, so a node sum of 1 picks frames
            // travelling away from the cancelling sender.
            if (elem.kind()==3 && elem.frame().kind()==Frame.DATA_FRAME &&
                    elem.node()+elem_in.node()==1) {
                // matching node
                if (elem.frame().equal_content(frame)) {
                    // matching content
                    root.Log(time+" Data frame transmission interrupted\n");
                    // Counters are indexed by the sender, elem_in's node, matching how
                    // handle_socket_event counted the frame when it was scheduled.
                    data_dropped[elem_in.node()]++;
                    data_recd[elem_in.node()]--;
                    // removing event
                    root.Log(time+" Concurrent transmission: removing "+elem+"\n");
                    list.remove(i); 
                    // Stepping back after removal keeps the next element, which has shifted into
                    // index i, from being skipped.
                    i--; // point to previous event
                }
            }
            else if (elem.kind()==7 && elem.node()==elem_in.node() &&
                elem.key()==frame.seq()) {
                // removing event of the corresponding DATA_END
                root.Log(time+" Concurrent transmission: removing "+elem+"\n");
                list.remove(i); 
                i--; 
            }
        }
    }
    
    /**
     * Events are ignored while the simulation is not running; otherwise time becomes the event's
     * trigger time.
     */
    public synchronized void add_event(EventElem elem, long time) {
            // add an event to the event list
            int i;
            if (!running) {
                return;
            }
            elem.set_trigger(time);
            // Before insertion, a queued DATA frame or DATA_END with the same node, time and kind
            // as the new one is removed, so the new event replaces it.
            if (elem.kind()==7 || 
                    (elem.kind()==3 && elem.frame().kind()==Frame.DATA_FRAME)) {
                // verify if there is concurrent transmission of a DATA FRAME
                for (i=0; i<list.size(); i++) {
                    EventElem elem1=list.get(i);
                    if (elem1.node()!=elem.node() || elem1.time()!=elem.time() || elem1.kind()!=elem.kind())
                        continue;
                    // found matching node, time 
                    switch (elem1.kind()) {
                        case 3:
                            if (elem1.frame().kind()==elem.frame().kind() && elem1.frame().kind()==Frame.DATA_FRAME) {
                                // cannot transmit two concurrent frames from the same source
                                root.Log(time+" Internal error - duplicate DATA frame in queue\n");
                                // elem's node is the receiver, so 1 minus it is the sending node
                                // whose counters are adjusted.
                                data_dropped[1-elem.node()]++;
                                data_recd[1-elem.node()]--;
                                // removing event
                                root.Log(time+" Concurrent transmission: removing "+elem1+"\n");
                                list.remove(i); 
                                i--; // point to previous event
                            }
                            break;
                        case 7:
                                root.Log(time+" Internal error - duplicate DATA_END in queue\n");
                                // removing event
                                root.Log(time+" Concurrent transmission: removing "+elem1+"\n");
                                list.remove(i); 
                                i--; // point to previous event
                            break;
                    }
                }
            }
            // adds with order of time
            for (i=0; i<list.size(); i++) {
                EventElem elem1=list.get(i);
                // Inserted before the first event that triggers later, or at the same time but has
                // lower priority; with triggers 5, 10, 10 and a new event at 10 of equal priority,
                // it goes after both 10s, keeping arrival order.
                if (elem1.trigger_time()>time ||
                        (elem1.trigger_time()==time && elem.has_higher_priority(elem1))) {
                    list.add(i,elem);
                    if (Channel.debug) dump_event_list();
                    return;
                }
            }
            // Reached when every queued event triggers no later than the new one, or the queue is
            // empty.
            list.add(elem);
            if (Channel.debug) dump_event_list();
    }
    
    public synchronized EventElem get_next_event() {
        // returns next event - or null if no one
        if (!running || list.isEmpty()) return null;
        EventElem elem=list.get(0);
        list.remove(0);
        return elem;
    }
    
    /**
     * Removes only the first matching timer expiry for the request's key and node and reports
     * whether one was found.
     */
    private synchronized boolean cancel_timer(EventElem elem) {
        // searches for an appropriate timer in the queue
        if (list==null || elem.kind()!=4) return false;
        for (int i=0; i<list.size(); i++) {
            EventElem elem1=list.get(i);
            if (elem1.kind()==5 && elem1.key()==elem.key() && elem1.node()==elem.node()) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
    
    
    /*************************************
     ** Statistics and reporting
     *************************************/
    
    public synchronized void print_statistics() {
        // Guards against a second report in the same run, for example from repeated
        // stop_simulation calls.
        if (wrote_stat) return ;
        wrote_stat=true;
        // generates statistics
        root.Log("\nConfiguration:\n");
        root.Log("\tPER:                   \t"+root.get_PER()+"\n");
        root.Log("\tPacket prop. delay:    \t"+root.get_delay()+"\n");
        root.Log("\tData trans. delay:     \t"+root.get_data_delay()+"\n");
        for (int i=0; i<2; i++) {
            root.Log("\nProcess "+((i==0)?"A":"B")+"\n");
            // Configuration lines appear only for hosts still connected; counters are printed for
            // both nodes regardless.
            if (terminal[i]!=null) {
                Terminal_conn t=terminal[i];
                root.Log("\tProtocol:              \t"+t.protocol()+"\n");
                root.Log("\tMax. Seq. Number:      \t"+t.max_seq()+"\n");
                root.Log("\tSending window:        \t"+t.swnd()+"\n");
                root.Log("\tReceiving window:      \t"+t.rwnd()+"\n");
                root.Log("\tTimeout:               \t"+t.timeout()+"\n");
                root.Log("\tNumber of packets:     \t"+t.packets()+"\n\n");
                root.Log("\tLast event:            \t"+t.time_last_event()+"\n");
            }
            root.Log("\tPayloads transmitted:  \t"+payloads_tx[i]+"\n");
            root.Log("\tPayloads received:     \t"+payloads_rx[i]+"\n");
            root.Log("\tPayloads rec. invalid: \t"+payloads_rxinvalid[i]+"\n");
            root.Log("\tFrames retransmitted:  \t"+data_retransmitted[i]+"\n");
            root.Log("\tTotal data frames sent:\t"+data_sent[i]+"\n");
            root.Log("\tData frames lost:      \t"+data_lost[i]+"\n");
            root.Log("\tData frames successful:\t"+data_recd[i]+"\n");
            root.Log("\tData frames dropped(c):\t"+data_dropped[i]+"\n");
            root.Log("\tTotal ack frames sent: \t"+acks_sent[i]+"\n");
            root.Log("\tAck frames lost:       \t"+acks_lost[i]+"\n");
            root.Log("\tAck frames successful: \t"+acks_recd[i]+"\n");
            root.Log("\tTimeouts:              \t"+timeouts[i]+"\n");
            root.Log("\tAck timeouts:          \t"+ack_timeouts[i]+"\n");
        }
    }

    /**
     * Called from the constructor path's start and from close_all; clearing wrote_stat lets the
     * next run print its own report.
     */
    public final void reset_statistics() {
        data_sent[1]=data_sent[0]=0;
        data_retransmitted[1]=data_retransmitted[0]=0;
        data_lost[1]=data_lost[0]=0;
        data_recd[1]=data_recd[0]=0;
        data_dropped[1]=data_dropped[0]=0;
        acks_sent[1]=acks_sent[0]=0;
        acks_lost[1]=acks_lost[0]=0;
        acks_recd[1]=acks_recd[0]=0;
        payloads_rx[1]=payloads_rx[0]=0;
        payloads_tx[1]=payloads_tx[0]=0;
        payloads_rxinvalid[1]=payloads_rxinvalid[0]=0;
        payloads_rxBufFull[1]=payloads_rxBufFull[0]=0;
        timeouts[1]=timeouts[0]=0;
        ack_timeouts[1]=ack_timeouts[0]=0;
        wrote_stat=false;
    }

    
    /*************************************
     ** Thread updating simulation
     *************************************/
    
    class Scheduler_Thread extends Thread {

        // internals

        boolean keepRunning;
        final Scheduler root;
        /**
         * A value of -1 means no event has been handled yet, so the first event takes its
         * wall-clock reference from the moment it is dequeued.
         */
        long curtime=-1;
        /**
         * Simulated time of the last handled event, the baseline for computing how long to sleep
         * before the next one.
         */
        long ltime=0;
        final int tictime;
        
        Scheduler_Thread(Scheduler root, int tictime) {
            this.root=root;
            keepRunning=true; // set before start, so handle_events_thread sees it alive at once
            this.tictime=tictime; // time interval in msec
        }

        public boolean is_Running() {
            return keepRunning;
        }

        @Override
        public void run() {
            // Starts from the scheduler's current clock so a restarted thread does not sleep for
            // ticks already covered by the previous one.
            ltime=root.time;
            try {
                // Leaves the loop as soon as a host owes END answers; handle_socket_event starts a
                // new thread once they have arrived.
                while (keepRunning && root.is_running() && !root.pending_answers()) {
                    if (root.list.isEmpty()) break;
                    EventElem elem=root.get_next_event();
                    if (curtime==-1) curtime=System.currentTimeMillis();
                    root.time=elem.trigger_time();
                    if (root.time>ltime) {
                        // sleeps for a while (emulation of time passing)
                        long l=curtime+(tictime*(root.time-ltime))-System.currentTimeMillis();
                        if (l>0) {
                            if (Channel.debug) System.out.println("... Sleeping "+l+" ms\n");
                            try {
                                sleep(l);
                            } catch (InterruptedException ex) {
                                if (Channel.debug) root.root.Log("Warning: sleep interrupted "+ex+"\n");
                            }
                        }
                    }
                    ltime=root.time;
                    // Taken after the sleep so the next delay is measured from this event's actual
                    // delivery.
                    curtime=System.currentTimeMillis();
                    elem.set_time(root.time);
                    // A failed delivery ends the thread; events left in the queue wait for a new
                    // thread.
                    if (!root.run_event(elem)) break;
                    // restart watchdog
                    restart_terminal_watchdog_timer();
                }
            } catch (Exception ex) {
                // An exception after stopRunning was requested is expected and not printed.
                if (keepRunning) System.out.println("Error "+ex);
            } finally {
                keepRunning=false;
                // Runs on every exit path, so the thread is marked finished and the watchdog
                // restarted before it dies.
                root.events_ended(this);
            }
        }

        public void stopRunning() {
            // tries to stop thread
            if (is_Running()) {
                keepRunning=false;
                // The interrupt cuts short a pending sleep; the loop then sees keepRunning false
                // and exits.
                this.interrupt();
            }
        }
    }

 }
