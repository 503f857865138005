/*
 * Holds two corner points of a graphic object's box. The swap methods exchange one coordinate pair
 * so that callers can reorder corners. unionWith grows this box to cover another, assuming both
 * have x1 <= x2 and y1 <= y2.
 */
package com.f1j.spreadsheet;

public class GRObjectPos {
  private double x1;
  private double y1;
  private double x2;
  private double y2;

  public final double getX1() {
    return this.x1;
  }

  public final double getX2() {
    return this.x2;
  }

  public final double getY1() {
    return this.y1;
  }

  public final double getY2() {
    return this.y2;
  }

  GRObjectPos(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  void swapY() {
    double y = this.y1;
    this.y1 = this.y2;
    this.y2 = y;
  }

  void swapX() {
    double x = this.x1;
    this.x1 = this.x2;
    this.x2 = x;
  }

  /**
   * True when the two values differ by at most 1e-12.
   */
  private boolean isNear(double first, double second) {
    double difference = Math.abs(first - second);
    return difference <= 1.0E-12D;
  }

  void unionWith(GRObjectPos other) {
    if (this.x1 > other.x1) {
      this.x1 = other.x1;
    }

    if (this.x2 < other.x2) {
      this.x2 = other.x2;
    }

    if (this.y1 > other.y1) {
      this.y1 = other.y1;
    }

    if (this.y2 < other.y2) {
      this.y2 = other.y2;
    }

  }

  void copyFrom(GRObjectPos other) {
    this.x1 = other.x1;
    this.x2 = other.x2;
    this.y1 = other.y1;
    this.y2 = other.y2;
  }

  /**
   * True when both corners coincide within that tolerance, as with a zero-size box.
   */
  boolean isDegenerate() {
    return this.isNear(this.x1, this.x2) && this.isNear(this.y1, this.y2);
  }

  public String toString() {
    return super.toString();
  }
}
