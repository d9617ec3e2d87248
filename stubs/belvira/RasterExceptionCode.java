/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public enum RasterExceptionCode {
	BASIC_NOT_ENABLED
}
