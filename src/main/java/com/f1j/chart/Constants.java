/*
 * Declares the numeric codes used by the chart package. These are small short enumerations for
 * chart type, axis, scale, legend placement, ticks, selection and trend lines, a run of property
 * ids from 500, and 24-bit int chart wizard codes. Each wizard code is built from the kWiz bit
 * masks: the low byte holds one of the chart type values eColumn to eBubble and the higher bits
 * hold one option flag each. A code can therefore be split apart with AND and built up with OR.
 * Types that implement or extend this interface, such as Format, see every name unqualified.
 */
package com.f1j.chart;

/**
 * Interface fields are implicitly public static final, so an implementing class inherits every
 * name below as well as those of ViewConstants.
 */
public interface Constants extends com.f1j.mvc.ViewConstants {

	/**
	 * Chart type codes 0 to 9 are also the values kWizChartTypeMask extracts from a wizard code,
	 * e.g. eWizardBar & 0xFF = 0x0C0004 & 0xFF = 4 = eBar.
	 */
	public static final short eColumn = 0;
	public static final short eLine = 1;
	public static final short eArea = 2;
	public static final short eStep = 3;
	public static final short eBar = 4;
	public static final short eCombination = 5;
	public static final short ePie = 6;
	public static final short eDoughnut = 7;
	public static final short eScatter = 8;
	public static final short eBubble = 9;

	/**
	 * Ids 500 to 508 run consecutively and sit well above the small enumeration values that
	 * follow, which restart at 0.
	 */
	public static final short eDataLabelType  = 500;
	public static final short eDataLabelPosition = 501;
	public static final short eMarkerStyle = 502;
	public static final short eMarkerForeground = 503;
	public static final short eMarkerBackground = 504;
	public static final short eMarkerSize = 505;
	public static final short eMarkerAuto = 506;
	public static final short eValueFormatLinked = 507;
	public static final short eFillShadow = 508;

	/**
	 * Values restart at 0 in each group, so the same number means different things in different
	 * groups, e.g. eDataLabelPositionDefault and eDataLabelNone are both 0; a short alone does not
	 * tell which group it came from.
	 */
	public static final short eDataLabelPositionDefault = 0;
	public static final short eDataLabelPositionOutside = 1;
	public static final short eDataLabelPositionInside = 2;
	public static final short eDataLabelPositionCenter = 3;
	public static final short eDataLabelPositionAxis = 4;
	public static final short eDataLabelPositionAbove = 5;
	public static final short eDataLabelPositionBelow = 6;
	public static final short eDataLabelPositionLeft = 7;
	public static final short eDataLabelPositionRight = 8;
	public static final short eDataLabelPositionAuto = 9;

	public static final short eDataLabelNone = 0;
	public static final short eDataLabelValue = 1;
	public static final short eDataLabelPercent = 2;
	public static final short eDataLabelCategory = 3;
	public static final short eDataLabelCategoryAndPercent = 4;
	public static final short eDataLabelBubbleSize = 5;

	/**
	 * Marker styles run 0 to 11 without gaps, with eMarkerNone at 0.
	 */
	public static final short eMarkerNone = 0;
	public static final short eMarkerSquare = 1;
	public static final short eMarkerDiamond = 2;
	public static final short eMarkerTriangle = 3;
	public static final short eMarkerX = 4;
	public static final short eMarkerStar = 5;
	public static final short eMarkerDowJonesClose = 6;
	public static final short eMarkerStdDeviation = 7;
	public static final short eMarkerCircle = 8;
	public static final short eMarkerPlus = 9;
	public static final short eMarkerDownTriangle = 10;
	public static final short eMarkerDowJonesOpen = 11;

	public static final short eOrientationAuto = 92;

	/**
	 * Axis ids 0 to 2, in the same order as the axis letters.
	 */
	public static final short eXAxis = 0;
	public static final short eYAxis = 1;
	public static final short eZAxis = 2;

