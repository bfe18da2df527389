/*
 * Shows the EMS service's log buffer as colored lines in a scrollable pane, with controls for
 * autoscroll, a minimum level, clearing the buffer and saving it to a file. onCreateView binds and
 * starts the service, and whenBound then registers this fragment as a buffer observer and builds
 * the controls and the pane. receiveMessage is called on the logger thread and hands each message
 * to the UI thread, where it is filtered by the spinner's level and appended to ll_msg. When
 * autoscroll is checked, it calls advance() on to_scroll, whose timeout() scrolls the pane down. A
 * level change and onStart both go through invalidate, which empties the pane and registers again;
 * onStop unregisters.
 */
package de.priritor.yf_android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.sprc.fileselector.FileOperation;
import com.samsung.sprc.fileselector.FileSelector;
import com.samsung.sprc.fileselector.OnHandleFileListener;

import de.priritor.Log;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.LogBuffer;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.ViewIdGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SDF_Messages extends SettingFragment implements LogBuffer.Observer, TimeOutable {
    
    /**
     * Delay handed to to_scroll.advance() after each shown message while autoscroll is checked.
     */
    final static int SCROLL_DELAY = 500;

    
    /**
     * Maps a spinner position to the minimum level it stands for. whenBound fills it with 0 to n-1
     * for the n names in Log.lstr, so position and level are equal.
     */
    ArrayList<Integer> options_level;
    Spinner sp_level;

    CheckBox cb_autoscroll;
    
    /**
     * Vertical scroller around ll_msg; scrollDown() moves it to the bottom.
     */
    ScrollView vsv;
    
    /**
     * Holds one TextView per shown message. It is null until whenBound has built the pane, which
     * is why onStart and the level watcher check it first.
     */
    LinearLayout ll_msg;
    
    /**
     * Timer created in onCreate with this fragment as its target, so its expiry arrives in
     * timeout().
     */
    TimeOuter to_scroll;
    
    /**
     * Set in whenBound and read by receiveMessage on the logger thread, hence volatile. No message
     * is posted to the UI thread before it is true.
     */
    volatile boolean updateFromNowOn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the service is bound, because receiveMessage may call advance() on
        // it as soon as the observer is registered.
        to_scroll = TimeOuterFactory.create("SDF_Message scroll");
        to_scroll.init(this);
    }
    

    @Override // called when the fragment should create its UI
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        

        
        // whenBound runs once the binding is made. startService keeps the service running beyond
        // this fragment's binding.
        Intent serviceIntent = new Intent(getActivity(), EMS.class);
        getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        getActivity().startService(serviceIntent);

        return rootView;
    }
    
    @Override
    // launched when the service has been bound
    protected void whenBound() {
        
        // register with the log buffer
        LogBuffer lb=ems.getLogBuffer();
        // Registration and updateFromNowOn come before the controls below exist, so messages may
        // reach receiveMessage while sp_level and ll_msg are still null.
        lb.registerObserver(this, true);
        updateFromNowOn = true;

        
        Point size = new Point();
        Activity activity = getActivity();
        // A detached fragment has no window to measure, so nothing is built and ll_msg stays null.
        if (activity == null) return;
        WindowManager w = activity.getWindowManager();
        w.getDefaultDisplay().getSize(size);
        int Measuredwidth = size.x;
        int y = size.y;
        // Screen width in pixels decides the layout. At 1000 or more, all controls share row1;
        // below that, the level selector and the save button move to row2. A 720-pixel-wide
        // display, for example, gives two rows.
        boolean fitIntoOneRow=(Measuredwidth >= 1000);

        Context context=activity;
        
        
        TableLayout tl=new TableLayout(context);
        tl.setColumnStretchable(0,true);
        tl.setColumnStretchable(1,true);
        tl.setColumnStretchable(2,true);
        tl.setColumnStretchable(3,true);
        
        TableRow row1=new TableRow(context);
        TableLayout.LayoutParams row1_lp = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tl.addView(row1, row1_lp);

        TableRow row2=null;
        if(!fitIntoOneRow) {
            row2=new TableRow(context);
            TableLayout.LayoutParams row2_lp = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tl.addView(row2, row2_lp);
            
            row2.setMeasureWithLargestChildEnabled(true);
        }

        // The checkbox and the spinner are tied to ems.newConfig through watcher objects that also
        // serve as their change listeners.
        Config config=ems.newConfig;
        
        
        cb_autoscroll=new CheckBox(context);
        ConfigBooleanWatcher cbw_autoscroll=
            new ConfigBooleanWatcher(cb_autoscroll, config, Config.AUTOSCROLL_MESSAGES, "MP_Autoscroll");
        cb_autoscroll.setOnCheckedChangeListener(cbw_autoscroll);
        TableRow.LayoutParams cb_autoscroll_lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        row1.addView(cb_autoscroll, cb_autoscroll_lp);
        
        LinearLayout ll_level=new LinearLayout(context);
        
        // height: conform with spinner
        TextView tv_level=new TextView(context);
        tv_level.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Small);
        LinearLayout.LayoutParams tv_level_lp=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        ll_level.addView(tv_level, tv_level_lp);
        tv_level.setGravity(Gravity.CENTER_VERTICAL);

        Space space_level=new Space(context);
        LinearLayout.LayoutParams space_level_lp = new LinearLayout.LayoutParams( 15, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);
        ll_level.addView(space_level, space_level_lp);
        
        sp_level = new Spinner(context);
        String []log_levels=Log.lstr;
        options_level=new ArrayList<Integer>();
        ArrayList<String> descriptions_level=new ArrayList<String>();
        // One spinner entry per name in Log.lstr, labeled through Xlate with the key LOG_LEVEL_
        // followed by that name; entry i stands for level i.
        for(int i=0;i<log_levels.length;i++) {
            options_level.add(i);
            descriptions_level.add(Xlate.get("LOG_LEVEL_"+log_levels[i]));
        }
        LogLevelWatcher spw_level=
            new LogLevelWatcher(sp_level, config, Config.LEVEL_MESSAGES, 
                options_level, descriptions_level, tv_level, "MP_MinimumLevel");

        sp_level.setOnItemSelectedListener(spw_level);

        LinearLayout.LayoutParams sp_level_lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        ll_level.addView(sp_level, sp_level_lp);
        
        // In one-row mode, a spacer with weight 0.3 separates the checkbox from the level group.
        // In two-row mode, the group opens row2.
        if(fitIntoOneRow) {
            Space sp=new Space(context);
            TableRow.LayoutParams sp_lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.3f);
            row1.addView(sp, sp_lp);

            TableRow.LayoutParams ll_level_lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            row1.addView(ll_level, ll_level_lp);
        } else {
            TableRow.LayoutParams ll_level_lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            row2.addView(ll_level, ll_level_lp);
        }
        
        
        Button b_clear=new Button(context);
        b_clear.setId(ViewIdGenerator.generate());
        b_clear.setText(Xlate.get("MP_Clear"));
        b_clear.setGravity(Gravity.CENTER);
        b_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {clear();}
        });
        TableRow.LayoutParams b_clear_lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        row1.addView(b_clear, b_clear_lp);
        

        
        Button b_stf=new Button(context);
        b_stf.setId(ViewIdGenerator.generate());
        b_stf.setText(Xlate.get("MP_SaveToFile"));
        b_stf.setGravity(Gravity.CENTER);
        b_stf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {saveToFile();}
        });
        TableRow.LayoutParams b_stf_lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        if(fitIntoOneRow) row1.addView(b_stf, b_stf_lp);
        else row2.addView(b_stf, b_stf_lp);
        
        // Weight 0 keeps the control table at its natural height, while the scroll pane below,
        // with weight 100, takes the rest of the messages layout.
        LinearLayout.LayoutParams tl_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);

        
        LinearLayout ll=(LinearLayout)rootView.findViewById(R.id.messages);
        ll.addView(tl,tl_lp);


            
        // Nesting the vertical scroller inside a horizontal one lets long lines scroll sideways
        // while the list scrolls up and down. The black background sets off the light text colors
        // chosen in receiveMessage.
        HorizontalScrollView hsv=new HorizontalScrollView(context);
        hsv.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams sv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100.0f);
        ll.addView(hsv, sv_lp);
        
        vsv=new ScrollView(context);
        vsv.setId(ViewIdGenerator.generate());
        hsv.addView(vsv, sv_lp);
        
        ll_msg=new LinearLayout(context);
        ll_msg.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ll_msg_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vsv.addView(ll_msg, ll_msg_lp);
    }

    
    
    @Override
    public void onStart() {
        super.onStart();
        // Registers again after onStop while the service stays bound, redrawing the buffered messages.
        if (ems != null && ll_msg != null) invalidate();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Any exception is caught and ignored, for instance the one raised when ems is still null
        // because the service never bound.
        try {
            LogBuffer lb=ems.getLogBuffer();
            lb.unregisterObserver(this);
        } catch (Exception ex) {
        }
    }

    
    
    @Override
    // receiveMessage() is called by the logger thread. all message processing has
    // to be performed in the UI thread;
    public void receiveMessage(final LogBuffer.LogMessage lm) 
    {
        // getActivity() is null once the fragment is detached; the message is then dropped rather
        // than posted.
        Activity a = getActivity();
        if (updateFromNowOn && a != null) {
            final Context context=a;
            a.runOnUiThread(new Runnable() {
            
                @Override
                public void run() {
                    try {
                        // The filter is read when the message is displayed. With level 2 selected,
                        // a level 1 message is skipped and levels 2 and above are shown.
                        long pos = sp_level.getSelectedItemId();
                        int minlevel = options_level.get((int) pos);
                        if (lm.getLevel() >= minlevel) {
                            TextView tv = new TextView(context);
                            tv.setTextAppearance(context, android.R.style.TextAppearance_Small);
                            tv.setText(lm.getMessage());
                            // Levels 0 to 4 each get their own color; any other level stays white.
                            int color = Color.WHITE;
                            switch (lm.getLevel()) {
                            case 0:
                                color = Color.LTGRAY;
                                break;
                            case 1:
                                color = Color.GREEN;
                                break;
                            case 2:
                                color = Color.YELLOW;
                                break;
                            case 3:
                                color = Color.rgb(255, 192, 0);
                                break;
                            case 4:
                                color = Color.RED;
                                break;
                            }
                            tv.setTextColor(color);
                            ll_msg.addView(tv);
                            // No scrolling happens here directly. It is left to to_scroll, whose
                            // timeout() calls scrollDown().
                            if (cb_autoscroll.isChecked()) {
                                to_scroll.advance(SCROLL_DELAY);
                            }
                        }
                    } catch (NullPointerException ex) {

                    } 
                }
            }
        );
        }
    }

    
    /**
     * Posts the scroll to the UI thread, so the view is touched only there, whichever thread calls
     * timeout(). Nothing happens once the fragment is detached.
     */
    void scrollDown() {
        Activity a=getActivity();
        if(a!=null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vsv.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }
    

    @Override
    public void timeout(TimeOuter to) {
        // Only to_scroll is handled; any other timer passed in is ignored.
        if(to==to_scroll) {
            scrollDown();
        }
    }

    
    /**
     * Spinner watcher that, after ConfigSpinnerWatcher has handled a selection, redraws the pane
     * so the new minimum level also applies to messages already shown.
     */
    class LogLevelWatcher extends ConfigSpinnerWatcher<Integer>{

        public LogLevelWatcher(
            Spinner spinner, 
            Config config, 
            Config.ValueDef<Integer> def, 
            List<Integer> configValues, 
            List<String> descriptionValues,
            TextView label,
            String xl_label)
        {
            super(spinner, config, def, configValues, descriptionValues, label, xl_label);
        }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            super.onItemSelected(parent, view, pos, id);
            // The listener is attached in whenBound before ll_msg is created, so a selection can
            // arrive while ll_msg is still null.
            if(ll_msg!=null) invalidate();
        }
    }
    

    
    /**
     * Empties only the log buffer; views already in ll_msg are not removed here.
     */
    public void clear() {
        LogBuffer lb=ems.getLogBuffer();
        lb.clear();
    }
    
    
    @Override
    public void invalidate() {
        // The pane is emptied between unregistering and registering again. What the buffer
        // delivers after the new registration therefore starts from an empty list and passes
        // through the current level filter in receiveMessage.
        LogBuffer lb=ems.getLogBuffer();
        lb.unregisterObserver(this);
        ll_msg.removeAllViews();
        lb.registerObserver(this, true);
    }
    
    
    void saveToFile() {
        // The selector offers .log files or all files. The chosen path gets a .log suffix unless
        // it already ends in one: trace becomes trace.log, and trace.txt becomes trace.txt.log.
        String[] filters={".log", "*.*"};

        OnHandleFileListener listener = new OnHandleFileListener() {
            @Override
            public void handleFile(String filePath) {
                String s=filePath;
                if(!s.endsWith(".log")) s+=".log";
                saveToFile(s);
            }
        };
        FileSelector fs=new FileSelector(getActivity(), FileOperation.SAVE, listener, filters);
        fs.show();
    }
    
    
    /**
     * Writes the whole buffer as text. First comes a header with the first message's time in full
     * English date format. Then each message gets one line with seconds since the first message,
     * seconds since the previous one, the level and the text. Timestamps are taken as
     * milliseconds, as new Date(start) treats them.
     */
    void saveToFile(String filePath){
        File f=new File(filePath);
        PrintWriter pw;
        try{
            FileOutputStream fos=new FileOutputStream(f);
            pw=new PrintWriter(fos);
        } catch (FileNotFoundException ex) {
            // If the file cannot be opened, a short toast names the path and nothing is written.
            CharSequence text=Xlate.get("MP_CouldNotWrite", filePath);
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        
        Iterator<LogBuffer.LogMessage> i = ems.getLogBuffer().iterator();
        // Long.MIN_VALUE marks that no message has been read yet. An empty buffer therefore leaves
        // the file empty, without a header.
        long start=Long.MIN_VALUE;
        long last=Long.MIN_VALUE;
        
        
        while (i.hasNext()) {
            LogBuffer.LogMessage lm = i.next();
            if(start==Long.MIN_VALUE) {
                last=lm.getTimeStamp();
                start=last;
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);
                pw.println(df.format(new Date(start)));
            }
            long when=lm.getTimeStamp();
            // Example: timestamps 1000, 1250 and 4000 give the column pairs +0.000 +0.000, then
            // +0.250 +0.250, then +3.000 +2.750. Each number is padded to eight characters and
            // keeps its sign.
            pw.printf("%+8.3f %+8.3f %d %s\n", 
                ((double)(when-start)) / 1000.0,
                ((double)(when-last)) / 1000.0,
                lm.getLevel(),
                lm.getMessage()
            );
            last=when;
        }
        pw.close();
    }
}
