/*
 * Single callback receiving a fail flag; it may be interrupted.
 */
package com.f1j.spreadsheet;

interface Restorable
{
    void restore(boolean fail) throws InterruptedException;
}
