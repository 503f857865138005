package com.f1j.data;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.spreadsheet.EvalResult;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.TextBuffer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * <p>
 * The DataSourceLoader class provides support for automating data source 
 * and data query related actions.
 */
public final class DataSourceLoader
{ 
    /**
     * Data ranges and data query names collected for one data source.
     */
    private static final class DataSourceEntry
    {
        public Vector dataRanges = new Vector();
        public Vector queryNames = new Vector();
    }

    /**
     * Data range name together with the data query and data source it belongs to.
     */
    private static final class DataRangeEntry
    {
        public String rangeName;
        public String queryName;
        public String sourceName;

        DataRangeEntry( final String rangeName, final String queryName, final String sourceName )
        {
            this.rangeName  = rangeName;
            this.queryName  = queryName;
            this.sourceName = sourceName;
        }
    }
    
	/**
	 * <p>
	 * Applies the spreadsheet parameters, data sources, data queries and 
	 * data ranges described by the passed properties object to a book.
	 * 
	 * @param props Properties object containing the settings to apply.
	 * 
	 * @param book Book object that the settings should be applied to.
	 *
	 * @throws Exception When an error occurs.
	 *
	 */
    static final public void applyDataSourceProperties( final Properties props,  
                                                        final BookImpl book ) throws Exception
    { 
        final Vector          ssParamNames        = new Vector();
        final Hashtable       dataSources         = new Hashtable();
        final DataSourceCollection dataSourceColl = book.getDataSourceCollection();
        
        for ( final Enumeration e = props.propertyNames(); e.hasMoreElements(); )
        {
            final String strKey = (String)e.nextElement();
            
            // Extract property key names
            
            String strDataSourceName = DataSourceLoader.extractPropertyKey( strKey, "datasource" );
            // A key carries several of these parts at once, so one key can register a source, a
            // query and a range together.
            String strDataQueryName  = DataSourceLoader.extractPropertyKey( strKey, "dataquery" );
            String strDataRangeName  = DataSourceLoader.extractPropertyKey( strKey, "datarange" );
            String strParamName      = DataSourceLoader.extractPropertyKey( strKey, "ssparam" );
            if ( strParamName == null && strKey.startsWith( "ssparam." ) )
                strParamName = strKey.substring( "ssparam.".length() );

            // Any key naming a data source counts as a data source key even if it also contains
            // "ssparam", so spreadsheet parameters are only collected from keys without a data
            // source part.
            if ( strDataSourceName != null )
            {
                final DataSourceEntry dsEntry;

                // Source names are matched ignoring case, so "Sales" and "SALES" share one entry,
                // which is stored under the spelling seen first.
                if ( DataSourceLoader.containsName( book.getGroup(), dataSources.keys(), strDataSourceName ) )
                    dsEntry = (DataSourceEntry)DataSourceLoader.findValueIgnoreCase( book.getGroup(), dataSources, strDataSourceName );
                else
                {
                    dsEntry = new DataSourceEntry();
                    dataSources.put( strDataSourceName, dsEntry ); 
                }
            
                // Keep track of data source query names
            
                if ( strDataQueryName != null &&
                    !DataSourceLoader.containsName( book.getGroup(), dsEntry.queryNames.elements(), strDataQueryName) )
                {
                    dsEntry.queryNames.addElement( strDataQueryName );
                }
                                             
                // Keep track of data ranges
                                                      
                if ( strDataRangeName != null &&
                    !DataSourceLoader.containsDataRangeEntry( book.getGroup(), dsEntry.dataRanges.elements(), strDataRangeName,
                                                              strDataQueryName, strDataSourceName ) )
                {
                    // The query name may be null here; applyDataRange then uses the source name as
                    // the query name.
                    dsEntry.dataRanges.addElement( new DataRangeEntry( strDataRangeName, strDataQueryName, strDataSourceName ) );
                }                                   
            }
            else if ( strParamName != null &&
                      !DataSourceLoader.containsName( book.getGroup(), ssParamNames.elements(), strParamName ) )
            {
                ssParamNames.addElement( strParamName );
            }
        }
        
        // Apply spreadsheet parameters
        
        for ( final Enumeration e = ssParamNames.elements(); e.hasMoreElements(); )
        {
            final String strParamName = (String)e.nextElement();
            final String strParamBase = "ssparam." + strParamName + ".";
            
            // The parameter value sits under the key without a trailing dot, while its settings
            // sit under the same key followed by a dot. A parameter that has only settings gets an
            // empty value.
            final String strParamValue  = props.getProperty( "ssparam." + strParamName, "" );
            final String strParamType   = props.getProperty( strParamBase + "type" );
            // Any value for "strip", even "false", turns the flag on, because only its presence is
            // tested.
            final String strParamStrip  = props.getProperty( strParamBase + "strip");

            try
            {
                final ReportParameterCollection paramColl = book.getReportParameterCollection();
                final ReportParameter param= paramColl.findParameter( strParamName );
                
                if ( param == null )
                {
                    paramColl.addParameter( strParamName, 
                                               DataSourceLoader.lookupParamType( strParamType ), 
                                               strParamValue,
                                               false,
                                               false,
                                               strParamStrip != null, 
                                               true );
                }
                else
                    param.setValue( strParamValue );
            } catch ( F1Exception paramEx ) {}
        }

        // Apply data sources, queries and ranges
        
        for ( final Enumeration datasourceEnum = dataSources.keys(); datasourceEnum.hasMoreElements(); )
        {            
            final String sourceName  = (String)datasourceEnum.nextElement();        
            // If this source is skipped, the query and range steps below find no source and return
            // quietly.
            DataSourceLoader.applyDataSource( sourceName, props, dataSourceColl );
            
            final DataSourceEntry dsEntry = (DataSourceEntry)dataSources.get(sourceName);
            
            // Apply data queries
            
            for ( final Enumeration dataqueryEnum = dsEntry.queryNames.elements(); dataqueryEnum.hasMoreElements(); )
            {
                final String queryName = (String)dataqueryEnum.nextElement();  
                DataSourceLoader.applyDataQuery( queryName, sourceName, props, dataSourceColl );
            }

            // Apply data ranges
                            
            for ( final Enumeration datarangeEnum = dsEntry.dataRanges.elements(); datarangeEnum.hasMoreElements(); )
            {
                final DataRangeEntry dataRangeEntry = (DataRangeEntry)datarangeEnum.nextElement();     
                DataSourceLoader.applyDataRange( dataRangeEntry.rangeName, dataRangeEntry.queryName, 
                                                 dataRangeEntry.sourceName, props, dataSourceColl, book );
            }
        }
    }

