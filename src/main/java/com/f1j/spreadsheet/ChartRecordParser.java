/*
 * Turns a stream of chart records into the chart model held by the loader base, reading each
 * record's fields through the binary reader and writing them to the plot, axes, legend, labels and
 * series. parseRecords runs one loop that keeps a set of current targets: records such as
 * DATAFORMAT, AXIS, LEGEND, TEXT, FRAME and AXISLINEFORMAT choose where the next LINEFORMAT,
 * AREAFORMAT, MARKERFORMAT, FONTX or POS record writes, and END clears most of them. Series arrive
 * as SeriesGroup objects that register into a shared list. Group defaults, chart types and label
 * links are later matched against that list by group or series index. Two flags taken from the
 * stream in the constructor decide which optional fields a record carries and how legacy codes,
 * angles and dates are converted.
 */
package com.f1j.spreadsheet;

import com.f1j.chart.ChartContainer;
import com.f1j.chart.ChartLayout;
import com.f1j.chart.ChartSeries;
import com.f1j.chart.ChartFormatBase;
import com.f1j.chart.ChartModelImpl;
import com.f1j.chart.ChartAxisData;
import com.f1j.chart.ChartElement2;
import com.f1j.chart.AxisGroup;
import com.f1j.chart.ChartAttributes;
import com.f1j.chart.ChartAxis;
import com.f1j.chart.ChartSeries2;
import com.f1j.chart.DataLabel;
import com.f1j.chart.Marker;
import com.f1j.chart.PointBase;
import com.f1j.chart.ChartDefaults;
import com.f1j.chart.SeriesData;
import com.f1j.chart.LinearAxisScale;
import com.f1j.chart.ManualDivisionScale;
import com.f1j.chart.DivisionScale;
import com.f1j.chart.DateScale;
import com.f1j.chart.TrendLine;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.LineStyle;
import com.f1j.paint.ChartState;
import com.f1j.paint.TextFormat;
import com.f1j.paint.TextStyle;
import com.calnodor.util.Array;
import com.calnodor.util.DateTime;
import com.calnodor.util.Obj;

/**
 * Reads one chart substream. The reader must be a BinaryStream, because the parser casts it to
 * reach the buffer, position, record id, version flags and the book's fonts and formats.
 */
class ChartRecordParser extends ChartLoaderBase {
  BinaryReader reader;
  /**
   * SeriesGroup objects in the order their SERTOCRT record registered them; only groups with a
   * series set are added, and the series-wide defaults, chart types and findSeries all walk this
   * list.
   */
  Array groups;
  /**
   * Type of the first chart-type record seen, or -1 before any; applyChartType compares later
   * types against it.
   */
  short chartType;

  /**
   * Both format flags are fixed here for the whole parse: pageFlag copies the stream's isBiff5Flag
   * and decides whether records carry extra color indexes, sizes and angles.
   */
  ChartRecordParser(final GRChart chart, final BinaryReader reader, final boolean isPrinting) {
    super(chart, isPrinting);
    this.reader = reader;
    pageFlag = ((BinaryStream) this.reader).isBiff5Flag;
    // Stream versions 4 and 11 count as the legacy layout; with it set, the map* helpers and
    // convertDate translate values, and several records read shorter or different fields.
    legacyFormat = ((BinaryStream) this.reader).version == 4 || ((BinaryStream) this.reader).version == 11;
    groups = new Array();
    chartType = -1;
  }

  /** A line that passes what LINEFORMAT sets on to the line format of a chart format. */
  static class FormatLine extends LineStyle {
    final ChartFormatBase target;

    FormatLine(final ChartFormatBase target) {
      this.target = target;
    }

    /**
     * Writes the values both into this line and into the target's own line format, so a LINEFORMAT
     * record that formats a FormatLine also formats the chart object it wraps.
     */
    public void set(final int pattern, final int color, final int weight, final boolean automatic) {
      super.set(pattern, color, weight, automatic);
      target.format.set(pattern, color, weight, automatic);
    }

    /**
     * Rebuilds the target's format from its current pattern, color and weight with only the
     * automatic flag changed, so an automatic line keeps the styling the target already had.
     */
    public void setAutomatic(final boolean automatic) {
      super.setAutomatic(automatic);
      target.format.set(target.format.getPattern(), target.format.getColor(), target.format.getWeight(), automatic);
    }
  }

  /** The text style with another color, keeping its mode and angle. Color 0 is automatic. */
  static TextStyle withColor(final TextStyle style, final int color) {
    // The first constructor argument is 0 for a hidden style and 1 otherwise; passing color 0, as
    // TEXT does for automatic text color, also sets the automatic flag.
    return new TextStyle(style.isHidden() ? 0 : 1, color, style.getAngle(), color == 0);
  }

  int packPair(final int hi, final int lo) {
    return BinaryReader.combine(hi, lo);
  }

  /**
   * Translates a legacy line pattern code; outside legacy mode, and for codes the switch does not
   * list, the code comes back unchanged. For example legacy 3 becomes 5, and 0, 6, 7 and 8 all
   * become 1.
   */
  int mapCode(final int code) {
    if (legacyFormat) {
      switch (code) {
        case 0:
        case 6:
        case 7:
        case 8:
          return 1;
        case 1:
          return 4;
        case 2:
          return 2;
        case 3:
          return 5;
        case 4:
          return 9;
        case 5:
          return 255;
      }
    }
    return code;
  }

  /**
   * Translates a legacy line weight: -1, 0, 1 and 2 become 0, 15, 30 and 45; other values, and
   * every value outside legacy mode, pass through. LINEFORMAT uses it for the weight field.
   */
  int mapAngle(final int angle) {
    if (legacyFormat) {
      switch (angle) {
        case -1:
          return 0;
        case 0:
          return 15;
        case 1:
          return 30;
        case 2:
          return 45;
      }
    }
    return angle;
  }

  /**
   * Maps a stored label angle: 0xff becomes 91, values up to 90 stay as they are, and values above
   * 90 turn negative, so 135 gives 90 - 135 = -45.
   */
  int mapIndex(final int index) {
    if (index == 0xff) {
      return 91;
    } else if (index > 90) {
      return 90 - index;
    } else {
      return index;
    }
  }

  /**
   * Translates a legacy date unit code for AXCEXT: 0, 1 and 2 become 3, 5 and 7; anything else, or
   * any code when not legacy, is returned as read.
   */
  short mapShortCode(final short code) {
    if (legacyFormat) {
      switch (code) {
        case 0:
          return 3;
        case 1:
          return 5;
        case 2:
          return 7;
      }
    }
    return code;
  }

  /**
   * In legacy mode an axis bound counted in months (type 1) or years (type 2) is turned into the
   * number DateTime produces for that date; type 0 and non-legacy values are returned untouched.
   */
  double convertDate(double value, final short type) {
    if (legacyFormat) {
      switch (type) {
        case 1:
          final DateTime t1 = new DateTime();
          // The first argument is the month within the year plus one and the third the year offset
          // from 1900; a value of 25 gives 25 % 12 + 1 = 2 and 25 / 12 + 1900 = 1902.
          t1.setDate(((int) (value % 12)) + 1, 1, ((int) (value / 12)) + 1900);
          t1.dateToNumber();
          value = t1.m_nNumber;
          break;
        case 2:
          final DateTime t2 = new DateTime();
          t2.setDate(1, 1, (int) (value + 1900));
          t2.dateToNumber();
          value = t2.m_nNumber;
          break;
      }
    }
    return value;
  }

  /**
   * Treats the int as an unsigned 32-bit fixed-point number with 16 fraction bits; 0x00018000
   * gives 98304 / 65536 = 1.5, and -1 gives 4294967295 / 65536, just under 65536, rather than a
   * negative value.
   */
  double unsignedToDouble(final int value) {
    return (value & 0xffffffffL) / 65536.0;
  }

