/*
 * Holds a single public, mutable int field, value, in an object that can be shared and updated.
 */
package com.tortavia.clingsdk.model;

public class ValueModel
{
    public int value;
}
