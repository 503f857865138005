package com.f1j.swing;

import javax.swing.JApplet;

/**
 * An applet whose content is one JBook.
 */
public class JBookApplet extends JApplet {
    private final JBook jbook;

    public JBookApplet() {
        jbook = new JBook();
        // The book goes in the centre of the content pane's default border layout, so it fills the
        // applet.
        getContentPane().add(jbook);
    }

    public JBook getJBook() {
        return jbook;
    }
}
