package com.f1j.paint;

/**
 * A draw context that collects the regions of an image map instead of painting.
 */
public abstract class ImageMapDrawContext extends DrawContext {
}
