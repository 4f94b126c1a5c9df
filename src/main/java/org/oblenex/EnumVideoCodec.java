/*
 * Selects which native codec VideoCodec creates and dispatches to.
 */
package org.oblenex;

public enum EnumVideoCodec {
	H264,
	VP8;
}
