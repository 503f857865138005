package com.f1j.spreadsheet;

import com.calnodor.util.Guid;

/**
 * A picture entry of the drawing group (BSE record): the shared picture data with its kind, ids,
 * usage and bounds.
 */
public class GRObjectDrawingInfo extends RefCountedObject {
    /**
     * Fields start as zero or null until they are filled.
     */
    short blipType;
    Guid uid;
    short usage;
    Guid blipUid;
    int boundsLeft;
    int boundsTop;
    int boundsRight;
    int boundsBottom;
}
