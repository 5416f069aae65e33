/*
 * Declares an empty interface with no methods or constants.
 */
package com.obnevo.simplus.widget.tabview;

public interface TabListener {

}
