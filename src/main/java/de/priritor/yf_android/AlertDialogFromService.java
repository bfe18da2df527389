/*
 * Shows a message passed in the launching intent's "message" extra, as text above an OK button.
 * The activity starts and binds the EMS service in onStart. It builds its view only when the
 * binding callback delivers the service, so the screen has no content until then. onStop unbinds,
 * and OK finishes the activity.
 */
package de.priritor.yf_android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;

public class AlertDialogFromService extends Activity {
    /**
     * On connect, this stores the service taken from the binder and then builds the UI; on
     * disconnect, it clears ems.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ems = ((EMS.EMSBinder) binder).getService();

            serviceNowConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
        	ems = null;
        }
    };
    /**
     * Declared volatile because the binding callbacks write it.
     */
    volatile EMS ems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // start & bind with ems service
        Intent intent = new Intent(this, EMS.class);
        // BIND_AUTO_CREATE creates the service if needed, and startService keeps it running after
        // this activity unbinds.
        bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Any exception from unbinding is swallowed so onStop always completes.
            unbindService(mConnection);
        } catch (Exception e) {
        }
    }

    void serviceNowConnected() {
    	setTitle(Xlate.get("YourFreedom"));
        Intent intent = this.getIntent();
        final Bundle extras = intent.getExtras();
        // With no extras, the literal text "(null)" is shown; extras that lack the key yield a
        // null message.
        setContentView(makeAlertDialog(extras != null ? extras.getString(KEY_MESSAGE) : "(null)"));
    }

    public static final String KEY_MESSAGE = "message";

    View makeAlertDialog(String message) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView tw = new TextView(this);
        tw.setText(message);
        LinearLayout.LayoutParams tw_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tw_params.setMargins(10, 0, 10, 0);
        ll.addView(tw, tw_params);
        ll.addView(new Space(this), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 30));
        LinearLayout button_ll = new LinearLayout(this);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        button_ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(button_ll, ll_params);

        Button bt = new Button(this);
        bt.setText(android.R.string.ok);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onStop, which releases the service binding.
                finish();
            }
        });
        button_ll.addView(bt);
        return ll;
    }
}
