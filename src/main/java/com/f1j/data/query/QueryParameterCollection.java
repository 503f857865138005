/*
 * Stores a query's parameters as ReportParameterRef entries in one Hashtable, keyed by Integer
 * index, or by trimmed name when flag 4 is set. Every add path ends in putParameter. addParameter
 * ORs in flag 1, addInputParameter also ORs in 0x20, and setOutputParameterInfo uses flag 2 with
 * adhoc set to false. Storing under a key already in use replaces that entry. The queries walk the
 * whole table, so their order follows Hashtable enumeration, which is unspecified.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Enumeration;
import java.util.Hashtable;

public class QueryParameterCollection
    extends Obj implements DatabaseQueryParamCollection, BindableParamCollection {

  protected QueryBase factory = null;
  protected Hashtable parameterMap = null;

  /**
   * The factory goes to every ReportParameterRef this collection creates, and to its clones.
   */
  QueryParameterCollection(QueryBase factory) {
    this.factory = factory;
    parameterMap = new Hashtable();
  }

  public void addInputParameter(int index, int sqlType, String value) throws F1Exception {
    // Flags 33 are 0x20 plus 1 with flag 4 off, so the entry is keyed by index.
    addParameter(index, 33, sqlType, value, null, null, true);
  }

  /**
   * Any non-empty name turns on keying by name. A name made only of spaces still sets flag 4 here
   * and is then dropped by putParameter after trimming, so addInputParameter(2, t, v, "  ") adds
   * nothing.
   */
  public void addInputParameter(int index, int sqlType, String value, String variableName) throws F1Exception {
    int flags = 33;
    if(variableName != null && variableName.length() > 0) {
      flags |= 4;
    }
    addParameter(index, flags, sqlType, value, null, variableName, true);
  }

  public void addInputParameter(int index, int flags, int sqlType, String value, String variableName) throws F1Exception {
    addParameter(index, flags | 0x20, sqlType, value, null, variableName, true);
  }

  public void addInputParameter(int index, int flags, int sqlType, String value, String column, String variableName) throws F1Exception {
    addParameter(index, flags | 0x20, sqlType, value, column, variableName, true);
  }

  public void addParameter(int index, int flags, int sqlType, String value, String column, String variableName, boolean isAdhocParam)
      throws F1Exception {
    putParameter(index, flags | 1, sqlType, value, column, variableName, isAdhocParam);
  }

  public void clear() {
    java.util.Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(element);
      removeParameter(param.getName());
    }
    parameterMap.clear();
  }

  public int getInputParameterCount() {
    int parameterCount = 0;

    java.util.Enumeration elements = parameterMap.keys();
    while(elements.hasMoreElements()) {
      Object element = elements.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(element);
      if(param.isInputParameter()) {
        parameterCount++;
      }
    }
    return parameterCount;
  }

  public int getOutputParameterCount() {
    int parameterCount = 0;

    java.util.Enumeration elements = parameterMap.keys();
    while(elements.hasMoreElements()) {
      Object element = elements.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(element);
      if(param.isOutputParameter()) {
        parameterCount++;
      }
    }
    return parameterCount;
  }

  public DatabaseQueryParameter getNamedParameter(String variableName) {
    return (DatabaseQueryParameter)parameterMap.get(variableName);
  }

  public DatabaseQueryParameter getParameter(int index) {
    return (DatabaseQueryParameter)parameterMap.get(new Integer(index));
  }

  /**
   * Moves an index-keyed entry under its name after convertToNamed; an index with no entry is
   * ignored.
   */
  public void nameParameter(int index) {
    DatabaseQueryParameter param = getParameter(index);
    if(param != null) {
      param.convertToNamed();
      parameterMap.remove(new Integer(index));
      parameterMap.put(param.getName(), param);
    }
  }

  public java.util.Vector getVector() {
    java.util.Vector v = new java.util.Vector();
    DatabaseQueryParameter[] params = get();
    // get() returns null rather than an empty array, hence the null check.
    for (int i = 0; params != null && i < params.length; i++) {
      if (params[i] != null) {
        // Entries that are not ReportParameterRef are described with flags 1.
        int flags = params[i] instanceof ReportParameterRef ? ((ReportParameterRef) params[i]).getFlags() : 1;
        v.addElement(new ParameterDescriptor(flags, params[i].getName(), params[i].getType(), params[i].getValue()));
      }
    }
    return v;
  }

  public void consume(int index) {
    nameParameter(index);
  }

  /**
   * Only index keys are touched, so a parameter moved under its name by nameParameter is not
   * removed this way.
   */
  public void removeParameter(int index) {
    DatabaseQueryParameter param = getParameter(index);
    if(param != null) {
      parameterMap.remove(new Integer(index));
    }
  }

  public void removeParameter(String variableName) {
    DatabaseQueryParameter param = getNamedParameter(variableName);
    if(param != null) {
      parameterMap.remove(variableName);
    }
  }

  public void setOutputParameterInfo(int index, int sqlType) {
    setOutputParameterInfo(index, sqlType, null);
  }

  public void setOutputParameterInfo(int index, int sqlType, String variableName) {
    // An F1Exception from putParameter is swallowed, and the caller gets no signal.
    try {
      int flags = 2;
      if(variableName != null && variableName.length() > 0) {
        flags |= 4;
      }
      putParameter(index, flags, sqlType, null, null, variableName, false);
    }
    catch(F1Exception unused) {
    }
  }

  /**
   * With several output entries, which one is returned depends on Hashtable order.
   */
  public DatabaseQueryParameter getOutputParameter() {
    DatabaseQueryParameter result = null;
    java.util.Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(element);
      if(param.isOutputParameter()) {
        result = param;
        break;
      }
    }
    return result;
  }

  public void clearOutputParameterInfo() {
    java.util.Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object key = keys.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(key);
      if(param.isOutputParameter()) {
        parameterMap.remove(key);
      }
    }
  }

  /**
   * The order follows Hashtable enumeration, not parameter index, and an empty table gives null.
   */
  public DatabaseQueryParameter[] get() {
    DatabaseQueryParameter params[] = new DatabaseQueryParameter[parameterMap.size()];
    java.util.Enumeration elements = parameterMap.elements();
    int paramIndex = 0;
    while(elements.hasMoreElements()) {
      DatabaseQueryParameter param = (DatabaseQueryParameter)elements.nextElement();
      params[paramIndex++] = param;
    }
    return (params.length > 0 ? params : null);
  }

  public boolean isContainsInputParameters() {
    java.util.Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(element);
      if(param.isInputParameter()) {
        return true;
      }
    }
    return false;
  }

  public boolean isContainsOutputParameters() {
    java.util.Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      DatabaseQueryParameter param = (DatabaseQueryParameter)parameterMap.get(element);
      if(param.isOutputParameter()) {
        return true;
      }
    }
    return false;
  }

  public boolean isContainsOutputParameter() {
    return isContainsOutputParameters();
  }

  public boolean isParameterUsed(String variableName) {
    if(variableName != null) {
      java.util.Enumeration keys = parameterMap.keys();
      while(keys.hasMoreElements()) {
        Object element = keys.nextElement();
        ReportParameterRef param = (ReportParameterRef)parameterMap.get(element);
        if(variableName.equals(param.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when the name is found on an entry that is not adhoc. Entries from
   * setOutputParameterInfo are stored as not adhoc, so they count as required; an unknown or null
   * name gives false.
   */
  public boolean isParameterRequired(String variableName) {
    if(variableName != null) {
      java.util.Enumeration keys = parameterMap.keys();
      while(keys.hasMoreElements()) {
        Object element = keys.nextElement();
        ReportParameterRef param = (ReportParameterRef)parameterMap.get(element);
        if(variableName.equals(param.getName())) {
          if(param.isAdHocParameter()) {
            return false;
          }
          else {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Adds each source entry again through putParameter, so its key is worked out anew from its
   * flags and name. Entries already here under other keys remain, and every copied entry is marked
   * adhoc.
   */
  public void copy(Obj obj, CopyInfo info) throws F1Exception {
    QueryParameterCollection source = (QueryParameterCollection) obj;

    java.util.Enumeration keys = (source.parameterMap).keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      ReportParameterRef param = (ReportParameterRef)source.parameterMap.get(element);
      putParameter(param.getIndex(),
                   param.getFlags(),
                   param.getSQLType(),
                   param.getValue(),
                   param.getColumn(),
                   param.getName(),
                   true);
    }
  }

  /**
   * Unlike copy, keeps each key and its adhoc state by cloning the stored objects, and uses the
   * same factory.
   */
  public Obj clone(CopyInfo info) throws F1Exception {
    QueryParameterCollection newInstance = new QueryParameterCollection(factory);

    java.util.Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      Obj param = (Obj)parameterMap.get(element);
      newInstance.parameterMap.put(element, param.clone(info));
    }

    return newInstance;
  }

  public void resetParameters() {
    Enumeration keys = parameterMap.keys();
    while(keys.hasMoreElements()) {
      Object element = keys.nextElement();
      ReportParameterRef param = (ReportParameterRef)parameterMap.get(element);
      param.resolveReportParameter();
    }
  }

  // Flag 4 stores the parameter under its name, otherwise it is stored under its index.
  protected void putParameter(int index, int flags, int sqlType, String value, String column, String variableName, boolean isAdhocParam)
      throws F1Exception {
    // A named entry with no name is ignored rather than stored.
    if((flags & 4) > 0 && variableName == null) {
      return;
    }

    if(variableName != null) {
      variableName = variableName.trim();
      // A blank name counts as absent. With flag 4 set the entry is dropped; otherwise it is
      // stored by index with a null name.
      if(variableName.length() == 0) {
        variableName = null;
        if((flags & 4) > 0) {
          return;
        }
      }
    }

    ReportParameterRef param;
    // A later parameter with the same name replaces the earlier one, so two adds named id leave
    // only the second.
    if((flags & 4) > 0) {
      param = new ReportParameterRef(factory, index, sqlType, flags, value, variableName, column, isAdhocParam);
      if(parameterMap.containsKey(variableName)) {
        parameterMap.remove(variableName);
      }
      parameterMap.put(variableName, param);
    }
    else {
      // Index keys are Integer objects, so index 1 and the name "1" are separate entries.
      Integer key = new Integer(index);
      param = new ReportParameterRef(factory, key.intValue(), sqlType, flags, value, variableName, column, isAdhocParam);
      if(parameterMap.containsKey(key)) {
        parameterMap.remove(key);
      }
      parameterMap.put(key, param);
    }
  }
}
