package channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

public class Terminal_conn extends Thread 
{
	volatile boolean keepRunning = true;

	Channel root; 
	Socket s;
	int node;
	PrintStream pout;
	BufferedReader in;
	private int pending_ans;
	private long time_last_event;

	private int proto;
	private int max_seq;
	private int swnd;
	private int rwnd;
	private long timeout;
	private int packets;

	Terminal_conn(Channel ch, Socket s, int node)
	{
		this.root=ch;
		this.s = s;
		this.node = node;
		pending_ans = 0;
		in = null;
		pout = null;
	}
 
	/**
	 * Return a String with the remote node and the used port
	 * 
	 */
	public String toString() 
	{
        if ((s != null) && s.isConnected())
        {
            return s.getInetAddress().getHostAddress() + ":" + s.getPort();
        }

        return "null";
	}

	public int node()
	{
		return node;
	}

	public String nodeName()
	{
		// Node 0 is "A"; any other value is "B".
		return node == 0 ? "A" : "B";
	}
	
	public long time_last_event() {
		return time_last_event;
	}

	public void set_time_last_event(long new_time) {
		// Negative times are ignored and the previous value is kept.
		if (new_time >= 0)
			this.time_last_event = new_time;
	}
	
	public int pending_ans() 
	{
		return pending_ans;
	}
	
	public boolean decr_pending()
	{
		// Never goes below zero; false tells the caller no answer was pending.
		if (pending_ans>0) {
			pending_ans--;
			return true;
		} else 
			return false;
	}

	/**
	 * Send a message through the output stream
	 * 
	 * @param s, message to send
	 */
	public boolean send_message(String s) 
	{
		try {
			// Counted before printing, so a failed print still leaves one answer pending; callers
			// balance it with decr_pending().
			pending_ans++;
			// PrintStream swallows IOExceptions, so this normally returns true even on a broken
			// socket.
			pout.print(s+"\n");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void run() 
	{
		try {
			// Create the stream to read what is received from that socket
			in = new BufferedReader(new InputStreamReader(s.getInputStream(),"8859_1")); 

			// Create the stream to send answers
			OutputStream out = s.getOutputStream();

			pout = new PrintStream(out, false, "8859_1");
			// The node-name greeting waits for no answer, so it is printed without being counted:
			// clearing the counter afterwards could stall a run that had already started.
			pout.print(nodeName()+"\n");
			for (;keepRunning;)
			{
				// Read the line
				String line = in.readLine();
				if (line==null) {
					break; // Connection closed
				}
				String ts = "";
				if (root.time()!=-1)
					ts=root.time()+" ";
				if (Channel.debug)
					root.Log(ts+"Received from " + nodeName() + ": " + line + "\n");
				else
					System.out.println(ts+"Received from " + nodeName() + ": " + line);
				root.receive_message(this, line);
			}
		} catch (IOException e) {
			// After stopRunning() the closed socket makes readLine throw; the flag keeps that
			// expected error quiet.
			if (keepRunning)
				System.out.println("I/O error "+e);
		} catch (Exception e) {
			if (keepRunning)
				System.out.println("Error "+e);
		} finally {  
			try {s.close();} catch(Exception e1){};
			// Runs on every exit path, normal close, error or stopRunning(), so the channel always
			// hears that this connection ended.
			root.connection_thread_ended(this);
		}
	}
	
	public void stopRunning() 
	{
		this.keepRunning = false;
		try {
		   // Closing the socket is what unblocks a readLine in run(); interrupt alone does not.
		   this.s.close();
		} catch (Exception e) {
			System.err.println("Error closing socket: "+e);
		}
		this.interrupt();
	}

	public void store_configuration(int proto, int max_seq, int swnd, int rwnd, long timeout, int packets)
	{
		this.proto   = proto;
		this.max_seq = max_seq;
		this.swnd    = swnd;
		this.rwnd    = rwnd;
		this.timeout = timeout;
		this.packets = packets;
	}

	public int protocol() { return this.proto; }
	public int max_seq()  { return this.max_seq; }
	public int swnd()     { return this.swnd; }
	public int rwnd()     { return this.rwnd; }
	public long timeout() { return this.timeout; }
	public int packets()  { return this.packets; }
}
