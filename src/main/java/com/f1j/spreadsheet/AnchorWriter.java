/*
 * Holds a drawing anchor as a cell range plus a 16-bit fraction for each edge. It converts the
 * anchor between three forms: packed ints, whose upper 16 bits hold the cell index and lower 16
 * bits the fraction; a Bounds of such ints; and doubles, where the fraction is a scaled part of a
 * cell. normalize, offset2, setFrom, writeTo and the four-int setAnchor all work through the
 * packed getters and setters. setFromDoubles and toObjectPos convert with a scale of 256 for top
 * and bottom fractions and 1024 for left and right ones.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;

public class AnchorWriter extends CellRange
{

    public void normalize()
    {
        int v;
        // Whole packed values are compared, so an anchor inside one cell whose top fraction
        // exceeds its bottom fraction is swapped too; e.g. top (5<<16)|10 and bottom (5<<16)|3
        // trade places. v is read before setTop overwrites the top edge.
        if( (v = getTop2()) > getBottom2() )
        {
            setTop( getBottom2() );
            setBottom( v );
        }

        if( (v = getLeft2()) > getRight2() )
        {
            setLeft( getRight2() );
            setRight( v );
        }
    }

    public void setBounds2( int top, int left, int bottom, int right )
    {
        super.setBounds2( top, left, bottom, right );
    }

    public String toString()
    {
        return super.toString();
    }

    void copyFrom( AnchorWriter anchor )
    {
        // The fractions are fields of this class, so they are copied separately from the range.
        super.copyRange( anchor );

        fracTop = anchor.fracTop;
        fracLeft = anchor.fracLeft;
        fracBottom = anchor.fracBottom;
        fracRight = anchor.fracRight;
    }

    /** Sets the corners from cell indexes and the fractions within those cells. */
    void setAnchor( int topRow, short topFrac, int leftCol, short leftFrac,
                    int bottomRow, short bottomFrac, int rightCol, short rightFrac )
    {
        // Indexes and fractions are written separately, without going through the packed setters.
        setRow1( topRow );
        fracTop = topFrac;
        setCol1( leftCol );
        fracLeft = leftFrac;
        setRow2( bottomRow );
        fracBottom = bottomFrac;
        setCol2( rightCol );
        fracRight = rightFrac;
    }

    void setFrom( Bounds b )
    {
        setTop( b.top );
        setLeft( b.left );
        setBottom( b.bottom );
        setRight( b.right );
    }

    void writeTo( Bounds b )
    {
        // Bounds receives packed values, the same form setFrom reads back.
        b.top = getTop2();
        b.left = getLeft2();
        b.bottom = getBottom2();
        b.right = getRight2();
    }

    // ===============
    //
    // Helper functions
    //
    // The packed coordinates keep the cell index in the upper 16 bits
    // and the fractional offset within the cell in the lower 16 bits.
    //
    // ===============

    public int getTopRow()
    {
        return getRow1();
    }

    public int getLeftCol()
    {
        return getCol1();
    }

    public int getBottomRow()
    {
        return getRow2();
    }

    public int getRightCol()
    {
        return getCol2();
    }

    int getTop2()
    {
        // Masking turns a negative short back into 0..65535; without it, sign extension would fill
        // the upper 16 bits and overwrite the cell index.
        return getLeft() << 16 | ( (int)fracTop & 0xffff );
    }

    int getLeft2()
    {
        return getTop() << 16 | ( (int)fracLeft & 0xffff );
    }

    int getBottom2()
    {
        return getRight() << 16 | ( (int)fracBottom & 0xffff );
    }

    int getRight2()
    {
        return getBottom() << 16 | ( (int)fracRight & 0xffff );
    }

    public void setTop( int v )
    {
        // The unsigned shift takes the upper 16 bits as the index even when v is negative; the
        // cast keeps the lower 16 bits, so a fraction of 0xFFFF is stored as -1 and restored by
        // the mask in getTop2.
        setRow1( v >>> 16 );
        fracTop = (short)v;
    }

    public void setLeft( int v )
    {
        setCol1( v >>> 16 );
        fracLeft = (short)v;
    }

    public void setBottom( int v )
    {
        setRow2( v >>> 16 );
        fracBottom = (short)v;
    }

    public void setRight( int v )
    {
        setCol2( v >>> 16 );
        fracRight = (short)v;
    }

    /** Anchors to whole cells, rows row1 to row2 and columns col1 to col2, with no fractions. */
    public void setAnchor( int row1, int col1, int row2, int col2 )
    {
        // Shifting puts each index in the upper half with a zero fraction, e.g. row1 = 2 gives
        // 131072.
        setTop( row1 << 16 );
        setLeft( col1 << 16 );
        setBottom( row2 << 16 );
        setRight( col2 << 16 );
    }

    void offset2( int topRow, int leftCol )
    {
        // Arguments are in packed units: adding 65536 moves an edge one whole cell, and a fraction
        // passing 0xFFFF carries into the index; e.g. (2<<16)|100 plus 65536 gives index 3,
        // fraction 100.
        setTop( getTop2() + topRow );
        setBottom( getBottom2() + topRow );
        setLeft( getLeft2() + leftCol );
        setRight( getRight2() + leftCol );
    }

    // ===============
    //
    // Helper functions to set coordinate from double
    //
    // Row fractions are stored in 1/256 units, column fractions in 1/1024 units.
    //
    // ===============
    void setFromDoubles( double left, double top, double right, double bottom )
    {
        double c;
        if( left > right )
        {
            c = left;
            left = right;
            right = c;
        }
        if( top > bottom )
        {
            c = top;
            top = bottom;
            bottom = c;
        }

        // Out-of-range input, including any negative coordinate, leaves the anchor unchanged with
        // no error.
        if( !( left >= 0 && right < 0x8000 && top >= 0 && bottom < (1 << 30) ) )
            return;

        // The temporary anchor is filled completely and copied at the end, so this anchor changes
        // only once all four edges are computed.
        AnchorWriter anchor = new AnchorWriter();

        anchor.setBounds2( (int)top, (int)left, (int)bottom, (int)right );

        double base = anchor.getLeft();
        // The fraction is the part of the coordinate past the cell index read back, in 1/256
        // units; e.g. top 3.5 over a base of 3 gives 128.
        anchor.fracTop = (short)(int)( (top - base) * 256 );

        base = anchor.getRight();
        anchor.fracBottom = (short)(int)( (bottom - base) * 256 );

        base = anchor.getTop();
        // Left and right use 1/1024 units; e.g. 7.25 over a base of 7 gives 256.
        anchor.fracLeft = (short)(int)( (left - base) * 1024 );

        base = anchor.getBottom();
        anchor.fracRight = (short)(int)( (right - base) * 1024 );

        copyFrom( anchor );
    }

    // ===============
    //
    // Helper functions to convert to GRObjectPos
    //
    // ===============

    GRObjectPos toObjectPos()
    {
        // Reverses setFromDoubles by dividing each fraction by its scale and adding the cell
        // index, e.g. fracTop 128 over index 3 gives 3.5; truncation there can lose up to one
        // fraction unit.
        return new GRObjectPos( (double)fracLeft / 1024 + (double)getTop(),
                                (double)fracTop / 256 + (double)getLeft(),
                                (double)fracRight / 1024 + (double)getBottom(),
                                (double)fracBottom / 256 + (double)getRight() );
    }

    // ===============
    //
    // Helper method to set all coordinates at once
    //
    // ===============

    void setAll( int top,
                 short fracTop,
                 int left,
                 short fracLeft,
                 int bottom,
                 short fracBottom,
                 int right,
                 short fracRight )
    {
        super.setBounds2( top, left, bottom, right );

        this.fracTop = fracTop;
        this.fracLeft = fracLeft;
        this.fracBottom = fracBottom;
        this.fracRight = fracRight;
    }

    boolean equalsRect( AnchorWriter dst )
    {
        return getLeft() == dst.getLeft() && fracTop == dst.fracTop && getRight() == dst.getRight()
               && fracBottom == dst.fracBottom && getTop() == dst.getTop() && fracLeft == dst.fracLeft
               && getBottom() == dst.getBottom() && fracRight == dst.fracRight;
    }

    /**
     * These hold the lower 16 bits of the packed values; as shorts they may be negative, and are
     * read as unsigned when packed.
     */
    public short fracTop, fracLeft, fracBottom, fracRight;
}
