package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** A book holding a chart is written and read back with the chart, its type, series and title. */
public class ChartFileTest extends BehindTrialCheck {
    @Test
    public void chartSurvivesTheNativeAndExcelFormats() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        // the wizard's style puts the chart in manual layout
        chart.getChartModel().setLayoutVersion(0xC0400);
        chart.setTitle("Sales");
        chart.setChartType(com.f1j.chart.Constants.ePie);
        chart.getChartModel().setInvertNegative(0, true);
        for (short format : new short[] {Constants.eFileCurrentFormat, Constants.eFileExcel97}) {
            File file = File.createTempFile("chart", ".f" + format);
            file.deleteOnExit();
            book.write(file.getPath(), format);

            JBook read = new JBook();
            read.read(file.getPath());
            GRChart back = (GRChart) ((SheetImpl) read.getBook().getSheet(0)).getFirstGRObject();
            assertEquals(com.f1j.chart.Constants.ePie, back.getChartType());
            assertEquals("Sales", back.getTitle());
            assertEquals(true, back.getChartModel().isInvertNegative(0));
            assertEquals(false, back.getChartModel().isAutomaticLayout());
            assertEquals(2, back.getSize2());
            assertEquals("Sheet1!$C$2:$C$4", back.getSeriesYValueFormula(1));
        }
    }

    @Test
    public void legendStaysWhenEverySeriesIsOnTheSecondaryAxis() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        chart.getChartModel().setLegendVisible(true);
        for (int s = 0; s < chart.getSize2(); s++)
            chart.getChartModel().setSeriesYAxisIndex(s, 1);
        File file = File.createTempFile("chart", ".xls");
        file.deleteOnExit();
        book.write(file.getPath(), Constants.eFileExcel97);

        JBook read = new JBook();
        read.read(file.getPath());
        GRChart back = (GRChart) ((SheetImpl) read.getBook().getSheet(0)).getFirstGRObject();
        assertEquals(true, back.getChartModel().isLegendVisible());
    }
}
