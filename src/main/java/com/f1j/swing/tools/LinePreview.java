/*
 * Gives the line-style preview a LineSample as its chooser and passes style changes on to that
 * sample.
 */
package com.f1j.swing.tools;

public class LinePreview extends com.f1j.swing.tools.PreviewBase {

    private LineSample sample;


    public LinePreview(com.f1j.awt.Adapter adapter) {

        super(adapter);

        sample = new LineSample(adapter);
        setChooser(sample);
    }


    /**
     * The sample repaints itself, and the preview repaints too.
     */
    public void setLineStyle(int style) {
        sample.setStyle(style);
        repaint();
    }

}