	/**
	 * Scale kinds run 0 to 3; the time scale units that follow run 0 to 7 in order of growing
	 * span, so a numeric comparison orders them from seconds to years.
	 */
	public static final short eCategoryScale = 0;
	public static final short eValueScale    = 1;
	public static final short eTimeScale     = 2;
	public static final short eSeriesScale   = 3;
	public static final short eTimeScaleUnitSeconds  = 0;
	public static final short eTimeScaleUnitMinutes  = 1;
	public static final short eTimeScaleUnitHours     = 2;
	public static final short eTimeScaleUnitDays     = 3;
	public static final short eTimeScaleUnitWeeks     = 4;
	public static final short eTimeScaleUnitMonths    = 5;
	public static final short eTimeScaleUnitQuarters    = 6;
	public static final short eTimeScaleUnitYears    = 7;

	/**
	 * Placement values interleave sides and corners, so no single numeric range selects all
	 * corners or all sides.
	 */
	public static final short eLegendPlacementBottom             = 0;
	public static final short eLegendPlacementCorner             = 1;
	public static final short eLegendPlacementTop                = 2;
	public static final short eLegendPlacementRight              = 3;
	public static final short eLegendPlacementLeft               = 4;
	public static final short eLegendPlacementTopRightCorner     = 5;
	public static final short eLegendPlacementBottomRightCorner  = 6;
	public static final short eLegendPlacementNotDocked          = 7;
	public static final short eLegendPlacementTopLeftCorner      = 8;
	public static final short eLegendPlacementBottomLeftCorner   = 9;

	/**
	 * Empty-value plotting modes run 0 to 2, with 0 meaning no plotting.
	 */
	public static final short ePlotEmptyValuesNone = 0;
	public static final short ePlotEmptyValuesZero = 1;
	public static final short ePlotEmptyValuesInterpolated = 2;

	/**
	 * Tick mark styles run 0 to 3, and tick label positions below likewise start at 0 for none.
	 */
	public static final short eTickNone = 0;
	public static final short eTickInside = 1;
	public static final short eTickOutside = 2;
	public static final short eTickCross = 3;

	public static final short eTickLabelPositionNone = 0;
	public static final short eTickLabelPositionLow  = 1;
	public static final short eTickLabelPositionHigh = 2;
	public static final short eTickLabelPositionNextToAxis = 3;

	public static final short eTileNormal = 0;
	public static final short eTileScaled = 1;
	public static final short eTileNumValues = 2;
	public static final short eTileFill = 3;

	/**
	 * Print modes start at 1, so 0 is not one of them.
	 */
	public static final short ePrintActualSize = 1;
	public static final short ePrintScaleToPage = 2;
	public static final short ePrintFullPage = 3;

	/**
	 * eSelectionCancelled is -1, below eSelectionNone at 0; the remaining selection kinds run 1 to
	 * 22 without gaps.
	 */
	public static final short eSelectionCancelled = -1;
	public static final short eSelectionNone = 0;
	public static final short eSelectionChart = 1;
	public static final short eSelectionChartTitle = 2;
	public static final short eSelectionPlot = 3;
	public static final short eSelectionLegend = 4;
	public static final short eSelectionAxis = 5;
	public static final short eSelectionAxisTitle = 6;
	public static final short eSelectionMajorGridLines = 7;
	public static final short eSelectionMinorGridLines = 8;
	public static final short eSelectionSeries = 9;
	public static final short eSelectionSeriesDataPointLabel = 10;
	public static final short eSelectionDataPoint = 11;

	public static final short eSelectionDataPointLabel = 12;
	public static final short eSelectionDataLabelLines = 13;
	public static final short eSelectionHighLowLines = 14;
	public static final short eSelectionSeriesLines = 15;

	public static final short eSelectionDropLines = 16;
	public static final short eSelectionOpenCloseBarsUp = 17;
	public static final short eSelectionOpenCloseBarsDown = 18;
	public static final short eSelectionTrendLine = 19;
	public static final short eSelectionFloor = 20;
	public static final short eSelectionWalls = 21;
	public static final short eSelectionLegendItem = 22;

	/**
	 * eTrendLineLinear is -1 while the other trend line kinds run 0 to 4.
	 */
	public static final short eTrendLineLinear = -1;
	public static final short eTrendLinePolynomial = 0;
	public static final short eTrendLineExponential = 1;
	public static final short eTrendLineLogarithmic = 2;
	public static final short eTrendLinePower = 3;
	public static final short eTrendLineMovingAverage = 4;