  // Reads a 24-bit color value stored in a 4-byte field.
  int read24() throws Exception {
    final byte[] value = ((BinaryStream) reader).buffer;
    final int offset = ((BinaryStream) reader).pos;
    reader.ensureAvailable(4);
    // Takes the first three bytes high to low, so bytes 0x12, 0x34, 0x56 give 0x123456; the fourth
    // byte is not used.
    final int i =
        ((value[offset] & 0xff) << 16)
            | ((value[offset + 1] & 0xff) << 8)
            | (value[offset + 2] & 0xff);
    ((BinaryStream) reader).pos += 4;
    return i;
  }

  /**
   * Reads a nested record id and handles only id 7, which fills a new bounds record from two ints,
   * two doubles, an enabled bit and a length-prefixed string; other ids are left unread.
   */
  private void readFrame() throws Exception {
    final int recordId = reader.readShort();

    switch (recordId) {
      case 7:
        BoundsRecord bndRec;

        bndRec = grChart.createBounds();
        bndRec.left = reader.readInt();
        bndRec.top = reader.readInt();
        bndRec.width = reader.readDouble();
        bndRec.height = reader.readDouble();
        bndRec.enabled = (reader.readShort() & 1) != 0;
        final int len = reader.readShort();
        bndRec.setText(reader.readStringOfLength(len));
        break;
      default:
        break;
    } // switch
  }

