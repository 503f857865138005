package com.f1j.spreadsheet;

import com.calnodor.util.DateTime;
import com.f1j.chart.ChartAxis;
import com.f1j.chart.ChartAxisData;
import com.f1j.chart.ChartContainer;
import com.f1j.chart.ChartData;
import com.f1j.chart.ChartElement2;
import com.f1j.chart.ChartFormatBase;
import com.f1j.chart.ChartSeries;
import com.f1j.chart.ChartModelImpl;
import com.f1j.chart.ChartSeries2;
import com.f1j.chart.DataLabel;
import com.f1j.chart.DateScale;
import com.f1j.chart.DivisionScale;
import com.f1j.chart.LinearAxisScale;
import com.f1j.chart.ManualDivisionScale;
import com.f1j.chart.Marker;
import com.f1j.chart.SeriesData;
import com.f1j.chart.TrendLine;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.ChartState;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.Font2;
import com.f1j.paint.LineStyle;
import com.f1j.paint.PaintFormat;
import com.f1j.paint.TextFormat;
import com.calnodor.util.FormatSpec;

/**
 * Writes a chart as the records ChartRecordParser reads back into the model: page setup, the
 * CHART record and its frame, the sheet properties and default text, each series with its ranges,
 * name, formats and chart group, the axis groups with their axes, chart groups, drop bars, lines,
 * legend and plot area, the titles, and EOF. Every field goes in the order, width and flag bits
 * the parser reads, with the same stream switches (page stream, legacy codes, BIFF8 references).
 */
public class ChartRecordWriter {
    GRChart chart;
    DataWriter writer;
    boolean embedded;
    ChartModelImpl model;
    ChartData plot;
    BookImpl book;
    boolean pageFlag;
    boolean legacyFormat;

    public ChartRecordWriter(GRChart gRChart, DataWriter dataWriter, boolean embedded) {
        chart = gRChart;
        writer = dataWriter;
        this.embedded = embedded;
        model = chart.chartView;
        plot = model.series;
        book = chart.getBook();
        pageFlag = writer.isBiff5Flag;
        legacyFormat = writer.version == 4 || writer.version == 11;
    }

