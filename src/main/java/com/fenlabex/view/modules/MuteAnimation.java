/*
 * Shows a microphone level on an ImageView by swapping looping AnimationDrawables built from
 * twelve drawable resources. The constructor builds nine level animations, each cycling between a
 * level frame and the frames just below it, plus a mute animation that cycles through the last
 * three frames. start shows the mute animation, and each later updateAnim call either switches to
 * the level animation matching the value or returns to the mute one. getSingleton keeps one shared
 * instance, built with the first Context it receives.
 */
package com.fenlabex.view.modules;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

public class MuteAnimation {
	/**
	 * Created lazily by getSingleton; Contexts passed to later calls are ignored.
	 */
	private static MuteAnimation sSingleton = null;
	private final int duration = 60;
	private final int duration2 = 80;
	/**
	 * Order matters: initRecordAnimation reads these by position, with indices 0 to 8 as rising
	 * level frames and 9 to 11 as the no-volume frames.
	 */
	private static int[] volumes =  {
		R.drawable.main_microphone_volume_a00,
		R.drawable.main_microphone_volume_a01,
		R.drawable.main_microphone_volume_a02,
		R.drawable.main_microphone_volume_a03,
		R.drawable.main_microphone_volume_a04,
		R.drawable.main_microphone_volume_a05,
		R.drawable.main_microphone_volume_a06,
		R.drawable.main_microphone_volume_a07,
		R.drawable.main_microphone_volume_a08,

		R.drawable.main_microphone_no_volume_3,
		R.drawable.main_microphone_no_volume_2,
		R.drawable.main_microphone_no_volume_1,
	};
	
	private AnimationDrawable muteAnim = null;
	/**
	 * The level animation currently shown, or null while the mute animation is showing; updateAnim
	 * stops it before replacing it so only one level animation runs.
	 */
	private AnimationDrawable volAmin = null;
	
	/**
	 * One animation per level index 0 to 8; updateAnim clamps its index to this length minus one.
	 */
	private AnimationDrawable[] vols = new AnimationDrawable[9];

	
	public static MuteAnimation getSingleton(Context context) {
		if (sSingleton == null) {
			sSingleton = new MuteAnimation(context);
		}
		return sSingleton;
	}

	public MuteAnimation(Context context) {
		initRecordAnimation(context);
	}
	
	/**
	 * Needs the mute animation built by the constructor, which initRecordAnimation always does.
	 */
	public void start(ImageView voice_rcd_hint_anim) {
		voice_rcd_hint_anim.setImageDrawable(muteAnim);
        muteAnim.start();
	}
	
	public void updateAnim(int value, ImageView voice_rcd_hint_anim) {
		// Integer scaling of the value to a 0 to 35 step range when value is 0 to 32767, for
		// example 32767 gives 35 and 1000 gives 35000 / 32767 = 1, while anything below 937 gives
		// 0 and so takes the mute branch below.
		int d = value * 35 / 32767 ;
		LogUtility.trace("updateAnim: " + d);
		if (d > 0) {
			muteAnim.stop();
			// Shifts to a zero-based index, so step 1 uses vols[0], and step 35 becomes 34, which
			// the clamp below reduces to 8.
			d--;
			if (d>= vols.length) {
				d = vols.length - 1;
			}
			if (volAmin != null) {
				volAmin.stop();
				volAmin = null;
			}
			volAmin = vols[d];
			if(volAmin != null) {
				voice_rcd_hint_anim.setImageDrawable(volAmin);
				volAmin.start();
			}
		} else {
			if(volAmin != null) {
				volAmin.stop();
				volAmin = null;
			}
			// Restarting only when stopped keeps repeated silent updates from resetting the mute
			// animation to its first frame.
			if (!muteAnim.isRunning()) {
				voice_rcd_hint_anim.setImageDrawable(muteAnim);
				muteAnim.start();
			}
		}
	}
	
	private void initRecordAnimation(Context context) {
        Drawable[] bgs = new Drawable[volumes.length];
        for(int i =0; i < volumes.length; ++i) {
        	// Loads every resource up front so the animations below can share the same Drawable
        	// instances.
        	bgs[i] = context.getResources().getDrawable(volumes[i]);
        }

        // The lowest level alternates its own frame with the no-volume frames 9 and 10, with frame
        // times alternating 60 and 80 ms.
        vols[0] = new AnimationDrawable();
        vols[0].addFrame(bgs[0], duration);
        vols[0].addFrame(bgs[9], duration2);
        vols[0].addFrame(bgs[10], duration);
        vols[0].addFrame(bgs[9], duration2);
        
        // Level k from here on shows frame k, then k-1, then k-2 (frame 9 for k = 1), then k-1
        // again, so the image steps down and back up while looping.
        vols[1] = new AnimationDrawable();
        vols[1].addFrame(bgs[1], duration);
        vols[1].addFrame(bgs[0], duration2);
        vols[1].addFrame(bgs[9], duration);
        vols[1].addFrame(bgs[0], duration2);
        
        vols[2] = new AnimationDrawable();
        vols[2].addFrame(bgs[2], duration);
        vols[2].addFrame(bgs[1], duration2);
        vols[2].addFrame(bgs[0], duration);
        vols[2].addFrame(bgs[1], duration2);
        
        vols[3] = new AnimationDrawable();
        vols[3].addFrame(bgs[3], duration);
        vols[3].addFrame(bgs[2], duration2);
        vols[3].addFrame(bgs[1], duration);
        vols[3].addFrame(bgs[2], duration2);
        
        vols[4] = new AnimationDrawable();
        vols[4].addFrame(bgs[4], duration);
        vols[4].addFrame(bgs[3], duration2);
        vols[4].addFrame(bgs[2], duration);
        vols[4].addFrame(bgs[3], duration2);
        
        vols[5] = new AnimationDrawable();
        vols[5].addFrame(bgs[5], duration);
        vols[5].addFrame(bgs[4], duration2);
        vols[5].addFrame(bgs[3], duration);
        vols[5].addFrame(bgs[4], duration2);
        
        vols[6] = new AnimationDrawable();
        vols[6].addFrame(bgs[6], duration);
        vols[6].addFrame(bgs[5], duration2);
        vols[6].addFrame(bgs[4], duration);
        vols[6].addFrame(bgs[5], duration2);
        
        vols[7] = new AnimationDrawable();
        vols[7].addFrame(bgs[7], duration);
        vols[7].addFrame(bgs[6], duration2);
        vols[7].addFrame(bgs[5], duration);
        vols[7].addFrame(bgs[6], duration2);
        
        vols[8] = new AnimationDrawable();
        vols[8].addFrame(bgs[8], duration);
        vols[8].addFrame(bgs[7], duration2);
        vols[8].addFrame(bgs[6], duration);
        vols[8].addFrame(bgs[7], duration2);
             
        muteAnim = new AnimationDrawable();
        muteAnim.addFrame(bgs[9], duration);
        muteAnim.addFrame(bgs[10], duration2);
        muteAnim.addFrame(bgs[11], duration);
        muteAnim.addFrame(bgs[10], duration2);
        // Only the mute animation sets looping explicitly; the level animations rely on
        // AnimationDrawable's default, which also loops.
        muteAnim.setOneShot(false);
     }

}
