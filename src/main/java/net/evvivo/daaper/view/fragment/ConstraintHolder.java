/*
 * Contract for objects that hold a text constraint used to filter a list.
 */
package net.evvivo.daaper.view.fragment;

public interface ConstraintHolder {

    void setConstraint(CharSequence constraint);

    CharSequence getConstraint();

}
