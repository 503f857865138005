package com.f1j.spreadsheet;

public class ViewAnchor {
    Object next;
    boolean component;
    Object owner;
}
