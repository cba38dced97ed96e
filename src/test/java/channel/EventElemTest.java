/*
 * Checks that every named kind reads back to the same line and fields, that malformed lines are
 * refused with the reason logged, and that Frame.equal_content compares every field.
 */
package channel;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import simulator.Frame;

public class EventElemTest {

    /**
     * Never shown and never listening; it serves only as the log target.
     */
    final Channel log=new Channel(0);

    EventElem read(String line) {
        // Starts from kind 0 at time 0, so any fields it reports come from the parsed line.
        EventElem elem=new EventElem(log,0,0,0);
        assertTrue(line,elem.str_to_event(line,log));
        return elem;
    }

    @Test
    public void each_kind_reads_back_as_written() {
        // Covers spaces inside and at the end of the info, an empty ackvec "[]", an absent ackvec
        // "-" and a negative interval.
        String[] lines={"3 STATS 32","4 TIME","5 FRAME DATA 1 0 [3,4]  two  spaces ","5 FRAME ACK 2 -",
            "6 SET_TIMER -1 7","7 TIMER -1","8 END","9 DATA_END 1","10 CANCEL DATA 0 1 [] x","11 STOP",
            "12 REQ_CONFIG","13 CONFIG 2 7 3 4 50 9"};
        int[] kinds={1,2,3,3,4,5,6,7,8,10,11,12};
        for (int i=0; i<lines.length; i++) {
            EventElem elem=read(lines[i]);
            assertEquals(lines[i],kinds[i],elem.kind());
            assertEquals(lines[i],elem.event_to_str());
        }
        EventElem data=read("5 FRAME DATA 1 0 [3,4]  two  spaces ");
        assertEquals(5,data.time());
        assertEquals(21,data.frame().kind());
        assertArrayEquals(new int[]{3,4},data.frame().ackvec());
        assertEquals(" two  spaces ",data.frame().info());
        assertNull(read("5 FRAME ACK 2 -").frame().ackvec());
        EventElem timer=read("6 SET_TIMER -1 7");
        assertEquals(-1,timer.interval());
        assertEquals(7,timer.key());
        EventElem config=read("13 CONFIG 2 7 3 4 50 9");
        assertEquals(2,config.protocol());
        assertEquals(7,config.max_seq());
        assertEquals(3,config.swnd());
        assertEquals(4,config.rwnd());
        assertEquals(50,config.timeout());
        assertEquals(9,config.packets());
        assertEquals(1,read("9 DATA_END 1").key());
        assertEquals("4 DATA_END 3",EventElem.new_Data_End_Event(log,0,4,3).event_to_str());
    }

    @Test
    public void bad_lines_are_refused_and_logged() throws Exception {
        // One line per way to fail: empty, no kind, unknown kind, non-numeric time, wrong field
        // count, bad number, short or unknown frame, and a bad ackvec entry.
        String[] bad={"","7","7 NOISE","x END","7 END 1","7 STATS","7 SET_TIMER 5","7 TIMER a",
            "7 CONFIG 1 2 3 4 5","7 FRAME","7 FRAME DATA 1","7 FRAME DATA 1 0 [1,x] a","7 FRAME ACK 1",
            "7 CANCEL NACK 1 -"};
        for (String line: bad)
            assertFalse(line,new EventElem(log,0,0,0).str_to_event(line,log));
        // Running an empty task and waiting for it ensures the appends queued earlier by Log have
        // run first.
        SwingUtilities.invokeAndWait(() -> {});
        assertTrue(log.log.getText().contains("Invalid message '7 NOISE': unknown kind NOISE\n"));
        assertTrue(log.log.getText().contains("Invalid message '7 STATS': STATS takes 1 fields\n"));
    }

    @Test
    public void frames_compare_by_content() {
        // Each comparison below changes exactly one field of this frame.
        Frame f=new Frame(21,1,0,new int[]{2},"x");
        assertTrue(f.equal_content(new Frame(21,1,0,new int[]{2},"x")));
        assertFalse(f.equal_content(new Frame(22,1,0,new int[]{2},"x")));
        assertFalse(f.equal_content(new Frame(21,0,0,new int[]{2},"x")));
        assertFalse(f.equal_content(new Frame(21,1,1,new int[]{2},"x")));
        assertFalse(f.equal_content(new Frame(21,1,0,null,"x")));
        assertFalse(f.equal_content(new Frame(21,1,0,new int[]{2},"y")));
    }
}
