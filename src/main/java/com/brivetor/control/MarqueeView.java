/*
 * Draws one line of text that, when wider than the view, starts scrolling left 1.5 s after
 * startMarquee and loops; text that fits is drawn still, left-aligned or centered. startMarquee
 * resets state and posts ScrollTask. The first onDraw measures widths and, with URL support on,
 * splits the text into plain and URL segments. ScrollTask then builds a doubled text joined by a
 * tab spacer, after which each onDraw advances the offset and asks for the next frame. Taps on a
 * URL segment go to the listener set with setOnUrlClick.
 */
package com.brivetor.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarqueeView extends AppCompatTextView {

  /**
   * Attributes are read by index in this order, e.g. index 0 is hScrollX and 8 is urlSubline.
   */
  public static final int[] IMarqueeView = new int[] { R.attr.hScrollX, R.attr.horizonAlign, R.attr.shadowColor, R.attr.supportShadow, R.attr.supportUrl, R.attr.txtColor, R.attr.urlColor, R.attr.urlShadowColor, R.attr.urlSubline };

  private static final String REGEXY_URL = "(((https?)://)|(www.))[-A-Za-z0-9+&@#/%?=~_|!:.;]+[-A-Za-z0-9+&@#/%=~_|]";

  /**
   * One reused Runnable lets removeCallbacks cancel a pending scroll start.
   */
  private final ScrollTask scrollTask = new ScrollTask();

  public float viewWidth;
  public float textWidth;
  public float tabWidth;
  /**
   * Width of the text plus the spacer; once scrollOffset reaches it the offset wraps to 0.
   */
  public float loopWidth;
  public String spacer;
  public String text;
  public String scrollText;

  public int repeatCount = 0;
  public boolean supportUrl = false;
  private boolean hasShadow = false;
  private boolean underlineUrl = false;
  /**
   * Pixels added to scrollOffset per drawn frame while scrolling.
   */
  private float scrollSpeed = 0.9f;

  public boolean isScrolling = false;
  /**
   * False until the first draw after startMarquee has measured widths and built URL segments.
   */
  private boolean textMeasured;
  private float scrollOffset;
  private int alignment;
  private int textColor;
  private int shadowColor;
  private int urlColor;
  private int urlShadowColor;

  /**
   * textPaint and strokePaint both come from getPaint(), so each draw sets the color just before
   * it is used.
   */
  public TextPaint textPaint;
  private TextPaint strokePaint;
  List<TextSegment> urlSegments;
  List<TextSegment> scrollSegments;

  private UrlClickListener urlClickListener;
  private int touchStartX;
  private int touchStartY;

  public void setSupportUrl(boolean supportUrl) {
    this.supportUrl = supportUrl;
  }

  /**
   * Sets the scroll speed in pixels per frame; it does not move the view's own scroll position.
   */
  public void setScrollX(float scrollSpeed) {
    this.scrollSpeed = scrollSpeed;
  }

  public MarqueeView(final Context context) {
    this(context, null);
  }

  public MarqueeView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MarqueeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    final TypedArray a = context.obtainStyledAttributes(attrs, MarqueeView.IMarqueeView);
    String horizonAlign = a.getString(1);
    urlColor = a.getColor(6, 0xFF000000);
    textColor = a.getColor(5, 0xFF000000);
    shadowColor = a.getColor(2, 0xFF000000);
    urlShadowColor = a.getColor(7, 0xFF000000);
    supportUrl = a.getBoolean(4, false);
    underlineUrl = a.getBoolean(8, false);
    hasShadow = a.getBoolean(3, false);
    scrollSpeed = a.getFloat(0, 0.9f);
    a.recycle();

    // Any value other than center leaves alignment at 0, which draws from the left.
    if (TextUtils.equals(horizonAlign, "center")) alignment = Gravity.CENTER_HORIZONTAL;
    setGravity(Gravity.CENTER_VERTICAL);
    setSingleLine(true);
    setEllipsize(TextUtils.TruncateAt.END);
  }

  @Override
  public CharSequence getText() {
    if (getTag() == null) {
      return "";
    } else {
      return (String) getTag();
    }
  }

  public void startMarquee(final String text) {
    removeCallbacks(scrollTask);
    isScrolling = false;
    textMeasured = false;
    scrollOffset = 0;
    // The tag keeps the raw text for getText and restartMarquee.
    setTag(text);

    if (TextUtils.isEmpty(text)) {
      // Drops the earlier text and its URLs, so nothing is left to draw or tap.
      this.text = null;
      urlSegments = null;
      invalidate();
      return;
    }

    // The six leading spaces count in every measurement, so they also appear between loops.
    this.text = "      " + text;
    textPaint = getPaint();
    strokePaint = getPaint();
    tabWidth = textPaint.measureText("\t");

    invalidate();
    scheduleScroll();
  }

  /**
   * Baseline that centers the glyphs between ascent and descent: height 40, ascent 20 and descent
   * 5 give 20 + 7.5 = 27.5.
   */
  private float getMetricsY() {
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    float descent = metrics.descent;
    float ascent = Math.abs(metrics.ascent);
    float h = (ascent - descent);
    return getHeight() / 2 + h / 2f;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (!TextUtils.isEmpty(text)) {
      // Measuring here, at the first draw, uses the width the view has once laid out.
      if (!textMeasured) {
        viewWidth = getWidth();
        textWidth = textPaint.measureText(text);

        LogUtility.logMessage("supportUrl:" + supportUrl);

        if (supportUrl) {
          List<String> urls = findUrls(text);
          if (urls.size() == 0) {
            // With no URL found, drawing and touch take the plain path, and the flag stays off for
            // later texts until setSupportUrl turns it on.
            supportUrl = false;
          } else {
            urlSegments = MarqueeView.buildSegments(text, urls, textPaint);
          }
        }

        textMeasured = true;
        setText(canvas);
      } else if (!isScrolling) {
        setText(canvas);
      } else {
        // At loopWidth the second copy sits where the first started, so wrapping to 0 restarts the
        // same picture.
        if (scrollOffset >= loopWidth) {
          scrollOffset = 0;
        } else {
          scrollOffset += scrollSpeed;
        }

        drawSegments(scrollSegments, scrollText, canvas, scrollOffset);
        // Requesting another draw from onDraw keeps the scroll moving one step per frame.
        invalidate();
      }
    }
  }

  private void drawSegments(List<TextSegment> segments, String text, Canvas canvas, float scrollOffset) {
    float y = getMetricsY();

    if (!supportUrl) {
      if (hasShadow) {
        strokePaint.setColor(shadowColor);
        // The shadow is the same text drawn 1 px up and left, first, so it sits behind the text.
        canvas.drawText(text, -scrollOffset - 1, y - 1, strokePaint);
      }
      textPaint.setColor(textColor);
      canvas.drawText(text, -scrollOffset, y, textPaint);
    } else {
      for (int i = 0; i < segments.size(); i++) {
        final TextSegment segment = segments.get(i);
        if (!segment.url) {
          if (hasShadow) {
            strokePaint.setColor(shadowColor);
            canvas.drawText(segment.text, segment.left - scrollOffset - 1, y - 1, strokePaint);
          }
          textPaint.setColor(textColor);
          canvas.drawText(segment.text, segment.left - scrollOffset, y, textPaint);
        } else {
          if (underlineUrl) {
            if (hasShadow) {
              strokePaint.setColor(urlShadowColor);
              // With underline on, URL text is raised 3 px and a 3 px bar is drawn just above the
              // bottom padding, spanning the segment's left to right edge.
              canvas.drawText(segment.text, segment.left - scrollOffset - 1, y - 3 - 1, strokePaint);
            }
            textPaint.setColor(urlColor);
            canvas.drawText(segment.text, segment.left - scrollOffset, y - 3, textPaint);
            canvas.drawRect(segment.left - scrollOffset, getHeight() - 5 - getPaddingBottom(), segment.right - scrollOffset, getHeight() - 2 - getPaddingBottom(), textPaint);
          } else {
            if (hasShadow) {
              strokePaint.setColor(urlShadowColor);
              canvas.drawText(segment.text, segment.left - scrollOffset - 1, y - 1, strokePaint);
            }
            textPaint.setColor(urlColor);
            canvas.drawText(segment.text, segment.left - scrollOffset, y, textPaint);
          }
        }
      }
    }
  }

  private void scheduleScroll() {
    if (!isScrolling) {
      removeCallbacks(scrollTask);
      postDelayed(scrollTask, 1500);
    }
  }

  public void restartMarquee(){
    startMarquee((String) getTag());
  }

  private void setText(final Canvas canvas) {
    if (text != null) {
      if (viewWidth >= textWidth) {
        // A negative offset shifts right: a 300 px view and 200 px text give -50, so the text
        // starts at x = 50.
        float offset = alignment == Gravity.CENTER_HORIZONTAL ? -(viewWidth - textWidth) / 2 : 0;
        drawSegments(urlSegments, text, canvas, offset);
      } else {
        drawSegments(urlSegments, text, canvas, 0);
      }
    }
  }

  private final class ScrollTask implements Runnable {
    @Override
    public void run() {
      // Text that fits is left still.
      if (viewWidth < textWidth && !isScrolling) {
        // One tab per three tab-widths of view: a 300 px view with 10 px tabs gives 10 tabs.
        repeatCount = (int) (viewWidth * 1f / (tabWidth * 3));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < repeatCount; i++) {
          sb.append("\t");
        }
        spacer = sb.toString();
        loopWidth = textWidth + tabWidth * repeatCount;
        isScrolling = true;
        // Two copies keep the view filled while the first copy scrolls out.
        scrollText = text + spacer + text;

        if (supportUrl) {
          List<String> urls = findUrls(scrollText);
          if (urls.size() == 0) {
            supportUrl = false;
          } else {
            scrollSegments = MarqueeView.buildSegments(scrollText, urls, textPaint);
          }
        }

        invalidate();
      }
    }
  }

  @Override
  public boolean willNotDraw() {
    return false;
  }

  /**
   * A run of plain or URL text; start and end are character indexes with end inclusive, and left
   * and right are pixel edges measured from the start of the text.
   */
  public static class TextSegment {
    public String text;
    public boolean url;
    public int start;
    public int end;
    public float left;
    public float right;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (!supportUrl) return super.onTouchEvent(event);

    final int curX = (int) event.getX();
    final int curY = (int) event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchStartX = curX;
        touchStartY = curY;
        break;
      case MotionEvent.ACTION_UP:
        String url = null;

        List<TextSegment> segments = null;
        // Picks segments and offset the same way drawing does, so hit testing matches what is on
        // screen.
        float offset = this.scrollOffset;
        if (viewWidth >= textWidth) {
          segments = urlSegments;
          offset = alignment == Gravity.CENTER_HORIZONTAL ? -(viewWidth - textWidth) / 2 : 0;
        } else {
          segments = isScrolling ? scrollSegments : urlSegments;
        }
        // None yet before the text's first draw.
        if (segments == null) break;

        for (TextSegment segment : segments) {
          if (touchStartX > segment.left - offset && touchStartX < segment.right - offset) {

            if (segment.url) {
              url = segment.text;
            }

            if (url != null) {

              int offsetX = curX - touchStartX;
              int offsetY = curY - touchStartY;

              // A squared distance under 2000 means the finger moved less than about 44.7 px, so
              // the gesture counts as a tap.
              if (offsetX * offsetX + offsetY * offsetY < 2000) {
                if (urlClickListener != null) {
                  urlClickListener.onUrlClick(url);
                  break;
                }
              }
            }
          }
        }
        break;
    }


    // Returning true for every event keeps ACTION_UP coming after ACTION_DOWN.
    return true;
  }

  public void setOnUrlClick(final UrlClickListener urlClickListener) {
    this.urlClickListener = urlClickListener;
  }

  public static interface UrlClickListener {
    void onUrlClick(String url);
  }

  public static List<String> findUrls(final String scrollText) {
    List<String> urls = new ArrayList<String>();
    Matcher matcher = Pattern.compile(REGEXY_URL, Pattern.CASE_INSENSITIVE).matcher(scrollText);
    while (matcher.find()) {
      urls.add(scrollText.substring(matcher.start(0), matcher.end(0)));
    }

    return urls;
  }

  public static List<TextSegment> buildSegments(final String scrollText, final List<String> urls, final TextPaint textPaint) {
    List<TextSegment> segments = new ArrayList<TextSegment>();
    String[] items = TextUtils.split(scrollText, REGEXY_URL);
    float left = 0;
    int startIndex = 0;
    for (int i = 0; i < items.length; i++) {
      final String item = items[i];

      if (!TextUtils.isEmpty(item)) {
        TextSegment segment = new TextSegment();
        segment.text = item;
        segment.url = false;
        segment.start = scrollText.indexOf(segment.text, startIndex);
        segment.end = segment.start + segment.text.length() - 1;
        startIndex = segment.end;
        segment.left = left;
        segments.add(segment);
        float width = textPaint.measureText(segment.text);
        left += width;
        segment.right = left;
      }

      if (i != items.length - 1) {
        TextSegment segment = new TextSegment();
        final String url = urls.get(i);
        segment.text = url;
        segment.url = true;
        segment.start = scrollText.indexOf(segment.text, startIndex);
        segment.end = segment.start + segment.text.length() - 1;
        startIndex = segment.end;
        segment.left = left;
        segments.add(segment);
        float width = textPaint.measureText(segment.text);
        left += width;
        segment.right = left;
      }
    }
    return segments;
  }
}
