package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A Horizontal Scroll Bar which can cycle multiple messages (text content)
 *
 *
 * * HOWTO USE:
 *   	enqueueMessage("message 1")
 *   	enqueueMessage("message 2")
 *   	...
 *   	enqueueMessage("message n")
 *   	pauseScroll()	// if your screen is paused
 *   	resumeScroll()	// when screen is resumed, so call your scrollbar methods in the onPause() and onResume() methods
 *
 */

public class HorizontalMessageScrollBar extends TextView
{
	/**
	 * 1000*60*3 = 180,000 ms.
	 */
	private static final int DEFAULT_HOWLONG = 1000*60*3;	// show at most 3 minutes from now
	private static final int DEFAULT_HOWOFTEN = 5;			// show at most 5 times

	private Scroller mSlr;
	/**
	 * Scroll duration in milliseconds for each pixel of travel.
	 */
	private int mRndDuration = 10;
	/**
	 * Starting x for the next scroll: the negative width when a message starts, so the text comes
	 * in from the right edge, or the position saved by pauseScroll.
	 */
	private	int mXPaused = 0;
	private boolean mPaused = true;

    /**
     * An Object to manage incoming Messages
     */
    static class Message
    {
    	CharSequence	text;		// what to show
    	long			repeatUntil;
    	int				showTimes;
    	int				timesShown;
    }


    protected final ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<Message>();

    //===============================================================================================================================


