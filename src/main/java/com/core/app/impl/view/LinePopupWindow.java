/*
 * Shows a list of action items in a panel next to an anchor view, inside a full-screen overlay
 * with a dimmable background and a line view linking the panel to the anchor. show looks up the
 * activity's content frame and passes it to showInLayout. showInLayout builds one row per item,
 * places the panel on the side of the screen away from the anchor's center, adds the overlay while
 * invisible, and runs the entry animation on a posted Runnable. Row and background taps go through
 * dismissAndNotify, which plays the exit animation when the popup-animation setting is on, then
 * removes the overlay and calls the listener. The shared animating flag makes background taps do
 * nothing while it is set, and with animations on, row taps too.
 */
package com.core.app.impl.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.support.ViewBackgrounds;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.view.action.ActionItem;
import com.core.app.impl.view.action.ActionItemClickedListener;

import java.util.List;

/**
 * Added to its host as a MATCH_PARENT child, so the background view covers the whole content area
 * and catches taps outside the panel.
 */
public class LinePopupWindow extends FrameLayout {

    /**
     * Holds the panel; positionNearAnchor sets its margins and padding on every show.
     */
    private RelativeLayout contentRoot;
    /**
     * Receives the item rows; its height is also the slide distance for both animations.
     */
    private LinearLayout contentLayout;
    /**
     * Its id R.id.view_line is the relative-layout anchor that scrollView is placed above or
     * below.
     */
    private View lineView;
    private View backgroundView;
    private View scrollView;
    /**
     * Read only when rows are built, so it must be set before show to give rows a click handler.
     */
    private ActionItemClickedListener actionListener;
    /**
     * Set by showInLayout until the entry animation ends, and during the exit animation.
     */
    private boolean animating;
    /**
     * True when the anchor's horizontal center is past half the screen width; chooses the
     * horizontal margins and the line's pivot.
     */
    private boolean alignedRight;
    /**
     * True when the anchor's vertical center is past half the screen height; chooses the vertical
     * rules and the slide direction.
     */
    private boolean alignedBottom;
    public LinePopupWindow(Context context) {
        super(context);
        initViews();
    }

    /**
     * The index and item are captured by the click handler and passed back to the listener
     * unchanged.
     */
    private View createItemView(final int index, final ActionItem item) {
        // Items with id -1 are shown as dividers
        if (item.getItemId() == -1) {
            return createDividerView(item);
        }
        // Before KitKat the item itself loses its icon and gets a space-padded title, so the
        // change stays on that item object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            item.setIcon(null);
            item.setTitle(String.format("  %1$s    ", item.getTitle()));
        }
        MyTextView itemView = new MyTextView(getContext());
        int height = (int) UiUtils.dpToPx(getContext(), 42F);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        int padding = (int) UiUtils.dpToPx(getContext(), 39F);
        itemView.setPadding(padding, 0, padding, 0);
        itemView.setMaxLines(1);

