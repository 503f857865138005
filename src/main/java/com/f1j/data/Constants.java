package com.f1j.data;

/**
 * Constants of the data package.
 */
public interface Constants {
}
