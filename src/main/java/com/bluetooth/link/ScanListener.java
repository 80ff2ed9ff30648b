/*
 * Declares an empty public interface with no methods to implement.
 */
package com.bluetooth.link;

public interface ScanListener {
}
