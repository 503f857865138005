package com.f1j.swing;

import com.f1j.paint.DrawContext;

import java.awt.Graphics;

/**
 * Draws a picture for an ImageEncoder, through a DrawContext or straight onto a Graphics.
 */
public interface ImageDrawIF {
  /**
   * Draws through the draw context; false when it could not, so the caller draws on the Graphics.
   */
  boolean encodeDraw(DrawContext dc);

  /**
   * The caller falls back to this form when the DrawContext form returns false.
   */
  boolean encodeDraw(Graphics g);
}
