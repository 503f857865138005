/*
 * Holds the field and group lists that describe a query result, and answers lookups by index over
 * them. The constructor keeps both arrays as given. The count methods treat a null list as zero
 * entries, while the per-index getters need a non-null list and an index below the count. copy
 * rebuilds both lists as new FieldDefinition and GroupDefinition objects that carry only name,
 * type, group index, label and index. clone runs copy on an empty instance.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class BaseQueryMetaData extends Obj implements QueryMetaData {

  QueryFieldInfo[] fieldList = null;
  QueryGroupInfo[] groupList = null;

  public BaseQueryMetaData(QueryFieldInfo[] fields, QueryGroupInfo[] groups) {
    fieldList = fields;
    groupList = groups;
  }

  public Obj clone(CopyInfo info) throws F1Exception {
    BaseQueryMetaData newInstance = new BaseQueryMetaData(null, null);
    newInstance.copy(this, info);
    return newInstance;
  }


  /**
   * Only values read through the info interfaces survive, so this object ends up with plain
   * definitions whatever the class of the source entries. A null source list becomes null here,
   * not an empty array.
   */
  public void copy(Obj obj, CopyInfo info) throws F1Exception {
    BaseQueryMetaData source = (BaseQueryMetaData) obj;

    if(source.fieldList != null) {
      fieldList = new QueryFieldInfo[source.fieldList.length];
      for(int iField = 0; iField < source.fieldList.length; iField++) {
        fieldList[iField] = new FieldDefinition(source.fieldList[iField].getName(),
                                         source.fieldList[iField].getType(),
                                         source.fieldList[iField].getGroupIndex2());
      }
    }
    else {
      fieldList = null;
    }

    if(source.groupList != null) {
      groupList = new QueryGroupInfo[source.groupList.length];
      for(int iGroup = 0; iGroup < groupList.length; iGroup++) {
        groupList[iGroup] = new GroupDefinition(source.groupList[iGroup].getLabel(), source.groupList[iGroup].getIndex());
      }
    }
    else {
      groupList = null;
    }
  }

  public QueryFieldInfo[] getFields() {
    return fieldList;
  }

  public QueryGroupInfo[] getGroups() {
    return groupList;
  }

  public int getFieldCount() {
    return (fieldList == null ? 0 : fieldList.length);
  }

  /**
   * The index must be below getFieldCount(); with a null list even index 0 fails here.
   */
  public String getFieldName(int index) {
    return fieldList[index].getName();
  }

  public int getFieldType(int index) {
    return fieldList[index].getType();
  }

  public int getFieldGroup(int index) {
    return fieldList[index].getGroupIndex2();
  }

  public int getGroupCount() {
    return (groupList == null ? 0 : groupList.length);
  }

  public String getGroupName(int index) {
    return groupList[index].getLabel();
  }

  public int getGroupIndex(int index) {
    return groupList[index].getIndex();
  }

  /**
   * Matches each group's own index, not its array slot, and returns the first hit. For groups with
   * indexes 0 and 3, findGroup(3) returns the second entry and findGroup(1) returns null, as does
   * any call on a null or empty list.
   */
  public QueryGroupInfo findGroup(int position) {
    if(groupList != null && groupList.length > 0) {
      for(int iGroup = 0; iGroup < groupList.length; iGroup++) {
        if(position == groupList[iGroup].getIndex()) {
          return groupList[iGroup];
        }
      }
    }
    return null;
  }
}
