/*
 * Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, not served): the support-v4
 * FragmentActivity with the framework action bar as its support action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

	/**
	 * Gives the framework ActionBar, not the library's android.support.v7.app.ActionBar.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
