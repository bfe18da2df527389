/*
 * Base for activities that use the EMS service. It binds to the service in onStart, and also
 * starts it so it keeps running, then unbinds in onStop. When the binder arrives, the ems field is
 * filled, Xlate gets this activity as its context, and then the onConnectedToEMS hook runs, so
 * subclasses do their setup there rather than in onCreate. It also keeps a weakly held list of
 * DependingItem objects, and updateVisibility passes the call on to each live one.
 */
package de.priritor.yf_android.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.config.items.DependingItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends Activity implements DependingItem {

    public EMS ems;
    /**
     * Between connect and disconnect ems is non-null; code that uses it outside onConnectedToEMS
     * must allow for null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ems = ((EMS.EMSBinder)binder).getService();
            // Xlate gets the context before the hook runs, because subclasses translate their
            // labels inside onConnectedToEMS.
            Xlate.setContext(BaseActivity.this);
            onConnectedToEMS();
        }
        public void onServiceDisconnected(ComponentName className) {
            ems = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be requested before any content view is set, which for subclasses happens
        // later in onConnectedToEMS.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void onConnectedToEMS() {
        // do nothing by default
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent i = new Intent(this, EMS.class);
        // Binding happens on every start and is undone in onStop, so onConnectedToEMS can run
        // again each time the activity is started.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

        //make sure the service runs
        startService(i);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any exception from unbinding, such as when the connection is not registered, is dropped
        // so that stopping still completes.
        try {
            unbindService(mConnection);
        }
        catch (Exception e) {
        }
    }

    public void surf(String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(makeURL(key)));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
        }
    }

    String makeURL(String key) {
        return ems.makeURL(key);
    }
    /**
     * Static variant for callers without a bound activity: when ems is null it falls back to
     * EMS.instance.
     */
    public static String makeURL(final String key, EMS ems) {
        if (ems == null)
            ems = EMS.instance;
        return ems.makeURL(key);
    }

    /**
     * Items are held weakly so that registering one does not keep it alive; cleared references are
     * pruned during both registration and updates.
     */
    final List<WeakReference<DependingItem>> dependingItems = new ArrayList<WeakReference<DependingItem>>();

    /**
     * Registers a depending item
     * @param item the item to be added
     */
    public void registerAsDependent(final DependingItem item) {
        // The comparison is by identity, so an item registered twice is kept once; registering A,
        // A, B leaves two entries.
        synchronized (dependingItems) {
            final Iterator<WeakReference<DependingItem>> iter = dependingItems.iterator();
            while (iter.hasNext()) {
                final DependingItem _item = iter.next().get();
                if (_item == null)
                    iter.remove();
                else if (_item == item)
                    return;
            }
            dependingItems.add(new WeakReference<DependingItem>(item));
        }
    }

    /**
     * May be overwritten to update the visibility of views, etc
     */
    public void updateVisibility() {
        // Live items are copied under the lock and notified outside it, so a callback that
        // registers another item does not change the list while it is being iterated.
        final List<DependingItem> dependingItems = new ArrayList<DependingItem>();
        synchronized (this.dependingItems) {
            final Iterator<WeakReference<DependingItem>> iter = this.dependingItems.iterator();
            while (iter.hasNext()) {
                final DependingItem item = iter.next().get();
                if (item == null)
                    iter.remove();
                else
                    dependingItems.add(item);
            }
        }

        for (final DependingItem item : dependingItems) {
            item.updateVisibility();
        }
    }
}