  /**
   * Reads records until EOF, or until DIMENSIONS in an embedded chart. The locals are the current
   * targets: DATAFORMAT chooses among point mode (isComplexSeries), whole-series mode (chart) and
   * default mode (series), and the format records that follow write to the chosen clipping, line
   * and marker. In point mode the formatting only marks the group so defaults skip it; in series
   * mode it is copied to the series and its points; in default mode it goes to every registered
   * group whose groupId equals xInd that has not been formatted yet.
   */
  @SuppressWarnings({"unused", "unchecked"})
  void parseRecords() throws Exception {
    int opcode;

    DrawingShape drawing = null;
    Array seriesData = new Array();
    DataLabel label = null;
    SeriesData point = null;
    ChartAxis axis = null;
    ChartContainer frame = null;
    ChartContainer dropBar = null;
    ChartAxisData textObject = null;
    ChartSeries legend = null;
    PointBase legendPoint = null;
    ClipHelper currentClipping = null;
    Marker marker = null;
    ChartLayout layout = null;
    LineStyle line = null;
    SeriesGroup lfGroupData = null;
    CachedRange imageRange = null;
    String pendingText = null;
    short xInd = 0;
    short axisIndex = 0;
    boolean isComplexSeries = false;
    boolean chart = false;
    boolean series = false;

    int autoTitle = 0;
    int mode = 1;
    boolean autoText = false;
    int skip = 0;
    int level = 0;

    for (; ; ) {
      // Each pass reads one record header; the record id below picks the handler and every handler
      // reads only the fields it needs from that record.
      reader.readRecordHeader();
      opcode = ((BinaryStream) reader).recordId;

      switch (opcode) {
        case 10: // EOF
          return;
        case 38: // LEFTMARGIN
          // The four margin records write straight into the model's format settings with no
          // dependence on the current targets.
          model.formats.leftMargin = reader.readDouble();
          break;
        case 39: // RIGHTMARGIN
          model.formats.rightMargin = reader.readDouble();
          break;
        case 40: // TOPMARGIN
          model.formats.topMargin = reader.readDouble();
          break;
        case 41: // BOTTOMMARGIN
          model.formats.bottomMargin = reader.readDouble();
          break;
        case 51: // PRINTSIZE
          model.formats.style = reader.readShort();
          break;
        case 131: // HCENTER
          model.formats.horizontallyCentered = reader.readBool();
          break;
        case 132: // VCENTER
          model.formats.verticallyCentered = reader.readBool();
          break;
        // All fields are read before the flag test so the read order always follows the record,
        // even when the printer values are then dropped.
        case 161: { // SETUP
          final ChartState pb = model.pageSetup;
          final short paperSize = reader.readShort();
          final short scale = reader.readShort();
          pb.firstPageNumber = reader.readUShort();
          pb.fitWidth = reader.readUShort();
          pb.fitHeight = reader.readUShort();
          final int setupFlags = reader.readUShort();
          final short resolution = reader.readShort();
          final short verticalResolution = reader.readShort();
          pb.headerMargin = reader.readDouble();
          pb.footerMargin = reader.readDouble();
          final int copies = reader.readUShort();

          // When bit 2 is set only the page number, fit sizes, header and footer margins and this
          // flag are kept; paper size, scale, orientation, color, resolution, copies and
          // first-page mode are ignored.
          pb.noPrinterSettings = (setupFlags & 0x0004) != 0;
          if (!pb.noPrinterSettings) {
            model.formats.paperSize = paperSize;
            model.formats.scale = scale;
            pb.leftToRight = (setupFlags & 0x0001) != 0;
            // Landscape is taken from bit 1 being clear, and autoFirstPage from bit 7 being clear,
            // so flags 0x0000 give landscape with an automatic first page.
            model.formats.landscape = (setupFlags & 0x0002) == 0;
            model.formats.noColor = (setupFlags & 0x0008) != 0;
            pb.resolution = resolution;
            pb.verticalResolution = verticalResolution;
            pb.copies = copies;
            pb.autoFirstPage = (setupFlags & 0x0080) == 0;
          }
          break;
        }
        case 512: // DIMENSIONS
          // An embedded chart ends its parse here, leaving any later records in the stream unread.
          if (embedded) {
            return;
          }
          break;
        case 2134: // CATLAB
          // Applies only to an axis whose type code is 0; the first four shorts are skipped and
          // bit 0 of the fifth becomes the division scale's autoDivisions.
          if (axis != null && (axis.getTypeCode() == 0)) {
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            final boolean skipValX = (reader.readShort() & 0x0001) != 0;
            ((DivisionScale) axis.values).autoDivisions = skipValX;
          }
          break;
        case 4098: { // CHART
          // The first two fixed-point values are read only to move past them; only the width and
          // height are used.
          unsignedToDouble(reader.readInt());
          unsignedToDouble(reader.readInt());

          final double w07 = unsignedToDouble(reader.readInt());
          final double w08 = unsignedToDouble(reader.readInt());

          // The size is the fixed-point value times 20, truncated; a width of 0x00640000 is 100.0
          // and gives 2000.
          model.getBounds().setSize((int) (w07 * 20), (int) (w08 * 20));

          // Makes the chart's axes container the frame target, so a FRAME record that follows
          // formats it.
          if (pageFlag || embedded) {
            frame = model.axes;
          }
          break;
        }
        case 4099: // SERIES
          // A new SeriesGroup collects what follows for this series until SERTOCRT registers it or
          // END closes the series level.
          lfGroupData = new SeriesGroup();
          break;
        case 4102: { // DATAFORMAT
          // The three mode flags are cleared first, so a DATAFORMAT that matches none of the
          // branches leaves no mode set and later format records only reach an axis target, if
          // any.
          series = false;
          chart = false;
          isComplexSeries = false;

          final short ikey = reader.readShort(); // point index
          final short ival = reader.readShort(); // series index
          final short parent = reader.readShort(); // group index
          final boolean fInvert = (reader.readShort() & 1) != 0;

          // Group index -3 outside a series starts default formatting: fresh clipping, line and
          // marker objects collect the values, which are then handed to the groups. Inside a
          // series it selects nothing.
          if (parent == -3) {
            series = lfGroupData == null;
            if (series) {
              currentClipping = new ClipHelper();
              line = new LineStyle();
              marker = new Marker();
            }
            break;
          }
          if (lfGroupData != null) {
            // A point index of 0 or more formats one point directly through its own fill, line and
            // marker objects.
            if (ikey >= 0) {
              isComplexSeries = true;
              point = lfGroupData.series.dataAt(ikey);
              currentClipping = point.container.fill;
              line = point.container.line;
              marker = point.marker;
            } else if (ikey == -1) {
              chart = true;
              final ChartSeries2 groupSeries = plot.getSeriesAt(parent);
              lfGroupData.series = groupSeries;
              lfGroupData.seriesIndex = ival;

              currentClipping = groupSeries.pointStore.fill;
              line = groupSeries.pointStore.line;
              marker = groupSeries.layout;
            }
          }
          break;
        }
        case 4103: // LINEFORMAT
          // Without a current line target the record is ignored entirely, its fields unread.
          if (line != null) {
            final int color = read24();
            final int lineStyle = mapCode(reader.readShort());
            final int lineWeight = mapAngle(reader.readShort());
            final short auto = reader.readShort();
            int colorIndex;
            // With pageFlag the color comes from a trailing index field; otherwise the 24-bit
            // color is matched to the nearest entry of the cell map.
            if (pageFlag) {
              colorIndex = packPair(reader.readShort(), 0);
            } else {
              colorIndex = cellMap.getNearestIndex(color, -1);
            }
            // Bit 0 makes the line automatic and leaves its pattern, color and weight untouched;
            // otherwise the mapped values are set.
            if ((auto & 0x0001) != 0) {
              line.setAutomatic(true);
            } else {
              line.set(lineStyle, colorIndex, lineWeight, false);
            }

            // The mode flags decide how far the line spreads: point mode only records that this
            // group has explicit line formatting, so a later default for its group does not
            // overwrite it.
            if (isComplexSeries) {
              lfGroupData.markLineSet();
            } else if (chart) {
              lfGroupData.setLine(line);
            } else if (series) {
              final int count = groups.getSize();

              for (int i = 0; i < count; i++) {
                groupAt(i).applyLine(line, xInd);
              }
            } else if (axis != null) {
              // For an axis the visibility changes only when the line is the FormatLine built for
              // this very axis by AXISLINEFORMAT; bit 3 set hides the axis.
              if (line instanceof FormatLine && ((FormatLine) line).target == axis) {
                axis.setVisible((auto & 0x0008) == 0);
              }
            }
          }
          break;
        case 4105: // MARKERFORMAT
          if (marker != null) {
            int iColor = read24();
            int fillColor = read24();
            final short markerType = reader.readShort();
            final short markerFlags = reader.readShort();

            // The marker size stays 100 unless pageFlag records carry their own size after the two
            // color indexes.
            int size = 100;

            if (pageFlag) {
              iColor = packPair(reader.readShort(), 0);
              fillColor = packPair(reader.readShort(), 1);
              size = reader.readInt();
            } else {
              iColor = cellMap.getNearestIndex(iColor, -1);
              fillColor = cellMap.getNearestIndex(fillColor, -1);
            }
            // Bit 4 replaces the fill color and bit 5 the line color with -1, after the color
            // lookup, so these bits win over any color given in the record.
            if ((markerFlags & 0x0010) != 0) {
              fillColor = -1;
            }
            if ((markerFlags & 0x0020) != 0) {
              iColor = -1;
            }

            marker.set(iColor, fillColor, size, markerType, (markerFlags & 0x0001) != 0);
            if (isComplexSeries) {
              lfGroupData.markMarkerSet();
            } else if (chart) {
              lfGroupData.setMarker(marker);
            } else if (series) {
              final int count = groups.getSize();

              for (int i = 0; i < count; i++) {
                groupAt(i).applyMarker(marker, xInd);
              }
            }
          }
          break;
        case 4106: // AREAFORMAT
          if (currentClipping != null) {
            int iColor = read24();
            int fillColor = read24();
            final short pattern = reader.readShort();
            final short flags = reader.readShort();
            final boolean automatic = (flags & 0x0001) != 0;
            // Bit 1 (invert if negative) is stored as the point's visible or the series' hidden flag.
            final boolean autoColor = (flags & 2) != 0;
            // With pageFlag, a non-legacy record whose pattern is an operator type also carries a
            // pattern name string, read after the two color indexes.
            if (pageFlag) {
              iColor = packPair(reader.readShort(), 1);
              fillColor = packPair(reader.readShort(), 0);
              if (!legacyFormat && ClipHelper.isOperatorType(pattern)) {
                currentClipping.setPatternName(reader.readString());
              }
            } else {
              iColor = cellMap.getNearestIndex(iColor, -1);
              fillColor = cellMap.getNearestIndex(fillColor, -1);
            }
            if (automatic) {
              currentClipping.setAutomatic(true);
            } else {
              currentClipping.set(pattern, iColor, fillColor, false);
            }
            // Legacy records need swapRowCol on the clipping after its values are set, whether
            // they were set automatic or explicit.
            if (legacyFormat) {
              currentClipping.swapRowCol();
            }

            if (isComplexSeries) {
              point.visible = autoColor;
              lfGroupData.markFillSet();
            } else if (chart) {
              lfGroupData.setFill(currentClipping, autoColor);
            } else if (series) {
              final int count = groups.getSize();

              for (int i = 0; i < count; i++) {
                groupAt(i).applyFill(currentClipping, autoColor, xInd);
              }
            }
          }
          break;
        case 4107: { // PIEFORMAT
          final short shapeType = reader.readShort();

          // A point gets the value as its explosion; in series or default mode it goes to the
          // plot's zoom instead.
          if (isComplexSeries) {
            point.explosion = shapeType;
          } else if (chart || series) {
            plot.zoom = shapeType;
          }
          break;
        }
        case 4108: { // ATTACHEDLABEL
          final short jShape = reader.readShort();
          int jcHorizontal = 0;

          // The first bit found in the order 0x1, 0x4, 0x2, 0x10, 0x20 picks the type; 0x0005
          // gives 1 because bit 0 is tested first, 0x0006 gives 4, and no listed bit gives 0.
          if ((jShape & 0x0001) != 0) {
            jcHorizontal = 1;
          } else if ((jShape & 0x0004) != 0) {
            jcHorizontal = 4;
          } else if ((jShape & 0x0002) != 0) {
            jcHorizontal = 2;
          } else if ((jShape & 0x0010) != 0) {
            jcHorizontal = 3;
          } else if ((jShape & 0x0020) != 0) {
            jcHorizontal = 5;
          }

          if (isComplexSeries) {
            lfGroupData.markTypeSet();
          } else if (chart) {
            lfGroupData.setType((short) jcHorizontal);
          } else if (series) {
            final int count = groups.getSize();

            for (int i = 0; i < count; i++) {
              groupAt(i).applyType((short) jcHorizontal, xInd);
            }
          }
          break;
        }
        case 4109: { // SERIESTEXT
          // The first two bytes are skipped; a character count then gives the length of the title
          // string.
          reader.skipBytes(2);
          final int charCount = reader.readShort();
          final String title = reader.readStringOfLength(charCount);
          // Outside a series the text is held in pendingText for the next OBJECTLINK, which uses
          // it as a title or label text and then clears it.
          if (lfGroupData != null) {
            lfGroupData.setName(title);
          } else {
            pendingText = title;
          }
          break;
        }
        case 4116: { // CHARTFORMAT
          // Skips 16 bytes of position data; bit 0 of the next short sets smoothing and the last
          // short becomes xInd, the group number that later chart-type records and default
          // formatting match against groupId.
          reader.skipBytes(16);
          final short flag = reader.readShort();
          plot.smoothed = (flag & 1) != 0;
          xInd = reader.readShort();
          break;
        }
        case 4117: // LEGEND
          // Skipped while skip is set by DAT, so a legend record inside a data table block does
          // not take over the chart's legend; END clears skip.
          if (skip == 0) {
            // The legend becomes the target of the following FRAME, TEXT, FONTX and POS records,
            // the last through its layout.
            legend = model.dataTable;
            frame = legend;
            layout = ((ChartAxisData) legend).layout;
            legend.enabled = true;
            final int x1 = reader.readInt();
            final int y1 = reader.readInt();
            final int x2 = reader.readInt();
            final int y2 = reader.readInt();
            final short state = reader.readShort();
            final short keepState = reader.readShort();
            final short flag = reader.readShort();
            final boolean clipState = (flag & 0x0001) != 0;
            final boolean roundCorner = (flag & 0x0002) != 0;
            final boolean noLimit = (flag & 0x0004) != 0;
            final boolean copyState = (flag & 0x0008) != 0;
            final boolean invertedRender = (flag & 0x0010) != 0;

            // Of the decoded flags only bit 4 is stored, as labelsVisible; the legend type comes
            // from the first short after the bounds.
            legend.type = state;
            legend.labelsVisible = invertedRender;
            layout.setBounds(x1, y1, x2, y2);
          }
          break;
        case 4119: { // BAR
          plot.overlap = reader.readShort();
          plot.gapWidth = reader.readShort();
          final short flag = reader.readShort();
          // Bit 0 picks type 4 over type 0; the type reaches the model and every registered group
          // with groupId equal to xInd.
          applyChartType(
              (flag & 0x0001) != 0 ? (short) 4 : (short) 0,
              xInd,
              axisIndex);
          plot.stacked = (flag & 0x0002) != 0;
          plot.secondaryAxis = (flag & 0x0004) != 0;
          break;
        }
        case 4120: { // LINE
          applyChartType(
              (short) 1,
              xInd,
              axisIndex);
          final short flag = reader.readShort();
          plot.stacked = (flag & 0x0001) != 0;
          plot.secondaryAxis = (flag & 0x0002) != 0;
          break;
        }
        case 4121: { // PIE
          plot.startOffset = reader.readShort();
          final short flag = reader.readShort();

          // A flag of 0 gives type 6; any other value gives type 7 and is kept as the donut hole
          // size.
          if (flag == 0) {
            applyChartType(
                (short) 6,
                xInd,
                axisIndex);
          } else {
            applyChartType(
                (short) 7,
                xInd,
                axisIndex);
            plot.donutHole = flag;
          }

          // Only pageFlag records carry extra pie flags: legacy streams use bit 1 for the
          // visibility of stateD, others use bit 2 for pieOption.
          if (pageFlag) {
            final short pieFlags = reader.readShort();
            if (legacyFormat) {
              plot.stateD.setVisible((pieFlags & 0x0002) != 0);
            } else {
              plot.pieOption = (pieFlags & 0x0004) != 0;
            }
          }
          break;
        }
        case 4122: { // AREA
          final short flag = reader.readShort();
          // In non-legacy streams the chart type is the second short of the record, read while the
          // arguments are evaluated and so before applyChartType runs; legacy streams use type 2.
          applyChartType(
              !legacyFormat ? reader.readShort() : (short) 2,
              xInd,
              axisIndex);
          plot.stacked = (flag & 0x0001) != 0;
          plot.secondaryAxis = (flag & 0x0002) != 0;
          break;
        }
        case 4123: // SCATTER
          // pageFlag records carry a scale and two skipped bytes before flags whose bit 0 picks
          // type 9 over 8; other records always give type 8.
          if (pageFlag) {
            plot.scale = reader.readShort();
            reader.skipBytes(2);
            applyChartType(
                ((reader.readShort() & 0x0001) != 0) ? (short) 9 : (short) 8,
                xInd, axisIndex);
          } else {
            applyChartType((short) 8, xInd,
                axisIndex);
          }
          break;
        case 4124: // CHARTLINE
          // Each code shows one of the plot's line states and wraps it in a FormatLine, so the
          // next LINEFORMAT formats that state. Code 3 in legacy streams and unknown codes leave
          // the current line target as it was.
          switch (reader.readShort()) {
            case 0:
              plot.stateC.setVisible(true);
              line = new FormatLine(plot.stateC);
              break;
            case 1:
              plot.stateB.setVisible(true);
              line = new FormatLine(plot.stateB);
              break;
            case 2:
              plot.stateA.setVisible(true);
              line = new FormatLine(plot.stateA);
              break;
            case 3:
              if (!legacyFormat) {
                plot.stateD.setVisible(true);
                line = new FormatLine(plot.stateD);
              }
              break;
            default:
              break;
          }
          break;
        case 4125: { // AXIS
          final short axisId = reader.readShort();

          // The 16 bytes after the axis id are skipped in every case.
          reader.skipBytes(16);

          if (axisId == 0) {
            // The primary axis is only taken for axis group 0; for other groups axis becomes null
            // and the axis records that follow are ignored until the next AXIS.
            axis = (axisIndex == 0) ? plot.primaryGroup : null;
          } else if (axisId == 1) {
            final AxisGroup group = plot.getAxisGroup(axisIndex);

            // Non-legacy records with exactly four bytes left carry the group's placement and a
            // visibility short, where 0 means visible.
            if (!legacyFormat && (reader.remaining() == 4)) {
              group.placement = reader.readShort();
              group.setVisible(reader.readShort() == 0);
            }
            axis = group;
          } else if (axisId == 2) {
            axis = plot.secondaryGroup;
          }
          break;
        }
        case 4126: // TICK
          // Every read here is done only when an axis is current; without one the record is
          // skipped as a whole.
          if (axis != null) {
            axis.xAxis.type = reader.readShort();
            axis.yAxis.type = reader.readShort();
            axis.xAxis.format = reader.readShort();
            reader.readShort();
            final int scaleText = read24();
            reader.skipBytes(16);

            final short axisFlag = reader.readShort();
            final boolean automaticScale = (axisFlag & 0x0001) != 0;

            int textFormatIndex = 0;

            // With pageFlag the color index is always read to keep the field order, but an
            // automatic scale leaves textFormatIndex at 0, as it does in the other branch.
            if (pageFlag) {
              final short colorIndex = reader.readShort();
              if (!automaticScale) {
                textFormatIndex = packPair(colorIndex, 0);
              }
            } else if (!automaticScale) {
              textFormatIndex = cellMap.getNearestIndex(scaleText, -1);
            }

            axis.textProps.setSourceIndex(textFormatIndex);
            final boolean discretRange = (axisFlag & 0x0020) != 0;
            // Bits 2..4 feed setOrientation and bits 6..7 feed setReadingOrder. For example, flags
            // 0x48 give 2 and 1.
            final int labelSkip = (axisFlag & 0x001c) >> 2;
            final int tickSkip = (axisFlag & 0x00c0) >> 6;

            axis.textProps.textStyle.setAutoText(discretRange);
            axis.textProps.textStyle.setOrientation(labelSkip);
            axis.textProps.textStyle.setReadingOrder(tickSkip);

            if (pageFlag) {
              final int labelAngle = mapIndex(reader.readShort());
              axis.textProps.textStyle.setAngle(labelAngle);
            }

            // Non-legacy records end with two ints stored as the x and y index of the axis.
            if (!legacyFormat) {
              axis.xAxis.index = reader.readInt();
              axis.yAxis.index = reader.readInt();
            }
          }
          break;
        case 4127: // VALUERANGE
          if (axis != null) {
            // setKind(1) runs before the cast, and the cast needs axis.values to be a
            // LinearAxisScale at that point.
            axis.setKind((short) 1);
            final LinearAxisScale lscale = ((LinearAxisScale) axis.values);

            final double min = reader.readDouble();
            final double max = reader.readDouble();
            final double major = reader.readDouble();
            final double minor = reader.readDouble();
            final double cross = reader.readDouble();

            final short flag = reader.readShort();
            lscale.autoMin = (flag & 0x0001) != 0;
            lscale.autoMax = (flag & 0x0002) != 0;
            lscale.autoMajor = (flag & 0x0004) != 0;
            lscale.autoMinor = (flag & 0x0008) != 0;
            ((ChartElement2) lscale).autoBase = (flag & 0x0010) != 0;
            lscale.logarithmic = (flag & 0x0020) != 0;
            ((ChartElement2) lscale).highlighted = (flag & 0x0040) != 0;
            ((ChartElement2) lscale).crossesAtMax = (flag & 0x0080) != 0;

            // Each value is stored only when its auto bit is clear, so flags 0x0003 leave min and
            // max automatic and store the major step, minor step and base value from the record.
            if (!lscale.autoMin) {
              lscale.min = min;
            }
            if (!lscale.autoMax) {
              lscale.max = max;
            }
            if (!lscale.autoMajor) {
              lscale.majorStep = major;
            }
            if (!lscale.autoMinor) {
              lscale.minorStep = minor;
            }
            if (!((ChartElement2) lscale).autoBase) {
              ((ChartElement2) lscale).baseValue = cross;
            }
          }
          break;
        case 4128: // CATSERRANGE
          if (axis != null) {
            final short tickDivisionsLarge = reader.readShort();
            final short tickDivisionsSmall = reader.readShort();
            final short numberOfBands = reader.readShort();
            final short ID = reader.readShort();

            final boolean between = (ID & 0x0001) != 0;
            final boolean reverse = (ID & 0x0002) != 0;
            final boolean zero = (ID & 0x0004) != 0;
            final DivisionScale dscale1 = ((DivisionScale) axis.values);
            ((ChartElement2) dscale1).baseValue = tickDivisionsLarge;
            ((ChartElement2) dscale1).autoBase = false;
            dscale1.divisions = tickDivisionsSmall;
            dscale1.subdivisions = numberOfBands;
            ((ChartElement2) dscale1).crossesAtMax = reverse;
            ((ChartElement2) dscale1).highlighted = zero;
            // Only an axis with type code 0 takes the crossing-between flag from bit 0.
            if ((axis.getTypeCode() == 0)) {
              axis.setCrossBetween(between);
            }
          }
          break;
        case 4129: // AXISLINEFORMAT
          if (axis != null) {
            final short lineStyle = reader.readShort();
            // Codes 0 to 2 wrap the axis itself, its label format or its title format in a
            // FormatLine for the next LINEFORMAT.
            if (lineStyle == 0) {
              line = new FormatLine(axis);
            } else if (lineStyle == 1) {
              line = new FormatLine(axis.labelFormat);
            } else if (lineStyle == 2) {
              line = new FormatLine(axis.titleFormat);
            } else if (lineStyle == 3 && axis.getIndexOfType() == 0) {
              line = plot.formats.line;
              currentClipping = plot.formats.fill;
            }
          }
          break;
        case 4132: { // DEFAULTTEXT
          // Mode 0 lasts until END and stops TEXT from creating data labels and OBJECTLINK type 4
          // from assigning them.
          mode = 0;
          final short groupType = reader.readShort();

          // Group type 2 makes the chart's axes object the text target, so the following TEXT,
          // FONTX and BRAI records write to it instead of to a label.
          if (groupType == 2) {
            textObject = model.axes;
          }
          break;
        }
        case 4133: { // TEXT
          final short textx = reader.readShort();
          final short texty = reader.readShort();
          reader.readShort();
          final int textColor = read24();
          final int x1 = reader.readInt();
          final int y1 = reader.readInt();
          final int x2 = reader.readInt();
          final int y2 = reader.readInt();

          final short h03 = reader.readShort();
          final boolean textAutoColor = (h03 & 0x0001) != 0;
          final boolean showKey = (h03 & 0x0002) != 0;
          final boolean showValue = (h03 & 0x0004) != 0;
          final boolean vertical = (h03 & 0x0008) != 0;
          // autoText is kept outside this record; OBJECTLINK uses it to give a title the model's
          // string 22 when no range or pending text is present.
          autoText = (h03 & 0x0010) != 0;
          final boolean generated = (h03 & 0x0020) != 0;
          final boolean deleted = (h03 & 0x0040) != 0;
          final boolean autoMode = (h03 & 0x0080) != 0;
          final int display = (h03 & 0x0700) >> 8;
          final boolean showLabelAndPercent = (h03 & 0x0800) != 0;
          final boolean showPercent = (h03 & 0x1000) != 0;
          final boolean showBubbleSizes = (h03 & 0x2000) != 0;
          // Without pageFlag the label flag is the opposite of the value flag, since those records
          // have no bit 14 to read.
          final boolean showLabel = pageFlag ? (h03 & 0x4000) != 0 : !showValue;
          final int colorIndex = pageFlag ? packPair(reader.readShort(), 0) : 0;

          final int color;
          // Automatic text color is passed on as 0, which withColor treats as automatic.
          if (textAutoColor) {
            color = 0;
          } else {
            color = pageFlag ? colorIndex : cellMap.getNearestIndex(textColor, -1);
          }

          // The color goes to the first of legend, legend point and text object that is set; only
          // when none is set and mode is not 0 is a new data label and layout created.
          if (legend != null) {
            legend.setSourceIndex(color);
          } else if (legendPoint != null) {
            legendPoint.textStyle = withColor(legendPoint.textStyle, color);
          } else if (textObject != null) {
            textObject.setSourceIndex(color);
          } else if (mode != 0) {
            // The new label is also the frame target, so a following FRAME formats it, and it
            // stays the current label until OBJECTLINK consumes it.
            frame = label = createDataLabel();
            layout = createLayout();

            layout.setBounds(x1, y1, x2, y2);
            // A label placed by hand keeps its position: the automatic mode bit is clear.
            layout.setManual(!autoMode);
            label.layout.setManual(!autoMode);

            // A deleted label keeps its default type. Otherwise the first true flag in the order
            // label-and-percent, percent, value, label, bubble sizes picks the type, so value and
            // percent together give 2.
            if (!deleted) {
              short flagnum = 0;

              if (showLabelAndPercent) {
                flagnum = 4;
              } else if (showPercent) {
                flagnum = 2;
              } else if (showValue) {
                flagnum = 1;
              } else if (showLabel) {
                flagnum = 3;
              } else if (showBubbleSizes) {
                flagnum = 5;
              }
              label.type = flagnum;
            }

            label.textFormat.setHorizontalAlignment(TextFormat.horizontalAlign(textx));
            label.textFormat.setVerticalAlignment(TextFormat.verticalAlign(texty));

            label.textStyle = withColor(label.textStyle, color);

            label.textFormat.setOrientation(display);

            if (pageFlag) {
              // The placement uses the low four bits, and values 10 to 15 fall back to 0.
              short placement = (short) (reader.readShort() & 0xf);
              if (placement < 0 || placement > 9) {
                placement = 0;
              }

              label.position = placement;
              final int labelAngle = mapIndex(reader.readShort());
              label.textFormat.setAngle(labelAngle);
            }
          }
          break;
        }
        case 4134: { // FONTX
          final short tabRef = reader.readShort();

          // The font from the book's table goes to the first target that is set, in the order
          // axis, legend, legend point, text object, label.
          if (axis != null) {
            axis.textProps.setTextObj(((BinaryStream) reader).book.getFont(tabRef));
          } else if (legend != null) {
            legend.setTextObj(((BinaryStream) reader).book.getFont(tabRef));
          } else if (legendPoint != null) {
            legendPoint.font = ((BinaryStream) reader).book.getFont(tabRef);
          } else if (textObject != null) {
            textObject.setTextObj(((BinaryStream) reader).book.getFont(tabRef));
          } else if (label != null) {
            label.font = ((BinaryStream) reader).book.getFont(tabRef);
          }

          break;
        }
        case 4135: { // OBJECTLINK
          final short lablesType = reader.readShort();
          final int xType = reader.readUShort(); // series index
          final short pointIndex = reader.readShort(); // point index, -1 for all

          // Types 1, 2, 3 and 7 move the pending label to a title: the chart title, the title of
          // the current axis group, the primary axis title or the secondary axis title, each with
          // its own reference slot.
          switch (lablesType) {
            case 1:
            case 2:
            case 3:
            case 7: {
              final ChartAxisData gg;
              final GRChart.SeriesSlot range;
              if (lablesType == 1) {
                gg = model.legend;
                range = grChart.titleRef;
                // Chart-title links clear autoText, so the model's string 22 is never used for the
                // chart title.
                autoText = false;
              } else if (lablesType == 2) {
                gg = ((ChartAxis) plot.getAxisGroup(axisIndex)).title;
                range = grChart.getSlotFor(axisIndex);
              } else if (lablesType == 3) {
                gg = ((ChartAxis) plot.primaryGroup).title;
                range = grChart.xAxisRef;
              } else {
                gg = ((ChartAxis) plot.secondaryGroup).title;
                range = grChart.yAxisRef;
              }
              gg.copyFrom(label);
              if (layout != null) {
                gg.layout.copyFrom(layout);
              }
              // The slot's content comes from the first that is present: a formula range from
              // BRAI, text from SERIESTEXT, or the model's string 22 when the automatic text bit
              // was set.
              if (imageRange != null) {
                range.setFormula(imageRange);
              } else if (pendingText != null) {
                range.setText(pendingText);
              } else if (autoText) {
                range.setText(model.getString(22));
              }
              break;
            }
            case 4:
              if (mode != 0) {
                // A link to one point copies the label to that point and records the point, so a
                // later link for the whole series does not overwrite it.
                if (pointIndex >= 0) {
                  final ChartSeries2 target = findSeries(xType);
                  if (target != null) {
                    final SeriesData pointData = target.dataAt(pointIndex);

                    final DataLabel lb = pointData.label;
                    lb.copyFrom(label);
                    if (layout != null) {
                      lb.layout.copyFrom(layout);
                    }

                    if (pendingText != null) {
                      lb.setText(pendingText, false);
                    }
                    seriesData.add(pointData);
                  }
                } else if (pointIndex == -1) {
                  final ChartSeries2 target = findSeries(xType);
                  if (target != null) {
                    target.dataRef.copyFrom(label);

                    final int count = target.getSize();
                    for (int i = 0; i < count; i++) {
                      final SeriesData pointData = target.dataAt(i);

                      if (seriesData.find(pointData) == -1) {
                        pointData.label.copyFrom(label);
                      }
                    }

                    seriesData.setSize(0, false);
                  }
                }
              }
              break;
            default:
              break;
          }

          // The pending label, layout, text and range belong to one link and are cleared whatever
          // the type was.
          autoText = false;
          pendingText = null;
          label = null;
          layout = null;
          imageRange = null;
          break;
        }
        case 4146: // FRAME
          // A FRAME applies once to its owner: its line and fill become the targets of the next
          // format records, type 4 turns on the shadow, and frame is cleared.
          if (frame != null) {
            line = frame.line;
            currentClipping = frame.fill;
            final short frameType = reader.readShort();
            final short frameFlags = reader.readShort();
            final boolean autoSize = (frameFlags & 1) != 0;
            final boolean autoPosition = (frameFlags & 2) != 0;
            frame.shadow = frameType == 4;
            frame = null;
          }
          break;
        case 4147: // BEGIN
          level++;
          break;
        case 4148: // END
          // Leaving nesting level 1 closes the open series group; every END also resets the
          // targets and modes below, while frame, label, layout, pendingText and dropBar carry on.
          if (--level == 1) {
            lfGroupData = null;
          }
          axis = null;
          currentClipping = null;
          textObject = null;
          point = null;
          legend = null;
          legendPoint = null;
          marker = null;
          line = null;
          mode = 1;
          autoText = false;
          skip = 0;
          series = false;
          chart = false;
          isComplexSeries = false;
          break;
        case 4149: // PLOTAREA
          frame = plot.formats;
          break;
        case 4154: { // CHART3D
          final short rotation = reader.readShort();
          final short elevation = reader.readShort();
          final short distance = reader.readShort();
          final short height = reader.readShort();
          final short depth = reader.readShort();
          final short gap = reader.readShort();
          final short flags = reader.readShort();
          final boolean perspective = (flags & 1) != 0;
          final boolean clustered = (flags & 2) != 0;
          final boolean autoScaling = (flags & 4) != 0;
          final boolean walls2D = (flags & 0x20) != 0;
          // The seven shorts go in order into the plot attributes' default fields and bits 0, 1, 2
          // and 5 of the last one into four flags, after defaultRounded is cleared.
          plot.attributes.defaultRounded = false;
          final ChartAttributes view = plot.attributes;
          view.defaultGap = rotation;
          view.defaultSpacing = elevation;
          view.defaultPadding = distance;
          view.defaultSize = height;
          view.defaultMaxSize = depth;
          view.defaultMinSize = gap;
          view.defaultShowGrid = perspective;
          view.defaultBold = clustered;
          view.defaultVisible = autoScaling;
          view.defaultAutoFit = walls2D;
          break;
        }
        case 4157: // DROPBAR
          plot.horizontal = true;
          plot.gapWidth = reader.readShort();
          // Drop bars alternate: the first formats optionsA, the second optionsB, and the reset
          // after B makes a third start again at A.
          dropBar = dropBar == null ? plot.optionsA : plot.optionsB;
          currentClipping = dropBar.fill;
          line = dropBar.line;
          if (dropBar == plot.optionsB) {
            dropBar = null;
          }
          break;
        case 4158: // RADAR
          applyChartType((short) 1, xInd, axisIndex);
          break;
        case 4159: // SURFACE
        case 4160: // RADARAREA
          applyChartType((short) 2, xInd, axisIndex);
          break;
        case 4161: { // AXISPARENT
          // The axis group index stays set for the AXIS, BAR, LINE and OBJECTLINK records that
          // follow.
          axisIndex = reader.readShort();
          final int x1 = reader.readInt();
          final int y1 = reader.readInt();
          final int x2 = reader.readInt();
          final int y2 = reader.readInt();
          if (axisIndex == 0) {
            plot.paintOptions.setBounds(x1, y1, x2, y2);
            // With autoTitle set, the plot layout becomes the layout target for group 0, so a
            // following POS positions the plot by hand.
            if (autoTitle != 0) {
              layout = plot.layout;
            }
          }
          break;
        }
        case 4163: // LEGENDEXCEPTION
          if (lfGroupData != null) {
            final short pointId = reader.readShort();
            final short exceptionFlags = reader.readShort();
            final boolean deleted = (exceptionFlags & 1) != 0;
            final boolean hasLabel = (exceptionFlags & 2) != 0;
            // Point id -1 picks the series-wide legend entry, or a trend line's entry when
            // SERAUXTREND created one; the entry is hidden when bit 0 is set and becomes the
            // target of the next TEXT and FONTX.
            legendPoint = lfGroupData.pointAt(pointId);
            legendPoint.layout.setVisible(!deleted);
          }
          break;
        case 4164: { // SHTPROPS
          final short props = reader.readShort();
          short blankMode = 0;
          // The blank mode is a short when two bytes remain, a sign-extended byte when one
          // remains, so 0xff gives -1, and 0 otherwise.
          if (reader.remaining() >= 2) {
            blankMode = reader.readShort();
          } else if (reader.remaining() == 1) {
            blankMode = (byte) reader.readUByte();
          }
          final boolean manualSeries = (props & 1) != 0;
          final boolean plotVisibleOnly = (props & 2) != 0;
          final boolean noResize = (props & 4) != 0;
          final int manualPlotArea = (props & 8) != 0 ? 1 : 0;
          final int alwaysAutoPlotArea = (props & 0x10) != 0 ? 1 : 0;
          // pageFlag streams take autoTitle from bit 4, others from bit 3.
          autoTitle = pageFlag ? alwaysAutoPlotArea : manualPlotArea;
          grChart.plotVisibleOnly = plotVisibleOnly;
          model.setAutoUpdate(!manualSeries);
          plot.blankMode = blankMode;
          // Legacy streams apply the default plot format and the chart's post-read step here,
          // right after the sheet properties.
          if (legacyFormat) {
            plot.applyDefaultFormat();
            grChart.onPostRead();
          }
          break;
        }
        case 4165: // SERTOCRT
          if (lfGroupData != null) {
            // Registration only takes effect when an earlier DATAFORMAT with point index -1 set
            // the group's series; the id read becomes its groupId.
            lfGroupData.register(reader.readShort());
          }
          break;
        case 4166: // AXESUSED
          plot.setGroupCount(reader.readShort(), false);
          break;
        case 4170: // SERPARENT
          if (lfGroupData != null) {
            // The stored value is one higher than the index used for lookup: 3 gives seriesIndex
            // 2.
            lfGroupData.seriesIndex = reader.readShort() - 1;
          }
          break;
        case 4171: // SERAUXTREND
          if (lfGroupData != null) {
            // createSeriesLabel looks up the registered series whose seriesIndex matches, so
            // SERPARENT must come before this record.
            final TrendLine trend = lfGroupData.createSeriesLabel();
            short trendType = reader.readShort();
            final short order = reader.readShort();
            switch (trendType) {
              case 0:
                // Type 0 with order 1 becomes type -1 and keeps no order; type 0 with another
                // order keeps it, and type 4 keeps the value as its period.
                if (order == 1) {
                  trendType = -1;
                  break;
                }
                trend.order = order;
                break;
              case 4:
                trend.period = order;
                break;
              default:
                break;
            }
            trend.trendType = trendType;
            trend.intercept = reader.readDouble();
            trend.displayEquation = reader.readShort() == 1;
            trend.displayRSquared = reader.readShort() == 1;
            trend.forwardForecast = reader.readDouble();
            trend.backForecast = reader.readDouble();
          }
          break;
        case 4174: // IFMTRECORD
          if (axis != null) {
            // The axis gets its own number format from the book and stops following a linked
            // format.
            axis.textProps.numberFormat =
                ((BinaryStream) reader).book.getOrCreateValueFormat(reader.readUShort(), 0, true);
            axis.textProps.valueFormatLinked = false;
          }
          break;
        case 4175: { // POS
          reader.readShort();
          final short mdBotRt = reader.readShort();
          final int x1 = reader.readInt();
          final int y1 = reader.readInt();
          final int x2 = reader.readInt();
          final int y2 = reader.readInt();
          boolean keepLayout = false;
          // The plot layout takes the bounds and turns manual. A legend layout is absolute when
          // the second short is 2 and takes x2 and y2 times 20 as its size.
          if (layout == plot.layout) {
            layout.setAutomatic(false);
            layout.setBounds(x1, y1, x2, y2);
          } else if (legend != null && layout == ((ChartAxisData) legend).layout) {
            layout.setAbsolute(mdBotRt == 2);
            legend.format.setSize(x2 * 20, y2 * 20);
          } else if (legend == null && layout != null) {
            layout.setOffset(x1, y1);
            if (x1 != 0 || y1 != 0) {
              layout.setAutomatic(false);
            }
            keepLayout = true;
          }
          if (!keepLayout) {
            layout = null;
          }
          break;
        }
        case 4177: { // BRAI
          final int id = reader.readShort();
          reader.readShort();
          final short flags = reader.readShort();
          final int formatIndex = reader.readUShort();
          final CachedRange range;

          // The range is read as a reference when isBiff8Flag is set, and otherwise parsed as a
          // formula from the current position using a length field.
          if (((BinaryStream) reader).isBiff8Flag) {
            range = reader.readFormulaRef(0);
          } else {
            final int length = reader.readUShort();
            range =
                reader.readFormula(grChart.sheet, 0, 0, ((BinaryStream) reader).pos,
                    length, reader.remaining(), 0);
          }

          // The range goes to the first matching target: the chart's data range when the axes
          // object is the text target (not legacy), the open series group by link id, or the
          // pending label.
          if (textObject == model.axes) {
            if (!legacyFormat) {
              grChart.dataRange.setFormula(range);
              grChart.rangeFlag = (flags & 0x0002) != 0;
            }
          } else if (lfGroupData != null) {
            lfGroupData.setRange(id, range);
          } else if (label != null) {
            // The range waits in imageRange until OBJECTLINK sets it as the title formula; bit 0
            // clear means the label's number format is automatic.
            imageRange = range;
            label.numberFormat =
                ((BinaryStream) reader).book.getOrCreateValueFormat(formatIndex, 0, true);
            label.autoFormat = (flags & 0x0001) == 0;
          }
          break;
        }
        case 4187: // SERAUXERRBAR
          // Dropping the group here keeps the records that follow from changing the series being
          // read.
          lfGroupData = null;
          break;
        case 4189: // SERFMT
          // Only whole-series mode reads it; two bytes are skipped and non-legacy records give a
          // smoothing bit for the series.
          if (chart) {
            reader.skipBytes(2);
            if (!legacyFormat && lfGroupData != null) {
              final short flag = reader.readShort();
              lfGroupData.series.smoothed = (flag & 0x0001) != 0;
            }
          }
          break;
        case 4191: { // CHART3DBARSHAPE
          // Only whole-series mode uses the record; point and default modes leave it unread.
          if (isComplexSeries || !chart) {
            break;
          }
          final short stickWidth;
          final short spaceBetweenSticks;

          if (legacyFormat) {
            final int low = reader.readShort();
            final int _space = reader.readShort();
            // Legacy values are flags: a first short of 0 gives 4 and any other gives 48, a second
            // of 0 gives 100 and any other gives 1.
            stickWidth = low == 0 ? (short) 4 : (short) 48;
            spaceBetweenSticks = _space == 0 ? (short) 100 : (short) 1;
          } else {
            stickWidth = reader.readShort();
            spaceBetweenSticks = reader.readShort();
          }

          lfGroupData.series.plotType = stickWidth;
          lfGroupData.series.groupCount = spaceBetweenSticks;
          break;
        }
        case 4193: // BOPPOP
          applyChartType((short) 6, xInd, axisIndex);
          break;
        case 4194: // AXCEXT
          if (pageFlag && axis != null) {
            // Legacy records hold min, max and cross date as unsigned shorts, others as doubles;
            // the fields are read before the bit test whether or not a date axis results.
            final double minimum = legacyFormat ? reader.readUShort() : reader.readDouble();
            final double maximum = legacyFormat ? reader.readUShort() : reader.readDouble();
            final int majorUnit = reader.readUShort();
            reader.readShort();
            final int minorUnit = reader.readUShort();
            reader.readShort();
            final short date_unit_type = reader.readShort();
            final double crossDate = legacyFormat ? reader.readUShort() : reader.readDouble();
            final short axisflag = reader.readShort();

            // Bit 4 makes the axis a date axis. The scale in place before setKind(2) is taken
            // first, so its values can be copied into the date scale fetched afterwards before the
            // record overrides them.
            if ((axisflag & 0x0010) != 0) {
              final ManualDivisionScale manualScale = ((ManualDivisionScale) axis.values);
              axis.setKind((short) 2);
              final DateScale dateScale = ((DateScale) axis.values);
              dateScale.copyFrom(manualScale);
              ((ChartElement2) dateScale).autoBase = (axisflag & 0x0040) != 0;
              ((ChartElement2) dateScale).baseValue = crossDate;
              dateScale.automatic =
                  legacyFormat ? false : (axisflag & 0x000f) != 0 || (axisflag & 0x0020) != 0;
              dateScale.minimum = convertDate(minimum, date_unit_type);
              dateScale.maximum = convertDate(maximum, date_unit_type);
              dateScale.unit = mapShortCode(date_unit_type);
              ((DivisionScale) dateScale).divisions = majorUnit;
              ((DivisionScale) dateScale).subdivisions = minorUnit;
              if (!legacyFormat) {
                dateScale.axisOffset = reader.readInt();
              }
            }
          }
          break;
        case 4195: // DAT
          skip = 1;
          break;
        case 4198: // GELFRAME
          if (currentClipping != null) {
            // One DrawingShape is created on first use and reused for later records, parsing the
            // nested drawing data and applying it to the current clipping.
            if (drawing == null) {
              drawing = new DrawingShape(reader);
            }
            drawing.parseRecords();
            drawing.applyShapeType(currentClipping);
            // Spreads like AREAFORMAT but through the fill-only setFill, so the series hidden flag
            // stays as it was.
            if (isComplexSeries) {
              lfGroupData.markFillSet();
            } else if (chart) {
              lfGroupData.setFill(currentClipping);
            } else if (series) {
              final int count = groups.getSize();
              for (int i = 0; i < count; i++) {
                groupAt(i).applyFill(currentClipping, xInd);
              }
            }
          }
          break;
        case 32313:
          readFrame();
          break;
        default:
          break;
      } // switch
    } // for
  }

