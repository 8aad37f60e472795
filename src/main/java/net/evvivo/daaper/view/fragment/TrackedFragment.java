/*
 * Dialog fragment base that reports its lifecycle to an ActivityTracker. onCreate builds the
 * tracker from the class name, identity hash and AppServices instance. The lifecycle methods then
 * record codes 10, 30, 50, 60, 70, 80 and 90 from onCreate through onDestroy, each after the super
 * call. Subclasses supply the dialog through createDialog. Only onCreate, onSaveInstanceState and
 * onDestroy can be overridden, and getIdentifier exposes the tracker's identifier.
 */
package net.evvivo.daaper.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.evvivo.android.activity.ActivityTracker;
import net.evvivo.android.activity.Identifiable;
import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;

public abstract class TrackedFragment extends DialogFragment implements Identifiable {
    protected final String className = this.getClass().getSimpleName();
    private ActivityTracker tracker;
    
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
    }
    
   @Override
   public void onCreate(final Bundle savedInstanceState) {
       // The tracker is built before super.onCreate; a subclass overriding onCreate must call this
       // one, or every later trackEvent and getIdentifier would find no tracker.
       this.tracker = new ActivityTracker(this.className, this.hashCode(), AppServices.getInstance());
    
       super.onCreate(savedInstanceState);
       this.tracker.trackEvent(10);
   }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returns whatever DialogFragment's default onCreateView gives, with nothing added.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
      
      return rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
      return this.createDialog();
    }
    
    protected abstract Dialog createDialog();
    
    @Override
    public final void onStart() {
        super.onStart();
    
        this.tracker.trackEvent(30);
    }

    @Override
    public final void onResume() {
        super.onResume();
    
        this.tracker.trackEvent(50);
    }
    
    @Override
    public final void onPause() {
        super.onPause();

        this.tracker.trackEvent(60);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        this.tracker.trackEvent(70);
    }
    
    @Override
    public final void onStop() {
        super.onStop();

        this.tracker.trackEvent(80);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    
        this.tracker.trackEvent(90);
    }
    
    @Override
    public final String getIdentifier() { return this.tracker.identifier; }
    
    protected final DaaperApplication getApp() {
        // Works only while attached, since getActivity() is null otherwise; the cast assumes the
        // Application is a DaaperApplication.
        return (DaaperApplication)this.getActivity().getApplication();
    }
}
