/*
 * Supplies the text that LabeledAdapter shows for each list item.
 */
package net.evvivo.daaper.model;

public interface Labeled {
  public String getLabel();
}