	/**
	 * <p>
	 * Loads the data source related information from the passed location.
	 *
	 * @param strLocation The name of the properties file or URL.
	 *
	 * <p>Returns the properties object read from the specified location.
	 *
	 * @throws IOException When unable to read or find the specified location.
	 *
	 */    
    static final public Properties loadProperties( final String strLocation ) throws IOException
    {
        final Properties props = new Properties();
        boolean         doFile = false;
        InputStream     in  = null;

        // Try loading from a URL value
        
        try
        {
            in = ( new URL( strLocation ) ).openStream();
            props.load( in );
        }

        // Try loading from a file path

        catch (Exception e )
        {
            doFile = true;
        }
        
        if ( doFile )
        {
            // Any entries already read from a partly loaded URL stream are discarded before the
            // file is read.
            props.clear();

            in = new FileInputStream( strLocation );
            props.load( in );
        }

        // Close stream
        
        if ( in != null )
            in.close();
        
        return props;
    }
    
	/**
	 * <p>
	 * Replaces the first instance of a given variable in each value of the 
	 * passed Properties object with the specified value.
	 *
	 * @param props Properties containing the input strings to change.
     * @param value The string variable value
	 * @param strName The string variable name
	 *
	 */
    static final public void replaceVariable(   final Properties props, 
                                                final String value,
                                                final String strName )
    {
        // The variable is matched as "{name}" ignoring case, and only its first occurrence in each
        // value is replaced. Example: with name "User" and value "bob", "a {user} {USER}" becomes
        // "a bob {USER}".
        final String strVariableNameLC = ( "{" + strName + "}" ).toLowerCase();
  
        for ( final Enumeration e = props.propertyNames(); e.hasMoreElements(); )
        {
            final String                  propName  = (String)e.nextElement();
            final TextBuffer              propValue = new TextBuffer( props.getProperty( propName ) );
     
            final int idx = propValue.toString().toLowerCase().indexOf( strVariableNameLC );

            if ( idx != -1 )
            {
                propValue.replaceRangeWith( idx, idx + strVariableNameLC.length(), new TextBuffer( value ) );
                // Writing back an existing key while enumerating does not add keys, so it does not
                // disturb the enumeration of names.
                props.put( propName, propValue.toString() );
            }
       }        
    }
    
