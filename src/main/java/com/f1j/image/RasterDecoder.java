package com.f1j.image;

/**
 * Reads PNG pictures (picture type 6).
 */
public class RasterDecoder extends ImageDecoder.ToolkitDecoder {
}
