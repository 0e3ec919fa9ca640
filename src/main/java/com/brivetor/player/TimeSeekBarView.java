/*
 * Drives a horizontal playback seek bar made of a progress view, a thumb and a time label group.
 * It resizes the progress view to a 0-to-1 fraction and shifts the labels to follow its edge.
 * Touch drags and D-pad left/right keys both move the fraction through seekTo and show the
 * listener's current time, while bTimeSeekBarEnable marks a seek in progress so updateTime stops
 * overwriting the label. A seek ends when timeSeekRunnable, posted on the context handler after a
 * delay, clears the flag and reports the final fraction to the SeekbarListener. The direction
 * setting mirrors touch positions, key steps and layout gravity.
 */
package com.brivetor.player;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivetor.base.Activity;
import com.brivetor.core.AppContext;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.Utility;

public class TimeSeekBarView {
	
	/**
	 * The default listener does nothing and reports time 0, so the bar works before
	 * setSeekbarChangeListener is called; getCurrentTime is read after each seek step to fill the
	 * time label.
	 */
	public static class SeekbarListener{
		public void onChange(float progress){}
		public long getCurrentTime(){return 0L;}
	}
	
	public enum EnumDirection {
		Left,Right
	}
	
	public EnumDirection direction = EnumDirection.Left;
	public AppContext appContext;
	public View viewSeekbar;
	public boolean bTimeSeekBarEnable = false;
	private boolean isVisible = false;
	public float mProgress = 0;
	public SeekbarListener mSeekListener = new SeekbarListener();
	
	private ViewGroup timerGroup;
	private TextView tvTime;
	private TextView tvDuration;
	private TextView tvTimeSp;
	
	private View viewProgress;
	private FrameLayout.LayoutParams paramsProgressView;//seekbar progress
	
	private View viewThumb;
	private FrameLayout.LayoutParams paramsThumb;//seekbar thumb
	
	private int thumbWidth;
	private int screenWidth;
	private int textWidth;
	
	/**
	 * The flag is cleared before onChange, so a listener that calls updateTime sees no seek in
	 * progress. It is posted only through startTimeSeekTimer, so repeated steps restart the delay
	 * and onChange fires once, after the last one.
	 */
	public Runnable timeSeekRunnable = new Runnable() {
		@Override
		public void run() {
			if(bTimeSeekBarEnable){
				bTimeSeekBarEnable = false;
				mSeekListener.onChange(mProgress);
			}
		}
	};
	
