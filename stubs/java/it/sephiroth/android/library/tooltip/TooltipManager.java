// Stand-in for android-target-tooltip's TooltipManager, which no registry here serves: shows
// text tooltips in a PopupWindow next to an anchor view.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TooltipManager {
    private static TooltipManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Tooltips waiting for their show delay or showing, by id.
    private final Map<Integer, Builder> active = new HashMap<>();

    public static synchronized TooltipManager getInstance() {
        if (instance == null) {
            instance = new TooltipManager();
        }
        return instance;
    }

    public Builder create(Context context, int id) {
        return new Builder(context, id);
    }

    // The content view of tooltip id while its popup is showing, else null.
    public View get(int id) {
        Builder tooltip = active.get(id);
        return tooltip != null && tooltip.popup != null ? tooltip.content : null;
    }

    public class Builder {
        private final Context context;
        private final int id;
        private View anchor;
        private ClosePolicy policy = ClosePolicy.TouchOutside;
        private long timeoutMs;
        private long showDelayMs;
        private CharSequence text = "";
        private int maxWidthPx;
        private int styleRes;
        private boolean withArrow;
        private long activateDelayMs;
        private long fadeDurationMs;
        private onTooltipClosingCallback callback;
        private PopupWindow popup;
        private View content;
        private long shownAt;
        private boolean done;
        private final Runnable showTask = this::showPopup;
        private final Runnable timeoutTask = () -> close(false, false);

        private Builder(Context context, int id) {
            this.context = context;
            this.id = id;
        }

        // Anchor view and side; BOTTOM (the only gravity) shows the tooltip below the anchor.
        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            return this;
        }

        // How the user closes it, and ms after showing until it closes by itself (0 = never).
        public Builder closePolicy(ClosePolicy policy, long timeoutMs) {
            this.policy = policy;
            this.timeoutMs = timeoutMs;
            return this;
        }

        // Delay in ms between show() and the popup appearing.
        public Builder showDelay(long showDelayMs) {
            this.showDelayMs = showDelayMs;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        // Maximum width of the text in pixels (0 = no limit).
        public Builder maxWidth(int maxWidthPx) {
            this.maxWidthPx = maxWidthPx;
            return this;
        }

        // Style resource giving android:background and android:textColor of the bubble.
        public Builder withStyleId(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        // Whether a small arrow pointing at the anchor is drawn above the bubble.
        public Builder toggleArrow(boolean withArrow) {
            this.withArrow = withArrow;
            return this;
        }

        // Time in ms after showing during which outside touches do not close the tooltip.
        public Builder activateDelay(long activateDelayMs) {
            this.activateDelayMs = activateDelayMs;
            return this;
        }

        // Duration in ms of the fade-in when the tooltip appears.
        public Builder fadeDuration(long fadeDurationMs) {
            this.fadeDurationMs = fadeDurationMs;
            return this;
        }

        public Builder withCallback(onTooltipClosingCallback callback) {
            this.callback = callback;
            return this;
        }

        // Queues the tooltip; ignored while a tooltip with the same id is waiting or showing.
        public void show() {
            if (active.containsKey(id)) {
                return;
            }
            active.put(id, this);
            handler.postDelayed(showTask, showDelayMs);
        }

        private void showPopup() {
            if (done || anchor == null || anchor.getWindowToken() == null) {
                // Never shown (anchor gone): forget it quietly, without a callback.
                done = true;
                active.remove(id);
                return;
            }
            TextView textView = new TextView(context);
            textView.setId(android.R.id.text1);
            textView.setText(text);
            int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(pad, pad, pad, pad);
            if (maxWidthPx > 0) {
                textView.setMaxWidth(maxWidthPx);
            }
            Drawable background = null;
            if (styleRes != 0) {
                // obtainStyledAttributes needs the attributes in ascending id order.
                TypedArray style = context.obtainStyledAttributes(styleRes,
                        new int[] {android.R.attr.textColor, android.R.attr.background});
                ColorStateList textColor = style.getColorStateList(0);
                background = style.getDrawable(1);
                style.recycle();
                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
                textView.setBackground(background);
            }
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            if (withArrow) {
                TextView arrow = new TextView(context);
                arrow.setText("\u25B2");
                arrow.setIncludeFontPadding(false);
                arrow.setTextColor(background instanceof ColorDrawable
                        ? ((ColorDrawable) background).getColor() : textView.getCurrentTextColor());
                layout.addView(arrow);
            }
            layout.addView(textView);
            content = layout;

            popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background makes the popup wrap its content, which the touch interceptor needs.
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setFocusable(false);
            popup.setOutsideTouchable(policy == ClosePolicy.TouchOutside);
            popup.setTouchInterceptor((v, event) -> {
                if (event.getAction() != MotionEvent.ACTION_OUTSIDE) {
                    return false;
                }
                if (SystemClock.uptimeMillis() - shownAt >= activateDelayMs) {
                    close(true, false);
                }
                return true;
            });
            popup.setOnDismissListener(() -> close(false, false));
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.showAsDropDown(anchor, (anchor.getWidth() - content.getMeasuredWidth()) / 2, 0);
            shownAt = SystemClock.uptimeMillis();
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(fadeDurationMs);
            if (timeoutMs > 0) {
                handler.postDelayed(timeoutTask, timeoutMs);
            }
        }

        // Closes once: dismisses the popup, forgets the tooltip, then tells the callback.
        private void close(boolean closedByUser, boolean touchedInside) {
            if (done) {
                return;
            }
            done = true;
            handler.removeCallbacks(showTask);
            handler.removeCallbacks(timeoutTask);
            active.remove(id);
            if (popup != null) {
                popup.setOnDismissListener(null);
                try {
                    popup.dismiss();
                } catch (IllegalArgumentException e) {
                    // The anchor's window is already gone; nothing left to remove.
                }
                popup = null;
            }
            if (callback != null) {
                callback.onClosing(id, closedByUser, touchedInside);
            }
        }
    }

    // How the user closes a tooltip.
    public enum ClosePolicy {
        TouchOutside
    }

    // Where the tooltip sits; BOTTOM shows it below the anchor.
    public enum Gravity {
        BOTTOM
    }

    // Told once when a tooltip closes.
    public interface onTooltipClosingCallback {
        void onClosing(int id, boolean fromUser, boolean containsTouch);
    }
}
