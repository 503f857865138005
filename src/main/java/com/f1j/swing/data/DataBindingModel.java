package com.f1j.swing.data;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.Report;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.data.wizard.WizardOptions;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Sheet;
import com.f1j.ss.report.ReportImpl;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.Obj;

import lombok.SneakyThrows;

/**
 * Wizard state shared by all pages. It holds the current source, query, range and report. An
 * "owned" flag marks an object created by the wizard. That object is deleted from its collection
 * when replaced; unowned ones are only released.
 */
class DataBindingModel extends WizardState {
    private ControlContext host;
    private Source source = null;
    private boolean sourceOwned = false;
    private DataQuery query = null;
    private boolean queryOwned = false;
    private DataRange range = null;
    private boolean rangeOwned = false;
    private Report report = null;
    private QueryMetaData metaData = null;
    private boolean dirty = false;

    DataBindingModel( ControlContext host ) {
        this.host = host;
    }

    Source getSource() {
        return source;
    }

    DataSourceCollection getSourceCollection() {
        return host.buildCardPanel().getDataSourceCollection();
    }
    
    DataQueryCollection getQueryCollection() {
        return ( source == null ) ? null : source.getDataQueryCollection();
    }

    DataRangeCollection getRangeCollection() {
        // Uses whichever sheet is currently selected in the book.
        return getSheet().getDataRangeCollection();
    }

    /** The book the wizard binds data into. */
    JBook getBookContext() {
        return getJBook();
    }

    Source getDataSource() {
        return getSource();
    }

    boolean isSourceSet() {
        return getSource() != null;
    }

    JBook getJBook() {
        return host.buildCardPanel();
    }

    Sheet getSheet() {
        return getJBook().getBook().getSheet( getJBook().getSheet() );
    }

    void setSource( Source source, boolean owned ) {
        // Compares identity, so setting the same source again changes nothing.
        if ( this.source != source ) {
            // Reset any downstream views
            resetPanels( 2, 6 );
            resetPanels( 11, 11 );
            // The query is cleared before this.source is replaced. getQueryCollection reads
            // this.source, and an owned query must be deleted from the old source's collection.
            setQuery( (DataQuery) null, false );
            // Now, delete an owned source?
            if ( ( this.source != null ) && this.sourceOwned && ( getSourceCollection() != null ) ) {
                getSourceCollection().delete( this.source );
                // reset the database panel list (panel-one) as well
                ( (BaseParamControl) getPage( 1 ) ).resetCount();
            }
            // Finalize source setting
            this.source = source;
            // Owned by our collection?
            this.sourceOwned = owned;
            // if a report is already defined by the host application
            // we have to change the associated source
            if ( getRange() != null && getRangeCollection() != null ) {
                // A failed rebind is ignored, and the range keeps its previous source.
                try {
                    getRangeCollection().setDataSource( getRange(), source );
                } catch ( Exception e ) {
                    // Do nothing
                }
            }
        }
    }

    boolean isSourceOwned() {
        return sourceOwned;
    }

    DataQuery getQuery() {
        return query;
    }
    
    /**
     * Both bounds are inclusive, so (2, 6) resets five pages. Every page in the range must be a
     * BaseParamControl.
     */
    void resetPanels( int firstPage, int lastPage ) {
        for ( int i = firstPage; i <= lastPage; i++ ) {
            ( (BaseParamControl) getPage( i ) ).resetCount();
        }
    }

    void setQuery( DataQuery query, boolean owned ) {
        if ( this.query != query ) {
            // Reset any downstream views
            resetPanels( 4, 6 );
            // Now, delete an owned query?
            if ( this.query != null ) {
                ( (JdbcQuery) this.query ).getContext().resetNameHelper();
                if ( this.queryOwned && ( getQueryCollection() != null ) ) {
                    getQueryCollection().delete( this.query );
                    for ( int i = 2; i <= 6; i++ ) {
                        ( (BaseParamControl) getPage( i ) ).resetCount();
                    }
                }
            }
            // Finalize query setting
            this.query = query;
            // Owned by our collection?
            this.queryOwned = owned;
            // Reset report
            // if a report is already defined by the host application
            // we have to change the associated query
            this.report = null;
            if ( getRange() != null && getRangeCollection() != null ) {
                try {
                    getRangeCollection().setDataQuery( getRange(), query );
                } catch ( Exception e ) {
                    // Do nothing
                }
            }
        }
    }