   /**
	 * <p>
	 * Creates or replaces a data range bound to a data query using the 
	 * passed properties object.
	 * 
	 * @param strRangeName Name of the data range.
	 * @param strQueryName Name of the data query, if <code>null</code>, the
	 * data source name is used as the data query name.
	 * @param strSourceName Name of data source the data query uses.
	 * @param props Properties object containing the data range settings.
	 * @param sources DataSourceCollection object containing the data query. 
	 * @param book Book object containing the data range.
	 *
	 * @throws Exception When an error occurs.
	 *
	 */
    static private final void applyDataRange(   String                   strRangeName, 
                                                final String             strQueryName,
                                                final String             strSourceName, 
                                                final Properties         props, 
                                                final DataSourceCollection sources, 
                                                final BookImpl           book ) throws Exception
    {
        DataRangeCollection            colRanges = null;
        final StringBuffer             strKey    = new StringBuffer( "datasource." + strSourceName +
                                                                     ( strQueryName != null ? ".dataquery." + strQueryName: "" ) +
                                                                     ".datarange." + strRangeName + "." );
        // Ranges listed without a query are bound to the query named after their source.
        final String                   strDataQueryName = strQueryName != null ? strQueryName : strSourceName;
        final Source  dataSource       = sources.find( strSourceName );
        
        if ( dataSource == null )
            return;
            
       final DataQuery                   dataQuery     = dataSource.getDataQueryCollection().find( strDataQueryName ); 

       if ( dataQuery == null )
           return;
            
        int                 iLocationRow     = -1;
        int                 iLocationCol     = -1;
        
        SheetImpl           location         = null;
        boolean             bLocation        = false;
        DataRange           dataRange        = null;

        // Extract default and user specified property values
               
        final String strLocation                 = props.getProperty(strKey + "location");
        final String strFormatMode               = props.getProperty(strKey + "formatmode", "preserve");
        final String strInsertMode               = props.getProperty(strKey + "insertmode", "insertdelete");
        final String strXsltFilePath             = props.getProperty(strKey + "xslt.file" );
        final String strXsltDocument             = props.getProperty(strKey + "xslt.document");
        final String strXsltLogFile              = props.getProperty(strKey + "xslt.logfile");
        final boolean bFillDownFormulas          = props.getProperty(strKey + "filldown", "false").equalsIgnoreCase("true");
        final boolean bIncludeFieldNames         = props.getProperty(strKey + "fieldnames", "false").equalsIgnoreCase("true");
        final boolean bIncludeRowNumbers         = props.getProperty(strKey + "rownumbers", "false").equalsIgnoreCase("true");
        final boolean bAdjustColWidth            = props.getProperty(strKey + "columnwidth", "true").equalsIgnoreCase("true");
        final short         nCellFormattingMode  = DataSourceLoader.getFormatMode( strFormatMode );
        final short         nInsertMode          = DataSourceLoader.getInsertMode( strInsertMode );

        
        // Determine the location of the data range
        
        if ( strLocation != null )
        {
            try
            {
                final EvalResult      eval = book.getEvaluator().evaluate( strLocation,
                                      (SheetImpl)book.getSheet(0), 
                                      0, 0, true, book.getGroup().getBasicLocaleInfo() ); 
                location = eval.getSheet();

                iLocationRow = eval.getRow1();
                iLocationCol = eval.getCol1();
            } catch ( F1Exception locExcept ) {}
            
            // The range is placed only if the location string evaluates to a cell. Evaluation
            // errors leave the row at -1, so the range is skipped.
            bLocation = iLocationRow != -1 && iLocationCol != -1;
        }

        if ( !bLocation )
            return;
        
        // Check if there's a clash with a data range on other sheets of the same name
        
        final DataRange existingDataRanges[] = dataQuery.getDataRanges();
        
        checkname: if (existingDataRanges != null)
        {
	        for (int i = 0; i < existingDataRanges.length; i++)
	        {
	        	DataRange r = existingDataRanges[i];
	        	if (
	        		book.getGroup().equalsSafeIgnoreCase(r.getName(), strRangeName) 
	        		&& r.getSheet() != location
	        	)
	        	{
	        		strRangeName += "__query_" + dataQuery.getName() + "_sheet" + location.getSheetNumber();
	        		// Only the first clash is resolved, so the suffix is added at most once.
	        		break checkname;
	        	} 
	        }
        }
        
        // Get the data range collection of the target sheet
        
        colRanges = location.getDataRangeCollection();

        dataRange = colRanges.find( strRangeName );
        
        // An existing range of the same name on the target sheet is deleted and rebuilt, so
        // settings not given in the properties fall back to defaults instead of being kept.
        if ( dataRange != null )
            colRanges.delete( dataRange );
           
        dataRange = colRanges.factory( strRangeName, iLocationRow, iLocationCol );      

        // Apply all of the data range's settings
        
        dataRange.setCellFormattingMode( nCellFormattingMode );
        dataRange.setInsertMode( nInsertMode );
        dataRange.setAdjustColWidth( bAdjustColWidth );
        dataRange.setFillDownFormulasAdjacentToRange( bFillDownFormulas );
        dataRange.setIncludeFieldNames( bIncludeFieldNames );
        dataRange.setIncludeRowNumbers( bIncludeRowNumbers );
        
        // Apply the XSLT transformation 
        
        final XSLTDocument xsltDoc = dataRange.getXSLTDocument();

        // The XSLT file path wins when both a path and an inline document are given.
        if ( strXsltFilePath != null )
             xsltDoc.setDocumentPath( strXsltFilePath );
        
        else if ( strXsltDocument != null )
             xsltDoc.setDocument( strXsltDocument );
             
        if ( strXsltLogFile != null )
             xsltDoc.setLogFilePath( strXsltLogFile );
        
        // Set the new query
        
        colRanges.setDataQuery( dataRange, dataQuery );
    }

   /**
	 * <p>
	 * Creates or updates a data query of a JDBC data source using the 
	 * passed properties object.
	 * 
	 * @param strQueryName Name of the data query.
	 * @param strSourceName Name of data source the data query uses.
	 * @param props Properties object containing the data query settings.
	 * @param sources DataSourceCollection object containing the data query. 
	 *
	 * @throws Exception When an error occurs.
	 *
	 */
    
