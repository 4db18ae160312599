/*
 * A plain mutable pair of double coordinates, x and y.
 */
package com.tortavia.clingsdk.model;

public class Point2D {
    public double x;
    public double y;

    public Point2D() {
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
