/*
 * Custom view that paints a chart from precomputed shapes passed in through setters: straight
 * segments, text labels, ringed dots and a second set of dots for the x axis. onDraw resets the
 * paints, then draws segments, labels, optional polylines joining the dots, the dots, and finally
 * the x-axis dots, so later layers cover earlier ones. A single shared paint is restyled before
 * each shape instead of keeping one paint per kind. Coordinates are drawn as given, with no
 * scaling done here.
 */
package com.solravio.hela.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.solravio.hela.R;
import com.solravio.hela.model.AxisLabelStyle;
import com.solravio.hela.model.BpPointStyle;
import com.solravio.hela.model.LinePathStyle;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;

import java.util.ArrayList;

public class DotChartView extends View {

    private static final String logTag = DotChartView.class.getSimpleName();
    /**
     * The shape lists are held by reference, not copied, so later changes the caller makes to them
     * show on the next draw.
     */
    private ArrayList<LinePathStyle> lines;
    private ArrayList<AxisLabelStyle> labels;
    private ArrayList<BpPointStyle> dots;
    private ArrayList<BpPointStyle> xAxisDots;
    private Paint gradientPaint;
    private Paint dotPaint;
    private Paint secondaryPaint;
    private Context context8;
    private AttributeSet attributes;
    private boolean connectLineEnabled = false;
    private int connectLineNum = 1;
    /**
     * Holds a color resource id, not a color value; it is resolved through getResources() each
     * time the polylines are drawn.
     */
    private int connectLineColor = R.color.hela_chartview_bpconnectlinecolor;
    /**
     * Polylines between dots are drawn only while this is 0.
     */
    private int dotsType = 0;
    /**
     * An ARGB value put on the shared paint at the start of each draw pass, before any helper sets
     * its own color.
     */
    private int dotColor = Color.RED;

