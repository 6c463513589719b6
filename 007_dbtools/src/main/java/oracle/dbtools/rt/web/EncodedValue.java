/*
 * A character sequence that also exposes its underlying content separately.
 */
package oracle.dbtools.rt.web;

interface EncodedValue extends CharSequence {
	CharSequence content();
}
