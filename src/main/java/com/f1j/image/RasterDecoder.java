package com.f1j.image;

/**
 * Reads a device independent bitmap as stored in a workbook: a bitmap without file header.
 */
public class RasterDecoder extends BmpDecoder {
}
