/*
 * Base dialog fragment that applies one shared theme when created and declares content view and
 * parent activity fields for subclasses to fill.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.calretra.dvrwebcam.MainActivity;

public class AbsDialogFragment extends DialogFragment
{
	// style
	public static int GlobalStypleTheme = android.R.style.Theme_Holo_Light_DialogWhenLarge;
	
	// variables
	protected View mContentView = null;
	protected MainActivity mParentActivity = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // DialogFragment requires setStyle before its dialog is built, so changing
        // GlobalStypleTheme only affects dialogs created afterwards.
        setStyle(DialogFragment.STYLE_NORMAL, GlobalStypleTheme);
    }
    
    @Override
    public void onDestroyView() 
    {
    	super.onDestroyView();
    }
}
