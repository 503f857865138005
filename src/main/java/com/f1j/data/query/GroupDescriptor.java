/*
 * A group entry carrying a name, description, label, expression, required flag and position, with
 * no setters; clone rebuilds it from the same values.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

public class GroupDescriptor extends Obj implements QueryGroupInfo {

  private String name;
  private String description;
  private String label;
  private String expression;
  private boolean required;
  private int index;

  public GroupDescriptor(String groupName, String descr, String groupLabel, String expr, boolean requiredFlag, int position) {
    name = groupName;
    description = descr;
    label = groupLabel;
    expression = expr;
    required = requiredFlag;
    index = position;
  }

  public Obj clone(CopyInfo info) {
    return new GroupDescriptor(name, description, label, expression, required, index);
  }

  public int getIndex() {
    return index;
  }

  public int getPosition() {
    return index;
  }

  /**
   * The interface label is the name, not the label field; getIndex and getPosition return the same
   * value.
   */
  public String getLabel() {
    return name;
  }

  public String getGroupDescription() {
    return description;
  }

  public boolean isRequired() {
    return required;
  }
}
