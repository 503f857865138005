package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.adapter.RangeDispatcher;
import com.f1j.data.adapter.XsltExportAdapter;
import com.calnodor.util.CodeMessage;
import com.calnodor.util.F1Exception;
import com.f1j.xml.SaxHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XMLEngine provides instance of an xml parser and transformer to process xml or create documents.
 */
public class XMLEngine
{
	/**
	 * Holds the error handler of the last validating parse; null when that parse did not validate.
	 */
	XmlErrorHandler m_xmlErrorHandler = null;

	public XMLEngine() throws F1Exception
	{
		//
		// Check that the XML and XSLT libraries are available.
		//
		try
		{
			// Any missing class makes construction fail with error 58.
			Class.forName("org.xml.sax.InputSource");
			Class.forName("org.w3c.dom.Document");
			Class.forName("javax.xml.parsers.DocumentBuilder");
			Class.forName("javax.xml.parsers.SAXParser");
			Class.forName("javax.xml.parsers.SAXParserFactory");
			Class.forName("javax.xml.parsers.DocumentBuilderFactory");
			Class.forName("javax.xml.parsers.FactoryConfigurationError");
			Class.forName("javax.xml.parsers.ParserConfigurationException");
			Class.forName("javax.xml.transform.TransformerFactory");
			Class.forName("javax.xml.parsers.DocumentBuilderFactory");
		}
		catch (Exception e)
		{
			throw new F1Exception((short)58);
		}
	}

	/**
	 * 
	 * @param listener CellAdapter w3c cell adapter
	 * @param is InputStream input
	 * @param reader Reader input
	 * @param doc Document w3c doc
	 * @param ranges DataRange data ranges
	 * @param doTransform boolean indicates whether to transform
	 * @throws Exception Exception error
	 */
	void process(CellAdapter listener, InputStream is, Reader reader, Document doc, DataRange [] ranges, boolean doTransform)  throws Exception
	{
		// Only XSLT export adapters can receive documents; others raise error 58.
		if (listener instanceof XsltExportAdapter)
		{
			XsltExportAdapter writer = (XsltExportAdapter)listener;

			if (doc == null)
			{
				// A document passed in is written as is; otherwise the input is parsed first.
				doc = this.parseToDoc(writer, is, reader, doTransform);
			}

			writer.setRanges(ranges);
			writer.writeDocument(doc);
			// Ranges are set only for the duration of the write.
			writer.clearRanges();
		}
		else
		{
			throw new F1Exception((short)58);
		}
	}

	/**
	 * Tells whether the last validating parse reported errors.
	 * @return boolean true or false value
	 */
	public boolean haveErrors()
	{
		if(m_xmlErrorHandler != null)
			return m_xmlErrorHandler.hasErrors();
		return false;
	}