    void write() throws Exception {
        // the series are written as they stand in the data source
        model.refresh();
        ChartState page = model.pageSetup;
        // margins, print size, centring, paper, scale and colour live in the print settings the dialog edits
        com.f1j.chart.ChartStyle print = model.formats;
        writeDouble((short) 38, print.leftMargin);
        writeDouble((short) 39, print.rightMargin);
        writeDouble((short) 40, print.topMargin);
        writeDouble((short) 41, print.bottomMargin);
        writeShortRecord((short) 51, print.style);
        writeShortRecord((short) 131, print.horizontallyCentered ? 1 : 0);
        writeShortRecord((short) 132, print.verticallyCentered ? 1 : 0);
        begin(161);
        shorts(print.paperSize, print.scale, page.firstPageNumber, page.fitWidth, page.fitHeight,
                (page.leftToRight ? 1 : 0) | (print.landscape ? 0 : 2) | (page.noPrinterSettings ? 4 : 0)
                | (print.noColor ? 8 : 0) | (page.autoFirstPage ? 0 : 0x80),
                page.resolution, page.verticalResolution);
        writer.writeDouble(page.headerMargin);
        writer.writeDouble(page.footerMargin);
        writer.writeShort((short) page.copies);
        writer.endRecord();

        // CHART: position and size in points as 16.16 fixed point; the size is kept in twips.
        BoundsRect bounds = model.getBounds();
        begin(4098);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt((int) Math.round(bounds.width / 20.0 * 65536));
        writer.writeInt((int) Math.round(bounds.height / 20.0 * 65536));
        writer.endRecord();
        writeBegin();
        writeFrame(model.axes);

        // SHTPROPS goes first: legacy streams reset the formats on it, and the plot layout flag
        // must be known before AXISPARENT.
        boolean manualPlot = !plot.layout.isAutoPlaced();
        begin(4164);
        shorts((model.isReady() ? 0 : 1) | (chart.plotVisibleOnly ? 2 : 0) | (manualPlot ? (pageFlag ? 0x10 : 0x08) : 0), plot.blankMode);
        writer.endRecord();

        // DEFAULTTEXT 2: the chart area's text color, font and data range.
        writeShortRecord((short) 4132, 2);
        writeText(model.axes.textStyle, model.axes.getSourceIndex(), model.axes.layout, 0, 0, 0);
        writeBegin();
        writeFont(model.axes.getTextObj());
        if (!legacyFormat) {
            writeRange(0, chart.dataRange.formula, chart.rangeFlag ? 2 : 0, 0);
        }
        writeEnd();

        // The chart groups, one per axis group and type, in the order of the axis groups.
        int groupCount = Math.max(plot.getAxisGroupCount(), 1);
        int chartType = model.getChartTypeCode();
        int[] groupAxes = new int[plot.getSize() + 1];
        int[] groupTypes = new int[plot.getSize() + 1];
        int[] seriesGroup = new int[plot.getSize()];
        int nGroups = 0;
        for (int a = 0; a < groupCount; a++) {
            for (int p = 0; p < plot.getSize(); p++) {
                ChartSeries2 s = plot.getSeries(p);
                if (s == null || axisOf(s, groupCount) != a)
                    continue;
                int type = chartType == 5 ? s.getKindCode() : chartType;
                int g = 0;
                while (g < nGroups && (groupAxes[g] != a || groupTypes[g] != type))
                    g++;
                if (g == nGroups) {
                    groupAxes[nGroups] = a;
                    groupTypes[nGroups++] = type;
                }
                seriesGroup[p] = g;
            }
        }
        // Axis group 0 owns the first chart group, even when every series is on another axis group.
        if (nGroups > 0 && groupAxes[0] != 0) {
            System.arraycopy(groupAxes, 0, groupAxes, 1, nGroups);
            System.arraycopy(groupTypes, 0, groupTypes, 1, nGroups);
            groupAxes[0] = 0;
            nGroups++;
            for (int p = 0; p < seriesGroup.length; p++)
                seriesGroup[p]++;
        }

        for (int p = 0; p < plot.getSize(); p++) {
            ChartSeries2 s = plot.getSeries(p);
            if (s != null)
                writeSeries(s, p, seriesGroup[p]);
        }
        // Trend lines follow as series of their own, once every parent series is registered.
        int trendIndex = plot.getSize();
        for (int p = 0; p < plot.getSize(); p++) {
            ChartSeries2 s = plot.getSeries(p);
            for (int k = 0; s != null && k < s.auxiliaryCount(); k++)
                writeTrendLine(s.getPoint(k), s, trendIndex++);
        }

        writeShortRecord((short) 4166, groupCount);
        for (int a = 0; a < groupCount; a++) {
            writeAxisGroup(a, manualPlot);
            boolean first = true;
            for (int g = 0; g < nGroups; g++) {
                if (groupAxes[g] == a) {
                    writeChartGroup(g, groupTypes[g], first && a == 0);
                    first = false;
                }
            }
            if (a == 0 && nGroups == 0)
                writeChartGroup(0, chartType, true);
            writeEnd();
        }

        writeTitle(1, model.legend, chart.titleRef);
        writeEnd();

        begin(10);
        writer.endRecord();
    }

    static int axisOf(ChartSeries2 s, int groupCount) {
        return s.axisIndex < groupCount ? s.axisIndex : 0;
    }

    // ------------------------------------------------------------------ series