    static private final void applyDataQuery(   final String             strQueryName,
                                                final String             strSourceName, 
                                                final Properties         props, 
                                                final DataSourceCollection sources ) throws Exception
    {
        final Source              dataSrc      = sources.find( strSourceName );
        
        if ( dataSrc == null )
           return;
     
        // Only JDBC data sources carry data queries
        
        if (dataSrc.getType() != 0)
            return;
              
        final StringBuffer strKey = new StringBuffer( "datasource." + strSourceName + ".dataquery." + strQueryName + "." );
        
        final String              strQuery      = props.getProperty(strKey + "query" );
        final boolean             bStoredProc   = props.getProperty(strKey + "storedprocedure", "false").equalsIgnoreCase("true");
        final String              strResultType = props.getProperty(strKey + "result", "JDBC" );
        // Short.parseShort throws on a non-numeric or out-of-range fetch size, which aborts
        // applying the remaining properties.
        final short               nFetchSize    = Short.parseShort( props.getProperty(strKey + "fetchsize", "0" ) );
        
        int                       refreshIndex  = Integer.parseInt(props.getProperty(strKey + "refreshindex", "-1"));
        
        final short               nCodePage     = DataSourceLoader.getCodePage( props.getProperty(strKey + "codepage", "ANSI" ) );
        final Properties          intrXmlOpt    = DataSourceLoader.extractPrefixedProperties( props, strKey.toString() + "intrxmlopt." );

        JdbcQuery                 sqlQuery      = (JdbcQuery)dataSrc.getDataQueryCollection().find(strQueryName);

        int                       dataHandler   = -1;

        boolean                   isDisabled    = true;

        // Determine the data handler type

        if (strResultType != null)
        {
            if ( strResultType.equalsIgnoreCase( "JDBC" ))
               dataHandler = 0;
            
            else if ( strResultType.equalsIgnoreCase("XML"))
                    dataHandler = 3;
                
            else if ( strResultType.equalsIgnoreCase("TEXT"))
            {
               // A TEXT result becomes positional text when column positions are given, and
               // delimited text otherwise.
               if ( DataSourceLoader.hasColumnPositions( props, strKey.toString() ) )                         
                   dataHandler = 4;
               else
                   dataHandler = 2;
            }
        }

        // Determine if the data query has the required settings

        if ( strQuery != null && dataHandler != -1 )
            isDisabled = !DataSourceLoader.hasRequiredHandlerSettings( props, strKey.toString(), (short)dataHandler );

        if (isDisabled)
        {
            return;
        }
        
        // Reset an existing query or create a new one

        if (sqlQuery != null)
        {
        	// An existing query is reset rather than recreated, so it stays in its collection and
        	// ranges already bound to it keep it.
        	sqlQuery.resetQuery();
        }
        else
        {
        	sqlQuery = (JdbcQuery)dataSrc.getDataQueryCollection().factory(strQueryName);
        }

        sqlQuery.setQuery(strQuery, bStoredProc);
        sqlQuery.setFetchSize(nFetchSize);
        sqlQuery.setRefreshIndex(refreshIndex);
    	sqlQuery.setDataHandlerType(dataHandler);    	
            
        // Set intermediate xml option properties
            
        if ( intrXmlOpt != null )
        {
            for ( final Enumeration e = intrXmlOpt.propertyNames(); e.hasMoreElements(); )
            {
                final String nameOpt = (String)e.nextElement();
                final String valueOpt = intrXmlOpt.getProperty( nameOpt );
                sqlQuery.setIntermediateXmlOption( nameOpt, valueOpt );
            }
        }
    
        // Set handler properties
            
        final Handler handler = sqlQuery.getDataHandler();
        handler.setCodePage( nCodePage );
        DataSourceLoader.applyHandlerOptions( handler, props, strKey.toString() );
            
        // Extract data query parameter names

        final Vector  queryParams = new Vector();

        // Parameter names are collected only from property keys under this query's
        // "parameter." prefix, the same prefix their values are read from.
        for ( final Enumeration e = props.propertyNames(); e.hasMoreElements(); )
        {
            final String              strPropName  = (String)e.nextElement();
            final String              strParamName = strPropName.startsWith( strKey.toString() + "parameter." ) ?
                                                     DataSourceLoader.extractPropertyKey( strPropName.substring( strKey.length() ), "parameter" ) : null;

            if ( strParamName != null &&
                !DataSourceLoader.containsName( dataSrc.getGroup(), queryParams.elements(), strParamName ) )
            {
                queryParams.addElement( strParamName );
            }
        }
            
        // Create query parameters

        if ( !queryParams.isEmpty() )
        {
            final DatabaseQueryParamCollection params = sqlQuery.getParameterCollection();

            for ( int index = 0, count = queryParams.size(); index < count; index++ )
            {
                String strParamName = (String)queryParams.elementAt( index );
                final String strParamBase          = strKey.toString() + "parameter." + strParamName + ".";
                final String strParamIndex         = props.getProperty( strParamBase + "index",  "").trim();

                int               iParamIndex          = -1;

                // Determine parameter index

                if ( strParamIndex.length() > 0 )
                    iParamIndex = Integer.parseInt( strParamIndex );

                else if ( strParamName != null )
                    iParamIndex = DataSourceLoader.parseTrailingIndex( strParamName );

                // A parameter is passed either by index or by name, never both. A valid index
                // clears the name.
                strParamName = iParamIndex >= 0 ? null : strParamName;

                final String strParamValue    = props.getProperty( strParamBase + "value" );
                final String strIndent        = props.getProperty( strParamBase + "iType" );
                final String      isOutParam    = props.getProperty( strParamBase + "outparam",  "false");

                // Determine field type

                int iParamType = 16385;

                if (strIndent != null)
                    iParamType = DataSourceLoader.getSqlType( strIndent );

                // Set input or output parameter

                if ( !isOutParam.equalsIgnoreCase("true") )
                {
                    params.addInputParameter( iParamIndex, iParamType, strParamValue, strParamName );
                }
                else
                {
                    params.setOutputParameterInfo( iParamIndex, iParamType, strParamName );
                }
            }
        }
    }

