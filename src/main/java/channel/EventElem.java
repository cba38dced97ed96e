/*
 * Holds one queued event and converts it to and from the space-separated line that terminals
 * exchange. The kind number indexes both the name table and the same-tic rank table. Factory
 * methods build the events the channel creates itself, while str_to_event fills an existing
 * element from a terminal's line. The constructor sets only node, kind, time and trigger; the
 * other fields keep their defaults until a line of their kind is parsed.
 */
package channel;

import java.util.Arrays;

import simulator.Frame;

/**
 * An event of the scheduler's queue, and the line that carries it to or from a terminal:
 * "time KIND fields", separated by single spaces (see README).
 */
public class EventElem {

    // kind numbers index this table; null marks an unused number
    private static final String[] KIND_NAMES = {null, "STATS", "TIME", "FRAME", "SET_TIMER",
        "TIMER", "END", "DATA_END", "CANCEL", null, "STOP", "REQ_CONFIG", "CONFIG"};
    // same-tic order by kind: REQ_CONFIG, TIME, DATA_END, frame, timer, then the rest
    private static final int[] RANK = {5, 5, 1, 3, 5, 4, 5, 2, 5, 5, 5, 0, 5};

    /**
     * toString reads 0 as A and any other value as B.
     */
    private int node;
    private int kind;
    private long time;
    /**
     * Starts equal to time; it is kept and set apart from time, and toString shows it.
     */
    private long trigger;
    /**
     * The single number of STATS, TIMER and DATA_END, and the second field of SET_TIMER.
     */
    private int key;
    /**
     * SET_TIMER's first field, which may be negative; EventElemTest reads -1.
     */
    private long interval;
    private Frame frame;
    /**
     * The six CONFIG fields, in the order they appear on the line.
     */
    private int protocol;
    private int max_seq;
    private int swnd;
    private int rwnd;
    private long timeout;
    private int packets;

    EventElem(Channel root, int node, int kind, long time) {
        this.node=node;
        this.kind=kind;
        this.time=time;
        this.trigger=time;
    }

    static EventElem new_ReqConfig_Event(Channel root, int node, long time) {
        return new EventElem(root,node,11,time);
    }

    static EventElem new_Time_Event(Channel root, int node, long time) {
        return new EventElem(root,node,2,time);
    }

    static EventElem new_Stop_Event(Channel root, int node) {
        // made at the current simulated time, so delivering it does not move time back
        return new EventElem(root,node,10,root.time());
    }

    /**
     * The sequence number goes into key, so event_to_str prints, for example, "4 DATA_END 3" for
     * time 4 and seq 3.
     */
    static EventElem new_Data_End_Event(Channel root, int node, long time, int seq) {
        EventElem elem=new EventElem(root,node,7,time);
        elem.key=seq;
        return elem;
    }

    public int kind() { return kind; }
    public void set_kind(int kind) { this.kind=kind; }
    public int node() { return node; }
    public void set_node(int node) { this.node=node; }
    public long time() { return time; }
    public void set_time(long time) { this.time=time; }
    public long trigger_time() { return trigger; }
    public void set_trigger(long trigger) { this.trigger=trigger; }
    public int key() { return key; }
    public long interval() { return interval; }
    public Frame frame() { return frame; }
    public int protocol() { return protocol; }
    public int max_seq() { return max_seq; }
    public int swnd() { return swnd; }
    public int rwnd() { return rwnd; }
    public long timeout() { return timeout; }
    public int packets() { return packets; }

    /**
     * A lower rank wins; for example, DATA_END (rank 2) beats FRAME (rank 3) in the same tic.
     * Equal ranks give false both ways.
     */
    public boolean has_higher_priority(EventElem other) {
        return RANK[kind]<RANK[other.kind];
    }

    /**
     * Writes only the fields of the event's kind: one key for STATS, TIMER and DATA_END; interval
     * then key for SET_TIMER; the frame's text for FRAME and CANCEL; six values for CONFIG; and
     * just time and name otherwise.
     */
    public String event_to_str() {
        String s=time+" "+KIND_NAMES[kind];
        switch (kind) {
            case 1: case 5: case 7:
                return s+" "+key;
            case 4:
                return s+" "+interval+" "+key;
            case 3: case 8:
                return s+" "+frame.frame_to_str();
            case 12:
                return s+" "+protocol+" "+max_seq+" "+swnd+" "+rwnd+" "+timeout+" "+packets;
            default:
                return s;
        }
    }

    /**
     * Reads a line in event_to_str's form into this event; on a bad line logs why and returns
     * false.
     */
    public boolean str_to_event(String line, Channel log) {
        // A limit of 3 keeps the rest of the line whole, so "5 FRAME DATA 1 0 [3,4]  two  spaces "
        // yields "5", "FRAME" and "DATA 1 0 [3,4]  two  spaces ", keeping the spaces of the
        // frame's info.
        String[] f=line.split(" ",3);
        try {
            if (f.length<2)
                throw new IllegalArgumentException("missing kind");
            // The null entries never equal a string, so unused kind numbers cannot be read.
            int k=Arrays.asList(KIND_NAMES).indexOf(f[1]);
            if (k<0)
                throw new IllegalArgumentException("unknown kind "+f[1]);
            long t=Long.parseLong(f[0]);
            String rest=(f.length>2)?f[2]:"";
            if (k==3 || k==8) {
                frame=Frame.str_to_frame(rest);
                if (frame==null)
                    throw new IllegalArgumentException("bad frame '"+rest+"'");
            } else {
                // An empty rest gives zero fields, so "7 STATS" has 0 fields where 1 is needed and
                // is refused, and "7 END 1" has 1 where 0 is needed.
                String[] v=rest.isEmpty()?new String[0]:rest.split(" ");
                int n=(k==1 || k==5 || k==7)?1:(k==4)?2:(k==12)?6:0;
                if (v.length!=n)
                    throw new IllegalArgumentException(KIND_NAMES[k]+" takes "+n+" fields");
                if (k==4) {
                    interval=Long.parseLong(v[0]);
                    key=Integer.parseInt(v[1]);
                } else if (k==12) {
                    protocol=Integer.parseInt(v[0]);
                    max_seq=Integer.parseInt(v[1]);
                    swnd=Integer.parseInt(v[2]);
                    rwnd=Integer.parseInt(v[3]);
                    timeout=Long.parseLong(v[4]);
                    packets=Integer.parseInt(v[5]);
                } else if (n==1)
                    key=Integer.parseInt(v[0]);
            }
            // Time and kind change only after every part has parsed, although the kind-specific
            // fields above may already have been written by a refused line.
            time=t;
            kind=k;
            return true;
        } catch (IllegalArgumentException e) {
            // NumberFormatException lands here too
            log.Log("Invalid message '"+line+"': "+e.getMessage()+"\n");
            return false;
        }
    }

    @Override
    public String toString() {
        return event_to_str()+" ["+((node==0)?"A":"B")+" at "+trigger+"]";
    }
}
