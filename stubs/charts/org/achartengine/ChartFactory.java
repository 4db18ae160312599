// Stands in for achartengine 1.1.0 (org.achartengine), which no served repository holds: keeps the data it is given and draws it plainly.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // Nothing is checked here, while the library throws IllegalArgumentException for a null
        // dataset or renderer or for unequal series counts.
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE, null);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // STACKED: the bars of all series at one x are drawn over one another.
        return new GraphicalView(context, dataset, renderer, GraphicalView.BAR, null);
    }

    /** types names the chart of each series, "Line" or "Bar". */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE, types);
    }
}
