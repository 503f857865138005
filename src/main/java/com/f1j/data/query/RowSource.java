/*
 * A row cursor: next() advances and tells whether a row is current, typed getters read its columns
 * by index, wasNull() follows a read, and close() releases the source.
 */
package com.f1j.data.query;

import com.calnodor.util.F1Exception;

import java.util.Date;

public interface RowSource{
    public boolean next() throws F1Exception;
    public void close() throws F1Exception;
    public boolean wasNull() throws F1Exception;
    public String getString( int index ) throws F1Exception;
    public boolean getBoolean( int index ) throws F1Exception;
    public double getDouble( int index ) throws F1Exception;
    public Date getTimestamp( int index ) throws F1Exception;
    public String getLongString( int index ) throws F1Exception;
}
