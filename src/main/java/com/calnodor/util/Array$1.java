/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calnodor.util;

class Array$1 {}
