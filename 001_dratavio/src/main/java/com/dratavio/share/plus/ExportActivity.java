/*
 * A ShareActivity subclass that adds no behaviour of its own.
 */
package com.dratavio.share.plus;

public final class ExportActivity extends ShareActivity {}
