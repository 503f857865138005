/*
 * Metadata whose fields are FieldDescriptor objects and whose group list can be rebuilt from a
 * selection of 1-based field positions. clone copies both lists by cloning each descriptor.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

public class SelectedQueryMetaData
    extends BaseQueryMetaData {

  public SelectedQueryMetaData(FieldDescriptor[] fields, GroupDescriptor[] groups) {
    super(fields, groups);
  }

  public FieldDescriptor[] getFieldDescriptors() {
    return (FieldDescriptor[])fieldList;
  }

  public void selectGroups(int[] groups) {
    FieldDescriptor[] fields = getFieldDescriptors();
    if(groups != null && groups.length > 0 && fields != null && fields.length > 0) {
      QueryGroupInfo[] newGroups = new QueryGroupInfo[groups.length];

      for(int iGroup = 0; iGroup < groups.length; iGroup++) {
        // Selections are 1-based: selecting 3 looks for a group with index 2 and, failing that,
        // builds one from fields[2]. A value outside 1 to fields.length throws on the array access
        // when no group has that index.
        int position = groups[iGroup] - 1;
        QueryGroupInfo group = findGroup(position);
        if(group != null) {
          newGroups[iGroup] = group;
        }
        else {
          // New groups are built as not required. The field's name, table name, column name and
          // description go into the constructor's name, description, label and expression slots.
          newGroups[iGroup] =
              new GroupDescriptor(
                  fields[position].getName(),
                  fields[position].getTableName(),
                  fields[position].getColumnName(),
                  fields[position].getDescription(),
                  false,
                  position);
        }
      }

      groupList = newGroups;
    }
    else {
      // A null or empty selection, or no fields, clears the groups instead of leaving them as they
      // were.
      groupList = null;
    }
  }

  /**
   * Each entry is cast back to its descriptor class, so both lists must hold FieldDescriptor and
   * GroupDescriptor objects.
   */
  public Obj clone(CopyInfo info) {
    FieldDescriptor[] fields = null;
    GroupDescriptor[] groups = null;

    if(fieldList != null) {
      fields = new FieldDescriptor[fieldList.length];
      for(int iField = 0; iField < fields.length; iField++) {
        fields[iField] = (FieldDescriptor)((FieldDescriptor)fieldList[iField]).clone(info);
      }
    }
    if(groupList != null) {
      groups = new GroupDescriptor[groupList.length];
      for(int iGroup = 0; iGroup < groups.length; iGroup++) {
        groups[iGroup] = (GroupDescriptor)((GroupDescriptor)groupList[iGroup]).clone(info);
      }
    }

    return new SelectedQueryMetaData(fields, groups);
  }
}
