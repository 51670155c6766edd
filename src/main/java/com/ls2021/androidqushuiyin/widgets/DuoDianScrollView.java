/*
 * A ScrollView whose content's second child, a DuoDianLayout, can be dragged downward with a
 * damped offset while the scroll sits at the top, then springs back with an overshoot on release.
 * Once the spring-back brings that child near its rest position, a two-step animation of its
 * middle curve value follows. onFinishInflate finds the views and sets the first curve, onLayout
 * records the rest rectangle, and dispatchTouchEvent reads it while tracking canPullDown,
 * canPullUp and isMove across one gesture. Touch events are always passed on to the normal
 * ScrollView scrolling as well.
 */
package com.ls2021.androidqushuiyin.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class DuoDianScrollView extends ScrollView {
    private DuoDianLayout changeView;
    private RelativeLayout contentView;
    private float startY;
    private Rect originalRect = new Rect();
    boolean canPullDown = false;
    boolean canPullUp = false;
    boolean isMove = false;
    int pingWith;
    int curveHeight=100;//底下凸出的最大弧度
    int savedChangeViewY1;
    public DuoDianScrollView(Context context) {
        super(context);
    }

    public DuoDianScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Screen width in pixels: the curve runs from x 0 to this width, with its middle point at
        // half of it.
        pingWith = context.getResources().getDisplayMetrics().widthPixels;
    }

    public DuoDianScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DuoDianScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public void initcurvepanel(){
        if(changeView!=null){
            // With curveHeight 100 this sends (0, 50, w/2, 100, w, 52): both ends sit near half
            // the height and the middle at the full height.
            changeView.setxyr( 0,curveHeight/2,pingWith / 2,curveHeight,pingWith,curveHeight/2+2);
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.i("dddddddddddddddddd", "222222222222222222");
        if (getChildCount() > 0) {
            // The first child must be a RelativeLayout, and the animated view must be its second
            // child, or these casts fail.
            contentView = (RelativeLayout) getChildAt(0);
            if (contentView.getChildCount() > 1) {
                //视图的个数大于1才 继续赋值下面的动效


                changeView = (DuoDianLayout) contentView.getChildAt(1);
                initcurvepanel();

            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changeView != null) {
            // The rest position is taken again on every layout, so the drag offsets and the
            // spring-back target always match the current layout.
            originalRect.set(changeView.getLeft(), changeView.getTop(), changeView.getRight(), changeView.getBottom());
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without content, touches get plain ScrollView handling and the other fields are never
        // read.
        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canPullDown = isCanPullDown();
                canPullUp = isCanPullUp();
                startY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (isMove) {
                    // Animates the top edge from where the drag left it back to the recorded rest
                    // top.
                    ValueAnimator animator = ValueAnimator.ofInt(changeView.getTop(), originalRect.top);
                    animator.setDuration(300);
                    animator.start();
                    animator.setInterpolator(new OvershootInterpolator( 4.0f));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        boolean curveStarted;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The bottom moves by the same amount as the top, so the view keeps
                            // its height while it animates.
                            changeView.layout(originalRect.left, (Integer) animation.getAnimatedValue(), originalRect.right, changeView.getBottom() + (Integer) animation.getAnimatedValue() - changeView.getTop());
                            Log.i("ssssssssssssssssss",animation.getAnimatedValue()+"==="+originalRect.top);
                            // The flag makes the curve animation start only once per release, the
                            // first time the top comes within 10 px of rest.
                            if(!curveStarted && Math.abs(originalRect.top-(Integer) (animation.getAnimatedValue()))<=10){
                                curveStarted = true;
                                profileAnimator();
                            }
                        }
                    });
                    canPullDown = false;
                    canPullUp = false;
                    isMove = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // If no pull was possible at the press, the check runs again on each move and the
                // start point resets, so the offset counts from where pulling became possible.
                if (!canPullDown && !canPullUp) {
                    startY = ev.getY();
                    canPullDown = isCanPullDown();
                    canPullUp = isCanPullUp();
                    break;
                }
                int deltaY = (int) (ev.getY() - startY);
                boolean shouldMove =
                        (canPullDown && deltaY > 0 )//可以下拉，并且手指向下移动
                                || (canPullUp && deltaY < 0 )//可以上拉，并且手指向上移动
                                || (canPullDown && canPullUp);//既可以上拉也可以下拉（这种情况出现在ScrollView包裹的控件比ScrollView还小）
                if (shouldMove) {
                    // The drag is damped to 30%: a 200 px finger move shifts the view 60 px. At
                    // 750 px or more the view stays where it last was.
                    int offset = (int) (deltaY*0.3);
                    if(deltaY<750) {
                        changeView.layout(originalRect.left, originalRect.top +offset, originalRect.right, originalRect.bottom+offset);
                    }
                    isMove = true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断是否滚动到顶部
     */
    private boolean isCanPullUp() {
        // Always false, so only the downward pull can ever move the view.
        return false;
    }

    /**
     * 判断是否可以下拉
     */
    private boolean isCanPullDown() {
        // True at scroll position 0, or when the content ends above the bottom of the visible
        // area.
        return getScrollY() == 0 || contentView.getHeight() < getHeight() + getScrollY();
    }
    private void profileAnimator() {
        // The saved y1 keeps both curve ends fixed while only the middle value animates.
        savedChangeViewY1=changeView.y1;
        // The middle goes from 100 down to 50 in 100 ms; reaching 50 starts the second animation,
        // which returns it to 100 with a slight overshoot.
        ValueAnimator animationOne = ValueAnimator.ofInt(curveHeight,curveHeight/2);
        animationOne.setDuration(100);
        animationOne.start();
        animationOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int pc = (int)animation.getAnimatedValue();
                Log.i("ttttt",pc+"="+changeView.y1+"="+changeView.y3);
                changeView.setxyr( 0,savedChangeViewY1,pingWith / 2,pc,pingWith,savedChangeViewY1);
                if(pc==curveHeight/2){
                    Log.i("ttttttt","start");
                    ValueAnimator animator = ValueAnimator.ofInt(curveHeight/2, curveHeight);
                    animator.setDuration(100);
                    animator.setInterpolator(new OvershootInterpolator( 1.0f));
                    animator.start();
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            int pc = (int)animation.getAnimatedValue();
                            Log.i("ttttt",pc+"="+changeView.y1+"="+changeView.y3);

                        changeView.setxyr( 0,savedChangeViewY1,pingWith / 2,pc,pingWith,savedChangeViewY1);

                        }
                    });
                }
            }
        });

    }
}
