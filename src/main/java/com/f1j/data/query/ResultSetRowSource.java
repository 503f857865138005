/*
 * Adapts a JDBC ResultSet to the RowSource interface. Each getter takes a zero-based column index
 * and adds one for JDBC's one-based columns. Any exception from the driver is rethrown as an
 * F1Exception that carries the driver's localized message. Callers advance with next() before
 * reading, check wasNull() after a primitive read, and call close() when finished.
 */
package com.f1j.data.query;

import com.calnodor.util.F1Exception;

import java.sql.ResultSet;
import java.util.Date;

public class ResultSetRowSource implements RowSource{

  private ResultSet resultSet = null;

  public ResultSetRowSource( ResultSet resultSet, QueryMetaData rstMetaData ){
    this.resultSet = resultSet;
  }

  public boolean next() throws F1Exception{
    try{
    return resultSet.next();
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }
  public void close() throws F1Exception{
    try{
    resultSet.close();
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }

  public boolean wasNull() throws F1Exception{
    try{
    return resultSet.wasNull();
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }

  public String getString( int index ) throws F1Exception{
    try{
    // Index 0 maps to JDBC column 1, and every getter here applies the same shift.
    return resultSet.getString( index + 1 );
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }
  public boolean getBoolean( int index ) throws F1Exception{
    try{
    return resultSet.getBoolean( index + 1 );
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }
  public double getDouble( int index ) throws F1Exception{
    try{
    return resultSet.getDouble( index + 1 );
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }
  public Date getTimestamp( int index ) throws F1Exception{
    try{
    return resultSet.getTimestamp( index + 1 );
    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }
  public String getLongString( int index ) throws F1Exception{
    try{
         // Reads through getObject and toString, so any column type yields text, and SQL NULL
         // gives an empty string rather than the null that getString returns.
         Object o = resultSet.getObject( index + 1 );

        return (o == null)? "" : o.toString();

    }catch( Exception x ){
        throw new F1Exception((short) 76, x.getLocalizedMessage() );
    }
  }
}
