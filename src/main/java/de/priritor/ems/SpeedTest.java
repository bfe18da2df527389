/*
 * Runs an upstream speed test over a Connection. start sends a START control frame and begins
 * queuing random-payload data frames, while stop halts sending and then sends STOP. Control frames
 * from the peer toggle the same running flag through receiveCtrlFrame. receiveDataFrame answers
 * with STOP once more than 100 data frames arrive while not running. The sender loop runs as a
 * task handed to TimeOuterFirer and exits when running becomes false.
 */
package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.TimeOuterFirer;

/**
 * This class realizes an upstream speed test.
 *
 */
public class SpeedTest {

    private volatile boolean running;
    private volatile int receivedWhileNotRunning;
    private final int PAYLOAD_SIZE = 1000;
    private final String CMD_START = "START";
    private final String CMD_STOP = "STOP";
    final Connection c;

    public SpeedTest(Connection c) {
	this.c = c;
    }

    public boolean isRunning() {
	return running;
    }

    public void start() {
	// Send frame
	Frame frame = Frame.getInstance(Frame.FRAME_SPEEDTEST_CTRL, CMD_START);
	c.sendFrame(frame);

	startSending();
    }

    public void stop() {
	stopSending();

	// Send frame
	Frame frame = Frame.getInstance(Frame.FRAME_SPEEDTEST_CTRL, CMD_STOP);
	c.sendFrame(frame);
    }

    private void startSending() {
	// The check and the set share one lock, so two concurrent starts queue only one sender loop.
	synchronized (this) {
	    if (running) {
		return;
	    }

	    running = true;
	}

	// Queue speed test runner
	TimeOuterFirer.fire(new Runnable() {
	    @Override
	    public void run() {
		runSpeedTest();
	    }
	});
    }

    private void stopSending() {
	synchronized (this) {
	    if (!running) {
		return;
	    }

	    running = false;
	}
    }

    private void runSpeedTest() {
	byte[] payload = new byte[PAYLOAD_SIZE];
	int off = 1;
	int qsize = 0;
	int seq = 1;

	// The running flag is rechecked under the lock before each iteration, so stopSending ends the
	// loop after at most one more frame or sleep.
	while (true) {
	    synchronized (this) {
		if (!running) {
		    break;
		}
	    }

	    qsize = c.getQueueLevel();
	    // A new frame is queued only while the connection reports a queue level below 950;
	    // otherwise the loop waits off milliseconds.
	    if (qsize < 950) {
		Misc.nextRandomBytes(payload);
		final Frame f = Frame.getInstance(Frame.FRAME_SPEEDTEST_DATA, 0, seq, payload);

		if (c.sendFrame(f, 1000000, true)) {
		    seq++;
		    off--;
		    if (off <= 0) {
			off = 1;
		    }
		} else {
		    // A refused send raises the wait by 4 ms, and a success lowers it by 1 down to a floor
		    // of 1. For example, two refusals starting from 1 give 9, so the next full-queue pause
		    // sleeps 9 ms.
		    off += 4;
		}
	    } else {
		try {
		    Thread.sleep(off);
		    off++;
		} catch (InterruptedException ex) {
		}
	    }
	}
    }

    public void receiveCtrlFrame(Frame f) {
	final String cmdstr = f.getString();
	if (cmdstr == null) {
	    return;
	}

	// Zerlegen des Kommandos
	final String[] cmds = Misc.StringSplit(cmdstr, ';');

	// Switch Kommandobezeichner
	switch (cmds[0]) {
	case CMD_START:
	    startSending();
	    break;
	case CMD_STOP:
	    stopSending();
	    break;
	}
    }

    public void receiveDataFrame(Frame f) {
	// Receiving frames while we're not supposed to be running?
	if (!running) {
	    // The counter resets after each STOP reply and whenever a frame arrives while running.
	    if (++receivedWhileNotRunning > 100) {
		// Tell the client to stop sending those
		Frame frame = Frame.getInstance(Frame.FRAME_SPEEDTEST_CTRL, CMD_STOP);
		c.sendFrame(frame);

		receivedWhileNotRunning = 0;
	    }
	} else {
	    receivedWhileNotRunning = 0;
	}
    }
}
