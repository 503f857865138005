/*
 * Feeds query results, cell by cell, to two kinds of data range at once: ranges whose stylesheet
 * yields no source receive every event directly through the inherited dispatch loops, while ranges
 * with an XSLT stylesheet, or a file export, receive the data as intermediate XML that a writer
 * handler builds in an in-memory buffer. The expected order is setFileOutput, then setRanges
 * (which picks the handler and splits the ranges), then the data, meta data, range, row and cell
 * events. At endRange the buffered XML is either copied to the export file or parsed once per
 * stylesheet range, transformed with the workbook's defined names as parameters, and read back
 * into that range. writeDocument and readAndTransform reach the same transform path from a ready
 * DOM document or from an external stream.
 */
package com.f1j.data.adapter;

import com.f1j.data.Constants;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.XsltDocumentImpl;
import com.f1j.data.RangeXmlReader;
import com.f1j.data.handler.XMLEngine;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.ss.report.xml.ReportRangeXmlReader;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.GrowableArray;
import com.calnodor.util.ChunkedBuffer;
import com.calnodor.util.ChunkedInputStream;
import com.calnodor.util.ChunkedOutputStream;
import com.calnodor.util.CodeMessage;
import com.calnodor.util.TempFiles;
import com.calnodor.util.TextBuffer;
import com.f1j.xml.XmlWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each event method guards its two targets separately: the direct ranges only when not exporting
 * to a file and at least one exists, the handler when exporting or when at least one stylesheet
 * range exists. Both tests rely on short-circuit evaluation, because in file mode setRanges does
 * not assign the range arrays, which may still be null.
 */
public class XsltExportAdapter extends RangeDispatcher implements Constants
{

  /**
   * Builds the empty documents that receive each transform's output in runTransform.
   */
  private DocumentBuilderFactory documentBuilderFactory = null;
  /**
   * Holds the intermediate XML from startRange until endRange, which closes it, hands its buffer
   * on and clears the field so the next startRange starts empty.
   */
  private ChunkedOutputStream xmlBuffer = null;
  /**
   * Null when creating it failed for any reason other than a missing class; validation and saving
   * of output are then skipped.
   */
  private XMLEngine xmlEngine;
  private TransformerFactory transformerFactory = null;
  /**
   * Ranges whose stylesheet yields a source; filled by setRanges in non-file mode and by
   * readAndTransform.
   */
  private DataRange[] xsltRanges;
  /**
   * Set by setFileOutput; it must be set before setRanges, which reads it to decide whether to
   * split the ranges.
   */
  private boolean fileOutput = false;
  private String outputFilePath = null;
  /**
   * After setRanges with a non-empty array exactly one of these three flags is true; schema900
   * forces trimming of string values whatever trimValues holds.
   */
  private boolean schema900 = true;
  private boolean schema901 = false;
  private boolean legacyWriter = false;
  private boolean trimValues = true;

  /**
   * Chosen in setRanges from the first range's query; it stays null until setRanges receives a
   * non-empty array.
   */
  private DataAdapter handler = null;

  public XsltExportAdapter () throws F1Exception
  {

    // Make sure XML/XSLT libraries are on line
    try
    {
      // Loading both classes by name checks that the XML parsing and transform libraries are
      // present before any factory is used; a missing class becomes the F1Exception below.
      Class.forName("javax.xml.transform.TransformerFactory");
      Class.forName("javax.xml.parsers.DocumentBuilderFactory");
      // Any other failure in this block, even an Error, is caught below and only leaves xmlEngine
      // null, so the adapter still works without validation.
      xmlEngine = (XMLEngine)Obj.getMapperInstance((short) 50, new Object[0]);
    } catch (ClassNotFoundException e)
    {
      throw new F1Exception((short) 58);
    } catch (Throwable tt) { /* defensive */
      xmlEngine = null;
    }

    try
    {
      // Factory configuration problems arrive as Errors rather than exceptions, so each is caught
      // by type and turned into an F1Exception with its own code.
      transformerFactory = TransformerFactory.newInstance();
      documentBuilderFactory = DocumentBuilderFactory.newInstance();
    }
    catch (javax.xml.transform.TransformerFactoryConfigurationError fe)
    {
      Obj.throwF1Exception((short) 58);
    }
    catch (javax.xml.parsers.FactoryConfigurationError fe2)
    {
      Obj.throwF1Exception((short) 1);
    }
  }