        int iconPadding;
        // A resource icon wins over a drawable icon; resource icons get margin_small padding,
        // drawable icons margin_normal.
        if (item.getIconRes() > 0) {
            iconPadding = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_small);
            itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        } else if (item.getIcon() != null) {
            iconPadding = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_normal);
            itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        } else {
            iconPadding = 0;
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        itemView.setCompoundDrawablePadding(iconPadding);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setTextSize(15.79f);
        itemView.setTextColor(UiUtils.getThemeAttrColor(getContext(), R.attr.colorTextNormal));
        itemView.setText(item.getTitle());
        ViewBackgrounds.setSelectableBackground(itemView);

        // Without a listener the row gets no click handler, so tapping it neither dismisses nor
        // notifies.
        if (actionListener != null) {
            itemView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissAndNotify(actionListener, index, item);
                }
            });
        }
        return itemView;
    }

    private View createDividerView(ActionItem item) {
        View view = new View(getContext());
        int height = (int) UiUtils.dpToPx(getContext(), 0.79F);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        view.setBackgroundColor(0x29000000);

        return view;
    }

    /**
     * Example: screen 1080 wide, anchor at x 900 and 100 wide; its center 950 is past 540, so
     * alignedRight, rightMargin = 1080 - 900 - 75 = 105, and with content 400 wide leftMargin =
     * 1080 - 105 - 400 = 575.
     */
    private void positionNearAnchor(View anchorView) {
        if (anchorView == null) {
            return;
        }

        // Returns a reused popup to its first item.
        scrollView.scrollTo(0, 0);

        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        alignedRight = anchorLocation[0] + anchorView.getWidth() / 2 > screenWidth / 2;
        alignedBottom = anchorLocation[1] + anchorView.getHeight() / 2 > screenHeight / 2;

        int marginSmall = getResources().getDimensionPixelOffset(R.dimen.margin_small);

        RelativeLayout.LayoutParams scrollViewLayoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        FrameLayout.LayoutParams contentRootLayoutParams = (FrameLayout.LayoutParams) contentRoot.getLayoutParams();
        RelativeLayout.LayoutParams lineViewLayoutParams = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
        // Measured after populateItems, so the width reflects the rows just added.
        int contentWidth = measureContentWidth();
        // Each branch clears the margin and rules that the other branch set on an earlier show.
        if (alignedRight) {
            scrollViewLayoutParams.leftMargin = 0;
            scrollViewLayoutParams.rightMargin = marginSmall;
            // Puts the panel's right edge three quarters of the way across the anchor.
            contentRootLayoutParams.rightMargin = screenWidth - anchorLocation[0] - anchorView.getWidth() * 3 / 4;
            contentRootLayoutParams.leftMargin = screenWidth - contentRootLayoutParams.rightMargin - contentWidth;
            // When the panel would start left of the screen, its left margin becomes twice
            // margin_small and the right margin below is reduced so the panel keeps its measured
            // width.
            if (contentRootLayoutParams.leftMargin < 0) {
                contentRootLayoutParams.leftMargin = marginSmall * 2;
            }

            if (screenWidth - (contentRootLayoutParams.rightMargin + contentRootLayoutParams.leftMargin) < contentWidth) {
                contentRootLayoutParams.rightMargin = screenWidth - contentRootLayoutParams.leftMargin - contentWidth - scrollViewLayoutParams.rightMargin;
            }
        } else {
            scrollViewLayoutParams.rightMargin = 0;
            scrollViewLayoutParams.leftMargin = marginSmall;
            // Puts the panel's left edge a quarter of the way across the anchor.
            contentRootLayoutParams.leftMargin = anchorLocation[0] + anchorView.getWidth()/4;
            contentRootLayoutParams.rightMargin = screenWidth - contentRootLayoutParams.leftMargin - contentWidth;
            if (contentRootLayoutParams.rightMargin < 0) {
                contentRootLayoutParams.rightMargin = marginSmall * 2;
            }

            if (screenWidth - (contentRootLayoutParams.rightMargin + contentRootLayoutParams.leftMargin) < contentWidth) {
                contentRootLayoutParams.leftMargin = screenWidth - contentRootLayoutParams.rightMargin - contentWidth - scrollViewLayoutParams.leftMargin;
            }
        }

        // The 50 dp padding goes on the panel's side away from the anchor.
        final int shadowHeight = (int) UiUtils.dpToPx(getContext(), 50);
        if (alignedBottom) {
            // Anchor in the bottom half: the items sit above the line, the line is pinned to the
            // bottom, and the panel's bottom edge rests at the anchor's vertical center; passing 0
            // removes the opposite rule from an earlier show.
            scrollViewLayoutParams.addRule(RelativeLayout.BELOW, 0);
            scrollViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.view_line);
            lineViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            measureScrollHeight();
            contentRootLayoutParams.topMargin = 0;
            contentRootLayoutParams.bottomMargin = screenHeight - anchorLocation[1] - anchorView.getHeight() / 2;

            contentRoot.setPadding(0, shadowHeight, 0, 0);
        } else {
            // Anchor in the top half: the rules are reversed and the panel's top edge rests at the
            // anchor's vertical center.
            scrollViewLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            lineViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            scrollViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.view_line);
            contentRootLayoutParams.topMargin = anchorLocation[1] + anchorView.getHeight() / 2;
            contentRootLayoutParams.bottomMargin = 0;

            contentRoot.setPadding(0, 0, 0, shadowHeight);
        }
        // Setting the params again makes the changed margins and rules take effect.
        lineView.setLayoutParams(lineViewLayoutParams);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        contentRoot.setLayoutParams(contentRootLayoutParams);
    }

    /**
     * Clears rows from an earlier show; the index given to each row counts dividers too.
     */
    private void populateItems(List<? extends ActionItem> items) {
        contentLayout.removeAllViews();
        int i = 0;
        for (ActionItem item : items) {
            contentLayout.addView(createItemView(i, item));
            i++;
        }
    }

    /**
     * dismiss passes a null listener, so only the overlay is removed.
     */
    private void dismissAndNotify(final ActionItemClickedListener listener, final int index, final ActionItem item) {
        // With animations off the overlay goes at once, without checking animating.
        if (!AppSettings.getInstance().isPopupAnim()) {
            dismissWithResult(listener, index, item);
            return;
        }

        // A second dismiss during the exit animation is dropped, so the listener fires once.
        if (animating) {
            return;
        }

        hideScrollBar();
        animating = true;

        // Slides the items by their own height toward the line, where they came from.
        float translationY = alignedBottom ? contentLayout.getHeight() : -contentLayout.getHeight();

        AnimatorSet animatorSet = new AnimatorSet();
        // The duration is applied to each step, so the slide and then the joint line-shrink and
        // fade each take 150 ms.
        animatorSet.setDuration(150);
        animatorSet.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator lineAnim = ObjectAnimator.ofFloat(lineView, "scaleX", 1f, 0f);
        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(backgroundView, "alpha", 1f, 0f);
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(scrollView, "translationY", 0, translationY);
        AnimatorSet fadeSet = new AnimatorSet();
        fadeSet.playTogether(lineAnim, bgAnim);
        animatorSet.playSequentially(slideAnim, fadeSet);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is removed and the listener called only after the whole sequence ends.
                // The flag is cleared first, so a show from the listener keeps its own.
                animating = false;
                dismissWithResult(listener, index, item);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Inflates the layout into this view and looks up the child views the other methods use.
     */
    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_line_popup_window, this);
        contentRoot = root.findViewById(R.id.layout_content_root);
        contentLayout = root.findViewById(R.id.layout_content);
        backgroundView = root.findViewById(R.id.view_bg);
        lineView = root.findViewById(R.id.view_line);
        scrollView = root.findViewById(R.id.scroll_view_content);

        backgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during either animation are ignored.
                if (animating) {
                    return;
                }
                dismiss();
            }
        });
    }

    /**
     * Measures with no size limit, giving the panel's natural width.
     */
    private int measureContentWidth() {
        contentRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return contentRoot.getMeasuredWidth();
    }

    private int measureScrollHeight() {
        scrollView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return scrollView.getMeasuredHeight();
    }

    /**
     * The scrollbar stays hidden while the items slide.
     */
    private void hideScrollBar() {
        scrollView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Ends the animating state; called when the entry animation ends or at once when animations
     * are off.
     */
    private void restoreScrollBar() {
        animating = false;
        scrollView.setVerticalScrollBarEnabled(true);
    }

    /**
     * Used when animations are off; undoes scale, alpha and offset left by an earlier exit
     * animation before showing.
     */
    private void resetViewState() {
        lineView.setScaleX(1f);
        backgroundView.setAlpha(1f);
        scrollView.setTranslationY(0);
        restoreScrollBar();
        setVisibility(View.VISIBLE);
    }

    /**
     * Runs from the Runnable posted by showInLayout, after the overlay has been attached, and
     * reads lineView and contentLayout sizes.
     */
    private void showWithAnimation() {
        if (!AppSettings.getInstance().isPopupAnim()) {
            resetViewState();
            return;
        }
        // The line grows from its end on the anchor's side: the right edge when alignedRight, else
        // the left.
        lineView.setScaleX(0f);
        if (alignedRight) {
            lineView.setPivotX(lineView.getWidth());
        } else {
            lineView.setPivotX(0);
        }
        lineView.setPivotY(0);
        // Starts the items at the same offset the exit animation ends at.
        float translationY = alignedBottom ? contentLayout.getHeight() : -contentLayout.getHeight();
        scrollView.setTranslationY(translationY);
        setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        // The background fade, line growth and slide run together over 279 ms.
        animatorSet.setDuration(279);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator lineAnim = ObjectAnimator.ofFloat(lineView, "scaleX", 0f, 1f);
        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(backgroundView, "alpha", 0f, 1f);
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(scrollView, "translationY", translationY, 0);
        animatorSet.playTogether(bgAnim, lineAnim, slideAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                restoreScrollBar();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Index -1 and a null item go with the null listener, so no callback fires.
     */
    public void dismiss() {
        dismissAndNotify(null, -1, null);
    }

    /**
     * Callers must make sure the overlay has no parent, as addView rejects a child that already
     * has one. It is kept invisible until the posted animation runs, so the placement is not seen
     * early. Rows are built before positioning because positioning measures them.
     */
    public void showInLayout(View anchorView, FrameLayout content, List<? extends ActionItem> items) {
        setVisibility(View.INVISIBLE);
        hideScrollBar();
        populateItems(items);
        positionNearAnchor(anchorView);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(this);
        // Set before the post so background taps made before the entry animation starts are
        // ignored.
        animating = true;
        post(new Runnable() {
            @Override
            public void run() {
                showWithAnimation();
            }
        });
    }

    /**
     * Returns silently when the list is null or empty, the popup is already attached, the context
     * is not an Activity, or the content view's first child is not a FrameLayout.
     */
    public void show(View anchorView, List<? extends ActionItem> items) {
        if (items == null || items.size() < 1) {
            return;
        }
        if (getParent() != null) {
            //Already has a parent, so already added to view tree.
            return;
        }

        if (!(getContext() instanceof Activity)) {
            return;
        }

        View rootView = ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        if (!(rootView instanceof ViewGroup)) {
            return;
        }

        ViewGroup group = (ViewGroup) rootView;
        if (group.getChildCount() > 0) {
            // The overlay goes into the first child of android.R.id.content, not into the content
            // view itself.
            rootView = group.getChildAt(0);
            if (rootView instanceof FrameLayout) {
                showInLayout(anchorView, (FrameLayout) rootView, items);
            }
        }
    }

    /**
     * Removes the overlay before calling the listener, so the listener can show the popup again.
     * Calling it directly skips the exit animation.
     */
    public void dismissWithResult(ActionItemClickedListener listener, int index, ActionItem item) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onActionItemClicked(index, item);
        }
    }

    /**
     * Reports false between showInLayout and the posted animation, since the overlay is INVISIBLE
     * then.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE && getParent() != null;
    }

    /**
     * Affects only rows built by later calls to show.
     */
    public void setOnActionItemClickedListener(ActionItemClickedListener listener) {
        actionListener = listener;
    }
}