	/**
	 * <p>
	 * Creates or updates a JDBC or file data source using the passed 
	 * properties object.
	 * 
	 * @param strSourceName Name of the data source.
	 * @param props Properties object containing the data source settings.
	 * @param sources DataSourceCollection object containing the data source. 
	 *
	 * @throws Exception When an error occurs.
	 *
	 */
    static private final void applyDataSource(  final String             strSourceName,
                                                final Properties         props, 
                                                final DataSourceCollection sources ) throws Exception
    {
        final StringBuffer strKey      = new StringBuffer( "datasource." + strSourceName + "." );
        
        final String       strDriver   = props.getProperty(strKey + "driver" );
        final String       strDatabase = props.getProperty(strKey + "database" );
        final String       strUserName = props.getProperty(strKey + "user" );
        final String       strPassword = props.getProperty(strKey + "password" );

        final String       strJndiName = props.getProperty(strKey + "jndi.name" );
        
        final String       strFilePath = props.getProperty(strKey + "file" );
        
        final String       strFormat   = props.getProperty(strKey + "filetype"  );
        final short        nCodePage   = DataSourceLoader.getCodePage( props.getProperty(strKey + "codepage", "ANSI" ) );
        
        final int iRefreshIndex           = Integer.parseInt(props.getProperty(strKey + "refreshindex", "-1"));
        
        final boolean bRemoveBeforeSave   = props.getProperty(strKey + "removebeforesave", "false").equalsIgnoreCase("true");
    
        final Properties intrXmlOpt    = DataSourceLoader.extractPrefixedProperties( props, strKey.toString() + "intrxmlopt." );
        
        final Source       dataSource = sources.find( strSourceName );

        Source     newDataSource    = dataSource;
        
        int          nColumnDataFormat= -1;
        int          nDataSourceType  = 0;   // JDBC

        // Determine data source type

        if ( strFilePath != null )
            nDataSourceType = 2;   // file
        
        // Don't replace an existing data source with a data source of a different type

        if ( dataSource != null && nDataSourceType != dataSource.getType() )
        {
            return;
        }
         
        // Determine the data source's data handler type
        
        if ( strFormat != null )
        {
            // Determine the data handler type
            
            if ( strFormat.equals("XML"))
                 nColumnDataFormat = 3;
             
            else if ( strFormat.equals("TEXT"))
            {
                if ( DataSourceLoader.hasColumnPositions( props, strKey.toString() ) )
                     nColumnDataFormat = 4;
                else
                     nColumnDataFormat = 2;    
            }
        }
                
        // Determine if the data source can be enabled on the spreadsheet
        
        boolean bDisableSource = false;
       
        // A file source needs a known file type. A JDBC source needs either a driver and a
        // database, or a JNDI name.
        if (nDataSourceType == 2 && strFilePath != null && nColumnDataFormat != -1)  
            bDisableSource = !DataSourceLoader.hasRequiredHandlerSettings( props, strKey.toString(), (short)nColumnDataFormat );
        
        else if (nDataSourceType == 0 && ((strDriver != null && strDatabase != null) || strJndiName != null) )
            bDisableSource = false;

        else
            bDisableSource = true;

        // Skip the data source when its settings are incomplete
        
        if (bDisableSource)
        {
            return;
        }
        else if (newDataSource != null)
        {
            // Resetting the existing source, rather than recreating it, keeps the queries attached
            // to it.
            if ( nDataSourceType == 2 )
                ((File)newDataSource).reset();
            
            else if ( nDataSourceType == 0 )
                ((JDBC)newDataSource).reset();
        }
        else
        {
            newDataSource = sources.factory( strSourceName, nDataSourceType );
        }

        // Apply all of the data source's settings
            
        newDataSource.setRefreshIndex( iRefreshIndex );
        newDataSource.setEnableSourceRemovalBeforeSave( bRemoveBeforeSave );

        if ( intrXmlOpt != null )
            for ( final Enumeration e = intrXmlOpt.propertyNames(); e.hasMoreElements(); )
            {
                final String opt = (String)e.nextElement();
                newDataSource.setIntermediateXmlOption( opt, intrXmlOpt.getProperty( opt ) );
            }
            
        // Apply the connection or file settings
            
        if ( nDataSourceType == 0 )
        {
            final JDBC jdbcSource = (JDBC)newDataSource;
            
            // Apply connection settings
            
            if ( strJndiName != null )
            {
                jdbcSource.setJndiName( strJndiName );
    
                // A JNDI lookup replaces the driver and database, so they are cleared so that only
                // one way of connecting remains set.
                jdbcSource.setDriverName( "" );
                jdbcSource.setDatabase( "" );
                jdbcSource.setUserName( strUserName );
                jdbcSource.setPassword( strPassword );
            }
            else
            {
                jdbcSource.setJndiName( "" );
    
                jdbcSource.setDriverName( strDriver );
                jdbcSource.setDatabase( strDatabase );
     
                Properties connectionProps = DataSourceLoader.extractPrefixedProperties( props, strKey.toString() + "connectionproperty." );
                // When advanced connection properties are given, the plain user and password are
                // not applied.
                if ( connectionProps != null )
                    jdbcSource.setAdvancedConnectionProperties( connectionProps );

                else
                {
                    jdbcSource.setUserName( strUserName );
                    jdbcSource.setPassword( strPassword );
                }
            }
        }
        else
        {
            ((File)newDataSource).setFilePath( strFilePath );

            // On this path nColumnDataFormat is never -1, because a file source without a known
            // type was already skipped.
            newDataSource.setDataHandler( nColumnDataFormat );

            newDataSource.getDataHandler().setCodePage( nCodePage );
            DataSourceLoader.applyHandlerOptions( newDataSource.getDataHandler(), props, strKey.toString() );
        }
    }



