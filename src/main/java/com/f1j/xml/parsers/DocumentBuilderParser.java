/*
 * Creates empty, wrapped DOM documents through JAXP. The constructor checks that the JAXP builder
 * factory class can be loaded, then obtains one factory, turning either failure into an
 * F1Exception with code 75. createDocument then builds a fresh DocumentBuilder from that shared
 * factory on each call.
 */
package com.f1j.xml.parsers;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.f1j.xml.dom.DocumentNode;
import com.f1j.xml.dom.XmlDocument;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class DocumentBuilderParser extends Obj implements DocumentParser
{
    public DocumentBuilderParser() throws F1Exception 
    {
        try
        {
            // Loading the class by name tests whether JAXP is on the classpath before any JAXP
            // call is made.
            Class.forName ( "javax.xml.parsers.DocumentBuilderFactory" );
        }
        catch( ClassNotFoundException cnfex ) 
        {
            throw new F1Exception( (short) 75 );
        }

        try
        {
            factory = DocumentBuilderFactory.newInstance();
        }
        catch( FactoryConfigurationError fcfex )
        {
            throw new F1Exception( (short) 75 );
        }
    }

    public XmlDocument createDocument()
    {
        Document document = null;
        
        try 
        {
            // On a ParserConfigurationException execution falls through to return null, so callers
            // must check the result.
            document = factory.newDocumentBuilder().newDocument();
            
            return new DocumentNode( document );
        } 
        catch( ParserConfigurationException ex ) 
        {
        }
        
        return null;
    }

    private DocumentBuilderFactory factory = null;
}
