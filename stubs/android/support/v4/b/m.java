// Stub: replaces the obfuscated support-library Fragment (android.support.v4.b.m);
// its short names hand on to the framework's android.app.Fragment.
package android.support.v4.b;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m extends android.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    /** onAttach */
    public void a(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    /** onActivityCreated */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        e();
    }

    /** onStart */
    public void e() {
        super.onStart();
    }

    @Override
    public void onResume() {
        q();
    }

    /** onResume */
    public void q() {
        super.onResume();
    }

    @Override
    public void onPause() {
        s();
    }

    /** onPause */
    public void s() {
        super.onPause();
    }

    /** getActivity */
    public Activity i() {
        return getActivity();
    }

    /** getResources */
    public Resources j() {
        return getResources();
    }

    /** getFragmentManager */
    public FragmentManager k() {
        return new FragmentManager(getFragmentManager());
    }

    /** getView */
    public View p() {
        return getView();
    }
}
