/*
 * Receives the position of a newly selected page.
 */
package net.evvivo.daaper.view.fragment;

public interface IndexListener {

    void onPageSelected(int position);

}
