/*
 * Animator listener that reads its SwipeHintOverlay's visible flag at both ends of an animation to
 * move focus and toggle the holder activity's pendingDialog. At start, a visible overlay gets
 * focus on the given view and the dialog disabled; at end, a hidden overlay returns focus to its
 * target and re-enables the dialog.
 */
package app.core;

import android.animation.Animator;
import android.view.View;

final class FocusAnimatorListener implements Animator.AnimatorListener
{
    private SwipeHintOverlay host;
    private View view;

    FocusAnimatorListener(SwipeHintOverlay overlay, View focusView)
    {
        this.host = overlay;
        this.view = focusView;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {}

    @Override
    public final void onAnimationEnd(Animator animator)
    {
        if (!this.host.visible)
        {
            this.host.target.requestFocus();
        }

        if (this.host.listener != null)
        {
            SwipeHintOverlay.ActivityHolder holder = this.host.listener;
            if (!this.host.visible && holder.activity.pendingDialog != null)
            {
                holder.activity.pendingDialog.setEnabled(true);
            }
        }

    }

    @Override
    public final void onAnimationRepeat(Animator animator) {}

    @Override
    public final void onAnimationStart(Animator animator)
    {
        // A null focus view skips only the focus step; the dialog is still disabled.
        if (this.host.visible && this.view != null)
        {
            this.view.requestFocus();
        }

        if (this.host.listener != null)
        {
            SwipeHintOverlay.ActivityHolder holder = this.host.listener;
            if (this.host.visible && holder.activity.pendingDialog != null)
            {
                holder.activity.pendingDialog.setEnabled(false);
            }
        }

    }
}
