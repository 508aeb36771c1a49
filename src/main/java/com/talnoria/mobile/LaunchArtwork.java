/*
 * Draws the launch screen: the app mark followed by a title and a smaller subtitle, centred
 * horizontally as one group at 46% of the view height.
 */
package com.talnoria.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

final class LaunchArtwork extends View {
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Weight 600 needs API 28; older systems use the medium sans-serif family.
   */
  private final Typeface titleFace =
      Build.VERSION.SDK_INT >= 28
          ? Typeface.create(Typeface.DEFAULT, 600, false)
          : Typeface.create("sans-serif-medium", Typeface.NORMAL);
  private final Drawable mark;
  /**
   * Field initializers run after super(context), so getResources is already usable here.
   */
  private final float dp = getResources().getDisplayMetrics().density;

  LaunchArtwork(Context context) {
    super(context);
    mark = context.getDrawable(R.drawable.ic_launcher_foreground);
    setBackgroundColor(context.getColor(R.color.launch_canvas));
    setContentDescription("\u516b\u65b9\u9762\uff0cAI \u9762\u8bd5\u52a9\u624b");
    setClickable(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float centerY = getHeight() * 0.46f;
    float size = 74f * dp;
    float gap = 9f * dp;
    text.setTypeface(titleFace);
    text.setTextSize(30f * dp);
    float titleWidth = text.measureText("\u516b\u65b9\u9762");
    // The row width is mark slot plus gap plus measured title, so left centres the whole group.
    float left = (getWidth() - size - gap - titleWidth) / 2f;

    // The foreground drawable carries padding, so it is drawn larger than the slot and centred on it.
    int markSize = Math.round(1.615f * size);
    // With density 2, size is 148 px and markSize rounds to 239, so the mark starts about 45 px
    // left of its slot.
    int markLeft = Math.round((size - markSize) / 2f + left);
    int markTop = Math.round(centerY - markSize / 2f);
    mark.setBounds(markLeft, markTop, markLeft + markSize, markTop + markSize);
    mark.draw(canvas);

    float textLeft = left + size + gap;
    drawLine(canvas, "\u516b\u65b9\u9762", textLeft, centerY - 11f * dp, R.color.launch_ink);
    // The Paint is shared, so face and size must be reset before drawing the subtitle.
    text.setTypeface(Typeface.DEFAULT);
    text.setTextSize(14f * dp);
    drawLine(canvas, "AI \u9762\u8bd5\u52a9\u624b", textLeft, centerY + 19.5f * dp, R.color.launch_muted);
  }

  private void drawLine(Canvas canvas, String value, float left, float baseline, int colorResource) {
    text.setColor(getContext().getColor(colorResource));
    // Subtracting half of ascent plus descent makes the given y the text's vertical middle rather
    // than its baseline.
    canvas.drawText(value, left, baseline - (text.ascent() + text.descent()) / 2f, text);
  }
}