	/**
	 * <p>
	 * Applies the text handler options found under the passed key prefix.
	 *
	 * @param handler Data handler to configure.
	 * @param props Properties object containing the handler settings.
	 * @param strKey Key prefix of the handler settings.
	 *
	 * @throws Exception When an error occurs.
	 *
	 */
    static private final void applyHandlerOptions( final Handler handler, final Properties props, final String strKey ) throws Exception
    {
    	final  String       strColumnPositions             = props.getProperty(strKey + "columnpositions" );
    	final  String       strCharacterDelimiters         = props.getProperty(strKey + "characterdelimiter" );
    	
    	final  int          nStartRow                      = Integer.parseInt( props.getProperty(strKey + "startrow", "0" ));
    	
    	final  String       strTextQualifier               = props.getProperty( strKey + "textqualifier" );
    	// Only the first character of the text qualifier is used. 0 means no qualifier is given.
    	final  char         wchTextQualifier               = ( strTextQualifier != null ) ? strTextQualifier.charAt(0) : 0;

        final  String        strColumnNames               = props.getProperty( strKey + "columnnames"  );
        final  String        strColumnNamesDelimiters     = props.getProperty( strKey + "columnnames.delimiters" );

        final  String        strColumnTypes               = props.getProperty( strKey + "columntypes" );

        final String[]       strArrColNames               = DataSourceLoader.splitTrimmed( strColumnNames, strColumnNamesDelimiters ); 

        // Column types are always split on commas, while column names use the given delimiters, or
        // ",;:" when none are given.
        final  int[]         nArrColTypes                 = DataSourceLoader.parseColumnTypes( strColumnTypes, "," );
    
        final  boolean       bTreatCdAsOne                = props.getProperty( strKey + "treatconsecutivedelimitersasone", "false" ).equalsIgnoreCase("true");
    	
        if ( handler instanceof Text )
        {
            final Text textHandler = (Text)handler;
     
            textHandler.setStartRow( nStartRow ); 

            if ( nArrColTypes != null )
                for ( int index = 0; index < nArrColTypes.length; index++ )
                    textHandler.setColumnDataFormat( index, nArrColTypes[index] );
    
            if ( strArrColNames != null )
                for ( int index = 0; index < strArrColNames.length; index++ )
                    textHandler.setColumnName( index, strArrColNames[index] );
    
            // 4: positional text, 2: delimited text
            
            if ( handler.getType() == Handler.kPositionalText )
                ((PositionalText)handler).setDataPositions( DataSourceLoader.parseIntList(strColumnPositions, ",") );
            
            else if ( handler.getType() == Handler.kDelimitedText )
            {
                final DelimitedText delimHandler = (DelimitedText)handler;
                
                delimHandler.setDelimiters( strCharacterDelimiters );
                delimHandler.setTreatConsecutiveDelimitersAsOne( bTreatCdAsOne );
                delimHandler.setTextQualifier( wchTextQualifier );
            }
        }
    }   

	/**
	 * <p>
	 * Returns whether column positions are given under the passed key prefix.
	 *
	 */
    static final private boolean hasColumnPositions( final Properties props, final String strKey )
    {
        return props.getProperty(strKey + "columnpositions" ) != null;
   }

	/**
	 * <p>
	 * Returns whether the settings required by the passed data handler type are present.
	 *
	 */
    static final private boolean hasRequiredHandlerSettings( final Properties props, final String strKey, final short nHandlerType )
    {
        boolean bFlag = false;
        
        switch (nHandlerType)
        {
            // XML, delimited text and JDBC need no further settings
            case 3:
            case 2:
            case 0:
                    bFlag = true;
                    break;
            
            // Positional text needs valid column positions
            case 4:
                    // Positional text is accepted only if every position parses as an integer.
                    bFlag = DataSourceLoader.parseIntList( props.getProperty( strKey + "columnpositions" ),
                                           ",") !=  null;
                    break;     
            
            default:
                    bFlag = false;
        }                              

        return bFlag;
   }

	/**
	 * <p>
	 * Returns whether the enumeration contains the name, ignoring case.
	 *
	 */
    static final private boolean containsName( final Group group, final Enumeration eNamesElements, final String strName )
    {
        for ( ; eNamesElements.hasMoreElements(); )
            if ( group.equalsSafeIgnoreCase( (String)eNamesElements.nextElement(), strName ) )
                return true;
            
        return false;
    }
    
	/**
	 * <p>
	 * Maps a code page name to its code page value.
	 *
	 */
    static final private short getCodePage( final String strCodePage )
    {
        int cp = 0;

        // Unknown code page names map to 0, the same value as ANSI.
        if ( strCodePage.equalsIgnoreCase("ANSI"))
             cp = 0;
        
        else if ( strCodePage.equalsIgnoreCase("UTF8"))
            cp = -535;
        
        else if ( strCodePage.equalsIgnoreCase("UTF16BE"))
            cp = 1201;
        
        else if ( strCodePage.equalsIgnoreCase("UTF16LE"))
            cp = 1200;
        
        return (short)cp;
   }

	/**
	 * <p>
	 * Looks up the spreadsheet parameter type constant for a type name.
	 *
	 */
    static final private short lookupParamType(String strParamType)
    {
        short nParamType = 1;
        
        if ( strParamType != null && strParamType.length() > 0 )
        {
                        
            try
            {
                final Class     cons           = Class.forName("com.f1j.spreadsheet.Constants");

                // The type name is capitalised, so "number" looks up the field "eParamNumber". A
                // missing class or field falls back to 1.
                strParamType = strParamType.substring(0,1).toUpperCase() + strParamType.substring(1).toLowerCase();
                final Field     constantField  = cons.getField( "eParam" + strParamType);
                             
                nParamType = constantField.getShort(null);
            }
            
            catch (Throwable tt)
            {
                nParamType = 1;
            }
        }
        
        return nParamType;
    }

