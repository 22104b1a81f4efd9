/*
 * Default reach of the NEAR operator: the most words allowed between its operands, and the order
 * mode (0 - any order, otherwise the operands must keep their order).
 */
package com.e1c.fts.parsers.api;

public record NearDistance(int distance, int order)
{
    public boolean inOrder()
    {
        return order != 0;
    }
}
