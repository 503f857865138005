/*
 * Runs JAXP transforms from a wrapped DOM document to an output stream. The constructor checks
 * that TransformerFactory can be loaded (code 58 if it cannot) and creates one factory, which it
 * keeps for later calls. transform unwraps the DocumentNode, turns the stylesheet and output
 * streams into JAXP Source and Result objects, and hands them to doTransform. doTransform picks a
 * plain or a stylesheet-driven transformer and maps TransformerException to code 61.
 */
package com.f1j.xml.xslt;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.f1j.xml.dom.DocumentNode;
import com.f1j.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XsltTransformer extends Obj implements XsltTransform
{
    public XsltTransformer() throws F1Exception 
    {
        try
        {
            Class.forName ( "javax.xml.transform.TransformerFactory" );
        }
        catch( ClassNotFoundException cnfex )
        {
            throw new F1Exception( (short) 58 );
        }     

        try
        {
            factory = TransformerFactory.newInstance();
        }
        catch( FactoryConfigurationError e ) 
        {
            throwF1Exception( (short) 1 );
        }
        catch( TransformerFactoryConfigurationError e ) 
        {
            throwF1Exception( (short) 58 );
        }
    }
    
    public void transform( XmlDocument source, InputStream stylesheet, OutputStream result ) throws F1Exception
    {
        // The cast means only DocumentNode sources are accepted; any other XmlDocument
        // implementation throws ClassCastException. Null streams become null Source and Result
        // values here rather than failing at this point.
        doTransform( toDomSource( ((DocumentNode)source).getDocument() ), 
                     toStreamSource( stylesheet ), 
                     toStreamResult( result ) ); 

    }

    /**
     * Each of the three helpers maps null input to null, leaving the null cases to doTransform.
     */
    private Source toStreamSource( InputStream inputStream )
    {
        return( inputStream != null ) ? new StreamSource( inputStream ) : null;
    }

    private Source toDomSource( Document document )
    {
        return( document != null ) ? new DOMSource( document ) : null;
    }

    private Result toStreamResult( OutputStream outputStream )
    {
        return( outputStream != null ) ? new StreamResult( outputStream ) : null;
    }

    private void doTransform( Source source, Source stylesheet, Result result )
        throws F1Exception
    {
        try 
        {
            Transformer transformer;

            // With no stylesheet, the factory's identity transformer copies the source to the
            // result unchanged, which serializes the DOM as it is.
            if ( stylesheet == null ) 
            {
                transformer = factory.newTransformer();
            }
            else 
            {
                transformer = factory.newTransformer( stylesheet );
            }
            
            transformer.transform( source, result );
        }
        catch( TransformerException e ) 
        {
            throwF1Exception( (short) 61 );
        }
    }

    /**
     * Created once in the constructor and shared by every transform call.
     */
    private TransformerFactory factory = null;
}