    public DotChartView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        this.context8 = context;
        this.attributes = attrSet;
        LogUtil.enableTag(logTag);
        this.dotPaint = new Paint();
        this.secondaryPaint = new Paint();
        this.gradientPaint = new Paint();
    }

    public void setDotsType(int i) {
        dotsType = i;
    }

    public void setDotColor(int color) {
        this.dotColor = color;
    }

    /**
     * Draws a ring of 4dp radius with a 2dp stroke as a full 360-degree arc, then a 3dp filled
     * disc on top in the fill color. If dpToPx(4) returns 8 and the center is (100, 50), the
     * ring's bounds run from 92 to 108 across and from 42 to 58 down. Both colors are resource
     * ids.
     */
    private void drawDot(Canvas canvas, BpPointStyle bpPointStyle) {
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setColor(getResources().getColor(bpPointStyle.strokeColor));
        dotPaint.setStrokeWidth(HelaCommonUtil.dpToPx(2));
        RectF rect = new RectF(bpPointStyle.center.x - HelaCommonUtil.dpToPx(4), bpPointStyle.center.y - HelaCommonUtil.dpToPx(4), bpPointStyle.center.x + HelaCommonUtil.dpToPx(4), bpPointStyle.center.y + HelaCommonUtil.dpToPx(4));
        canvas.drawArc(rect, 0, 360, false, this.dotPaint);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(bpPointStyle.fillColor));
        canvas.drawCircle(bpPointStyle.center.x, bpPointStyle.center.y, HelaCommonUtil.dpToPx(3), this.dotPaint);

    }

    /**
     * Each segment is drawn 1dp wide, and its color resource is looked up separately for each
     * segment.
     */
    private void drawLines(Canvas canvas, ArrayList<LinePathStyle> lines2) {
        for (LinePathStyle tempLine : lines2) {
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setStrokeWidth(HelaCommonUtil.dpToPx(1));
            dotPaint.setColor(getResources().getColor(tempLine.color));
            canvas.drawLine(tempLine.start.x, tempLine.start.y,
                    tempLine.end.x, tempLine.end.y, dotPaint);
        }
    }

    /**
     * Builds one polyline through the dots whose lineWidth equals type, in list order. The first
     * match starts the path and each later match extends it, so dots of other types are skipped
     * rather than splitting the line. With no matches the path is empty and nothing visible is
     * drawn.
     */
    private void drawConnectLines(Canvas canvas, ArrayList<BpPointStyle> bpPointStyles, int type, boolean bFill) {
        int[] gradientColor;
        boolean firstPoint = true;
        Path line = new Path();
        for (BpPointStyle tempBp : bpPointStyles) {

            if (tempBp.lineWidth == type) {
                if (firstPoint) {
                    line.moveTo(tempBp.center.x, tempBp.center.y);
                    firstPoint = false;
                } else {
                    line.lineTo(tempBp.center.x, tempBp.center.y);
                }
            }
        }

        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(HelaCommonUtil.dpToPx(1));
        dotPaint.setColor(getResources().getColor(connectLineColor));
        canvas.drawPath(line, dotPaint);

        // Clears any path effect on the shared paint so that shapes drawn after this are solid.
        dotPaint.setPathEffect(null);

        if (bFill) {
            // Close the connect line down to the bottom edge and fill it with a vertical gradient
            gradientColor = new int[]{getResources().getColor(R.color.orange),
                    getResources().getColor(R.color.transparent)};
            // The gradient runs from orange at the top to transparent at the measured height, so
            // it relies on the view having been measured.
            LinearGradient linearGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(),
                    gradientColor, null, Shader.TileMode.REPEAT);
            gradientPaint.setShader(linearGradient);

            Path path2 = new Path();
            // The closing edge uses the x of the first and last dots in the whole list, not of the
            // matching ones. For dots at x 10, 50 and 90 where only 50 and 90 match, the path runs
            // from 50 to 90, drops to the bottom at 90, runs across to 10 and closes back to 50.
            if (bpPointStyles.size() > 0) {
                line.lineTo(bpPointStyles.get(bpPointStyles.size() - 1).center.x, getMeasuredHeight());
                line.lineTo(bpPointStyles.get(0).center.x, getMeasuredHeight());
                line.close();
                canvas.drawPath(line, gradientPaint);
            }
        }
    }

    /**
     * Each label's text is drawn with its baseline at the offset point, using that label's size
     * and color resource.
     */
    private void drawLabels(Canvas canvas, ArrayList<AxisLabelStyle> labels2) {
        for (AxisLabelStyle tempLabel : labels2) {
            dotPaint.setTextSize(tempLabel.textSize);
            dotPaint.setColor(getResources().getColor(tempLabel.textColor));
            canvas.drawText(tempLabel.text, tempLabel.offset.x, tempLabel.offset.y, dotPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Resetting all three paints clears the style, shader and stroke settings left from the
        // previous pass.
        dotPaint.reset();
        secondaryPaint.reset();
        gradientPaint.reset();

        dotPaint.setColor(dotColor);
        dotPaint.setAntiAlias(true);


        if (lines != null && lines.size() > 0) {
            drawLines(canvas, lines);
        }

        if (labels != null && labels.size() > 0) {
            drawLabels(canvas, labels);
        }
        if (dots != null && dots.size() > 0) {
            // connectLineNum selects the polylines: 2 draws the type-0 and type-1 lines, 1 draws
            // only the type-0 line, and any other value draws none. They are drawn before the dots
            // so the dots sit on top.
            if (connectLineEnabled && dotsType == 0) {

                if (connectLineNum == 2) {
                    drawConnectLines(canvas, dots, 0, false);
                    drawConnectLines(canvas, dots, 1, false);
                } else if (connectLineNum == 1) {
                    drawConnectLines(canvas, dots, 0, false);
                }
            }

            for (BpPointStyle tempBp : dots) {
                drawDot(canvas, tempBp);
            }
        }

        if (xAxisDots != null && xAxisDots.size() > 0) {
            for (BpPointStyle bpPoint : xAxisDots) {
                drawDot(canvas, bpPoint);
            }
        }
    }

    /**
     * None of the setters calls invalidate(), so new data appears only when the view is next
     * drawn.
     */
    public void setLineSet(ArrayList<LinePathStyle> lines) {
        this.lines = lines;
    }

    public void setLabelSet(ArrayList<AxisLabelStyle> labels) {
        this.labels = labels;
    }

    public void setDotsSet(ArrayList<BpPointStyle> dots) {
        this.dots = dots;
    }

    public void setDotsConnectLineEnable(boolean z) {
        this.connectLineEnabled = z;
    }

    public void setXAxisDotsSet(ArrayList<BpPointStyle> xAxisDots) {
        this.xAxisDots = xAxisDots;
    }

    public void setConnectLineNum(int i) {
        this.connectLineNum = i;
    }

}
