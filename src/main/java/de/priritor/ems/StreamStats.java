package de.priritor.ems;

public class StreamStats {

	public long statSentBytes = 0;
	public int statSentFrames = 0;
	public long statReceivedBytes = 0;
	public int statReceivedFrames = 0;
	public int bandwidthSent = 0;
	public int bandwidthReceived = 0;
    int bwsent = 0;
    long sent_last = 0;
    int bwrecv = 0;
    long recv_last = 0;
    final static int AVGTIME = 5000;
    long acbws_next;
    long acbwr_next;

    volatile int hogindex = 0;
    public StreamStats() {
    	super();
    	// lastXXX time != 0
    	sent_last = recv_last = System.currentTimeMillis();
	}

    /**
     * Adds amount bytes as bits to the current window and recomputes the rate once at least
     * AVGTIME ms have passed since the window began.
     */
    private void accumulateBandwidthSent(int amount, long t){
    	int b = bwsent;
        int dt;
        b += amount*8;
        bwsent = b;
    	dt = (int) (t - sent_last);
        if ( dt >= AVGTIME ){
            // Bits per second over the window: 10000 bytes in 5000 ms gives 80000*1000/5000 =
            // 16000; the long cast keeps b*1000 from overflowing int.
            bandwidthSent = (int) ((((long)b) * 1000) / dt);
        	bwsent = 0;
            sent_last = t;
        }
        // enable bandwidth measurement for part frames
        // otherwise, data transfer that is frequently interrupted by non-data
        // frames can never bandwidth data
		if (bandwidthSent!=0 || amount !=0 ){
			// Marks the sender side for a zero-length update from hogPeriodic, so the rate can
			// decay after traffic stops.
			acbws_next = t;
		}
	}

    /**
     * Same windowed bit-rate scheme as the sent side, applied to received data frames.
     */
    private void accumulateBandwidthRecv(int amount, long t){
    	int b = bwrecv;
        int dt;
        b += amount*8;
        bwrecv = b;
    	dt = (int) (t - recv_last);
        if ( dt >= AVGTIME ){
            bandwidthReceived = (int) ((((long)b) * 1000) / dt);
            bwrecv = 0;
            recv_last = t;
        }
        // enable bandwidth measurement for part frames
        // otherwise, data transfer that is frequently interrupted by non-data
        // frames can never bandwidth data
		if (bandwidthReceived!=0 || amount !=0 ){
			acbwr_next = t;
		}
	}
    
	/**
	 * Halves hogindex on each call, so it decays geometrically, and flushes a pending zero-amount
	 * update once its mark time has passed; the update marks again while the rate is not zero.
	 */
	public synchronized void hogPeriodic(long now) {
		hogindex >>>=1;
		if (acbws_next != 0 ){
			if (acbws_next < now ) {
				acbws_next = 0;
				accumulateBandwidthSent(0,now);
			}
		}
		if (acbwr_next != 0 ){
			if (acbwr_next < now ) {
				acbwr_next = 0;
				accumulateBandwidthRecv(0,now);
			}
		}
	}

	public synchronized void countSentFrame(Frame f) {
        int type = f.getType();

        // Only frame types 2 and 6 count toward bytes, bandwidth and hogindex; every frame counts
        // toward the frame total.
        if(type == Frame.FRAME_STREAM_DATA || type == Frame.FRAME_URGENT_DATA) {
        	int datalen = f.getDataLength();
        	statSentBytes += datalen;
        	accumulateBandwidthSent(datalen, System.currentTimeMillis());
            // Only sent data feeds hogindex; received frames leave it unchanged.
            hogindex += datalen;
        }
		statSentFrames++;
	}

	public synchronized void countReceivedFrame(Frame f) {
        int type = f.getType();

        if(type == Frame.FRAME_STREAM_DATA || type == Frame.FRAME_URGENT_DATA) {
        	int datalen = f.getDataLength();
        	statReceivedBytes += datalen;
        	accumulateBandwidthRecv(datalen, System.currentTimeMillis());
        }
		statReceivedFrames++;
	}

    public int hogIndex(){return hogindex;}
}