	/**
	 * eFileXML is the only file format value declared here.
	 */
	public static final short eFileXML = 0;

	/**
	 * Masks over the 24-bit wizard code: the low byte is a chart type and every other constant is
	 * a single bit, so AND tests an option and OR adds it.
	 */
	public static final int kWizChartTypeMask               = 0x0000FF;     // Masks out chart type
	public static final int kWizStackedMask                 = 0x000100;     // Masks out stacked (p) type
	public static final int kWizPercentMask                 = 0x000200;     // Masks out percent stacked (p) type
	public static final int kWizLabelsMask                  = 0x000400;     // Masks out display labels option
	public static final int kWizNoCrossBetweenMask          = 0x000800;     // Masks out axis cross between property
	public static final int kWizNoMarkersMask               = 0x001000;     // Masks out line markers
	public static final int kWizLogarithmicMask             = 0x002000;
	public static final int kWizCombinationAreaMask         = 0x004000;
	public static final int kWizExplodedMask                = 0x008000;     // Masks out Exploded Pie 

    /**
     * Bits 16 to 23 continue the option flags; together with the masks above they fill all 24
     * bits.
     */
    public static final int kWizNoSeriesPenMask             = 0x010000;
    public static final int kWizXMajorGridMask              = 0x020000;
    public static final int kWizYMajorGridMask              = 0x040000;
    public static final int kWizPlotFillMask                = 0x080000;
    public static final int kWizVaryColorsMask              = 0x100000;
    public static final int kWizHighLowMask                 = 0x200000;
    public static final int kWizOpenCloseMask               = 0x400000;
    public static final int kWizVolumeMask                  = 0x800000;

  	/**
  	 * The range 0 to 0xffffff is exactly the 24 bits the masks occupy, and every wizard code below
  	 * falls inside it.
  	 */
  	public static final int kChartWizardMin = 0;
	public static final int kChartWizardMax = 0xffffff;

  	/**
  	 * 0x0C0000 is kWizYMajorGridMask | kWizPlotFillMask with type eColumn; variants add 0x100 for
  	 * stacked, 0x200 for percent and 0x400 for labels, e.g. eWizardColumnStackedLabels 0x0C0500 =
  	 * 0x0C0000 | 0x100 | 0x400. These codes exceed the short range, so they are int.
  	 */
  	public static final int eWizardColumn                             = 0x0C0000;
  	public static final int eWizardColumnStacked                      = 0x0C0100;
  	public static final int eWizardColumnPercent                      = 0x0C0200;
  	public static final int eWizardColumnLabels                       = 0x0C0400;
  	public static final int eWizardColumnStackedLabels                = 0x0C0500;
  	public static final int eWizardColumnPercentLabels                = 0x0C0600;
  	
	/**
	 * Line codes set kWizNoMarkersMask (0x1000) except eWizardLineMarkers, which leaves it clear;
	 * eWizardLineLogarithmic adds kWizLogarithmicMask, giving 0x0C1001 | 0x2000 = 0x0C3001.
	 */
	public static final int eWizardLine                               = 0x0C1001;
	public static final int eWizardLineStacked                        = 0x0C1101;
	public static final int eWizardLinePercent                        = 0x0C1201;
	public static final int eWizardLineLabels                         = 0x0C1401;
	public static final int eWizardLineMarkers                        = 0x0C0001;
	public static final int eWizardLineLogarithmic                    = 0x0C3001;
	
  	/**
  	 * Area codes add kWizNoCrossBetweenMask 0x800 to the column-style options, e.g.
  	 * eWizardAreaPercent 0x0C0A02 = 0x0C0000 | 0x800 | 0x200 | eArea.
  	 */
  	public static final int eWizardArea                               = 0x0C0802;
  	public static final int eWizardAreaStacked                        = 0x0C0902;
  	public static final int eWizardAreaPercent                        = 0x0C0A02;
  	public static final int eWizardAreaLabels                         = 0x0C0C02;
  	public static final int eWizardAreaStackedLabels                  = 0x0C0D02;
  	public static final int eWizardAreaPercentLabels                  = 0x0C0E02; 
	 	