    void writeSeries(ChartSeries2 s, int position, int group) throws Exception {
        GRChart.SeriesArray names = chart.getSeries(s.getSeriesIndex());
        int ival = s.getSeriesIndex();
        begin(4099);
        shorts(1, 1, names == null ? 0 : names.getValueCount(2), names == null ? 0 : names.getValueCount(1), 1,
                names == null ? 0 : names.getValueCount(3));
        writer.endRecord();
        writeBegin();
        if (names != null) {
            for (int k = 0; k < 4; k++)
                writeRange(k, names.getFormulaAt(k), 0, 0);
            if (names.getFormulaAt(0) == null && names.getValueAt(0).isText() && !names.hasDefaultName(ival))
                writeSeriesText(names.getNameValue());
        }

        // The whole series, then each point whose format differs from it. The parser finds the
        // series by the last field in the model's own series order, which is the series index.
        ChartContainer store = s.pointStore;
        writeDataFormat(-1, ival, ival);
        writeLine(store.line, 0);
        writeArea(store.fill, s.hidden);
        writeShortRecord((short) 4107, plot.zoom);
        writeMarker(s.layout);
        int type = s.dataRef.type;
        writeShortRecord((short) 4108, type == 1 ? 1 : type == 4 ? 4 : type == 2 ? 2 : type == 3 ? 0x10 : type == 5 ? 0x20 : 0);
        begin(4189);
        shorts(0, s.smoothed ? 1 : 0);
        writer.endRecord();
        begin(4191);
        if (legacyFormat)
            shorts(s.plotType == 4 ? 0 : 1, s.groupCount == 100 ? 0 : 1);
        else
            shorts(s.plotType, s.groupCount);
        writer.endRecord();
        for (int i = 0; i < s.dataCount(); i++) {
            SeriesData d = s.dataAt(i);
            if (d == null)
                continue;
            ChartContainer c = d.container;
            if (d.explosion != 0 || d.visible != s.hidden || !c.fill.isSameAs(store.fill)
                    || !sameLine(c.line, store.line) || !d.marker.sameAs(s.layout)) {
                writeDataFormat(i, ival, ival);
                writeLine(c.line, 0);
                writeArea(c.fill, d.visible);
                writeShortRecord((short) 4107, d.explosion);
                writeMarker(d.marker);
            }
        }

        // Legend entries that are hidden.
        if (!s.labels.layout.isVisible())
            writeLegendException(-1);
        for (int i = 0; i < s.dataCount(); i++) {
            SeriesData d = s.dataAt(i);
            if (d != null && !d.point.layout.isVisible())
                writeLegendException(i);
        }
        writeShortRecord((short) 4165, group);
        writeEnd();

        // The data labels link to the series once it is registered: first each point whose label
        // differs from the series' label, then the series' label, which goes to the other points.
        DataLabel label = s.dataRef;
        for (int i = 0; i < s.dataCount(); i++) {
            SeriesData d = s.dataAt(i);
            if (d != null && !sameLabel(d.label, label))
                writeDataLabel(d.label, ival, i);
        }
        if (label.type != 0)
            writeDataLabel(label, ival, -1);
    }

    /** TEXT, POS, FONTX, the point's own text and OBJECTLINK 4; a label of type 0 is deleted. */
    void writeDataLabel(DataLabel label, int ival, int point) throws Exception {
        int flags = label.type == 4 ? 0x800 : label.type == 2 ? 0x1000 : label.type == 1 ? 0x4
                : label.type == 3 ? (pageFlag ? 0x4000 : 0) : label.type == 5 ? 0x2000 : label.type == 0 ? 0x40 : 0;
        writeText(label.textFormat, ((ChartContainer) label).textStyle.getColor(), label.layout,
                flags | (label.layout.isManual() ? 0 : 0x80) | ((label.textFormat.getOrientation() & 3) << 8), label.position, label.textFormat.getRotation());
        writePos(label.layout);
        if (label.font != null)
            writeFont(label.font);
        if (point >= 0 && !label.isAutoText())
            writeSeriesText(label.getText());
        begin(4135);
        shorts(4, ival, point);
        writer.endRecord();
    }