    DataQuery getCurrentQuery() {
        return getQuery();
    }

    void setCurrentQuery( DataQuery query, boolean owned ) {
        setQuery( query, owned );
    }

    /** A query the wizard made for itself is new. */
    boolean isNewQuery() {
        return isQueryOwned();
    }

    /** The query's metadata is read again when next needed. */
    void refreshQuery() {
        metaData = null;
    }

    /** The query is open once its metadata has been read. */
    boolean isQueryOpen() {
        return metaData != null;
    }

    /** A query whose SQL no longer matches its definition has been changed. */
    boolean isQueryModified() {
        return !getQuery().isValid();
    }

    /** The report's wizard choices: the page icons and the value formats of the fields. */
    WizardOptions getWizardData() throws Exception {
        return getReport().getWizardOptions();
    }

    boolean isQueryOwned() {
        return queryOwned;
    }

    DataRange getRange() {
        return range;
    }

    void setRange( DataRange range, boolean owned ) {
        // Compares identity; reinstalling the current range is a no-op.
        if ( range != this.range ) {

            // Delete previous range?
            if ( ( this.range != null ) && rangeOwned && ( getRangeCollection() != null ) ) {
                try {
                    // An owned range already removed from the collection is not deleted a second
                    // time.
                    if ( getRangeCollection().indexOf( this.range ) != -1 ) {
                        getRangeCollection().delete( this.range );
                    }
                } catch ( Exception e ) {
                    // Do nothing
                }
                // reset the report wizard pages as well
                for ( int i = 7; i <= 10; i++ ) {
                    ( (BaseParamControl) getPage( i ) ).resetCount();
                }
            }

            // Finalize range setting
            this.range = range;
            // Owned by our collection
            this.rangeOwned = owned;
            // Reset report
            this.report = null;
            // The new range is bound to the current query. Failures are swallowed, including a
            // missing collection.
            if ( range != null ) {
                try {
                    getRangeCollection().setDataQuery( range, this.query );
                } catch ( Exception e ) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Builds the report once and caches it. force only takes effect when the report is created. A
     * report first built with force false stays uninitialised until report is cleared again.
     */
    private Report buildReport( boolean force ) throws Exception {
        if ( report == null ) {
            report = new ReportImpl( host.buildCardPanel().getBook().getGroup(), (ReportRange) range );
            if ( force ) {
                report.getOptions().initialize( getMetaData2(), getValueFormats3() );
                report.configure( getRange(), getGroupingFieldNames() );
            }
        }
        return report;
    }

    /**
     * Allocates defaults to Report structure.
     */
    public Report getReport() throws Exception {
        return buildReport( true );
    }

    /**
     * Rebuilds report structure while preserving user options.
     */
    void rebuildReport() throws Throwable {
        // Clear data query meta data
        metaData = null;
        // Prepare to rebuild range if necessary
        DataRange dataRange = getRange();
        // Nothing is rebuilt when no range is installed; only the metadata is cleared.
        if ( dataRange != null ) {
            // Detaching first deletes the old range if owned. This happens before a range with the
            // same name and bounds is created.
            Report previous = report;
            setRange( (DataRange) null, true );
            DataRangeCollection dataRangeCollection = getRangeCollection();
            if ( dataRangeCollection != null ) {
                // Clone data range
                CellRange cellRange = dataRange.getRange();
                // If no collection is available, the old range object is reinstalled unchanged.
                dataRange = dataRangeCollection.createReportRange( dataRange
                        .getName(), cellRange.getLeft(), cellRange.getTop(),
                        cellRange.getRight(), cellRange.getBottom() );
                // Disable auto col adjust
                dataRange.setAdjustColWidth( false );
                // Set other default values
                dataRange.setCellFormattingMode( (short) 5 );
                dataRange.setInsertMode( (short) 1 );
                dataRange.setResetAutoColumnWidthsAfterFirstRefresh( true );
            }
            // Install range
            setRange( dataRange, true );
            report = previous;
            // If report created previously
            // Handle it by rebuilding according to previous options
            if ( report != null ) {
                // Grouping and title settings are read before the report is discarded. getReport
                // then builds a fresh one with defaults.
                Report.Options obj = report.getOptions();
                WizardOptions wizard = report.getWizardOptions();
                // Cache important settings
                String[] names = obj.getGroupingNames();
                // An empty grouping list is treated the same as none.
                if ( names != null && names.length < 1 ) {
                    names = null;
                }
                int[] columns = null;
                String[] displayNames = null;
                if ( names != null ) {
                    columns = new int[names.length];
                    displayNames = new String[names.length];
                    for ( int i = 0; i < names.length; i++ ) {
                        columns[i] = obj.getGroupField( names[i] ).getColumnIndex();
                        displayNames[i] = obj.getGroupField( names[i] ).getDisplayName();
                    }
                }
                boolean summarize = obj.isSummarized();
                // Cache others
                String caption = wizard.getCaption();
                String subtitle = wizard.getSubtitle();
                // Reset report
                report = null;
                // Get the new report
                getReport();
                // Restore saved values
                obj = report.getOptions();
                wizard = report.getWizardOptions();
                if ( names != null ) {
                    for ( int i = 0; i < names.length; i++ ) {
                        // Only set values for fields that exists
                        if ( obj.getGroupField( names[i] ) != null ) {
                            obj.getGroupField( names[i] ).setColumnIndex( columns[i] );
                            obj.getGroupField( names[i] )
                                    .setDisplayName( displayNames[i] );
                        }
                    }
                }
                obj.setSummarized( summarize );
                // Restore others
                if ( caption != null ) {
                    wizard.setCaption( caption );
                }
                if ( subtitle != null ) {
                    wizard.setSubtitle( subtitle );
                }
            }
        }
    }

    /**
     * Cached until rebuildReport clears it. An invalid query first gets its SQL regenerated from
     * its context. The query must be non-null and, when invalid, a JdbcQuery.
     */
    public QueryMetaData getMetaData2() throws Exception {
        // Update?
        if ( metaData == null ) {
            // Rebuild query
            if ( !getQuery().isValid() ) {
                ( (JdbcQuery) getQuery() ).setSql( ( (JdbcQuery) getQuery() )
                        .getContext().buildSql( true ) );
            }
            metaData = getQuery().getMetaData( true );
        }
        return metaData;
    }

    @SneakyThrows
    public String[] getValueFormats3() {
        JBook book = host.buildCardPanel();
        // The book lock is held only for the read and released in finally, even if the read
        // throws.
        book.getLock();
        try {
            return book.getBook().getValueFormats( 0, 536870912 );
        } finally {
            book.releaseLock();
        }
    }

    /**
     * Grouping columns are 1-based and metadata fields 0-based, so column 3 maps to field index 2.
     * Any failure yields null, meaning no grouping.
     */
    private String[] getGroupingFieldNames() {
        String[] retValue = null;
        try {
            if ( ( ( getQuery() ) != null ) && ( getQuery() instanceof JdbcQuery ) ) {
                int[] groupingColumns = ( (JdbcQuery) getQuery() ).getGroupingColumns();
                // Got grouping columns?
                if ( ( groupingColumns != null ) && ( groupingColumns.length > 0 ) ) {
                    QueryMetaData metaData = getMetaData2();
                    if ( metaData != null ) {
                        // resolve targets
                        retValue = new String[groupingColumns.length];
                        for ( int i = 0; i < groupingColumns.length; i++ ) {
                            retValue[i] = metaData.getFieldName( groupingColumns[i] - 1 );
                        }
                    }
                }
            }
        } catch ( Exception e ) {
            // Do nothing
        }
        return retValue;
    }
    
    boolean isOdbc() {
        if ( source != null && source instanceof JDBC ) {
            return ( (JDBC) source ).isODBC();
        }
        return false;
    }

    /**
     * Ignored unless the source is JDBC.
     */
    void setOdbc( boolean odbc ) {
        if ( source != null && source instanceof JDBC ) {
            ( (JDBC) source ).setODBC( odbc );
        }
    }

   
}
