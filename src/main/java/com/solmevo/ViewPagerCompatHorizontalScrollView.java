/*
 * Pages a horizontal scroll view one full width per swipe and keeps a row of dot indicators in
 * step. Touch handling records where the finger went down and, on release, treats movement over
 * MIN_DISTANCE pixels along the dominant axis as a swipe; horizontal swipes move pageSelected
 * within 0 to pageNumber-1, scroll by the view width and enlarge the current dot. setPageIndicator
 * must run first with more than one page, since it sets pageNumber and creates the dots the swipe
 * handlers index. animation steps one page per call and turns around at either end.
 */
package com.solmevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {
	private Context context;
	private float downX, upX;
    private float downY, upY;
    static final int MIN_DISTANCE = 5;
    static final int LEFT = 0;
    static final int RIGHT = 1;
    /**
     * Used only by animation to remember which way the automatic paging is moving.
     */
    private int direction = RIGHT;
    private boolean banner;
    
    private int pageNumber, pageSelected;
    ImageView[] mDotsText;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN is recorded but never intercepted, so children still receive taps; a release
        // that ends in a swipe is intercepted.
        return onTouchEvent(ev) && ev.getAction() != MotionEvent.ACTION_DOWN;
    }
    
    public void onTopToBottomSwipe() {
        // do nothing
    }
    public void onRightToLeftSwipe() {
    	// Upper bound: with three pages and pageSelected 2 this does nothing; with pageNumber 0 no
    	// swipe moves.
    	if(pageSelected < pageNumber-1) {
	        pageSelected += 1;
	        this.smoothScrollBy(this.getWidth()*1+0, 0);
	        
	        // setScaleX and setScaleY need Honeycomb, so older devices show every dot at the same
	        // size.
	        if(Utilities.hasHoneycomb()) {
	        	for(int i=0;i<pageNumber;i++) {
	        		mDotsText[i].setScaleX(0.5f);
	            	mDotsText[i].setScaleY(0.5f);
	        	}
        		mDotsText[pageSelected].setScaleX(0.8f);
        		mDotsText[pageSelected].setScaleY(0.8f);
	        }
    	}
    }
    public void onLeftToRightSwipe() {
    	if(pageSelected > 0) {
	        pageSelected -= 1;
	        this.smoothScrollBy(this.getWidth()*-1+0, 0);
	        
	        if(Utilities.hasHoneycomb()) {
	        	for(int i=0;i<pageNumber;i++) {
	        		mDotsText[i].setScaleX(0.5f);
	            	mDotsText[i].setScaleY(0.5f);
	        	}
        		mDotsText[pageSelected].setScaleX(0.8f);
        		mDotsText[pageSelected].setScaleY(0.8f);
	        }
    	}
    }
    public void onBottomToTopSwipe() {
        // do nothing
    }
    
    public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        banner = false;
    }
    
    public void setPageIndicator(LinearLayout indicator, int pageNumber) {
    	// With one page or none nothing is set up, pageNumber stays 0 and both swipe handlers are
    	// no-ops.
    	if(pageNumber > 1) {
    		// clear all child
    		indicator.removeAllViews();
    		
    		this.pageNumber = pageNumber;
    		this.pageSelected = 0;
    		mDotsText = new ImageView[pageNumber];
    		// add indicator
            for (int i = 0; i < pageNumber; i++) {
        		mDotsText[i] = new ImageView(context);
        		mDotsText[i].setImageDrawable(context.getResources().getDrawable(R.drawable.icn_dot));
        		indicator.addView(mDotsText[i]);
            }
            
            if(Utilities.hasHoneycomb()) {
            	for(int i=0;i<this.pageNumber;i++) {
            		mDotsText[i].setScaleX(0.5f);
                	mDotsText[i].setScaleY(0.5f);
            	}
        		mDotsText[0].setScaleX(0.8f);
        		mDotsText[0].setScaleY(0.8f);
            }
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	    // The base scroll handler is never called, so the view only moves through the
	    // smoothScrollBy calls in the swipe handlers, and ACTION_MOVE falls through to false.
	    switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN: {
	            downX = event.getX();
	            downY = event.getY();
	            return true;
	        }
	    	case MotionEvent.ACTION_UP: {
	            upX = event.getX();
	            upY = event.getY();
	
	            float deltaX = downX - upX;
	            // Positive deltaX means the finger moved left, which is the next page: down at 300
	            // and up at 100 gives 200, above 5, so onRightToLeftSwipe runs.
	            float deltaY = downY - upY;
	
	            // swipe vertical?
	            if (Math.abs(deltaY) > MIN_DISTANCE && Math.abs(deltaY) > Math.abs(deltaX)) {
	                // top or down
	                if (deltaY < 0) {
	                    this.onTopToBottomSwipe();
	                    return true;
	                }
	                if (deltaY > 0) {
	                    this.onBottomToTopSwipe();
	                    return true;
	                }
	            } else {
	                // swipe horizontal?
	                if (Math.abs(deltaX) > MIN_DISTANCE) {
	                    // left or right
	                    if (deltaX < 0) {
	                        this.onLeftToRightSwipe();
	                        return true;
	                    }
	                    if (deltaX > 0) {
	                        this.onRightToLeftSwipe();
	                        return true;
	                    }
	                } else {
	                    return false;
	                }
	            }
	            return false;
	    	}
	    }
	    
	    return false;
	}
	
	public void setBanner(boolean banner) {
		this.banner = banner;
	}
	
	/**
	 * With three pages, repeated calls go 0, 1, 2, then turn around to 1, 0 and forward again.
	 */
	public void animation() {
		if(direction == RIGHT) { // auto swipe right to left
			this.onRightToLeftSwipe();
			// last
			if(pageSelected >= pageNumber-1) {
				direction = LEFT;
			}
		} else { // auto swipe left to right
			this.onLeftToRightSwipe();
			// first
			if(pageSelected <= 0) {
				direction = RIGHT;
			}
		}
	}
}