	/**
	 * <p>
	 * Returns the parameter name parsed as a number when it consists of 
	 * digits only, otherwise -1.
	 *
	 */
    static private int parseTrailingIndex( final String strParam )
    {
        int iParamIndex = -1;
        int nParam = strParam.length();

        // The loop runs to -1 only when every character is a digit, so the parse below then sees
        // only digits. An empty name also reaches the parse and throws. A very long digit string
        // overflows the int and throws NumberFormatException.
        while( --nParam >= 0 )
        {
            if ( !Character.isDigit( strParam.charAt( nParam ) ) )
            {
                iParamIndex = -1;
                break;
            }            
        }
        
        if ( nParam < 0 )
        {
            iParamIndex = Integer.parseInt( strParam );
        }
        return iParamIndex;   
    }

	/**
	 * <p>
	 * Parses a list of column type letters; returns <code>null</code> on an unknown type.
	 *
	 */
    static final private int[] parseColumnTypes(String strColumnTypes, String strDelim )
    {
        final String[] strArrColTypes = DataSourceLoader.splitTrimmed( strColumnTypes, strDelim );
        
        int[] nArrayColTypes = null;
        
        if ( strArrColTypes != null )
        {
            nArrayColTypes = new int[ strArrColTypes.length ];
            
            // One unknown type letter discards the whole list, and the loop stops, so no column
            // types are applied at all.
            for ( int i = 0; i < strArrColTypes.length && nArrayColTypes != null; i++ )
                switch ( strArrColTypes[i].toUpperCase().charAt(0) )
                {
                    case 'S':
                        nArrayColTypes[i] = 9;
                        break;
        
                    case 'N':
                         nArrayColTypes[i] = 2;
                         break;
        
                    case 'T':
                         nArrayColTypes[i] = 1;
                         break;
        
                    case 'G':
                         nArrayColTypes[i] = 0;
                         break;
         
                    default:
                         nArrayColTypes = null;
                         break;  
                }
        }
        
        return nArrayColTypes;
   }

	/**
	 * <p>
	 * Splits the input into trimmed tokens; returns <code>null</code> when 
	 * there are none or a token is empty.
	 *
	 */
    static final private String[] splitTrimmed( String strInput, String strDelim )
    {
        if ( strInput == null )
            return null;

        strInput = strInput.trim();

        if ( strInput.length() == 0 )
            return null;

        if ( strDelim == null )
            strDelim = ",;:";

        final Vector      vParams = new Vector();
        final StringTokenizer st  = new StringTokenizer( strInput, strDelim );
        
        while ( st.hasMoreTokens() )
            try
            {
                // An empty token after trimming (for example "a, ,b") discards every token, so the
                // result is null.
                final String strParam = st.nextToken().trim();

                if ( strParam.length() != 0 )
                     vParams.addElement( strParam );

                else
                    throw new Exception();
            }
            catch (Throwable t)
            {
                vParams.removeAllElements();
                break;
            }

        String[] strTok = null;

        if ( !vParams.isEmpty() )
        {
            strTok = new String[ vParams.size() ];

            for ( int index = 0; index < vParams.size(); index++ )
                strTok[index] = (String)vParams.elementAt(index);
        }

        return strTok;
   }

	/**
	 * <p>
	 * Splits the input into integers; returns <code>null</code> when there 
	 * are none or a token is not a number.
	 *
	 */
    static final private int[] parseIntList( String strInput, String strDelim )
    {
        if ( strInput == null )
            return null;

        strInput = strInput.trim();

        if ( strInput.length() == 0 )
            return null;

        if ( strDelim == null )
             strDelim = ",;:";

        final Vector        vParams = new Vector();
        final StringTokenizer st    = new StringTokenizer( strInput, strDelim );

        while ( st.hasMoreTokens() )
            try
            {
                final String strParam = st.nextToken().trim();
                
                if ( strParam.length() != 0 )
                    vParams.addElement( new Integer( strParam ) );
                
                else
                    throw new Exception();
            }
            catch (Throwable t)
            {
                vParams.removeAllElements();
                break;
            }

        int[] nTok = null;

        if ( !vParams.isEmpty() )
        {
            nTok = new int[ vParams.size() ];

            for ( int index = 0; index < vParams.size(); index++ )
                nTok[index] = ((Integer)vParams.elementAt(index)).intValue();
        }

        return nTok;
   }

	/**
	 * <p>
	 *
	 * @param strType Name of a java.sql.Types field or "CURSOR".
	 * 
	 * <p>Returns the java.sql.Types field value.
	 *
	 */
    static final private int getSqlType(String strType)
    {
        strType = strType.toUpperCase();
        // This value is returned for names that are not fields of java.sql.Types.
        int type = -1159725057;
        
        // "CURSOR" is not a java.sql.Types field, so it is mapped here directly.
        if ( strType.equals("CURSOR") )
            type = -10;
        else
        {    
            try
            {
                // The Types class is looked up once and cached in a static field for later calls.
                typesClass = (typesClass == null ? (typesClass = DataSourceLoader.loadClass("java.sql.Types")) : typesClass);

                final Field typeField = typesClass.getDeclaredField(strType);                
                              
                type = typeField.getInt(null);
            }
            
            catch (NoSuchFieldException e)
            {
            }
            
            catch (IllegalAccessException e1)
            {
            }
           
        }   
            
        return type;
    }