	/**
	 * Reports the errors of the last validating parse, if any
	 * @param is InputStream
	 * @param reader Reader
	 */
	public void reportErrors(InputStream is, Reader reader)
	{
		if(m_xmlErrorHandler != null)
		{
			//either stream or reader
			if(is == null)
			{
				// A null stream means the reader is reported.
				m_xmlErrorHandler.report(reader);
			}
			else
			{
				m_xmlErrorHandler.report(is);
			}
		}
		
	}

	
	/**
	 * parse an Input stream and invoke events on the passed Sax Handler
	 * @param listener SaxHandler
	 * @param is InputStream
	 * @throws Exception Exception error
	 */
	public void parseXML(SaxHandler listener, InputStream is) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities are not resolved
		try
		{
			// Parsers that reject these features still parse, but then may resolve external
			// entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// the parser does not know these features
		}
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(is, new SaxAdapter(listener));
		// Closes the caller's stream after parsing; it is not closed if parsing throws.
		is.close();
	}


	/**
	 * Parse an input stream and create a w3c doc
	 * @param dr List RangeDispatcher listener
	 * @param is InputStream input
	 * @param reader Reader for stream
	 * @param doTransform For doTransform	 	 
	 * @throws Exception Exception
	 */
	public Document parseToDoc(RangeDispatcher dr, InputStream is, Reader reader, boolean doTransform) throws Exception
	{
		try
		{
			DocumentBuilder builder = null;
			InputSource	in = null;
			// Reset first so errors from an earlier parse are never reported for this one.
			m_xmlErrorHandler = null; // clean up the previous error handler
			
			if (is != null)
				in = new InputSource(is);
			else if (reader != null)
				in = new InputSource(reader);

			// Validation is used only when the options ask for it and a transform is requested.
			boolean validate = dr.getOptions().isValidating() && doTransform;
			boolean bSchemaDefined = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// external entities are not resolved
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
				// the parser does not know these features
			}

			// look up the DRML schema on the system class path
			URL schemaUrl = ClassLoader.getSystemResource("drml.xsd");

			// if validated has been asked, and a schema exists
			if (validate && schemaUrl != null)
			{
				factory.setValidating(true);
				try
				{
					String url = schemaUrl.toString();
					StringBuffer u = new StringBuffer();

					// Spaces in the schema location are escaped as %20 because the location list
					// is space separated.
					for (int i=0; i<url.length(); i++)
					{
						char c = url.charAt(i);
						if (c == ' ')
							u.append("%20");
						else
							u.append(c);
					}

					url = u.toString();

					// The value pairs a namespace with a location, separated by one space.
					factory.setAttribute("http://apache.org/xml/properties/schema/external-schemaLocation", "http://www.drml.example/drml " + url);

					factory.setAttribute("http://apache.org/xml/features/validation/schema",
										  new Boolean(true) );
					factory.setAttribute("http://xml.org/sax/features/namespaces",
										 new Boolean(true) );
					factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",
									     new Boolean(true));
					factory.setAttribute("http://apache.org/xml/features/validation/schema-full-checking",
									     new Boolean(false));
					bSchemaDefined = true;
				}
				catch (IllegalArgumentException iae)
				{
					// the parser does not support these attributes, so
					// turn off validation and continue.
					factory.setValidating(false);
					// Parsers lacking these attributes fall back to a non-validating parse with
					// message 9.
					dr.getMessages().add(new CodeMessage((short) 9, ""));
				}
			}
			else
			{
				// make sure validation is off
				factory.setValidating(false);

				if (validate)
					dr.getMessages().add(new CodeMessage((short) 10, ""));
			}

			builder = factory.newDocumentBuilder();

			// if a schema exists, and validation was asked for
			if(bSchemaDefined)
			{
				//parse, and catch any errors.
				m_xmlErrorHandler = new XmlErrorHandler(dr.getMessages());
				builder.setErrorHandler(m_xmlErrorHandler);
			}

			// Parse the input file
			return builder.parse(in);
		}
		catch (SAXException s_ex)
		{
			// Parse errors are recorded in the messages and then rethrown unchanged.
			dr.getMessages().add(new CodeMessage((short) 4, s_ex.getMessage()));
			throw (s_ex);
		}
		catch (FactoryConfigurationError e)
		{
			throw new F1Exception((short) 1);
		} 
		catch (ParserConfigurationException pce)
		{
			throw new F1Exception((short) 1);
		}
	}
	/**
	 * Apply the style sheet to get back an InputStream
	 * @param is InputStream input
	 * @param reader Reader
	 * @param inStyleSheet InputStream Style Sheet
	 * @return InputStream results
	 * @throws F1Exception transformation error
	 */
	public InputStream transform(InputStream is, Reader reader, InputStream inStyleSheet)
		throws F1Exception
	{
		try
		{
			TransformerFactory trfact = TransformerFactory.newInstance();

			// Stylesheet and input are both read with the same restricted reader.
			SAXSource styleSource = new SAXSource(createTransformReader(), new InputSource(inStyleSheet));
			Transformer transformer = trfact.newTransformer(styleSource);

			SAXSource xmlSource = null;

			if (is != null)
				xmlSource = new SAXSource(createTransformReader(), new InputSource(is));
			else
				xmlSource = new SAXSource(createTransformReader(), new InputSource(reader));

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StreamResult result =  new StreamResult(os);

			transformer.transform(xmlSource, result);

			// Output is fully buffered in memory before being returned as a stream.
			return new ByteArrayInputStream (os.toByteArray());
		}
		catch (TransformerConfigurationException tce)
		{
			// Every configuration, transform and parse failure becomes error 61.
			throw new F1Exception((short) 61);
		}
		catch (TransformerException te)
		{
			throw new F1Exception((short) 61);
		}
		catch (ParserConfigurationException pce)
		{
			throw new F1Exception((short) 61);
		}
		catch (SAXException se)
		{
			throw new F1Exception((short) 61);
		}
	}

	/**
	 * Create a namespace aware reader for transformation input that does
	 * not resolve external entities.
	 * @return XMLReader reader
	 */
	private XMLReader createTransformReader() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// external entities are not resolved
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// the parser does not know these features
		}
		try
		{
			// Turning off external DTD loading keeps a non-validating parse from fetching the DTD.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// the parser does not know this feature
		}
		return factory.newSAXParser().getXMLReader();
	}
}