    static boolean sameLabel(DataLabel a, DataLabel b) {
        return a.type == b.type && a.position == b.position && a.isAutoText() && b.isAutoText()
                && a.font == b.font && a.textFormat.isEqualTo(b.textFormat)
                && ((ChartContainer) a).textStyle.getColor() == ((ChartContainer) b).textStyle.getColor()
                && a.layout.getOffset().x == b.layout.getOffset().x && a.layout.getOffset().y == b.layout.getOffset().y;
    }

    /**
     * A trend line as a series: its name, a DATAFORMAT that points the parser at the parent series
     * (the trend line takes its format from there), SERPARENT (one-based), SERAUXTREND and whether
     * its legend entry is hidden.
     */
    void writeTrendLine(TrendLine trend, ChartSeries2 parent, int ival) throws Exception {
        begin(4099);
        shorts(1, 1, 0, 0, 1, 0);
        writer.endRecord();
        writeBegin();
        if (!trend.isAutoText())
            writeSeriesText(trend.getText());
        writeDataFormat(-1, ival, parent.getSeriesIndex());
        writeShortRecord((short) 4170, parent.getSeriesIndex() + 1);
        int type = trend.trendType;
        begin(4171);
        shorts(type == -1 ? 0 : type, type == -1 ? 1 : type == 0 ? trend.order : type == 4 ? trend.period : 0);
        writer.writeDouble(trend.intercept);
        shorts(trend.displayEquation ? 1 : 0, trend.displayRSquared ? 1 : 0);
        writer.writeDouble(trend.forwardForecast);
        writer.writeDouble(trend.backForecast);
        writer.endRecord();
        if (!trend.label.layout.isVisible())
            writeLegendException(-1);
        writeEnd();
    }

    void writeDataFormat(int point, int series, int position) throws Exception {
        begin(4102);
        shorts(point, series, position, 0);
        writer.endRecord();
    }

    void writeLegendException(int point) throws Exception {
        begin(4163);
        shorts(point, 1);
        writer.endRecord();
    }

    void writeSeriesText(String text) throws Exception {
        begin(4109);
        shorts(0, text.length());
        writeChars(text);
        writer.endRecord();
    }

    static boolean sameLine(LineStyle a, LineStyle b) {
        return a.getPattern() == b.getPattern() && a.getColor() == b.getColor() && a.getWeight() == b.getWeight()
                && a.isAutomatic() == b.isAutomatic();
    }

    // ------------------------------------------------------------------ axes and groups

    void writeAxisGroup(int a, boolean manualPlot) throws Exception {
        begin(4161);
        writer.writeShort((short) a);
        BoundsRect r = a == 0 ? plot.paintOptions : new BoundsRect();
        writeRect(r);
        writer.endRecord();
        writeBegin();
        if (a == 0 && manualPlot)
            writePos(plot.layout);
        if (a == 0)
            writeAxis(0, plot.primaryGroup);
        writeAxis(1, plot.getAxisGroup(a));
        if (a == 0) {
            writeAxis(2, plot.secondaryGroup);
            writeTitle(3, plot.primaryGroup.title, chart.xAxisRef);
            writeTitle(7, plot.secondaryGroup.title, chart.yAxisRef);
        }
        if (plot.getAxisGroup(a) != null)
            writeTitle(2, plot.getAxisGroup(a).title, a < chart.seriesValueRefs.getSize() ? chart.getSlotFor(a) : null);
        if (a == 0) {
            begin(4149);
            writer.endRecord();
            writeFrame(plot.formats);
        }
    }

