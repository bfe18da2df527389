/*
 * A fragment whose view is an empty Space, built from the activity that BaseFragment.onCreate
 * stores.
 */
package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

public class DummyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return new Space(activity);
    }
}