    public HorizontalMessageScrollBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}

	public HorizontalMessageScrollBar(Context context) {
		this(context, null);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}


	public HorizontalMessageScrollBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Restarts from the right edge, so the text enters the view from off-screen.
	 */
	public void startScroll() {
		mXPaused = getWidth() * -1;
		mPaused = true;
		resumeScroll();
	}

	public void resumeScroll() {

		if (!mPaused)
			return;

		setHorizontallyScrolling(true);
        mSlr = new Scroller(getContext(), new LinearInterpolator());
        setScroller(mSlr);

        int scrollingLen = calculateScrollingLen();
        // Example: text 300 px wide in a 200 px view gives a length of 500. From -200 the distance
        // is 500, and with a rate of 10 the scroll takes 5000 ms.
        int distance = scrollingLen - (getWidth() + mXPaused);
        int duration = (distance * mRndDuration);

        setVisibility(View.VISIBLE);
        mSlr.startScroll(mXPaused, 0, distance, 0, duration);

        mPaused = false;
	}

	/**
	 * Text width plus view width, so the text runs in fully and then out fully.
	 */
	private int calculateScrollingLen() {
		TextPaint tp = getPaint();
		Rect rect = new Rect();
		String strTxt = getText().toString();
		tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
		int scrollingLen = rect.width() + getWidth();
		return scrollingLen;
	}

	public void pauseScroll() {
		if (null == mSlr)
			return;

		if (mPaused)
			return;

		mPaused = true;

		mXPaused = mSlr.getCurrX();

		mSlr.abortAnimation();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		if (null == mSlr)
			return;

		// When one scroll ends, the next message from the queue starts; an empty queue leaves the
		// last scroll stopped.
		if (mSlr.isFinished() && (!mPaused))
		{
			if (pullNext())
				this.startScroll();
		}
	}

	public int getRndDuration() {
		return mRndDuration;
	}

	public void setRndDuration(int duration) {
		mRndDuration = duration;
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * pull next message from queue.
	 * call this only from a single thread
	 */
	boolean pullNext()
	{
		Message msg;
		if (messageQueue.isEmpty())
			return false;

		msg = messageQueue.poll();
		msg.timesShown++;
		boolean requeue = true;
		if (msg.repeatUntil > 0 && System.currentTimeMillis() > msg.repeatUntil)
			requeue = false;
		if (msg.showTimes > 0 && msg.timesShown >= msg.showTimes)
			requeue = false;
		if (requeue)
		{
			messageQueue.add(msg);
		}

		this.setText(msg.text);
		return true;
	}

	 /**
     * pushes a message into the queue; the queue is updated on the UI thread.
     * An already queued message with the same text gets its counters reset instead.
     */
    public void enqueueMessage(final CharSequence msg, final int howoften, final int howlong) {
    	// Runs on the UI thread because startScroll reads the view width. The queue is only
    	// changed there.
    	this.post(new Runnable() { public void run() {

    		boolean wasEmpty = false;
    		for (Message m : messageQueue)
    		{
    			if (msg.equals(m.text))
    			{
    				m.timesShown = 0;
    				m.repeatUntil = System.currentTimeMillis() + howlong;
    				m.showTimes = howoften;
    				return;
    			}
    		}

    		wasEmpty = messageQueue.isEmpty();
    		Message m = new Message();
    		m.text = msg;
    		m.repeatUntil = System.currentTimeMillis() + howlong;
    		m.timesShown = 0;
    		m.showTimes = howoften;

            messageQueue.add(m);	// enqueue
            if (wasEmpty)
            {
            	pullNext();
            	startScroll();	// may not call from non-UI thread
            }
    	} });
    }

    /**
     * pushes a message into the queue with the default repeat settings
     */
    public void enqueueMessage(final CharSequence msg) {
    	enqueueMessage(msg, DEFAULT_HOWOFTEN, DEFAULT_HOWLONG);
    }

    public void enqueueDirtyMessage(String msg, int howOften, int howlong) {
       	// clean up html tags, scrollbar cannot handle
    	msg = msg.replace('\n',' ');

    	msg = msg.replaceAll("\\<h\\d\\>","");
    	msg = msg.replaceAll("\\</h\\d\\>",".");
    	msg = msg.replaceAll("\\<.*?\\>","");
    	msg = msg.replaceAll("&lt;", "<");
    	msg = msg.replaceAll("&gt;", ">");
    	this.enqueueMessage(msg, howOften, howlong);
    }

    public void enqueueDirtyMessage(String msg) {
    	enqueueDirtyMessage(msg, DEFAULT_HOWOFTEN, DEFAULT_HOWLONG);
    }

    /**
     * Saves the scrollbar state into the specified bundle. This method *must* be called
     * from onSaveInstanceState(Bundle) in the calling activity
     */
    public void saveToBundle(final Bundle outState, final String suffix) {
    	if (outState == null)
    		return;

    	if (!Looper.getMainLooper().equals(Looper.myLooper()))
    		throw new IllegalStateException("called from non-UI thread");

    	int offset = this.getScrollX();
    	outState.putInt(suffix+"_offset",offset);

		final int n = messageQueue.size();
    	CharSequence[] texts = new CharSequence[n];
		long[] repeatUntils = new long[n];
		int[] timesShowns = new int[n];
		int[] showTimes = new int[n];
    	int i = 0;
		for (Message msg : messageQueue)
		{
			texts[i] = msg.text;
			repeatUntils[i] = msg.repeatUntil;
			timesShowns[i] = msg.timesShown;
			showTimes[i] = msg.showTimes;

 			++i;
		}

    	outState.putCharSequenceArray(suffix+"_texts",texts);
    	outState.putLongArray(suffix+"_repeatUntils",repeatUntils);
    	outState.putIntArray(suffix+"_timesShowns",timesShowns);
    	outState.putIntArray(suffix+"_showTimes",showTimes);
    }

    /**
     * Retrieves the scrollbar state from the specified bundle. This method *must* be called
     * from onCreate(Bundle) in the calling activity
     */
    public void loadFromBundle(final Bundle savedInstanceState, final String suffix) {
    	if (savedInstanceState == null)
    		return;

    	if (!Looper.getMainLooper().equals(Looper.myLooper()))
    		throw new IllegalStateException("called from non-UI thread");

    	messageQueue.clear();

    	CharSequence[] texts = savedInstanceState.getCharSequenceArray(suffix+"_texts");
    	long[] repeatUntils = savedInstanceState.getLongArray(suffix+"_repeatUntils");
    	int[] timesShowns = savedInstanceState.getIntArray(suffix+"_timesShowns");
    	int[] showTimes = savedInstanceState.getIntArray(suffix+"_showTimes");

    	ArrayList<Message> lst = new ArrayList<Message>(timesShowns.length);
    	for (int i = 0; i < timesShowns.length; i++)
    	{
    		Message msg = new Message();
    		msg.text = texts[i];
    		msg.repeatUntil = repeatUntils[i];
    		msg.timesShown = timesShowns[i];
    		msg.showTimes = showTimes[i];
    		lst.add(msg);
    	}

    	messageQueue.addAll(lst);
    	this.scrollTo(savedInstanceState.getInt(suffix+"_offset", 0), 0);
    }

}