	public TimeSeekBarView(final AppContext context,View view){
		appContext=context;
		viewSeekbar=view;
		
		timerGroup = (ViewGroup)view.findViewById(R.id.timerGroup);
		tvTime = (TextView)view.findViewById(R.id.time);
		tvDuration = (TextView)view.findViewById(R.id.timeDuration);
		tvTimeSp = (TextView)view.findViewById(R.id.timeSp);
		
		viewProgress = view.findViewById(R.id.progress);
		paramsProgressView = (FrameLayout.LayoutParams) viewProgress.getLayoutParams();
		
		viewThumb = view.findViewById(R.id.progress_thumb);
		paramsThumb = (FrameLayout.LayoutParams) viewThumb.getLayoutParams();
		thumbWidth = appContext.mResources.getDimensionPixelSize(R.dimen.widget_timeseekbar_progress_thumb_minwidth);
		screenWidth=Activity.mWidthPixels;
		
		if(context.mDataCenter.isSupportTouch()){
			viewSeekbar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent motion) {
					int action = motion.getAction();
					float xMotion = motion.getX();
					float yMotion = motion.getY();
					
					if(action==MotionEvent.ACTION_DOWN){
						int bandBottom   = viewSeekbar.getHeight()-context.mResources.getDimensionPixelSize(R.dimen.width_5_320);
						// A seek begins only for a touch between width_20_320 pixels from the top
						// and width_5_320 pixels above the bottom; other touches still return
						// true, so they are consumed without moving anything.
						if((yMotion>=context.mResources.getDimensionPixelSize(R.dimen.width_20_320)) && (yMotion<=bandBottom)){
							appContext.mHandler.removeCallbacks(timeSeekRunnable);
							bTimeSeekBarEnable = true;
							// The touch x over the display width gives the fraction, mirrored for
							// Right: x 480 on a 1920-pixel display gives 0.25, or 0.75 for Right.
							float position = xMotion/context.mDesplayMetrics.widthPixels;
							if(direction==EnumDirection.Right){
								position = 1-position;
							}
							seekTo(position);
							setCurrentTime(mSeekListener.getCurrentTime());
						}
					}else if(action==MotionEvent.ACTION_MOVE){
						if(bTimeSeekBarEnable){
							float position = xMotion/context.mDesplayMetrics.widthPixels;
							if(direction==EnumDirection.Right){
								position = 1-position;
							}
							seekTo(position);
							setCurrentTime(mSeekListener.getCurrentTime());
						}
					}else if(action==MotionEvent.ACTION_UP){
						if(bTimeSeekBarEnable){
							bTimeSeekBarEnable = false;
							appContext.mHandler.removeCallbacks(timeSeekRunnable);
							// startTimeSeekTimer sets the flag back to true right after it was
							// cleared, so the label stays frozen until the runnable reports the
							// fraction 500 ms later.
							startTimeSeekTimer(500);
							
							float position = xMotion/context.mDesplayMetrics.widthPixels;
							if(direction==EnumDirection.Right){
								position = 1-position;
							}
							seekTo(position);
							setCurrentTime(mSeekListener.getCurrentTime());
						}
					}else if(action==MotionEvent.ACTION_CANCEL){
						// A drag the system cancels seeks nowhere, and the label follows playback
						// again.
						bTimeSeekBarEnable = false;
					}
					return true;
				}
			});
		}
	}
	
	public void setSeekbarChangeListener(SeekbarListener listener){
		mSeekListener=listener;
	}
	
	public void setDirection(EnumDirection dire){
		// Only a change is applied, so the initial Left layout comes from the view's own layout
		// params. Left grows the progress view from the left with the thumb at its right end;
		// Right mirrors both.
		if(direction!=dire){
			direction = dire;
			
			if(direction==EnumDirection.Left){
				paramsProgressView.gravity = Gravity.LEFT;
				paramsThumb.gravity = Gravity.RIGHT;
			}else if(direction==EnumDirection.Right){
				paramsProgressView.gravity = Gravity.RIGHT;
				paramsThumb.gravity = Gravity.LEFT;
			}
			
			updateTimerPosition();
			viewSeekbar.requestLayout();
		}
	}
	
	public boolean isTimeSeekBarEnabled(){
		return bTimeSeekBarEnable;
	}
	
	public boolean isSeeking(){
		return bTimeSeekBarEnable;
	}
	
	public float getProgress(){
		return mProgress;
	}
	
	/**
	 * Position is a fraction from 0 to 1 and is clamped. mProgress holds this fraction, not a
	 * time. Layout is redone only when the value changes.
	 */
	public void seekTo(float position) {
		if(position<0.0){
			position = 0;
		}else if(position>1.0){
			position = 1;
		}
		
		if(mProgress!=position){
			mProgress = position;
			// Width runs from thumbWidth at 0 to screenWidth at 1, so the thumb always shows: with
			// a 1920-pixel screen and a 20-pixel thumb, 0.5 gives 950+20 = 970.
			paramsProgressView.width = (int)((screenWidth-thumbWidth)*position+thumbWidth);
			viewProgress.requestLayout();
			updateTimerPosition();
		}
	}

	public void updateTime(long time){
		// Both checks read the same flag; playback times are ignored during a seek so they don't
		// overwrite the time being chosen.
		if(!isTimeSeekBarEnabled() && !isSeeking()){
			setCurrentTime(time);
		}
	}
	
	public void setCurrentTime(long time){
		// Time is taken as seconds and hours wrap at 24: 3725 shows 01:02:05, while 90000 shows
		// 01:00:00.
		tvTime.setText(String.format(Utility.mLocale,"%02d:%02d:%02d",(int)(time/3600)%24,(int)(time%3600/60),time%60));
	}
	
	public boolean isVisible(){
		return isVisible;
	}
	
	public void setVisibility(boolean visible){
		if(isVisible!=visible){
			isVisible = visible;
			viewSeekbar.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}
	}
	
	public void reset(){
		// Cancelling the pending report ends any seek without onChange; width thumbWidth matches
		// what seekTo gives for 0.
		appContext.mHandler.removeCallbacks(timeSeekRunnable);
		mProgress = 0f;
		tvTime.setText("00:00:00");
		bTimeSeekBarEnable=false;
		paramsProgressView.width = thumbWidth;
		viewProgress.requestLayout();
		updateTimerPosition();
	}
	
	private void updateTimerPosition(){
		int progressWidth = paramsProgressView.width;
		
		if(direction==EnumDirection.Left){
			// Left measures the whole time, separator and duration text and right-aligns the group
			// at the progress edge, pinning it at 0 while the bar is narrower than the text: width
			// 970 and text 300 give translation 670.
			textWidth = measureTextWidth(tvTime.getText().toString()+tvTimeSp.getText().toString()+tvDuration.getText().toString());
			if(progressWidth<textWidth){
				timerGroup.setTranslationX(0f);
			}else{
				timerGroup.setTranslationX(progressWidth-textWidth);
			}
		}else if(direction==EnumDirection.Right){
			// Right measures only the current time, since setDuration hides the other labels, and
			// places the group at screen width minus the larger of the progress width and the text
			// width.
			textWidth = measureTextWidth(tvTime.getText().toString());
			if(progressWidth>textWidth){
				timerGroup.setTranslationX(Activity.mWidthPixels-progressWidth);
			}else{
				timerGroup.setTranslationX(Activity.mWidthPixels-textWidth);
			}
		}
	}
	
	// 处理方向键按键事件  
    private long lastKeyTime = 0;  
    private long durationMs = 0;
    public boolean handleKeyEvent(int keyCode) {  
        float seekStepPercent = 0.005f; // 每次调整的百分比（0.5%）
        boolean handled = true;
        
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 按键间隔不少于 200 毫秒时，按时长换算步长
            long now = System.currentTimeMillis();
            // A press at least 200 ms after the last one steps 10 seconds of the duration, e.g.
            // 10000/600000 ≈ 0.0167 for a 600000 ms clip; faster repeats, or no duration yet, keep
            // the 0.5% step.
            if (now - lastKeyTime >= 200) {
            	if(durationMs>0){
            		seekStepPercent = (10*1000f)/durationMs; // 每次调整 10 秒
            	}
            }
            lastKeyTime = now;
            
            // 计算新进度
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            	if(direction==EnumDirection.Left){
            		if(mProgress>0){
                		// Each press restarts a 1000 ms timer and sets the flag, so onChange fires
                		// once, a second after the last press; presses at an end are skipped.
                		startTimeSeekTimer(1000);
            			seekTo(getProgress()-seekStepPercent);
            			setCurrentTime(mSeekListener.getCurrentTime());
            		}
            	}else if(direction==EnumDirection.Right){
            		// With Right the bar fills from the right, so the left key raises progress to
            		// move the edge left.
            		if(mProgress<1.0){
                		startTimeSeekTimer(1000);
            			seekTo(getProgress()+seekStepPercent);
            			setCurrentTime(mSeekListener.getCurrentTime());
            		}
            	}
            }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            	if(direction==EnumDirection.Left){
            		if(mProgress<1.0){
                		startTimeSeekTimer(1000);
            			seekTo(getProgress()+seekStepPercent);
            			setCurrentTime(mSeekListener.getCurrentTime());
            		}
            	}else if(direction==EnumDirection.Right){
            		if(mProgress>0){
                		startTimeSeekTimer(1000);
            			seekTo(getProgress()-seekStepPercent);
            			setCurrentTime(mSeekListener.getCurrentTime());
            		}
            	}	
            }
        }else {
			handled = false;
        }
        
        return handled;
    }  
    
    /**
     * Any pending report is replaced, so only the most recent delay counts.
     */
    public void startTimeSeekTimer(int delay){
    	if(!bTimeSeekBarEnable){
    		bTimeSeekBarEnable=true;
    	}
    	appContext.mHandler.removeCallbacks(timeSeekRunnable);
    	appContext.mHandler.postDelayed(timeSeekRunnable, delay);
    }
    
    public void setDuration(long duration){
    	// The duration is in milliseconds and is kept for the key step; the label converts it to
    	// seconds, so 5400000 shows 01:30:00.
    	durationMs=duration;
    	if(direction==EnumDirection.Right){
    		tvDuration.setVisibility(View.GONE);
    		tvTimeSp.setVisibility(View.GONE);
    	}else{
    		duration /= 1000;
    		tvDuration.setText(String.format(Utility.mLocale,"%02d:%02d:%02d",(int)(duration/3600)%24,(int)(duration%3600/60),duration%60));
    		tvDuration.setVisibility(View.VISIBLE);
    		tvTimeSp.setVisibility(View.VISIBLE);
    	}
    }
    
    private int measureTextWidth(String str){
    	// All label text is measured with tvTime's paint, so the width assumes the duration and
    	// separator labels share its text style.
    	return (int) tvTime.getPaint().measureText(str);
    }
    
}
