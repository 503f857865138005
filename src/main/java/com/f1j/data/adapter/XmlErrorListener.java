/*
 * Forwards transformer errors, fatal errors and warnings to an ErrorDispatcher as code messages
 * with codes 6, 7 and 8, each message prefixed with the error's source location when one is known.
 */
package com.f1j.data.adapter;

import com.calnodor.util.CodeMessage;
import com.calnodor.util.ErrorDispatcher;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlErrorListener implements ErrorListener {
   
   ErrorDispatcher listener;
   
   public XmlErrorListener(ErrorDispatcher listener) {
      this.listener = listener;
   }
   
   public void error(TransformerException e) {
      listener.fireError(new CodeMessage((short)6, describeLocation(e) + e.getMessage()));
   }
   
   public void fatalError(TransformerException e) {
      listener.fireError(new CodeMessage((short)7, describeLocation(e) + e.getMessage()));
   }
   
   public void warning(TransformerException e) {
      listener.fireError(new CodeMessage((short)8, describeLocation(e) + e.getMessage()));
   }
   
   public static String describeLocation(final Throwable ex) {
      String result = "";
      Throwable e = ex;
      do {
         if (e instanceof SAXParseException) {
            StringBuffer buf = new StringBuffer();
            buf.append(' ');
            buf.append(((SAXParseException)e).getLineNumber());
            buf.append(':');
            buf.append(((SAXParseException)e).getColumnNumber());
            buf.append(": ");
            result = buf.toString();
         }
         else if(e instanceof TransformerException) {
            SourceLocator loc = ((TransformerException)e).getLocator();
            // A TransformerException without a locator keeps whatever result an earlier link
            // produced.
            if (null != loc) {
               StringBuffer buf = new StringBuffer();
               buf.append('[');
               buf.append(loc.getLineNumber());
               buf.append(',');
               buf.append(loc.getColumnNumber());
               buf.append("]: ");
               result = buf.toString();
            }
         }
         if (e instanceof TransformerException) {
            e = ((TransformerException)e).getCause();
         }
         else if (e instanceof SAXException) {
            SAXException original = (SAXException)e;
            e = original.getException();
         }
         else {
            e = null;
         }
      } while (null != e);
      
      return result;
   }
}
