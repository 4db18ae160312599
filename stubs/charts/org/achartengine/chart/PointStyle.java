// Stands in for achartengine 1.1.0 (org.achartengine), which no served repository holds: keeps the data it is given and draws it plainly.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Only two styles; achartengine's PointStyle also has X, TRIANGLE, SQUARE and DIAMOND.
     */
    POINT, CIRCLE
}