  /**
   * The first type becomes the chart type. Any later, different type switches the chart to type 5.
   * Every group whose groupId matches groupIndex receives the type, along with axisIndex as its axis group.
   */
  void applyChartType(final short type, final short groupIndex, final short axisIndex) {
    // With BAR as the first type (0), a later LINE (1) sets the model flag to 5, and another BAR
    // then matches chartType, which never changes after the first call, and leaves the flag alone.
    if (chartType != type) {
      if (chartType == -1) {
        final ChartModelImpl target = model;
        chartType = type;
        target.setChartTypeFlag(type, false);
      } else {
        model.setChartTypeFlag((short) 5, false);
      }
    }

    // Groups get the type whether or not the model flag changed, so each matching group follows
    // its own record.
    final int count = groups.getSize();
    for (int i = 0; i < count; i++) {
      groupAt(i).applyGroupType(type, groupIndex, axisIndex);
    }
  }

  SeriesGroup groupAt(final int ind) {
    return (SeriesGroup) groups.getObject(ind);
  }

  /**
   * Returns the series of the first registered group whose seriesIndex equals tabref, or null when
   * none matches.
   */
  ChartSeries2 findSeries(final int tabref) {
    final int count = groups.getSize();
    for (int i = 0; i < count; i++) {
      final SeriesGroup o = groupAt(i);
      final int key = o.seriesIndex;
      if (key == tabref) {
        return o.series;
      }
    }
    return null;
  }

