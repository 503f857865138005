/*
 * Abstract reader of single characters that can be rewound to its start.
 */
package com.f1j.io;

public abstract class CharSource
{
   public abstract char readChar();
   
   public abstract void reset() throws Exception;
}
