/*
 * A plain group entry holding a label and an index; BaseQueryMetaData.copy builds these.
 */
package com.f1j.data.query;

public class GroupDefinition implements QueryGroupInfo {

  private int index;
  private String name;

  public GroupDefinition(String groupName, int groupIndex) {
    name = groupName;
    index = groupIndex;
  }

  public int getIndex() {
    return index;
  }

  public String getLabel() {
    return name;
  }
}
