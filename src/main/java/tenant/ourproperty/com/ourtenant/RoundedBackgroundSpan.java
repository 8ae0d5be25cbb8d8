/*
 * Draws the span's text inside a pill-shaped badge. getSize reports the text width plus PADDING on
 * each side, and draw works out the same width, so the badge fills exactly the space the layout
 * set aside. draw borrows the layout's Paint and uses it three times: fill, then border, then
 * text. It then puts back the colour, style and stroke width, so the text after the span draws as
 * before.
 */
package tenant.ourproperty.com.ourtenant;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * A badge span: draws its text on a rounded rectangle filled with the background colour and
 * outlined with the border colour. The payment screen puts it on one space after the
 * change-property label, which gives a small round dot.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private static final float PADDING = 8f;
    private static final float BORDER_WIDTH = 2f;

    private final int backgroundColor;
    private final int textColor;
    private final int borderColor;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, int borderColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left untouched, so the span widens the line but never changes its height. For
        // example, text 20 px wide reserves 20 + 2 × 8 = 36 px.
        return Math.round(paint.measureText(text, start, end) + 2 * PADDING);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end) + 2 * PADDING;
        RectF rect = new RectF(x, top, x + width, bottom);
        // Half the height as corner radius makes the ends fully round; on a 40 px line the radius
        // is 20, and a badge about as wide as it is tall becomes a circle.
        float radius = rect.height() / 2;
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The border is drawn after the fill so the fill can't cover it; STROKE paints only the
        // outline, centred on the rectangle's edge.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BORDER_WIDTH);
        paint.setColor(borderColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + PADDING, y, paint);

        // The Paint belongs to the layout and is shared with the surrounding text, so every
        // setting changed above must be restored here.
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }
}
