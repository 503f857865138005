package com.f1j.spreadsheet;

public class GRObjectDrawingInfo {
    Object blipType;
    Object uid;
    Object refCount;
    Object usage;
    Object name;
    Object data;
    Object blipUid;
    Object boundsLeft;
    Object boundsTop;
    Object boundsRight;
    Object boundsBottom;
    Object width;
    Object height;
}
