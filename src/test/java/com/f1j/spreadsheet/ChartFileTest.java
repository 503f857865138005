package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** A book holding a chart is written and read back with the chart, its type, series and title. */
public class ChartFileTest extends BehindTrialCheck {
    @Test
    public void chartSurvivesTheNativeFormat() throws Exception {
        JBook book = new JBook();
        book.setText(0, 1, "North");
        for (int r = 1; r <= 3; r++) {
            book.setText(r, 0, "Q" + r);
            book.setNumber(r, 1, r * 10);
        }
        GRChart chart = (GRChart) book.addObject(GRObject.eChart, 4, 1, 10, 15);
        chart.setLinkRange("A1:B4", false);
        chart.setTitle("Sales");
        chart.setChartType(com.f1j.chart.Constants.ePie);
        File file = File.createTempFile("chart", ".vts");
        file.deleteOnExit();
        book.write(file.getPath(), Constants.eFileCurrentFormat);

        JBook read = new JBook();
        read.read(file.getPath());
        GRChart back = (GRChart) ((SheetImpl) read.getBook().getSheet(0)).getFirstGRObject();
        assertEquals(com.f1j.chart.Constants.ePie, back.getChartType());
        assertEquals("Sales", back.getTitle());
        assertEquals(1, back.getSize2());
        assertEquals("'Sheet1'!$B$2:$B$4", back.getSeriesYValueFormula(0));
    }
}