  /**
   * Replaces the inherited check, so ranges that use DRML formatting are accepted here, whereas
   * RangeDispatcher rejects them.
   */
  protected void validateRange(DataRange range) throws F1Exception
  {
    // No validation required
  }

  public void writeFieldLabels() throws F1Exception
  {
    // Direct ranges get one field info entry per field label; the handler then writes the XML
    // structure from the meta data it was given in setQueryMetaData.
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.writeFieldLabels();
    if (fileOutput || xsltRanges.length != 0)
    {
      handler.writeStructure();
    }
  }

  public void setQueryMetaData(QueryMetaData queryMetaData)
  {
    // The meta data is stored for the direct ranges only when they are in use, while the handler
    // always gets it when XML is being produced.
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.setQueryMetaData(queryMetaData);
    if (fileOutput || xsltRanges.length != 0)
      handler.setMetaData(queryMetaData);
  }

  public void startMetaData() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.startMetaData();
    if (fileOutput || xsltRanges.length != 0)
    {
      handler.writeMetadata();
    }
  }

  public void endMetaData() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.endMetaData();
    if (fileOutput || xsltRanges.length != 0)
    {
      handler.endMetadata();
    }
  }

  /**
   * Reached through the inherited startData, as closeDocument is through endData; both act only on
   * the handler, since the direct ranges have nothing to open or close.
   */
  public void finishDocument() throws F1Exception
  {
    if (fileOutput || xsltRanges.length != 0)
      handler.begin();
  }

  public void closeDocument() throws F1Exception
  {
    if (fileOutput || xsltRanges.length != 0)
      handler.end();
  }

  /**
   * Field info events reach only the direct ranges; the handler takes its field structure from the
   * query meta data instead.
   */
  public void startFieldInfo() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.startFieldInfo();
  }

  public void endFieldInfo() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.endFieldInfo();
  }

  public void setFieldName(String fieldName) throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.setFieldName(fieldName);
  }

  public void setFieldLabel(String fieldLabel) throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.setFieldLabel(fieldLabel);
  }

  public void setTableName(String tableName) throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.setTableName(tableName);
  }

  /**
   * Both arrays are cleared here, because the inherited method clears only the direct ranges.
   */
  public void clearRanges()
  {
    xsltRanges = null;
    super.clearRanges();
  }

  public void endCell() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.endCell();
    // Each finished cell moves the handler to the next field, after one of the setCell methods has
    // handed it the value.
    if (fileOutput || xsltRanges.length != 0)
      handler.nextField();
  }

  /**
   * Column-name events are mapped onto the meta data events, so the handler writes meta data for
   * them too.
   */
  public void endColumnName() throws F1Exception
  {
    endMetaData();
  }

  public void endRange() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.endRange();
    if (fileOutput || xsltRanges.length != 0)
    {
      // The handler finishes the XML and drops its writer before the buffer is closed, so nothing
      // more is written into a closed stream.
      handler.endDocument();
      handler.setWriter(null);
      try
      {
        xmlBuffer.close();
      }
      catch (IOException e2)
      {
        // A failure to close the buffer stops here, before any transform or file write.
        Obj.throwF1Exception((short) 1);
      }
      try
      {
        if ( !fileOutput ) {
          // Without file output the buffer is parsed once per stylesheet range; with it the raw
          // XML is copied to the export path and no range is updated.
          transformStream(xmlBuffer.getBuffer(), null);
        } else {
          writeToOutputFile(xmlBuffer.getBuffer(), this.outputFilePath);
        }
      }
      finally
      {
        // Clearing the field in finally releases the buffer even when the transform throws; the
        // next startRange creates a new one.
        xmlBuffer = null;
      }
    }
  }

  public void endRow() throws F1Exception
  {
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.endRow();
    if (fileOutput || xsltRanges.length != 0)
      handler.writeRow();
  }

  /**
   * A ready DOM document takes the place of the buffered XML: direct ranges read it as it is, then
   * each stylesheet range transforms it; in file mode it is only serialized to the export path.
   */
  public void writeDocument(Document XMLDoc) throws F1Exception
  {
    if ( !fileOutput ) {
      writeRangesFromDocument(XMLDoc);
      transformDocument(XMLDoc);
    } else {
      writeDocumentToFile(XMLDoc, this.outputFilePath);
    }
  }

  public void setRanges(DataRange[] ranges)
  {
    if (ranges != null && ranges.length > 0)
    {
      // configure the handler
      DataQuery q = ranges[0].getQuery();
      // Only the first range's query decides the schema and writer options for all ranges.
      // Example: "900" picks the flat writer, "901" the group level writer, and any other value
      // the RSML writer.
      String intermediateXmlVersion = q.getIntermediateXmlOption("SchemaVersion");
      legacyWriter = false;
      schema901 = false;
      schema900 = false;
      if (intermediateXmlVersion.equals("900")) {
        schema900 = true;
      } else if (intermediateXmlVersion.equals("901")) {
        schema901 = true;
      } else {
        legacyWriter = true;
      }

      if (schema901 || legacyWriter) {
        if (legacyWriter) {
          handler = new RsmlWriter(this);
        }
        else {
          handler = new GroupLevelWriter(this);
        }

        String nestedOption  = q.getIntermediateXmlOption("EnableGrouping");
        String labelsOption  = q.getIntermediateXmlOption("IncludeColumnLabel");
        String emitTableOption  = q.getIntermediateXmlOption("IncludeTableName");
        String trimOption  = q.getIntermediateXmlOption("TrimStringValues");
        String preserveOption  = q.getIntermediateXmlOption("EncodeFloatingPoint");
        String exactOption = q.getIntermediateXmlOption("IncludeValueAttribute");

        // A missing option keeps its default, while a present one is true only for "true" in any
        // letter case, so "TRUE" enables it and "yes" disables it. Example: with
        // EncodeFloatingPoint absent preserveDoubles stays true, and with IncludeValueAttribute
        // absent exactDoubles stays false.
        boolean nested = true, labels = true, emitTable = true, preserveDoubles = true, exactDoubles = false;
        if (nestedOption != null)
          nested = nestedOption.equalsIgnoreCase("true");
        if (labelsOption != null)
          labels = labelsOption.equalsIgnoreCase("true");
        if (emitTableOption != null)
          emitTable = emitTableOption.equalsIgnoreCase("true");
        boolean trim = trimOption == null || trimOption.equalsIgnoreCase("true");
        if (preserveOption != null)
          preserveDoubles = preserveOption.equalsIgnoreCase("true");
        if (exactOption != null)
          exactDoubles = exactOption.equalsIgnoreCase("true");

        handler.setNested(nested);
        handler.setShowLabels(labels);
        handler.setEmitExtra(emitTable);
        handler.setPreserveDoubles(preserveDoubles);
        handler.setExactDoubles(exactDoubles);
        // trimValues changes only on this branch, so a "900" query keeps the previous value, which
        // has no effect because schema900 already forces trimming.
        this.trimValues = trim;
      }
      else {
        handler = new FlatXmlWriter(this);
      }
    }

    // In file mode the ranges are not split and all output goes through the handler.
    if ( !fileOutput ) {
      // partition the ranges according to if they will be using XSLT or not
      Array additionalRanges = new GrowableArray(256);
      Array newXSLTRanges = new GrowableArray(256);
      for (int i = 0; i < ranges.length; i++)
      {
        DataRangeImpl currRange = (DataRangeImpl)ranges[i];
        // A range whose stylesheet gives no source is fed directly; any other goes through the XML
        // and transform path. Example: range A without a stylesheet and ranges B and C with one
        // give direct ranges [A] and stylesheet ranges [B, C].
        if ( ((XsltDocumentImpl)currRange.getXSLTDocument()) .createSource() == null )
          additionalRanges.add((Obj)ranges[i]);
        else
          newXSLTRanges.add((Obj)ranges[i]);

        // notify the range that it is using the invoked mode
        currRange.invokeRunMode();
      }
      // The growable lists are copied into exact-size arrays so their lengths can serve as the
      // empty tests in every event method.
      xsltRanges = new DataRange[newXSLTRanges.getSize()];
      for (int i = 0; i < xsltRanges.length; i++)
        xsltRanges[i] = (DataRange)(newXSLTRanges).items[i];

      DataRange[] newRanges = new DataRange[additionalRanges.getSize()];
      for (int i = 0; i < newRanges.length; i++)
        newRanges[i] = (DataRange)(additionalRanges).items[i];

      super.setRanges(newRanges);
    }

  }

  public void startCell() throws F1Exception
  {
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.startCell();
    if (fileOutput || xsltRanges.length != 0)
      handler.endRow();
  }

  public void startColumnName() throws F1Exception
  {
    startMetaData();
  }

  public void startRange() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.startRange();
    if (fileOutput || xsltRanges.length != 0)
    {
      try {

        // A new buffer and XmlWriter are made for each range and the header is written at once;
        // any failure here becomes an F1Exception.
        xmlBuffer = new ChunkedOutputStream();
        handler.setWriter(new XmlWriter(xmlBuffer, fileOutput));
        handler.writeHeader();
      } catch (Exception e) {
        Obj.throwF1Exception((short) 1);
      }
    }
  }

  public void startRow() throws F1Exception
  {
    if ( (!fileOutput) &&  (super.ranges.length != 0))
      super.startRow();
    if (fileOutput || xsltRanges.length != 0)
      handler.resetColumn();
  }

  /**
   * Column names become field labels for the direct ranges only.
   */
  public void setColumnName(String columnName) throws F1Exception
  {
    startFieldInfo();
    setFieldLabel(columnName);
    endFieldInfo();
  }

  public void setCellAsText(String text) throws F1Exception
  {
    // The direct ranges receive the text untouched, null included; only the copy given to the
    // handler is replaced and trimmed.
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.setCellAsText(text);
    if (fileOutput || xsltRanges.length != 0)
    {
      // scrub leading/trailing white space
      if (text == null)
        text = "";
      // Null becomes an empty string, and text is trimmed when the schema is "900" or trimming is
      // enabled. Example: " 42 " is written as "42".
      if (text.length() > 0 && (schema900 || trimValues))
        text = text.trim();

      handler.setValue(text);
    }
  }

  public void setCell(String data) throws F1Exception
  {
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.setCell(data);
    if (fileOutput || xsltRanges.length != 0)
    {
      // scrub leading/trailing white space
      if (data == null)
        data = "";
      // Same rules as setCellAsText: null becomes an empty string and surrounding white space is
      // trimmed under the same conditions.
      if (data.length() > 0 && (schema900 || trimValues))
        data = data.trim();

      handler.setValue(data);
    }
  }

  public void setCell(double data) throws F1Exception
  {
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.setCell(data);
    if (fileOutput || xsltRanges.length != 0)
      handler.setNumber(data);
  }

  public void setCell(boolean data) throws F1Exception
  {
    if ( (!fileOutput) && (super.ranges.length != 0))
      super.setCell(data);
    if (fileOutput || xsltRanges.length != 0)
    {
      // The handler receives booleans as the strings "true" or "false".
      String textValue = "false";
      if (data)
        textValue = "true";

      handler.setValue(textValue);
    }
  }

  public void setFileOutput(boolean fileOutput, String fileName)
  {
    // Only stores the settings; they take effect at the next setRanges and endRange.
    this.fileOutput = fileOutput;
    this.outputFilePath = fileName;
  }


  /**
   * Each direct range gets its own reader, chosen from the document's root version.
   */
  private void writeRangesFromDocument(Document XMLDoc) throws F1Exception {

    // all the ranges are updated from the XML
    for (int i = 0; i < super.ranges.length; i++) {
      DataRangeImpl currRange = (DataRangeImpl)super.ranges[i];
      RangeXmlReader readr = selectRangeWriter(XMLDoc);
      readr.read(XMLDoc, currRange);
    }
  }

  private RangeXmlReader selectRangeWriter(Document XMLDoc) {
    RangeXmlReader readr;
    Element root = XMLDoc.getDocumentElement();
    // DOM returns an empty string for a missing attribute, so a root without a version uses the
    // default reader; only exactly "1000" selects the report reader.
    if (root.getAttribute("version").equals("1000"))
      readr = new ReportRangeXmlReader();
    else
      readr = new RangeXmlReader();

    return readr;
  }

  private EvalResult evaluateDefinedName(BookImpl book, String name) throws F1Exception {
    // The name is evaluated as a formula on the first sheet at row 0, column 0, with the group's
    // locale information.
    return book.getEvaluator().evaluate(name, (SheetImpl)book.getSheet(0), 0, 0, true, book.getGroup().getBasicLocaleInfo());
  }

  private void transformDocument(Document XMLDoc) throws F1Exception {
    DataRangeImpl currRange = null;
    boolean savedStream = false;

    try
    {
      // Defined names are evaluated once and shared by every stylesheet range in this pass.
      Hashtable definedNames = collectDefinedNames();

      for (int i = 0; i < xsltRanges.length; i++)
      {
        currRange = (DataRangeImpl)xsltRanges[i];

        // is debugging?
        if ( currRange.getXSLTDocument().getLogFilePath() != null &&
             !savedStream )
        {
          // Only the first range that has a log file path writes the untransformed document there;
          // later ranges with a path write nothing.
          savedStream = true;
          writeDocumentToFile(XMLDoc, currRange.getXSLTDocument().getLogFilePath());
        }

        // A DOM source can be read again, so every range transforms the same document and no
        // buffer is passed on for closing.
        runTransform(currRange, definedNames,
                transformerFactory.newTransformer( ((XsltDocumentImpl)currRange.getXSLTDocument()).createSource() ),
                new DOMSource(XMLDoc), null);
      } // for
    }  // try
    catch (ParserConfigurationException perr) {
      Obj.throwF1Exception((short) 61);
    }
    catch (TransformerConfigurationException ex)
    {
      // Configuration and transform errors report the range name, if a range was reached, then the
      // error location and message, before raising the F1Exception.
      if (currRange != null)
        getListeners().fireError(new CodeMessage((short) 0, currRange.getName()));
      getListeners().fireError(new CodeMessage((short) 7,
                XmlErrorListener.describeLocation(ex) + ex.getMessage()));
      Obj.throwF1Exception((short) 61);
    }
    catch (TransformerException ex2)
    {
      if (currRange != null)
        getListeners().fireError(new CodeMessage((short) 0, currRange.getName()));
      getListeners().fireError(new CodeMessage((short) 7,
                XmlErrorListener.describeLocation(ex2) + ex2.getMessage()));
      Obj.throwF1Exception((short) 61);
    }
    catch (IOException ooo)
    {
      Obj.throwF1Exception((short) 61);
    }
  }
  
  private Hashtable collectDefinedNames() throws F1Exception
  {
    Hashtable hmNames = new Hashtable();
    // The book comes from the first stylesheet range; with no such range nothing is evaluated and
    // the table is empty.
    if (xsltRanges.length > 0)
    {
      BookImpl book = ((DataRangeImpl)xsltRanges[0]).getBookImpl();
      int sz = book.getDefinedNameCount();
      for (int x = 0; x < sz; x++)
      {
        DefinedName dn = book.getDefinedNameAt(x);
        // Only valid names that have a formula are evaluated, and each result is stored as its
        // text form, keyed by the name.
        if (dn.getFormula() != null && dn.isValid())
        {
          String name = dn.getName();
          TextBuffer tb = new TextBuffer();
          evaluateDefinedName(book, name).appendText(tb);
          hmNames.put(name, tb.toString());
        }
      }
    } 
    return hmNames;
  }

  // first, get transformer from definition, then start with ranges
  private void transformStream(ChunkedBuffer buffer, String encoding) throws F1Exception {

    // As in transformDocument, only the first range with a log path saves the raw buffer.
    boolean savedStream = false;
    DataRangeImpl currRange = null;

    try
    {
      Hashtable definedNames = collectDefinedNames();

      for (int i = 0; i < xsltRanges.length; i++)
      {
        currRange = (DataRangeImpl)xsltRanges[i];

        // is debugging?
        if ( currRange.getXSLTDocument().getLogFilePath() != null && !savedStream )
        {
          savedStream = true;
          writeToOutputFile(buffer, currRange.getXSLTDocument().getLogFilePath());
        }

        // Each range re-parses the whole buffer from the start. Only the last range gets the
        // buffer, so it is closed after the final transform and not before. A given encoding
        // overrides the one the XML declares; null leaves the parser to detect it.
        InputSource input = new InputSource(new ChunkedInputStream(buffer));
        input.setEncoding(encoding);
        runTransform(currRange, definedNames,
              transformerFactory.newTransformer( ((XsltDocumentImpl)currRange.getXSLTDocument()).createSource() ),
              new SAXSource(newInputReader(), input ),
              (i == xsltRanges.length - 1) ? buffer : null );

      } // for
    }  // try
    catch (ParserConfigurationException perr) {
      Obj.throwF1Exception((short) 61);
    }
    catch (SAXException serr) {
      Obj.throwF1Exception((short) 61);
    }
    catch (TransformerConfigurationException ex)
    {
      if (currRange != null)
        getListeners().fireError(new CodeMessage((short) 0, currRange.getName()));
      getListeners().fireError(new CodeMessage((short) 7,
                XmlErrorListener.describeLocation(ex) + ex.getMessage()));
      Obj.throwF1Exception((short) 61);
    }
    catch (TransformerException ex2)
    {
      if (currRange != null)
        getListeners().fireError(new CodeMessage((short) 0, currRange.getName()));
      getListeners().fireError(new CodeMessage((short) 7,
                XmlErrorListener.describeLocation(ex2) + ex2.getMessage()));
      Obj.throwF1Exception((short) 61);
    }
    catch (IOException ooo)
    {
      Obj.throwF1Exception((short) 61);
    }
  }


  /**
   * Builds a namespace-aware parser that loads neither external general or parameter entities nor
   * external DTDs; a parser that rejects one of these features throws SAXException, which
   * transformStream turns into an F1Exception.
   */
  private XMLReader newInputReader() throws ParserConfigurationException, SAXException {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return spf.newSAXParser().getXMLReader();
  }

  /**
   * Handles XML that arrives from outside instead of from query events; only stylesheet ranges are
   * kept, and the direct ranges are left as they were.
   */
  public void readAndTransform(InputStream is, Reader r, DataRange[] ranges) throws F1Exception {

    // partition the ranges according to if they will be using XSLT or not
    Array newXSLTRanges = new GrowableArray(256);
    for (int i = 0; i < ranges.length; i++)
    {
      DataRangeImpl currRange = (DataRangeImpl)ranges[i];
      // Ranges without a stylesheet source are skipped but are still switched to run mode.
      if ( ((XsltDocumentImpl)currRange.getXSLTDocument()).createSource() != null )
        newXSLTRanges.add((Obj)ranges[i]);

      // notify the range that it is using the invoked mode
      currRange.invokeRunMode();
    }

    xsltRanges = new DataRange[newXSLTRanges.getSize()];
    for (int i = 0; i < xsltRanges.length; i++)
      xsltRanges[i] = (DataRange)newXSLTRanges.items[i];

    try
    {
      ChunkedOutputStream buffer = new ChunkedOutputStream();
      if (is != null) { // stream
        // A stream is copied as raw bytes, so the encoding its XML declares still applies; passing
        // null below lets the parser detect it.
        copyStream(new BufferedInputStream(is), buffer);
      } else { // reader
        // Characters are re-encoded to bytes in UTF-8, which the SAX parser is then told, so the
        // encoding the XML declares does not apply.
        copyReader(new BufferedReader(r), buffer);
      }

      transformStream(buffer.getBuffer(), is != null ? null : "UTF-8");
    }
    catch (IOException err) {
      Obj.throwF1Exception((short) 61);
    }

  }

  private void runTransform(DataRangeImpl currRange,
                            Hashtable definedNames,
                            Transformer transformer,
                            Source source,
                            ChunkedBuffer buffer)  throws ParserConfigurationException,
                                                          TransformerException,
                                                          F1Exception, IOException {

    // Each transform writes into a fresh empty DOM document.
    DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
    DOMResult transArea = new DOMResult(builder.newDocument());

    // add any previously fetched defined names for use
    Enumeration e1 = definedNames.keys();
    while (e1.hasMoreElements()) {
      String key = (String)e1.nextElement();
      String value = (String)definedNames.get(key);
      // A defined name that begins with the range name and a non-letter, non-digit separator is
      // passed without that prefix. Example: for range "Sales", "Sales.Total" has 11 characters,
      // more than 6, and '.' at index 5, so it becomes parameter "Total"; "SalesTax" and "Sales."
      // keep their names.
      if (key.length() > currRange.getName().length() + 1 && key.startsWith(currRange.getName())
          && !Character.isLetterOrDigit(key.charAt(currRange.getName().length())))
        key = key.substring(currRange.getName().length() + 1);

      // If a shortened name equals another defined name, the parameter set later in the table's
      // enumeration order wins.
      transformer.setParameter(key, value);
    }

    // The range name is announced before the transform so that the listener messages that follow
    // refer to this range.
    getListeners().fireError(new CodeMessage((short) 0, currRange.getName()));

    // all messages from the transform need to have prepended
    // the source of the message, the name of the data range
    transformer.setErrorListener(new XmlErrorListener(getListeners()));

    Document xmlDoc = null;

    // Validation needs the engine and is never done for report ranges; in this branch the output
    // is produced as text, optionally saved, then parsed by the engine into a document.
    if (options.isValidating() && xmlEngine != null && !currRange.isReportRange())
    {
      NamespaceCharWriter data = new NamespaceCharWriter();
      transformer.transform(source, new StreamResult(data));


      OutputStreamWriter fileOut = openOutputWriter(currRange);
      if ( fileOut != null )
      {
        fileOut.write(data.toCharArrayWithNamespace());
        fileOut.close();
      }
      
      // The output is read twice from fresh readers, once to build the document and once to report
      // errors; a failure in either becomes an F1Exception.
      CharArrayReader reader = new CharArrayReader(data.toCharArrayWithNamespace());
      try
      {
        xmlDoc = xmlEngine.parseToDoc(this, null, reader, true);
        reader.close();
        reader = new CharArrayReader(data.toCharArrayWithNamespace());
        xmlEngine.reportErrors(null, reader);
      }
      catch (Exception e)
      {
        Obj.throwF1Exception((short) 61);
      }
      data.close();
      reader.close();
    }
    else
    {
      transformer.transform(source, transArea );
      xmlDoc = ( Document ) transArea.getNode();
  
      // Without validation, output is saved only when saving is on and it is either always wanted
      // or the engine holds errors; the DOM is serialized through a transformer with no
      // stylesheet.
      if (options.isSavingOutput() &&
          (options.isSavingAlways() || (xmlEngine != null && xmlEngine.haveErrors())) )
      {
        OutputStreamWriter output = openOutputWriter(currRange);
        if (output != null)
        {
          NamespaceCharWriter data = new NamespaceCharWriter();
          Transformer saver = TransformerFactory.newInstance().newTransformer();
          StreamResult result = new StreamResult(data);
          saver.transform(new DOMSource(xmlDoc), result);
          output.write(data.toCharArrayWithNamespace());
          output.close();
          data.close();
        }
      }
    }

    // In the stream path only the last range passes the buffer, so it is closed after the final
    // transform.
    if ( buffer != null ) {
      buffer.close();
    }


    // The transform result is read back into the range, with the reader chosen from the result's
    // root version.
    RangeXmlReader readr = selectRangeWriter(xmlDoc);
    readr.read(xmlDoc, currRange);
  }


  private OutputStreamWriter openOutputWriter(DataRangeImpl currRange)
  {
    OutputStreamWriter xmlFWrite = null;
    // Returns null when saving is off, there is no engine, the directory cannot be made, or
    // opening the file fails in any way; callers then write nothing.
    if (options.isSavingOutput() && xmlEngine != null)
    {
      File outputDir = options.getOutputDirectory();
      try
      {
        if (outputDir.exists() || outputDir.mkdirs())
        {
          // The file name is "drml_", the range name, a dot, a timestamp and ".xml".
          StringBuffer fname = new StringBuffer("drml_");
          fname.append(currRange.getName());
          fname.append('.');
          fname.append(TempFiles.timestamp());
          fname.append(".xml");
          File file = new File(outputDir, fname.toString());
          xmlFWrite = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
          // The saved file's canonical path is reported to the listeners.
          getListeners().fireError(new CodeMessage((short) 1, file.getCanonicalPath()));
        }
      }            
      catch (Exception err)   {}  
    }
    return xmlFWrite;
  }
 
  private void writeToOutputFile(ChunkedBuffer buffer, String fileName)
  {
    // Write failures are reported to the listeners instead of thrown, so a failed export or log
    // write does not stop the caller.
    try
    {
      saveStreamToFile(buffer, fileName);
    }
    catch (IOException e)
    {
      getListeners().fireError(new CodeMessage((short) 7, e.getMessage()));
    }
  }


  private void writeDocumentToFile(Document XMLDoc, String fileName)
  {
    try
    {
      saveDocument(XMLDoc, fileName);
    }
    catch (IOException e)
    {
      getListeners().fireError(new CodeMessage((short) 7, e.getMessage()));
    }
  }

  /**
   * Failures to create the file or transform are raised as IOException, and the stream is
   * closed on every path.
   */
  private void saveDocument(Document doc, String fileName) throws IOException
  {
    FileOutputStream fileOut = null;
    try
    {
      // A transformer with no stylesheet copies the DOM unchanged into the file.
      Transformer xformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(doc);
      fileOut = new FileOutputStream(fileName);
      StreamResult result = new StreamResult(fileOut);
      xformer.transform(source, result);
    }
    catch (Exception e)
    {
      throw new IOException(e.toString());
    }
    finally
    {
      if (fileOut!=null)
      {
        fileOut.close();
      }
    }
  }

  private void copyStream(InputStream in, OutputStream out) throws IOException{
    // Copies in 16384-byte chunks until read returns -1; neither stream is closed here.
    byte[] buffer = new byte[0x4000];
    int bytesIn;
    while ((bytesIn = in.read(buffer, 0, buffer.length)) != -1) {
      out.write(buffer, 0, bytesIn);
    }
  }

  private void copyReader(Reader in, OutputStream out) throws IOException {
    char[] buffer = new char[0x4000];
    // Characters are encoded as UTF-8; the flush pushes the writer's buffered bytes into the
    // target, and the writer is not closed, so the target stays open.
    OutputStreamWriter outr = new OutputStreamWriter(out, "UTF-8");
    int bytesIn;
    while ((bytesIn = in.read(buffer, 0, buffer.length)) != -1) {
      outr.write(buffer, 0, bytesIn);
    }
    outr.flush();
  }

  private void saveStreamToFile(ChunkedBuffer buffer, String fileName) throws IOException
  {
    FileOutputStream fileOut = null;
    try
    {
      // The buffer is read from its start through a new stream, so it can be saved and still be
      // transformed afterwards.
      InputStream in = new ChunkedInputStream(buffer);
      fileOut = new FileOutputStream(fileName);
      copyStream(in, fileOut);
    }
    catch (Exception e)
    {
      throw new IOException(e.toString());
    }
    finally
    {
      if (fileOut!=null)
      {
        fileOut.close();
      }
    }
  }

}