  // Collects the formatting read for one series until it is attached to the plot.
  class SeriesGroup extends Obj {
    int seriesIndex;
    GRChart.SeriesArray names;
    ChartSeries2 series;
    TrendLine label;
    short groupId;

    boolean typeSet, fillSet, lineSet, markerSet, hasName;

    void register(final short id) {
      if (series != null) {
        // The series' own index is read before the order is set; the order is the count of groups
        // registered before this one, so the third group gets 2.
        final int seriesType = series.getSeriesIndex();
        plot.setSeriesOrder(series, groups.getSize());

        // Names collected from SERIESTEXT or BRAI are handed to the chart at the series' index.
        if (names != null) {
          grChart.setSeriesAt(names, seriesType);
        }

        groups.add(this);
        groupId = id;
      }
    }

    void applyType(final short var, final short inx) {
      // Defaults reach only a group of the matching group number with no explicit type yet; the
      // apply methods below follow the same rule for fill, marker and line.
      if (typeSet || inx != groupId) {
        return;
      }

      setType(var);
    }

    void applyFill(final ClipHelper clp, final short frameId) {
      if (fillSet || frameId != groupId) {
        return;
      }

      setFill(clp);
    }

    void applyFill(final ClipHelper clp, final boolean autoColor, final short frameId) {
      if (fillSet || frameId != groupId) {
        return;
      }

      setFill(clp, autoColor);
    }

