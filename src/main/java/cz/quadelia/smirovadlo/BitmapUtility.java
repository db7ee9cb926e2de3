/*
 * Draws the app's bitmaps on a Canvas: a framed person label with a pointer, a route-point dot
 * inside a larger transparent area, a statistics legend with simple markup, and a route graph. The
 * legend and the graph both start from the background bitmap made by createLegend. All drawing
 * goes through three small Paint factories for text, fill and stroke. The public methods other
 * than makePointMarker take their sizes in dp and multiply them by display density, so text keeps
 * its size across screens.
 */
package cz.quadelia.smirovadlo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class BitmapUtility {

    // znacka osoby: ctyri radky textu v ramecku a pod nim spicka uprostred dole
    public Bitmap makePersonMarkerWithInfo(Context context, String nick, String vehicle, String date, String time, int lineWidth) {
        // Text size, padding and pointer size are multiplied by density; at density 2, for
        // example, the 12 dp text becomes 24 px.
        float density = context.getResources().getDisplayMetrics().density;
        Paint text = textPaint(12 * density, false);
        Paint bold = textPaint(12 * density, true);
        String[] radky = {nick, vehicle, date, time};
        float lineHeight = text.getFontSpacing();
        float padding = 4 * density;
        float pointer = 10 * density;
        float width = 0;
        // Width is measured with the bold paint so even the bold first line fits. The frame then
        // adds padding and line width on both sides.
        for (String radek : radky) width = Math.max(width, bold.measureText(radek));
        width += 2 * padding + 2 * lineWidth;
        // The box holds the four lines plus padding above and below. The pointer hangs below the
        // box, so the bitmap is pointer px taller than the box.
        float boxHeight = radky.length * lineHeight + 2 * padding;

        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(boxHeight + pointer), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path tvar = new Path();
        // The rectangle is inset by lineWidth so the stroke is not clipped at the bitmap edge, and
        // its bottom stays at boxHeight to meet the pointer.
        tvar.addRect(lineWidth, lineWidth, width - lineWidth, boxHeight, Path.Direction.CW);
        // The pointer starts one pixel inside the box so the fill joins the rectangle without a
        // gap. Its tip lands at boxHeight + pointer, the bottom centre of the bitmap.
        tvar.moveTo(width / 2 - pointer / 2, boxHeight - 1);
        tvar.lineTo(width / 2, boxHeight + pointer);
        tvar.lineTo(width / 2 + pointer / 2, boxHeight - 1);
        tvar.close();
        // Fill first, then stroke, so the outline stays on top of the fill.
        canvas.drawPath(tvar, fill(0xF0FFFFE0));
        canvas.drawPath(tvar, stroke(Color.BLACK, lineWidth));
        for (int i = 0; i < radky.length; i++) {
            // The baseline of line i is the bottom of its slot minus descent; the first line, for
            // example, sits at padding + lineHeight - descent. Only the first line, the nick, is
            // bold.
            canvas.drawText(radky[i], padding + lineWidth, padding + (i + 1) * lineHeight - text.descent(), i == 0 ? bold : text);
        }
        return bitmap;
    }

    // bod trasy: elipsa dane barvy uprostred vetsi pruhledne plochy (snazsi klepnuti)
    public Bitmap makePointMarker(Context context, int width, int height, int pointWidth, int pointHeight, int color, int lineWidth) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The oval is centred. The transparent margin around it still belongs to the bitmap, so
        // the tap target is width x height, not just the point size.
        RectF bod = new RectF((width - pointWidth) / 2f, (height - pointHeight) / 2f, (width + pointWidth) / 2f, (height + pointHeight) / 2f);
        canvas.drawOval(bod, fill(color));
        canvas.drawOval(bod, stroke(Color.BLACK, lineWidth));
        return bitmap;
    }

    // statistiky: <B>...</B> tucne, <NL> novy radek
    public static Bitmap writeStatistics(Context context, int width, int height, String text, int index) {
        Bitmap bitmap = createLegend(context, width, height);
        Canvas canvas = new Canvas(bitmap);
        // An empty text still gives one line, because split returns the whole string when no <NL>
        // is found.
        String[] radky = text.split("<NL>");
        // Text size is the smaller of two values: the height shared by the lines plus half a spare
        // line, and 14 dp. With a height of 100 px and 3 lines, 100 / 3.5 ≈ 28.6 px, which the 14
        // dp cap then limits.
        float textSize = Math.min(bitmap.getHeight() / (radky.length + 0.5f), 14 * context.getResources().getDisplayMetrics().density);
        Paint normal = textPaint(textSize, false);
        Paint bold = textPaint(textSize, true);
        float y = 0;
        for (String radek : radky) {
            y += normal.getFontSpacing();
            // Each line restarts half a text size from the left, and the bold state resets per
            // line, so <B> does not carry across <NL>.
            float x = textSize / 2;
            boolean tucne = false;
            // The lookahead split keeps each tag at the start of its piece; "a<B>b</B>c", for
            // example, gives "a", "<B>b" and "</B>c". The tag is cut off before drawing.
            for (String cast : radek.split("(?=<B>)|(?=</B>)")) {
                if (cast.startsWith("<B>")) {
                    tucne = true;
                    cast = cast.substring(3);
                } else if (cast.startsWith("</B>")) {
                    tucne = false;
                    cast = cast.substring(4);
                }
                Paint paint = tucne ? bold : normal;
                // Every piece uses the normal paint's descent for the baseline, so bold and plain
                // pieces line up.
                canvas.drawText(cast, x, y - normal.descent(), paint);
                // x advances by the width in the paint actually used, so a bold piece pushes the
                // following text further right.
                x += paint.measureText(cast);
            }
        }
        return bitmap;
    }

    // graf trasy ve stylu z preference "graphStyle", s vyznacenym bodem index (-1: zadny)
    public static Bitmap makeTrkGraph(Context context, int width, int height, ArrayList<GeoPoint> points, ArrayList<Long> times,
                                      ArrayList<Integer> dist, ArrayList<Integer> totaldist, ArrayList<Float> actSpeed,
                                      ArrayList<Float> speed, int index) {
        // The style string picks both axes: a RYCHLOST prefix plots speed instead of altitude, and
        // a ČAS suffix uses time instead of distance. The default is altitude over distance.
        String graphStyle = PreferenceManager.getDefaultSharedPreferences(context).getString("graphStyle", "VÝŠKA - VZDÁLENOST");
        boolean rychlost = graphStyle.startsWith("RYCHLOST");
        boolean cas = graphStyle.endsWith("ČAS");
        int n = points.size();
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            // x is seconds since the first fix or the total distance, and y is the actual speed or
            // the altitude. The chosen lists must hold at least as many items as points.
            xs[i] = cas ? (times.get(i) - times.get(0)) / 1000.0 : totaldist.get(i);
            ys[i] = rychlost ? actSpeed.get(i) : points.get(i).getAltitude();
        }
        // maxX is the last point's x, and reading xs[n - 1] needs at least one point.
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxX = xs[n - 1];
        for (double y : ys) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        Bitmap bitmap = createLegend(context, width, height);
        Canvas canvas = new Canvas(bitmap);
        float density = context.getResources().getDisplayMetrics().density;
        Paint text = textPaint(10 * density, false);
        // The left margin fits a five-digit label. The top and bottom margins each fit one text
        // line, for the title and for the x label.
        float left = text.measureText("00000") + 4 * density;
        float top = text.getFontSpacing() + 2 * density;
        float right = bitmap.getWidth() - 4 * density;
        float bottom = bitmap.getHeight() - text.getFontSpacing() - 2 * density;
        float[] px = new float[n];
        float[] py = new float[n];
        Path graf = new Path();
        for (int i = 0; i < n; i++) {
            // Each point is scaled into the plot box. A zero x span puts every point on the left
            // axis, and a flat y puts the line at mid-height. With altitudes 100..300, for
            // example, a point at 200 lands half way between bottom and top.
            px[i] = (float) (left + (maxX == 0 ? 0 : xs[i] / maxX) * (right - left));
            py[i] = (float) (bottom - (maxY == minY ? 0.5 : (ys[i] - minY) / (maxY - minY)) * (bottom - top));
            if (i == 0) graf.moveTo(px[i], py[i]);
            else graf.lineTo(px[i], py[i]);
        }
        canvas.drawLine(left, top, left, bottom, stroke(Color.BLACK, density));
        canvas.drawLine(left, bottom, right, bottom, stroke(Color.BLACK, density));
        canvas.drawPath(graf, stroke(Color.BLUE, 2 * density));

        String jednotkaY = rychlost ? "km/h" : "m";
        canvas.drawText(graphStyle, left, top - text.descent(), text);
        // The top label is maxY and the bottom label is minY with its unit. The x label at the
        // bottom right is either the total time as H:mm:ss or maxX metres shown in km with three
        // decimals.
        canvas.drawText(String.format("%.0f", maxY), 0, top + text.getTextSize(), text);
        canvas.drawText(String.format("%.0f", minY) + jednotkaY, 0, bottom, text);
        String osaX = cas ? ResultUtility.parseTimeToString(times.get(n - 1) - times.get(0)) : String.format("%.3fkm", maxX / 1000);
        canvas.drawText(osaX, right - text.measureText(osaX), bitmap.getHeight() - text.descent(), text);

        // An index out of range, such as -1, draws no marker. Otherwise a red vertical line and a
        // red dot mark that point.
        if (index >= 0 && index < n) {
            canvas.drawLine(px[index], top, px[index], bottom, stroke(Color.RED, density));
            canvas.drawCircle(px[index], py[index], 4 * density, fill(Color.RED));
        }
        return bitmap;
    }

    // podklad legendy velikosti pohledu; pred rozvrzenim (velikost 0) podle sirky displeje
    private static Bitmap createLegend(Context context, int width, int height) {
        // Before layout the view reports size 0. The legend then falls back to the display width,
        // with a quarter of it as height; 1080 px wide, for example, gives 270 px high.
        if (width <= 0 || height <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
            height = width / 4;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xDDFFFFFF);
        return bitmap;
    }

    private static Paint textPaint(float size, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    private static Paint fill(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    private static Paint stroke(int color, float width) {
        // A stroke paint is a fill paint switched to stroke style, so it keeps the anti-aliasing
        // and the colour.
        Paint paint = fill(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }
}
