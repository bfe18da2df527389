/*
 * Base for the pages shown in the configuration screen. It holds the hosting BaseActivity between
 * onCreate and onDestroy and inflates a default plate layout. It also saves and restores a
 * currentFling index through the instance-state bundle. Subclasses report their count through
 * numberOfFlings; with the default of 0 the fragment is not flingable and every flingTo returns
 * false.
 */
package de.priritor.yf_android.config;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.priritor.yf_android.R;

public abstract class BaseFragment extends Fragment {

    BaseActivity activity;

    LinearLayout rootView;

    protected void updateVisibility() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a BaseActivity; the field is cleared again in
        // onDestroy.
        activity = (BaseActivity)getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            restoreData(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.plate, container, false);
    }

    private static final String CURRENT_FLING = "currentFling";
    int currentFling;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bug 19917 workaround
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
        // restoreData reads this back under the same key; a missing key yields 0.
        outState.putInt(CURRENT_FLING, currentFling);
    }
    void restoreData(final Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        currentFling = savedInstanceState.getInt(CURRENT_FLING);
    }

    /**
     * Only indexes in [0, numberOfFlings()) are accepted; with 3 flings and currentFling 2,
     * flingNext asks for 3 and gets false, while flingPrevious asks for 1 and gets true.
     */
    public boolean flingTo(final int fling) {
        if (fling < 0)
            return false;
        return fling < numberOfFlings();
    }
    public final boolean flingPrevious() {
        return flingTo(currentFling - 1);
    }
    public final boolean flingNext() {
        return flingTo(currentFling + 1);
    }

    public final boolean isFlingable() {
        return numberOfFlings() > 0;
    }

    public final int currentFling() {
        return currentFling;
    }
    public int numberOfFlings() {
        return 0;
    }

    /**
     * ConfigItem.shouldBeVisible consults this to decide whether the menu entry for this fragment
     * is shown.
     */
    public boolean shouldBeVisible() {
        return true;
    }
}
