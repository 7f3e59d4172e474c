/*
 * Draws a rounded dark box holding one or more lines of bold white text, used as the view of the
 * toasts built by CameraFragment.showToast. The text is split on newlines when built or by
 * setLines, and each onDraw measures all lines, rotates the canvas by the fragment's uiRotation
 * about the view center, and places the block at the center, shifted by verticalOffset dp
 * (negative moves it up).
 */
package com.altetia.mycasterpro.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

class ToastView extends View {

  /**
   * Read at draw time for the screen density and uiRotation.
   */
  final CameraFragment fragment;
  final int verticalOffset; // in dp
  private String[] lines = null;
  private Paint textPaint = new Paint();
  private Rect textBounds = new Rect();
  private Rect lineBounds = new Rect();
  private RectF rect = new RectF();

  public ToastView(CameraFragment fragment, String text, Context context, int verticalOffset) {
    super(context);
    this.fragment = fragment;
    this.verticalOffset = verticalOffset;
    this.lines = text.split("\n");
  }

  void setLines(String text) {
    this.lines = text.split("\n");
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float scale = fragment.activity.getResources().getDisplayMetrics().density;

    textPaint.setTextSize(18 * scale + 0.5f); // convert dps to pixels
    textPaint.setFakeBoldText(true);
    textPaint.setShadowLayer(1, 0, 1, Color.BLACK);

    boolean first = true;
    for (String line : lines) {
      textPaint.getTextBounds(line, 0, line.length(), lineBounds);
      if (first) {
        first = false;
        textBounds.set(lineBounds);
      } else {
        textBounds.top = Math.min(lineBounds.top, textBounds.top);
        textBounds.bottom = Math.max(lineBounds.bottom, textBounds.bottom);
        textBounds.left = Math.min(lineBounds.left, textBounds.left);
        textBounds.right = Math.max(lineBounds.right, textBounds.right);
      }
    }
    // The union of line bounds gives one line's height plus 2 px, and the block then grows by half
    // the extra lines on each side. For three lines with 22-pixel bounds the line height is 24,
    // and 24 px are added above and below.
    int lineHeight = textBounds.bottom - textBounds.top + 2;
    textBounds.bottom += ((lines.length - 1) * lineHeight) / 2;
    textBounds.top -= ((lines.length - 1) * lineHeight) / 2;
    int padding = (int) (14 * scale + 0.5f); // padding around the text, converted to pixels
    int offset_y = (int) (verticalOffset * scale + 0.5f); // convert dps to pixels

    canvas.save();
    canvas.rotate(fragment.uiRotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
    rect.left = canvas.getWidth() / 2 - textBounds.width() / 2 + textBounds.left - padding;
    rect.top = canvas.getHeight() / 2 + textBounds.top - padding + offset_y;
    rect.right = canvas.getWidth() / 2 - textBounds.width() / 2 + textBounds.right + padding;
    rect.bottom = canvas.getHeight() / 2 + textBounds.bottom + padding + offset_y;
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.rgb(0x32, 0x32, 0x32));
    canvas.drawRoundRect(rect, 24.0f, 24.0f, textPaint);

    textPaint.setColor(Color.WHITE);
    // With three lines the first baseline sits one line height above the offset center, so the
    // middle line's baseline lands on it.
    int y = canvas.getHeight() / 2 + offset_y - ((lines.length - 1) * lineHeight) / 2; // work out standing position for first line
    for (String line : lines) {
      canvas.drawText(line, canvas.getWidth() / 2 - textBounds.width() / 2, y, textPaint);
      y += lineHeight;
    }
    canvas.restore();
  }
}