    /**
     * Unlike the other apply methods this always overwrites for a matching group; the axis index
     * is set too, and a type that ChartDefaults rejects becomes 0.
     */
    void applyGroupType(final short type, final short groupIndex, final short axisIndex) {
      if (groupIndex != groupId) {
        return;
      }

      series.axisIndex = axisIndex;
      if (!ChartDefaults.isValidType(type)) {
        series.setType((short) 0);
      } else {
        series.setType(type);
      }
    }

    void applyMarker(final Marker mark, final short frameId) {
      if (markerSet || frameId != groupId) {
        return;
      }

      setMarker(mark);
    }

    void applyLine(final LineStyle format, final short frameId) {
      if (lineSet || frameId != groupId) {
        return;
      }

      setLine(format);
    }

    void setName(final String name) {
      ensureNames();
      hasName = true;

      // A formula already given for link 0 by BRAI wins over the text, but the group is still
      // marked as named.
      if (names.getFormulaAt(0) == null) {
        names.setNameText(name);
      }
    }

    void ensureNames() {
      if (names == null) {
        names = grChart.createSeriesArray();
      }
    }

    PointBase pointAt(final int id) {
      // Index -1 means the series-wide entry, taken from the trend line when one was created;
      // other ids pick one point.
      if (id == -1) {
        if (label != null) {
          return label.label;
        } else {
          return series.labels;
        }
      }
      final SeriesData data = series.dataAt(id);
      return data.point;
    }

