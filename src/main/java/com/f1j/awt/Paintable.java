package com.f1j.awt;

/**
 * A light-weight control that a view hosts and that paints itself.
 */
public interface Paintable extends ViewHost
{
}
