package com.branerix.secconnect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.branerix.secconnect.util.GraphicsUtil;

/**
 * Button that can draw an asset bitmap as its background and switches text color on touch and on
 * enable or disable.
 */
public class LsButton extends Button {
	
	public static int WIDTH = 45;
	public static int HEIGHT = 20;

    /**
     * The color to use when the button is normal
     */
    private int textColorNormal = android.graphics.Color.WHITE;

    /**
     * The color to use when the button is pressed
     */
    private int textColorPressed = android.graphics.Color.GRAY;
    
    /**
     * The color to use when the button is disabled
     */
    private int textColorDisabled = android.graphics.Color.GRAY;
    
    private boolean enabled = true;
    
    private boolean enableLSButtonEffect = true;
    
	
	public LsButton(Context context) {
		super(context);
	}

	public LsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Allows you to disable/enable lsButton effect on click event 
		public void setLSButtonEffectEnabled(boolean flag){
			enableLSButtonEffect = flag;
		}
	
	/**
	 * Uses the default size of 45 by 20.
	 */
	public void init(String bgResPath){
		init(bgResPath, WIDTH, HEIGHT);
	}
	
	public void init(String bgResPath, int bgwidth, int bgheight){
		Drawable d = GraphicsUtil.createBitmapDrawable(getContext().getAssets(),bgResPath,bgwidth,bgheight);
		setBackgroundDrawable(d);
	}
	
	@Override
    public boolean onTouchEvent(final MotionEvent e) {
		// While disabled, every touch is consumed and ignored.
		if ( !enabled ) {
			return true;
		}
        // Lets the base button handle the event first, so clicks fire as usual before the color
        // changes.
        final boolean handled = super.onTouchEvent(e);

        if (enableLSButtonEffect) {
        	final int act = e.getAction();
        	// Show the pressed text color on touch
        	if (act == MotionEvent.ACTION_DOWN ) {
        		this.setTextColor(textColorPressed);
        	} 
        	//  Move back the color when click finished
        	else if (act == MotionEvent.ACTION_UP || 
	    		act == MotionEvent.ACTION_CANCEL ||
	    		act == MotionEvent.ACTION_SCROLL) {
        		this.setTextColor(textColorNormal);
        	} 
        }
        return handled;
    }
	
	public void enable(){
		this.enabled = true;
		this.setEnabled(true);
		// Clickable is set again here; disable does not clear it.
		this.setClickable(true);
		if (enableLSButtonEffect) {
			this.setTextColor(textColorNormal);
		}
	}
	
	public void disable(){
		this.enabled = false;
		this.setEnabled(false);
		if (enableLSButtonEffect) {
			this.setTextColor(textColorDisabled);
		}
	}

}
