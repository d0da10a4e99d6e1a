/*
 * Lets code in this package use the library's TableLayout.
 */
package wyvern.common.util

typealias TableLayout = info.clearthought.layout.TableLayout
