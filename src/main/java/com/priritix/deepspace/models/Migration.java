/*
 * Counts returned by the match call; as primitives, both read 0 when the reply leaves them out.
 */
package com.priritix.deepspace.models;

public class Migration {

    public int matchCount;
    public int errorCount;
}
