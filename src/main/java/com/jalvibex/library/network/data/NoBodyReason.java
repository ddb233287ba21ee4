/*
 * Reasons a body was not recorded; the constant names are stored and shared with the page script,
 * so renaming one breaks both.
 */
package com.jalvibex.library.network.data;

/**
 * Why a network event carries no body. toString() (the constant name) is the value stored in
 * no_body_reason; the page script sends the same names.
 */
public enum NoBodyReason {
    None,
    NoData,
    NoContentType,
    UnsupportedContentType,
    UnsupportedCharset,
    EncodedContent,
    SizeTooLarge,
    CantReadData
}