  	/**
  	 * Step codes use the same option bits as the column codes, with type 3 in the low byte.
  	 */
  	public static final int eWizardStep                               = 0x0C0003;
  	public static final int eWizardStepStacked                        = 0x0C0103;
  	public static final int eWizardStepPercent                        = 0x0C0203;
  	public static final int eWizardStepLabels                         = 0x0C0403;
  	public static final int eWizardStepStackedLabels                  = 0x0C0503;
  	public static final int eWizardStepPercentLabels                  = 0x0C0603; 
  	
  	/**
  	 * Bar codes likewise repeat the column option bits, with type 4 in the low byte.
  	 */
  	public static final int eWizardBar                                = 0x0C0004;
  	public static final int eWizardBarStacked                         = 0x0C0104;
  	public static final int eWizardBarPercent                         = 0x0C0204;
  	public static final int eWizardBarLabels                          = 0x0C0404;
  	public static final int eWizardBarStackedLabels                   = 0x0C0504;
  	public static final int eWizardBarPercentLabels                   = 0x0C0604; 
  	
   	/**
   	 * kWizCombinationAreaMask 0x4000 marks the area variants, e.g. eWizardCombinationAreaLabels
   	 * 0x0C4405 = 0x0C0000 | 0x4000 | 0x400 | eCombination.
   	 */
   	public static final int eWizardCombination                        = 0x0C0005;
   	public static final int eWizardCombinationArea                    = 0x0C4005;
   	public static final int eWizardCombinationLabels                  = 0x0C0405;
	public static final int eWizardCombinationAreaLabels              = 0x0C4405;

   	/**
   	 * Pie and doughnut codes carry kWizVaryColorsMask 0x100000 and neither grid nor plot fill
   	 * bits; 0x8000 marks exploded and 0x400 labels, e.g. 0x108406 = 0x100000 | 0x8000 | 0x400 |
   	 * ePie.
   	 */
   	public static final int eWizardPie                                = 0x100006;
   	public static final int eWizardPieExploded                        = 0x108006;
   	public static final int eWizardPieLabels                          = 0x100406;
   	public static final int eWizardPieExplodedLabels                  = 0x108406;
  	 	
   	public static final int eWizardDoughnut                           = 0x100007;
   	public static final int eWizardDoughnutExploded                   = 0x108007;
   	public static final int eWizardDoughnutLabels                     = 0x100407;
   	public static final int eWizardDoughnutExplodedLabels             = 0x108407;

	/**
	 * eWizardScatter 0x0D0008 = plot fill | Y grid | kWizNoSeriesPenMask | eScatter; the Grid
	 * forms add the X grid bit 0x020000, and the WithLines forms drop 0x010000.
	 */
	public static final int eWizardScatter                            = 0x0D0008;
	public static final int eWizardScatterGrid                        = 0x0F0008;
	public static final int eWizardScatterWithLines                   = 0x0C0008;
	public static final int eWizardScatterGridWithLines               = 0x0E0008;

	/**
	 * The logarithmic scatter forms add kWizLogarithmicMask to the grid forms, e.g. 0x0F0008 |
	 * 0x2000 = 0x0F2008.
	 */
	public static final int eWizardScatterLogarithmic                 = 0x0F2008;
	public static final int eWizardScatterLogarithmicWithLines        = 0x0E2008;

	/**
	 * Bubble codes follow the column pattern with type 9; the Grid forms add 0x020000 and the
	 * Labels forms 0x400.
	 */
	public static final int eWizardBubble                             = 0x0C0009;
	public static final int eWizardBubbleGrid                         = 0x0E0009;
	public static final int eWizardBubbleLabels                       = 0x0C0409;
	public static final int eWizardBubbleGridLabels                   = 0x0E0409;

	/**
	 * Stock codes are line charts (type 1, no markers, no series pen) with kWizHighLowMask
	 * 0x200000. 0x6D1001 adds kWizOpenCloseMask 0x400000, 0xAD1001 adds kWizVolumeMask 0x800000,
	 * and 0xED1001 sets both.
	 */
	public static final int eWizardHighLowClose                       = 0x2D1001;
	public static final int eWizardOpenHighLowClose                   = 0x6D1001;
	public static final int eWizardVolumeHighLowClose                 = 0xAD1001;
	public static final int eWizardVolumeOpenHighLowClose             = 0xED1001;

}