    void writeAxis(int id, ChartAxis axis) throws Exception {
        if (axis == null)
            return;
        begin(4125);
        writer.writeShort((short) id);
        writer.writeZeros(16);
        if (id == 1 && !legacyFormat)
            shorts(((com.f1j.chart.AxisGroup) axis).placement, axis.isSet() ? 0 : 1);
        writer.endRecord();
        writeBegin();

        ChartElement2 values = axis.values;
        if (values instanceof LinearAxisScale) {
            LinearAxisScale l = (LinearAxisScale) values;
            begin(4127);
            writer.writeDouble(l.min);
            writer.writeDouble(l.max);
            writer.writeDouble(l.majorStep);
            writer.writeDouble(l.minorStep);
            writer.writeDouble(values.baseValue);
            writer.writeShort((short) ((l.autoMin ? 1 : 0) | (l.autoMax ? 2 : 0) | (l.autoMajor ? 4 : 0)
                    | (l.autoMinor ? 8 : 0) | (values.autoBase ? 0x10 : 0) | (l.logarithmic ? 0x20 : 0)
                    | (values.highlighted ? 0x40 : 0) | (values.crossesAtMax ? 0x80 : 0)));
            writer.endRecord();
        } else if (values instanceof DivisionScale) {
            DivisionScale d = (DivisionScale) values;
            begin(4128);
            shorts((int) values.baseValue, d.divisions, d.subdivisions,
                    (axis.isCrossBetween() ? 1 : 0) | (values.crossesAtMax ? 2 : 0) | (values.highlighted ? 4 : 0));
            writer.endRecord();
            if (values instanceof DateScale && pageFlag)
                writeDateAxis((DateScale) values);
            if (values instanceof ManualDivisionScale && axis.getTypeCode() == 0) {
                begin(2134);
                shorts(0, 0, 0, 0, d.autoDivisions ? 1 : 0);
                writer.endRecord();
            }
        }

        // TICK: marks, label position and color, text flags and angle.
        ChartAxisData text = axis.textProps;
        int color = text.getSourceIndex();
        TextFormat style = text.textStyle;
        begin(4126);
        shorts(axis.xAxis.type, axis.yAxis.type, axis.xAxis.format, 1);
        writeRgb(color);
        writer.writeZeros(16);
        writer.writeShort((short) ((color == 0 ? 1 : 0) | (isAutoText(style) ? 0x20 : 0)
                | ((style.getOrientation() & 3) << 2) | ((style.getReadingOrder() & 3) << 6)));
        if (pageFlag)
            shorts(color, angleCode(style.getRotation()));
        if (!legacyFormat) {
            writer.writeInt(axis.xAxis.index);
            writer.writeInt(axis.yAxis.index);
        }
        writer.endRecord();

        if (!text.valueFormatLinked && text.numberFormat != null) {
            int index = formatIndex(text.numberFormat);
            if (index >= 0)
                writeShortRecord((short) 4174, index);
        }
        writeFont(text.getTextObj());
        writeAxisLine(0, axis, axis.isSet() ? 0 : 8);
        if (axis.labelFormat.isSet())
            writeAxisLine(1, axis.labelFormat, 0);
        if (axis.titleFormat.isSet())
            writeAxisLine(2, axis.titleFormat, 0);
        writeEnd();
    }

    void writeDateAxis(DateScale d) throws Exception {
        int unit = d.unit;
        if (legacyFormat)
            unit = unit == 3 ? 0 : unit == 5 ? 1 : unit == 7 ? 2 : unit;
        begin(4194);
        writeDateValue(d.minimum, unit);
        writeDateValue(d.maximum, unit);
        shorts(d.divisions, 0, d.subdivisions, 0, unit);
        writeDateValue(d.baseValue, 0);
        writer.writeShort((short) (0x10 | (d.autoBase ? 0x40 : 0) | (d.automatic ? 0x0f : 0)));
        if (!legacyFormat)
            writer.writeInt(d.axisOffset);
        writer.endRecord();
    }

    /** Legacy streams keep a date bound as a count of months (unit 1) or years (unit 2). */
    void writeDateValue(double value, int unit) throws Exception {
        if (!legacyFormat) {
            writer.writeDouble(value);
            return;
        }
        if (unit == 1 || unit == 2) {
            DateTime t = new DateTime(value);
            value = unit == 1 ? (t.m_nYear - 1900) * 12 + t.m_nMonth - 1 : t.m_nYear - 1900;
        }
        writer.writeShort((short) value);
    }

