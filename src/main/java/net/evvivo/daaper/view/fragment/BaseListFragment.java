/*
 * Base list fragment that loads its rows only while resumed and keeps a text constraint across
 * recreation. `onCreate` calls the subclass's `setupViews` and binds a section-index event to
 * `ConstraintCallback`. `onResume` attaches that binder, delivers pending events and refreshes the
 * list, which recreates the adapter through `createAdapter` when `needsRebuild` is set. `onPause`
 * undoes this, except while the activity's voice search is active; then it sets a flag that makes
 * the next resume skip the reload. The constraint is saved and restored under the subclass's
 * `getConstraintKey` and applied again after each refresh.
 */
package net.evvivo.daaper.view.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.ItemCursorAdapter;
import net.evvivo.daaper.model.SectionedCursorAdapter.SectionIndex;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.PropertyBinder;

public abstract class BaseListFragment extends ListFragment
implements ConstraintHolder {

    protected final String tag = this.getClass().getSimpleName();
    
    /**
     * Key is built from the runtime subclass name, so each list fragment type gets its own event.
     */
    protected final String loadSectionsKey = this.tag + ".loadSections";
    
    protected ItemCursorAdapter adapter;
    
    private boolean skipResume;
    
    private CharSequence constraint;
    
    public boolean needsRebuild;
    
    /**
     * The binder is created after `setupViews`, so `setupViews` must not use `loader`. Only a
     * non-empty saved constraint is restored.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        new StringBuilder("onCreate ").append(this.hashCode());
        super.onCreate(bundle);
        this.setupViews();
        this.loader = new PropertyBinder(DaaperApplication.getAppState());
        this.loader.bindConsumable(this.loadSectionsKey
                , TypeInterner.intern(new TypeToken<SectionIndex>(){}), 
                new ConstraintCallback(this));
        if(bundle != null) {
            final String key = this.getConstraintKey();
            final String value = bundle.getString(key);
            if(value != null && value.length() > 0) {
                Strings.format("restoring constraint '%s' in %s", value, key);
                this.constraint = value;
            }
        }
    }
    
    /**
     * Created in `onCreate`, attached in `onResume`, detached in `onPause`.
     */
    PropertyBinder loader;

    /**
     * Fast scrolling is turned on again and the list redrawn only when no constraint is set. The
     * method always returns true.
     */
    final boolean onConstraintCleared() {
        if(this.constraint == null || this.constraint.length() == 0) {
            final ListView listView = this.getListView();
            listView.setFastScrollEnabled(true);
            this.adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, 
            final ViewGroup container,
            final Bundle bundle) {
        return super.onCreateView(inflater, container, bundle);
    }

    /**
     * Forces the next `refreshList` to create and set a new adapter.
     */
    @Override
    public void onActivityCreated(final Bundle bundle) {
        this.needsRebuild = true;
        super.onActivityCreated(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Three paths: skip reloading when the last pause happened during voice search; reload on
     * Honeycomb and later or when external storage is mounted; otherwise only the framework resume
     * runs. `skipResume` is cleared, so it affects only one resume.
     */
    @Override
    public void onResume() {
        if(this.skipResume) {
            this.skipResume = false;
            super.onResume();
        }
        else if(AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB) || DialogUtils.isExternalStorageMounted()) {
            this.loader.attach();
            this.loader.deliverAll();
            this.refreshList();
            super.onResume();
        }
        else {
            super.onResume();
        }
    }

    /**
     * `adapter.startLoading` is called before the rebuild check, so `adapter` must already be
     * non-null on the first call. On a rebuild the new adapter is set on the list, and the
     * constraint is applied after that.
     */
    protected final void refreshList() {
        this.adapter.startLoading();
        if(this.needsRebuild) {
            this.createAdapter();
            this.updateEmptyView();
            new StringBuilder("setListAdapterToView: listView id: ").append(this.getListView().getId());
            this.setListAdapter(this.adapter);
            this.applyConstraint();
            this.needsRebuild = false;
        }
        else {
            this.updateEmptyView();
            this.applyConstraint();
        }
    }

    /**
     * Passes the stored constraint through `setConstraint`, so an override in a subclass sees it
     * again after each refresh. An empty constraint is not passed.
     */
    protected void applyConstraint() {
        if(this.constraint != null && this.constraint.length() != 0) {
            this.setConstraint(this.constraint);
        }
    }

    /**
     * During voice search the adapter keeps loading and the binder stays attached. Otherwise
     * loading ends first and the binder is detached after the framework pause.
     */
    @Override
    public void onPause() {
        if(((MainActivity)this.getActivity()).voiceSearchActive) {
            this.skipResume = true;
            super.onPause();
        }
        else {
            this.adapter.endLoading();
            super.onPause();
            this.loader.detach();
        }
    }

    /**
     * Saves only a non-empty constraint, under the same key `onCreate` reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final CharSequence constraint = this.constraint;
        if(constraint != null && constraint.length() != 0) {
            final String key = this.getConstraintKey();
            Strings.format("saving constraint '%s' in %s", constraint, key);
            outState.putString(key, constraint.toString());
        }
    }

    protected abstract String getConstraintKey();

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        new StringBuilder("onDestroy ").append(this.hashCode());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    protected abstract void setupViews();

    @Override
    public void setConstraint(final CharSequence constraint) {
        this.constraint = constraint.toString();
    }

    @Override
    public final CharSequence getConstraint() {
        return this.constraint;
    }

    protected abstract void createAdapter();
    
    /**
     * Adds an 8dp header view with a rounded top border drawable and turns on the list's vertical
     * fading edge.
     */
    protected final void addHeaderPadding(final ListView listView) {
        final View paddingView = new View(this.getActivity());
        paddingView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_list_top_border));
        paddingView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AppUtils.dipToPx(this.getActivity(), 8.0F)));
        listView.addHeaderView(paddingView);
        listView.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * An empty list is hidden only while the fragment is added; a list with items is always
     * made visible.
     */
    protected final void updateEmptyView() {
        if (this.adapter.getCount() == 0) {
            if (this.isAdded()) {
                this.getListView().setVisibility(View.INVISIBLE);
            }
        }
        else {
            this.getListView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only valid while the fragment is attached; `getActivity` is null otherwise.
     */
    protected final DaaperApplication getApp() {
        return (DaaperApplication) this.getActivity().getApplication();
    }

}
