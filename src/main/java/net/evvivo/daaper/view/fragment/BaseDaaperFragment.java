/*
 * Base for the app's support-library fragments that fixes the setup order. onCreateView is final
 * and hands inflation to the subclass's createView. onActivityCreated then calls setupViews and
 * after it initData. onAttach, onCreate, onStart and onDestroy are final pass-throughs. onResume,
 * onPause, onSaveInstanceState, onStop and onActivityCreated stay open to subclasses.
 */
package net.evvivo.daaper.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.evvivo.daaper.DaaperApplication;

public abstract class BaseDaaperFragment extends Fragment {
   protected final String className = this.getClass().getSimpleName();

   @Override
   public final void onAttach(final Activity activity) {
      super.onAttach(activity);
   }
   
   @Override
   public final void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      // savedInstanceState is dropped here; createView gets only the inflater and container, so
      // subclasses can't restore from it at this step.
      return this.createView(inflater, container);
   }
   
   protected abstract View createView(final LayoutInflater inflater, final ViewGroup container);

   @Override
   public void onActivityCreated(final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // setupViews runs before initData, so data loading can rely on whatever setupViews prepared.
      this.setupViews();
      this.initData();
   }
   
   protected abstract void setupViews();
   
   protected abstract void initData();

   @Override
   public final void onStart() {
      super.onStart();
   }

   @Override
   public void onResume() {
      super.onResume();
   }
   
   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
   }
   
   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
   }
   
   protected final DaaperApplication getDaaperApplication() {
       // Works only while attached, since getActivity() is null otherwise; the cast assumes the
       // Application is a DaaperApplication.
       return (DaaperApplication)this.getActivity().getApplication();
   }
}
