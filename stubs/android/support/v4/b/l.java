// Stub: replaces the obfuscated support-library DialogFragment (android.support.v4.b.l);
// its short names hand on to the framework's android.app.DialogFragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends android.app.DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        e();
    }

    /** onStart: shows the dialog */
    public void e() {
        super.onStart();
    }

    /** getDialog */
    public Dialog b() {
        return getDialog();
    }

    /** getActivity */
    public Activity i() {
        return getActivity();
    }

    /** getResources */
    public Resources j() {
        return getResources();
    }

    /** show */
    public void a(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    /** dismiss */
    public void a() {
        dismiss();
    }

    /** setCancelable */
    public void b(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** isAdded: true while shown */
    public boolean n() {
        return isAdded();
    }
}
