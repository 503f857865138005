package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * The area something takes up; Bounds gives it by its edges.
 */
public class Extent extends Obj {
}