	/**
	 * <p>
	 * Maps a cell formatting mode name to its value.
	 *
	 */
    static final private short getFormatMode( final String strFormattingMode )
    {
        // Unknown format names fall back to 2, the same value as "preserve". The names "xslt",
        // "xml" and "drml" all map to 5.
        int nCellFormattingMode = 2;

        if ( strFormattingMode.equalsIgnoreCase("xslt"))
             nCellFormattingMode = 5;
        
        else if (strFormattingMode.equalsIgnoreCase("clear"))
             nCellFormattingMode = 1;
        
        else if (strFormattingMode.equalsIgnoreCase("preserve"))
             nCellFormattingMode = 2;
        
        else if (strFormattingMode.equalsIgnoreCase("replicate"))
             nCellFormattingMode = 3;
        
        else if (strFormattingMode.equalsIgnoreCase("xml"))
             nCellFormattingMode = 5;

        else if (strFormattingMode.equalsIgnoreCase("drml"))
             nCellFormattingMode = 5;
        
        return (short)nCellFormattingMode;
    }

	/**
	 * <p>
	 * Maps an insert mode name to its value.
	 *
	 */
    static final private short getInsertMode( final String strInsertMode )
    {
        // Unknown insert modes fall back to 1, the same value as "insertdelete".
        int nInsertMode = 1;

        if ( strInsertMode.equalsIgnoreCase("insertdelete"))
             nInsertMode = 1;
                
        else if ( strInsertMode.equalsIgnoreCase("insertclear"))
             nInsertMode = 2;
                
        else if ( strInsertMode.equalsIgnoreCase("overwriteclear"))
             nInsertMode = 3;
                
        return (short)nInsertMode;
    }

	/**
	 * <p>
	 * Returns the key part that follows the given property name, e.g. the 
	 * source name in "datasource.name.xxx", or <code>null</code>.
	 *
	 */
    static final private String extractPropertyKey( final String strKey, final String strProperty )
    {
        String strValue = null;
        
        // The property word is found anywhere in the key, case-insensitively, and the name is the
        // text between the next two dots. Example: "datasource.Sales.dataquery.Q1.query" gives
        // "Sales" for "datasource" and "Q1" for "dataquery". A key with no dot after the name,
        // such as "ssparam.Rate", yields null.
        int iPropertyBegin = strKey.toLowerCase().indexOf( strProperty.toLowerCase() );
        
        if (iPropertyBegin != -1)
        {
            // The first dot after the match ends the property word, so for "ssparam" the name
            // starts right after "ssparam.".
            int iDelimiter = strKey.indexOf('.', iPropertyBegin);
            
            if (iDelimiter != -1)
            {
                int iDelimiter2 = strKey.indexOf('.', iDelimiter + 1);
                
                // Keys holding only the property word and a name (for example "datasource.Sales")
                // add nothing here, because the second dot is missing.
                if (iDelimiter2 != -1)
                    strValue = strKey.substring(iDelimiter + 1, iDelimiter2);
            }
        }

        return strValue;
   }

	/**
	 * <p>
	 * Returns whether the enumeration contains a data range entry with the 
	 * same range, query and source names, ignoring case.
	 *
	 */
    static final private boolean containsDataRangeEntry( final Group group, final Enumeration dataRanges, final String strName, final String queryName, final String strSource )
    {
        for ( DataRangeEntry dataRange; dataRanges.hasMoreElements(); )
        {
            dataRange = (DataRangeEntry)dataRanges.nextElement();
        
            if ( group.equalsSafeIgnoreCase( dataRange.rangeName, strName ) &&
                 group.equalsSafeIgnoreCase( dataRange.sourceName, strSource ) &&
               ((queryName == null && dataRange.queryName == null ) || ( dataRange.queryName != null && queryName != null &&
                 group.equalsSafeIgnoreCase( dataRange.queryName, queryName ) ) ) )
                return true;
        }
        
        return false;
   }

	/**
	 * <p>
	 * Returns the value of the key matching the passed string, ignoring case.
	 *
	 */
    static final private Object findValueIgnoreCase( final Group group, final Hashtable h, final String str )
    {
        for ( final Enumeration e = h.keys(); e.hasMoreElements(); )
        {
            final String key = (String)e.nextElement();
            
            if ( group.equalsSafeIgnoreCase( key, str ) )
                return h.get( key );
        }
        
        return null;
   }

	/**
	 * <p>
	 * Returns the properties starting with the prefix, with the prefix 
	 * removed, or <code>null</code> when there are none.
	 *
	 */
    static final private Properties extractPrefixedProperties( final Properties props, final String strPrefix )
    {
        final Properties extractedProps = new Properties();
        
        for ( final Enumeration p = props.propertyNames(); p.hasMoreElements(); )
        {
             final String strKey = (String)p.nextElement();
             
             if ( strKey.startsWith( strPrefix ) )
                 extractedProps.put( strKey.substring( strPrefix.length() ), props.getProperty( strKey ) );
        }
        
        // Null rather than an empty set tells callers that nothing was given, so they skip the
        // setter altogether.
        return extractedProps.isEmpty() ? null : extractedProps;
   }

	static Class<?> typesClass;
	
	/**
	 * <p>
	 * Loads the named class.
	 *
	 */
	static Class<?> loadClass(String className)
	{
		Class<?> aClass = null;

		try
		{
			aClass = Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			// A missing class is turned into an Error, so callers that catch only Exception will
			// not catch it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	
		return aClass;
	}
    
}