    String getName() {

      // Null while no SERIESTEXT named this group, even when names exist from a range.
      if (!hasName) {
        return null;
      } else {
        return names.getNameValue();
      }
    }

    TrendLine createSeriesLabel() {

      // The trend line is added to the registered series whose index matches and bound to this
      // group's series; an unnamed group marks its text with the second argument.
      final ChartSeries2 target = findSeries(seriesIndex);
      label = target.addAuxiliary(target.auxiliaryCount());
      label.bindTo(series);

      label.setText(getName(), !hasName);

      return label;
    }

    /**
     * Each setter writes the series-wide value and every point's copy, then marks the group so
     * later defaults pass it by.
     */
    void setType(final short type) {
      series.dataRef.type = type;
      final int count = series.dataCount();

      for (int i = 0; i < count; i++) {
        final SeriesData data = series.dataAt(i);
        data.label.type = type;
      }

      markTypeSet();
    }

    void markTypeSet() {
      typeSet = true;
    }

    void setFill(final ClipHelper clp) {
      series.pointStore.fill.copyFrom(clp);

      final int count = series.dataCount();

      for (int i = 0; i < count; i++) {
        final SeriesData data = series.dataAt(i);
        data.container.fill.copyFrom(clp);
      }

      markFillSet();
    }

    void setFill(final ClipHelper clp, final boolean autoColor) {
      setFill(clp);
      // The hidden flag of the series takes the AREAFORMAT bit 1 that callers pass as autoColor.
      series.hidden = autoColor;
    }

    void markFillSet() {
      fillSet = true;
    }

    void setLine(final LineStyle fmt) {
      series.pointStore.line.copyFrom(fmt);

      final int count = series.dataCount();

      for (int i = 0; i < count; i++) {
        final SeriesData data = series.dataAt(i);
        data.container.line.copyFrom(fmt);
      }

      markLineSet();
    }

    void markLineSet() {
      lineSet = true;
    }

    void setMarker(final Marker mark) {
      series.layout.copyFrom(mark);

      final int count = series.dataCount();

      for (int i = 0; i < count; i++) {
        final SeriesData data = series.dataAt(i);
        data.marker.copyFrom(mark);
      }

      markMarkerSet();
    }

    void markMarkerSet() {
      markerSet = true;
    }

    /**
     * Link id picks the slot in the names array; id 0 is the one setName checks before writing
     * plain text.
     */
    void setRange(final int id, final CachedRange range) {
      ensureNames();
      names.setFormulaAt(id, range);
    }
  }
}
