/*
 * Builds AChartEngine datasets and renderers for charts chosen by the integer fields chartType and
 * chartStyle. buildChart or buildChartWithGoal stores the data and fills a fresh dataset.
 * buildRenderer then picks one series renderer per dataset series, and configureRenderer sets
 * margins, axes and labels. animateChart grows the chart in by repeatedly refilling that same
 * dataset on a timer, with values pulled toward minValue, so a build call must come first.
 * pixelToIndex and formatLabel map touch positions and x indices to data slots and time labels,
 * using the same pixelsPerUnit and margin settings.
 */
package com.solravio.hela.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import com.solravio.hela.R;
import com.tortavia.clingsdk.util.SessionState;

import java.util.Timer;
import java.util.TimerTask;

public class ChartBuilder {

	private String tag = ChartBuilder.class.getSimpleName();
	/**
	 * In pixels, converted from 10 dp. getMarginLeft adds a dimension resource on top, while
	 * configureRenderer passes this raw value as the renderer margin.
	 */
	public int marginLeft = HelaCommonUtil.dpToPx(10.0f); 	// 左边距
	public int marginRight = HelaCommonUtil.dpToPx(10.0f);	// 右边距
	public int marginTop = 0;
	public int startOffset = 0;
	
	public float minValue = 0;								// 数据最小值
	public float barWidth = 40;
	/**
	 * Used as the number of x slots across the chart: it is the x-axis maximum and pan limit, the
	 * scale in pixelToIndex, and the divisor that spreads one day over the slots in formatLabel
	 * time unit 0.
	 */
	public float pixelsPerUnit = 96;						// 每单位对应的像素
	public int labelCount = 32;
	public int lineWidth = 0;
	public int chartType = 2;								// 图表类型
	public int chartStyle = 0;								// 图表样式
	public int lineColor = 0xFF7045B0;						// 线颜色
	public int heartRateColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.tortavia_main2_sportItem_heartrate);	// 心跳图表颜色
	public int skinTempColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.tortavia_main2_sportItem_skintemp);	// 皮肤温度颜色
	public int vocColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.tortavia_chart_voc);	// VOC颜色
	
	public int goodColor = 0xFFC0ABFF;
	public int fillColor = 0xFFF8E8AA;
	public float labelAngle = 0;							// 标签角度
	public float axisMax = -1;
	public int gridColor = 0xFFDCC6F5;
	private int blueColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.tortavia_blue);
	private int checkedColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.tortavia_checked_done);
	private int goodBarColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.todayvocinfo_vocqualitycolorbargood);
	private int walkEndColor = HelaCommonUtil.getAppContext().getResources().getColor(R.color.circle_walkColor_end);
	
	public int xOffset = 0;
	private boolean highlightEnabled = false;
	private boolean firstRun = true;
	/**
	 * In formatLabel time unit 4, this amount is added to the timestamp once per index.
	 */
	public float scaleFactor = 1;							// 比例因子
	/**
	 * Set by the build methods; read by valueAt and used for the zero-height first frame of
	 * animateChart.
	 */
	private double[] values;								// 图表数据源
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	/**
	 * Tick counter for animateChart's timer, reset at the start of each animation.
	 */
	private int animStep = 0;
	/**
	 * Only the first animateChart call on this builder waits 300 ms before its first tick; later
	 * calls wait 100 ms.
	 */
	private boolean initialAnim = true;						// 初始化动画
	/**
	 * Used as the x-label text size for chart type 14.
	 */
	private float baseValue = 0;								// 基数
	/**
	 * Fully transparent until setLabelColor is called; it only takes effect for chart type 14.
	 */
	private int labelColor = Color.argb(0, 0, 0, 0);		// 标签颜色
	
	public ChartBuilder() {
	}
	
	public ChartBuilder(int chartType) {
		LogUtil.enableTag(tag);
		this.chartType = chartType;
	}
	
	/**
	 * Returns minValue + max(0, value − minValue) × factor. Values below minValue become minValue,
	 * so with minValue 0, value 80 and factor 0.25 the result is 20.
	 */
	private double scaleValue(double value, double factor) {
		double rnt = value - minValue;
		if (rnt < 0) {
			rnt = 0;
		}
		rnt = minValue + rnt * factor;
		
		return rnt;
	}

	/**
	 * Get data source value at the specified point
	 */
	public double valueAt(int index) {
		// An index outside the stored data, or no stored data at all, yields 0 rather than an
		// exception.
		double value = 0;
		if (index >= 0 && this.values != null && index < this.values.length) {
			value = values[index];
		}
		return value;
	}
	
	public float getMarginLeft() {
		float rnt = 0;
		// The total left inset in pixels is the field value plus a dimension resource.
		rnt = marginLeft + HelaCommonUtil.getAppContext().getResources().getDimension(R.dimen.cling_chart_margin_left);
		return rnt;
	}
	
	public float getMarginRight() {
		float rnt = 0;
		rnt = marginRight + HelaCommonUtil.getAppContext().getResources().getDimension(R.dimen.cling_chart_margin_right);
		return rnt;
	}
	
	public int pixelToIndex(float x) {
		float marginL = getMarginLeft();
		float marginR = getMarginRight();
		// Maps x across the usable width (screen width minus both insets) onto 0..pixelsPerUnit
		// and rounds to the nearest slot. With width 1080, insets 40 and 40, and 96 slots, x = 540
		// gives 500 × 96 / 1000 = 48.
		double rnt = (x - marginL) * pixelsPerUnit / (SessionState.getInstance().displayMetrics.widthPixels - marginL - marginR);
		return (int) (rnt + 0.5);
	}
	
	/**
	 * Timestamps are in seconds. Unit 0 spreads one day over pixelsPerUnit slots, so index 48 of
	 * 96 is 12 hours after timeStamp. Units 1 and 2 step one day per index from the week or month
	 * start, and unit 3 steps 31 days per index from the year start. The extra second moves each
	 * instant just past the boundary. A negative index is treated as 0, and an unknown unit
	 * returns an empty string.
	 */
	public String formatLabel(int index, long timeStamp, int timeUnit) {
		if (index < 0) index = 0;
		String rnt = "";
			
		switch (timeUnit) {
		case 0:
			double rawtime = timeStamp + (index * 24) * 3600.0 / pixelsPerUnit + 1;
			rnt = DateFormatUtil.formatClock((long)rawtime);
			break;
		case 1:
			double weekStart = (double)DateFormatUtil.getWeekBegin(timeStamp);
			rnt = DateFormatUtil.getMonthDay((long)(weekStart + (index * 24) * 3600.0 + 1));
			break;
		case 2:
			double monthStart = (double)DateFormatUtil.getMonthBegin(timeStamp);
			rnt = DateFormatUtil.getMonthDay((long)(monthStart + (index * 24) * 3600.0 + 1));
			break;
		case 3:
			double rawDate = (double)DateFormatUtil.getYearBegin(timeStamp) + (index * 24) * 3600.0 * 31.0 + 1;
			rnt = DateFormatUtil.getMonthOfTimestamp((long)rawDate);
			break;
		case 4:
			rnt = DateFormatUtil.formatClock(timeStamp + (long) index * (long) scaleFactor);
			break;
		default:
			break;
		}
		return rnt;
	}
	
	/**
	 * The data is passed both as values and as labels, so for bar type 2 each item's own value
	 * decides which coloured series it lands in.
	 */
	public XYMultipleSeriesDataset buildChart(double[] data) {
		this.values = data;
		dataset = new XYMultipleSeriesDataset();
		fillSeries(dataset, data, null, data, chartType, chartStyle);
		return dataset;
	}
	
	public XYMultipleSeriesDataset buildChartWithGoal(double[] data, double[] goal) {
		this.values = data;
		dataset = new XYMultipleSeriesDataset();
		fillSeries(dataset, data, goal, data, chartType, chartStyle);
		return dataset;
	}

	/**
	 * Colours are taken per chartType from HelaCommonUtil, overwriting the colour fields. The
	 * renderer count and order must match the series that fillSeries creates for the same type and
	 * style. Bar type 2 in style 0 or 4 gets three bar renderers; type 2 in other styles and types
	 * 3, 4, 5 and 14 get two; types 0, 1, 6 and 9 get one line renderer.
	 */
	public XYMultipleSeriesRenderer buildRenderer(String[] xLabels, double minScaleY, double maxScaleY) {
		fillColor = HelaCommonUtil.getChartNoneColor(chartType);
		lineColor = HelaCommonUtil.getChartColorDeep(chartType);
		goodColor = HelaCommonUtil.getChartColorLight(chartType);
		
		renderer = new XYMultipleSeriesRenderer();
		if (chartType == 2) {
			if (chartStyle == 0 || chartStyle == 4) { // “<=”柱形图
				SimpleSeriesRenderer renderer0 = new SimpleSeriesRenderer();
				renderer0.setColor(fillColor);
				renderer.addSeriesRenderer(0, renderer0);
				SimpleSeriesRenderer renderer1 = new SimpleSeriesRenderer();
				renderer1.setColor(goodColor);
				renderer.addSeriesRenderer(1, renderer1);
				SimpleSeriesRenderer renderer2 = new SimpleSeriesRenderer();
				renderer2.setColor(lineColor);
				renderer.addSeriesRenderer(2, renderer2);
			}
			else { // “="柱形图
				SimpleSeriesRenderer renderer1 = new SimpleSeriesRenderer();
				renderer1.setColor(goodColor);
				renderer.addSeriesRenderer(0, renderer1);
				SimpleSeriesRenderer renderer2 = new SimpleSeriesRenderer();
				renderer2.setColor(lineColor);
				renderer.addSeriesRenderer(1, renderer2);
			}
		}
		else if (chartType == 4 
				|| chartType == 3
				|| chartType == 5
				|| chartType == 14) {
			SimpleSeriesRenderer rendererIn = new SimpleSeriesRenderer();
			rendererIn.setColor(goodColor);
			renderer.addSeriesRenderer(0, rendererIn);
			SimpleSeriesRenderer rendererOut = new SimpleSeriesRenderer();
			rendererOut.setColor(lineColor);
			renderer.addSeriesRenderer(1, rendererOut);
		}
		else if (chartType == 0 || chartType == 1 || chartType == 6 || chartType == 9) {
			XYSeriesRenderer xyrRenderer1 = new XYSeriesRenderer();
			if (chartType == 9) {
				xyrRenderer1.setColor(vocColor);
			}
			else {
				xyrRenderer1.setColor(lineColor);
			}
			// 参数设置
			xyrRenderer1.setLineWidth(3.0f);
			if (chartStyle == 0) {
				xyrRenderer1.setPointStyle(PointStyle.POINT);
			}
			else {
				renderer.setPointSize(8.0f);
				xyrRenderer1.setPointStyle(PointStyle.CIRCLE);
			}
			xyrRenderer1.setFillPoints(true);
			renderer.addSeriesRenderer(0, xyrRenderer1);
			
			if (chartStyle == 0) {
				// Only style 0 line charts get a translucent BOUNDS_ABOVE fill (alpha 50 of 255).
				// It is tinted for VOC type 9 and white otherwise.
				XYSeriesRenderer.FillOutsideLine pointStyle = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
				if (chartType == 9)
					pointStyle.setColor(Color.argb(50, 160, 216, 231));
				else
					pointStyle.setColor(Color.argb(50, 255, 255, 255));
				xyrRenderer1.addFillOutsideLine(pointStyle);
			}
		}
		
		// In styles 1 and 2 with highlighting on, a white line with filled circles is registered
		// at index 2. That is the slot fillSeries uses for the goal series, which follows the two
		// bar series in these types.
		if (highlightEnabled && (chartStyle == 2 || chartStyle ==1)
				&& (chartType == 4 || chartType == 3 
				|| chartType == 5 || chartType == 2
				|| chartType == 14)) {
			XYSeriesRenderer xyrRenderlast = new XYSeriesRenderer();
			xyrRenderlast.setColor(0xFFFFFFFF);
			xyrRenderlast.setLineWidth(3.0f);
			xyrRenderlast.setPointStyle(PointStyle.CIRCLE);
			xyrRenderlast.setFillPoints(true);
			if (chartStyle == 1) {
				renderer.setPointSize(8.0f);
			}
			else {
				renderer.setPointSize(5.0f);
			}
			renderer.addSeriesRenderer(2, xyrRenderlast);
		}
		
		configureRenderer(renderer, xLabels, minScaleY, maxScaleY);
		return renderer;
	}
	
	public void animateChart(final Activity activity, final View view, final double[] values, final double[] goal, long delay) {
		// Ticks run every 20 ms, so step is the reciprocal of the tick count. A delay of 400 gives
		// 20 ticks and a step of 0.05, so the factor reaches 1 on tick 20 and the timer is
		// cancelled.
		final float step = (float) (1.0/(int)(delay/20));
		final Timer timer = new Timer();
		
		// The first frame uses the stored values at factor 0, which flattens every bar or point to
		// minValue before the growth starts.
		updateSeries(dataset, this.values, goal, 0f, chartType, chartStyle);
		
		long start = 100;
		if (initialAnim) {
			start = 300;
			initialAnim = false;
		}
		
		animStep = 0;
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on a background thread, so the dataset update and invalidation
				// are posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						float factor = animStep * step;
						if (factor >= 1) {
							factor = 1;
							timer.cancel();
						}
						// While the view is being laid out, this tick's update is skipped, but
						// animStep still advances, so the animation keeps its timing.
						if (!view.isInLayout()) {
							updateSeries(dataset, values, goal, factor, chartType, chartStyle);
							view.postInvalidate();
						}
						animStep++;
					}
				});
			}
		}, start, 20);
	}
	
	/**
	 * Scales both values and goal by factor but passes the unscaled values as labels. That way bar
	 * type 2 keeps each item in the same coloured series while its height grows.
	 */
	public void updateSeries(XYMultipleSeriesDataset dataset, double[] values, double[] goal, float factor, int chartType, int chartStyle) {
		if (factor >= 1) {
			factor = 1;
		}
		
		double[] rawScaledValue = null;
		if (values != null && values.length > 0) {
			rawScaledValue = new double[values.length];
			for (int i=0; i<values.length; i++) {
				rawScaledValue[i] = scaleValue(values[i], factor);
			}
		}
		
		double[] scaleGoal = null;
		if (goal != null && goal.length > 0) {
			scaleGoal = new double[goal.length];
			for (int i=0; i<goal.length; i++) {
				scaleGoal[i] = scaleValue(goal[i], factor);
			}
		}
				
		fillSeries(dataset, rawScaledValue, scaleGoal, values, chartType, chartStyle);
	}
	
	/**
	 * Removes every existing series from the end backwards, then rebuilds. A null dataset is
	 * ignored, and values must not be null because its length is read before any check.
	 */
	public void fillSeries(XYMultipleSeriesDataset dataset, double[] values, double[] goal, double[] label, int chartType, int chartStyle) {
		if (dataset == null) {
			return;
		}
		
		if (dataset.getSeriesCount() > 0) {
			for (int i=dataset.getSeriesCount() - 1; i>=0; i--) {
				XYSeries myLine = dataset.getSeriesAt(i);
				if (myLine != null) {
					myLine.clear();
				}
				dataset.removeSeries(myLine);
			}
		}
		
		XYSeries mySeries = null;
		int itemCount = values.length;
		mySeries = new XYSeries("Good series ");
		XYSeries goodSeries = new XYSeries("Bad series ");
		
		
		// When called from updateSeries, this is the maximum of the already scaled values.
		double max = HelaCommonUtil.getMaxValue(values);
		// Each item goes into exactly one of three series by its label: 3 or more goes to index 2,
		// 2 or more to index 1, and 1 or more to index 0. A label below 1 adds no point at that
		// index in any series.
		if (chartType == 2 && (chartStyle == 0 || chartStyle == 4)) {
			XYSeries badSeries = new XYSeries("Default series ");
			badSeries.clear();
			for (int i=0; i<itemCount; i++) {
				if (label[i] >= 3) {
					badSeries.add(i, 0);
					goodSeries.add(i, 0);
					mySeries.add(i, values[i]);
				}
				else if (label[i] >= 2) {
					badSeries.add(i, 0);
					goodSeries.add(i, values[i]);
					mySeries.add(i, 0);
				}
				else if (label[i] >= 1) {
					badSeries.add(i, values[i]);
					goodSeries.add(i, 0);
					mySeries.add(i, 0);
				}
			}
			dataset.addSeries(0, badSeries);
			dataset.addSeries(1, goodSeries);
			dataset.addSeries(2, mySeries);
		}
		else if (chartType != 0 && chartType != 1 && this.chartType != 6 && this.chartType != 9) {
			// Other bar types split at half the maximum. With max 10, a value of 6 goes to the
			// series at index 1 and a value of 5 to index 0, and the other series gets 0 at that
			// index.
			for (int i=0; i<itemCount; i++) {
				if (values[i] > max/2) {
					goodSeries.add(i, 0);
					mySeries.add(i, values[i]);
				}
				else {
					goodSeries.add(i, values[i]);
					mySeries.add(i, 0);
				}
			}
			dataset.addSeries(0, goodSeries);
			dataset.addSeries(1, mySeries);
		}
		else {
			for (int i=0; i<itemCount; i++) {
				// Line points are raised by 0.002 and never fall below minValue + 0.002.
				double value = values[i] + 0.002;
				if (value < minValue) {
					value = minValue + 0.002;
				}
				mySeries.add(i, value);
			}
			dataset.addSeries(0, mySeries);
		}
		
		// 趋势参考线
		if (goal != null && goal.length > 0) {
			XYSeries goalSeries = new XYSeries("goal series");
			for (int i=0; i<goal.length; i++) {
				goalSeries.add(i, goal[i]);
			}
			// The goal series always sits at index 2, after the bar or line series, and it has its
			// own x positions 0..goal.length−1.
			dataset.addSeries(2, goalSeries);
		}
		return;
	}
	
	/**
	 * The labelAngle chosen here is what setBarSpacing receives: 0.5 for type 14, 0 for style 0 or
	 * 4 in types 2, 0, 1, 6 and 9, 2 for style 1, and 0.5 otherwise. Because setMargins receives
	 * only marginLeft and marginRight, the dimension insets used by pixelToIndex are not part of
	 * the renderer margins.
	 */
	public void configureRenderer(XYMultipleSeriesRenderer renderer, String[] xLabels, double minScaleY, double maxScaleY) {
		float interval = pixelsPerUnit;
		
		int labelLength = xLabels.length;
		
		if (chartType == 14) {
			labelAngle = 0.5f;
		}
		else if ((chartStyle == 0 || chartStyle == 4)
				&& (chartType == 2
				 || chartType == 0
				 || chartType == 1
				 || chartType == 6
				 || chartType == 9)) {
			labelAngle = 0;
		}
		else if (chartStyle == 1) {
			labelAngle = 2;
		}
		else {
			labelAngle = 0.5f;
		}
		
		renderer.setMargins(new int[]{0, marginLeft, 0, marginRight}); // 图表边距
		renderer.setBackgroundColor(0);
		renderer.setMarginsColor(Color.argb(0, 255, 255, 255));
		renderer.setApplyBackgroundColor(true);
		renderer.setLegendTextSize(0.0f);
		renderer.setYLabelsColor(0, Color.argb(0, 0, 0, 0));
		renderer.setAxisTitleTextSize(0.0f);
		
		// For bar type 2, an odd maximum is raised by one (7 becomes 8). A non-integer maximum
		// such as 7.5 is also raised, to 8.5.
		if (maxScaleY%2 != 0 && chartType == 2) {
			maxScaleY += 1;
		}
		
		renderer.setYAxisMax(maxScaleY);
		renderer.setYLabels(0);
		renderer.setAxesColor(Color.argb(0, 0, 0, 0));
		
		renderer.setShowLegend(false);
		renderer.setShowGrid(false);
		renderer.setShowAxes(false);
		renderer.setGridColor(0xFFFFFFFF);
		
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		
		renderer.setZoomButtonsVisible(false);
		renderer.setBarSpacing((double) labelAngle);
		
		// Type 14 pans horizontally over a 0–20 window. It labels position 0 and every position
		// where position + 1 is a multiple of 5: 0, 4, 9, 14 and so on.
		if (chartType == 14) {
			renderer.setPanEnabled(true, false);
			renderer.setXAxisMin(0.0d);
			renderer.setXAxisMax(20.0d);
			renderer.setXLabels(0);
			renderer.setLabelsColor(labelColor);
			renderer.setXLabelsColor(labelColor);
			renderer.setLabelsTextSize(baseValue);
			
			// 只显示第一个及每第五个标签
			int position = 0;
			for (String label : xLabels) {
				if (position == 0 || (position + 1) % 5 == 0) {
					renderer.addXTextLabel(position * 1.0d, label);
				}
				position++;
			}
		}
		else {
			// All other types show the whole 0..pixelsPerUnit range with no visible x labels,
			// since the text size is 0 and the colours are transparent.
			renderer.setPanEnabled(false, false);
			renderer.setXAxisMin(0.0d);
			renderer.setXAxisMax((double)pixelsPerUnit);
			renderer.setLabelsTextSize(0.0f);
			renderer.setXLabelsColor(Color.argb(0, 0, 0, 0));
			renderer.setLabelsColor(Color.argb(0, 0, 0, 0));
			renderer.setXLabels(0);
		}
		
		renderer.setYAxisMin(minScaleY);
		// The horizontal pan limit uses pixelsPerUnit for every type, including the pannable type
		// 14.
		renderer.setPanLimits(new double[]{0, pixelsPerUnit, minScaleY, maxScaleY});
		renderer.setZoomEnabled(false, false);

		return;
	}
	
	/**
	 * @param highlightEnabled the highlightEnabled to set
	 */
	public void setHighlightEnabled(boolean highlightEnabled) {
		this.highlightEnabled = highlightEnabled;
	}

	/**
	 * @param baseValue the baseValue to set
	 */
	public void setBaseValue(float baseValue) {
		// Becomes the x-label text size only when configureRenderer runs for chart type 14.
		this.baseValue = baseValue;
	}
	
	public void setLabelColor(int color) {
		// Applied to labels only for chart type 14, when configureRenderer runs after this call.
		this.labelColor = color;
	}
	
}
