package com.f1j.awt;

/**
 * A heavy-weight AWT control that a view hosts and clips to the visible area.
 */
public interface ControlHost extends ViewHost
{
}
