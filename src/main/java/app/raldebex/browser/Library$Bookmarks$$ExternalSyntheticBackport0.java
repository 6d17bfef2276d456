/*
 * Declares an empty public final class in the browser package that has no fields, constructors or
 * methods of its own.
 */
package app.raldebex.browser;

public final class Library$Bookmarks$$ExternalSyntheticBackport0 {
}