    void writeAxisLine(int id, ChartFormatBase target, int flags) throws Exception {
        writeShortRecord((short) 4129, id);
        PaintFormat f = target.format;
        writeLine(f.getPattern(), f.getColor(), f.getWeight(), f.isAuto(), flags);
    }

    void writeChartGroup(int g, int type, boolean first) throws Exception {
        begin(4116);
        writer.writeZeros(16);
        shorts(plot.smoothed ? 1 : 0, g);
        writer.endRecord();
        writeBegin();
        switch (type) {
            case 0:
            case 4:
                begin(4119);
                shorts(plot.overlap, plot.gapWidth,
                        (type == 4 ? 1 : 0) | (plot.stacked ? 2 : 0) | (plot.secondaryAxis ? 4 : 0));
                break;
            case 1:
                begin(4120);
                shorts((plot.stacked ? 1 : 0) | (plot.secondaryAxis ? 2 : 0));
                break;
            case 6:
            case 7:
                begin(4121);
                shorts(plot.startOffset, type == 7 ? plot.donutHole : 0);
                if (pageFlag)
                    shorts(legacyFormat ? (plot.stateD.isSet() ? 2 : 0) : (plot.pieOption ? 4 : 0));
                break;
            case 8:
            case 9:
                begin(4123);
                if (pageFlag)
                    shorts(plot.scale, 0, type == 9 ? 1 : 0);
                break;
            default:
                begin(4122);
                shorts((plot.stacked ? 1 : 0) | (plot.secondaryAxis ? 2 : 0));
                if (!legacyFormat)
                    shorts(type);
                break;
        }
        writer.endRecord();

        if (first) {
            // Chart-wide parts: the 3-D view, drop and series lines, the up and down bars (the
            // plot's horizontal flag) and the legend (the model's data table series).
            if (!plot.attributes.defaultRounded) {
                com.f1j.chart.ChartAttributes v = plot.attributes;
                begin(4154);
                shorts(v.defaultGap, v.defaultSpacing, v.defaultPadding, v.defaultSize, v.defaultMaxSize,
                        v.defaultMinSize, (v.defaultShowGrid ? 1 : 0) | (v.defaultBold ? 2 : 0)
                        | (v.defaultVisible ? 4 : 0) | (v.defaultAutoFit ? 0x20 : 0));
                writer.endRecord();
            }
            ChartFormatBase[] lines = { plot.stateC, plot.stateB, plot.stateA, plot.stateD };
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].isSet() && (i != 3 || !legacyFormat)) {
                    writeShortRecord((short) 4124, i);
                    PaintFormat f = lines[i].format;
                    writeLine(f.getPattern(), f.getColor(), f.getWeight(), f.isAuto(), 0);
                }
            }
            if (plot.horizontal) {
                ChartContainer[] bars = { plot.optionsA, plot.optionsB };
                for (int i = 0; i < 2; i++) {
                    writeShortRecord((short) 4157, plot.gapWidth);
                    writeLine(bars[i].line, 0);
                    writeArea(bars[i].fill, false);
                }
            }
            ChartSeries legend = model.dataTable;
            if (legend.enabled) {
                begin(4117);
                writeRect(legend.layout);
                shorts(legend.type, 1, legend.labelsVisible ? 0x10 : 0);
                writer.endRecord();
                // POS: the legend's size in points.
                begin(4175);
                shorts(5, 2);
                writeRect(new BoundsRect(0, 0, legend.format.width / 20, legend.format.height / 20));
                writer.endRecord();
                writeText(legend.textStyle, legend.getSourceIndex(), legend.layout, 0, 0, 0);
                writeFont(legend.getTextObj());
                writeFrame(legend);
            }
        }
        writeEnd();
    }

    // ------------------------------------------------------------------ text

    /** A title: its text box, offset, font and text or range, linked by OBJECTLINK. */
    void writeTitle(int type, ChartAxisData title, GRChart.SeriesSlot range) throws Exception {
        if (!title.isShown())
            return;
        writeText(title.textStyle, ((ChartContainer) title).textStyle.getColor(), title.layout, 0, 0,
                title.textStyle.getRotation());
        writePos(title.layout);
        if (title.font != null)
            writeFont(title.font);
        if (range != null && range.hasFormula())
            writeRange(0, range.formula, 0, formatIndex(title.numberFormat));
        else if (range != null && range.getValueText().length() > 0)
            writeSeriesText(range.getValueText());
        begin(4135);
        shorts(type, 0, 0);
        writer.endRecord();
    }

    /** TEXT: alignment, color, box, flags and, in page streams, color index, placement and angle. */
    void writeText(TextFormat format, int color, BoundsRect box, int flags, int placement, int angle) throws Exception {
        int h = format.getHorizontalAlignment();
        begin(4133);
        shorts(h == 5 ? 4 : h, format.getVerticalAlignment() + 1, 1);
        writeRgb(color);
        writeRect(box);
        writer.writeShort((short) (flags | (color == 0 ? 1 : 0)));
        if (pageFlag)
            shorts(color, placement, angleCode(angle));
        writer.endRecord();
    }

    /** POS: the offset of a text box from its automatic place, or the plot's rectangle. */
    void writePos(com.f1j.chart.ChartLayout layout) throws Exception {
        begin(4175);
        shorts(2, 2);
        if (layout == plot.layout) {
            writeRect(layout);
        } else {
            writer.writeInt(layout.getOffset().x);
            writer.writeInt(layout.getOffset().y);
            writer.writeInt(0);
            writer.writeInt(0);
        }
        writer.endRecord();
    }

    void writeFont(Font2 font) throws Exception {
        int index = font == null ? -1 : book.getFontList().find(font);
        if (index >= 0)
            writeShortRecord((short) 4134, index);
    }

    int formatIndex(FormatSpec format) {
        for (int i = book.getValueFormatCount(); format != null && i-- > 0;) {
            if (book.getValueFormat(i) == format)
                return i;
        }
        return 0;
    }

    /** Text with an option byte when the stream carries one, else one byte a char. */
    void writeChars(String text) throws Exception {
        if (pageFlag) {
            writer.encodeStringLimited(text, 32767);
            writer.writeByte((byte) (writer.wideText ? 1 : 0));
            writer.write(writer.buffer, 0, writer.bufferLength);
            writer.pendingText = null;
        } else {
            for (int i = 0; i < text.length(); i++)
                writer.writeByte((byte) text.charAt(i));
        }
    }

    /**
     * BRAI: a series, title or data range. BIFF8 streams refer to a formula by its key in the
     * book's formula table (DataWriter.writeFormulaIndex).
     */
    void writeRange(int id, CachedRange range, int flags, int format) throws Exception {
        begin(4177);
        shorts(id, range == null ? 1 : 2, flags, format);
        if (writer.isBiff8Flag) {
            writer.writeFormulaIndex(range);
        } else {
            int length = range == null ? 0 : writer.compileFormula(range, 0, 0, 0);
            writer.writeShort((short) length);
            writer.writeFormulaBytes();
        }
        writer.endRecord();
    }

    // ------------------------------------------------------------------ formats

    /** FRAME with the part's border and fill. */
    void writeFrame(ChartContainer frame) throws Exception {
        begin(4146);
        shorts(frame.shadow ? 4 : 0, 0);
        writer.endRecord();
        writeLine(frame.line, 0);
        writeArea(frame.fill, false);
    }

    void writeLine(LineStyle line, int flags) throws Exception {
        writeLine(line.getPattern(), line.getColor(), line.getWeight(), line.isAutomatic(), flags);
    }

    void writeLine(int pattern, int color, int weight, boolean auto, int flags) throws Exception {
        if (legacyFormat) {
            pattern = pattern == 1 ? 0 : pattern == 4 ? 1 : pattern == 2 ? 2 : pattern == 5 ? 3
                    : pattern == 9 ? 4 : pattern == 255 ? 5 : pattern;
            weight = weight == 0 ? -1 : weight == 15 ? 0 : weight == 30 ? 1 : weight == 45 ? 2 : weight;
        }
        begin(4103);
        writeRgb(color);
        shorts(pattern, weight, (auto ? 1 : 0) | flags);
        if (pageFlag)
            shorts(color);
        writer.endRecord();
    }

    void writeArea(ClipHelper fill, boolean invertNegative) throws Exception {
        int pattern = fill.getPattern();
        int fore = fill.getForeground();
        int back = fill.getBackground();
        // Legacy streams swap the two colors of a reference fill on reading.
        if (legacyFormat && ClipHelper.isRefType(pattern)) {
            fore = fill.getBackground();
            back = fill.getForeground();
        }
        begin(4106);
        writeRgb(fore);
        writeRgb(back);
        shorts(pattern, (fill.isAutomatic() ? 1 : 0) | (invertNegative ? 2 : 0));
        if (pageFlag) {
            shorts(fore, back);
            if (!legacyFormat && ClipHelper.isOperatorType(pattern)) {
                String name = fill.getTextureName() == null ? "" : fill.getTextureName();
                writer.writeShort((short) name.length());
                writeChars(name);
            }
        }
        writer.endRecord();
    }

    /** MARKERFORMAT: line color, fill color, style, flags; bits 4 and 5 mark a missing color. */
    void writeMarker(Marker marker) throws Exception {
        begin(4105);
        writeRgb(marker.backgroundIndex);
        writeRgb(marker.foregroundIndex);
        shorts(marker.style, (marker.auto ? 1 : 0) | (marker.foregroundIndex == -1 ? 0x10 : 0)
                | (marker.backgroundIndex == -1 ? 0x20 : 0));
        if (pageFlag) {
            shorts(marker.backgroundIndex, marker.foregroundIndex);
            writer.writeInt(marker.size);
        }
        writer.endRecord();
    }

    // ------------------------------------------------------------------ fields

    /** The palette color as red, green, blue and a pad byte. */
    void writeRgb(int index) throws Exception {
        int rgb = book.getPalette().getColor(index);
        writer.writeByte((byte) (rgb >> 16));
        writer.writeByte((byte) (rgb >> 8));
        writer.writeByte((byte) rgb);
        writer.writeByte((byte) 0);
    }

    void writeRect(BoundsRect r) throws Exception {
        writer.writeInt(r.left);
        writer.writeInt(r.top);
        writer.writeInt(r.width);
        writer.writeInt(r.height);
    }

    /** The stored angle: 91 (stacked) as 0xff, negative angles as 90 minus the angle. */
    static int angleCode(int angle) {
        return angle == 91 ? 0xff : angle < 0 ? 90 - angle : angle;
    }

    /** Whether auto text is on; the format keeps the flag to itself, so it is compared. */
    static boolean isAutoText(TextFormat format) {
        TextFormat auto = new TextFormat();
        auto.copyFrom(format);
        auto.setAutoText(true);
        return auto.isEqualTo(format);
    }

    void shorts(int... values) throws Exception {
        for (int v : values)
            writer.writeShort((short) v);
    }

    void begin(int id) {
        writer.beginRecord((short) id);
    }

    void writeBegin() throws Exception {
        begin(4147);
        writer.endRecord();
    }

    void writeEnd() throws Exception {
        begin(4148);
        writer.endRecord();
    }

    private void writeShortRecord(short id, int value) throws Exception {
        writer.beginRecord(id);
        writer.writeShort((short) value);
        writer.endRecord();
    }

    private void writeDouble(short id, double value) throws Exception {
        writer.beginRecord(id);
        writer.writeDouble(value);
        writer.endRecord();
    }
}
