// Stand-in for MPAndroidChart v3's PieChart (the library is not served by any registry here).
// Draws one slice per entry (angle proportional to its value, colours cycling),
// each entry's label on its slice, and a legend of colour squares and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {
    private PieData data;
    private float entryLabelTextSize = 13f;
    /**
     * Kept for callers but never drawn, whatever its enabled flag; MPAndroidChart draws the
     * description text in a corner when it is enabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), total = 0;
        if (data != null) {
            for (PieEntry e : data.dataSet.entries) total += e.value;
        }
        // When data is null this draws nothing at all, where MPAndroidChart shows its no-data text
        // instead.
        if (total <= 0) return;
        List<PieEntry> entries = data.dataSet.entries;
        int[] colors = data.dataSet.colors;

        // Legend: a colour square and the label per entry.
        paint.setTextSize(sp(10));
        paint.setTextAlign(Paint.Align.LEFT);
        float line = sp(14), box = sp(8);
        boolean vertical = legend.orientation == Legend.LegendOrientation.VERTICAL;
        float lh = vertical ? line * entries.size() : line;
        float x = 0, y = legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP ? 0
                : legend.verticalAlignment == Legend.LegendVerticalAlignment.BOTTOM ? h - lh : (h - lh) / 2;
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i).label;
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(x, y + (line - box) / 2, x + box, y + (line + box) / 2, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(label, x + box * 1.5f, y + (line + paint.getTextSize()) / 2 - sp(1), paint);
            if (vertical) y += line;
            else x += box * 3 + paint.measureText(label);
        }

        // Pie, outside the legend unless it is drawn inside.
        float top = 0, bottom = h;
        if (!legend.drawInside && legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP) top = lh;
        if (!legend.drawInside && legend.verticalAlignment == Legend.LegendVerticalAlignment.BOTTOM) bottom = h - lh;
        float r = Math.min(w, bottom - top) / 2, cx = w / 2, cy = (top + bottom) / 2;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = 270;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360 * entries.get(i).value / total;
            paint.setColor(colors[i % colors.length]);
            // Slices here fill the whole circle; MPAndroidChart leaves a hole in the centre by
            // default.
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(sp(entryLabelTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        // Only the labels are written here; MPAndroidChart also draws each entry's value on its
        // slice by default.
        for (PieEntry e : entries) {
            float sweep = 360 * e.value / total;
            double mid = Math.toRadians(angle + sweep / 2);
            canvas.drawText(e.label, cx + (float) (0.65 * r * Math.cos(mid)), cy + (float) (0.65 * r * Math.sin(mid)), paint);
            angle += sweep;
        }
    }
}
