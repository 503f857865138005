/*
 * Marker2 declares no members, so implementing it only gives a class this type, which
 * Callback.onItem takes.
 */
package com.calnodor.util;

public
interface Marker2 {
}
