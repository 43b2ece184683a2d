/*
 * Generic host activity that builds the fragment named by the "FragmentToSHow" extra through
 * FragmentFactory and adds it to its frame layout. It then sets the toolbar to match. Only the
 * unlocking fragment gets a text title and a home button; any other fragment, or none, gets the
 * logo toolbar without a home button.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

import app.popup.UnlockingFragment;
import app.mobile.ui.FragmentFactory;

public class DVTemplateHeader extends DVTemplateToolbar{
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvtemplate_header);
		Bundle extras = getIntent().getExtras();
		// -1 means no text title was chosen, which selects the logo toolbar below.
		int toolbarText = -1;
		boolean hasHomeButton = false;
		
		if(extras != null){
			String fragmentType = extras.getString("FragmentToSHow");
			
			if(fragmentType != null){
				if(fragmentType.equals(UnlockingFragment.TAG)) {
					toolbarText = R.string.dbUnlock;
					hasHomeButton = true;
				}
				
				FragmentTransaction fragmentTransaction;
				Fragment fragment = null;
				fragment = FragmentFactory.createFragment(fragmentType);
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				// The fragment is added, not replaced, into the frame layout.
				fragmentTransaction.add(R.id.frameLayout, fragment);
				fragmentTransaction.commit();
			}
		}
		
		if(toolbarText != -1) {
			dbSetToolbar(this, toolbarText, hasHomeButton);
		} else {
			dbSetToolbar(this, hasHomeButton);
		}
	}
	
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Closes the activity after the default back handling.
		finish();
	}
	
	
	@Override
	protected void onPause(){
		super.onPause();
		DCApp.inForeground = false;
		// Clears queued app messages when the screen is left.
		DCApp.clearMessages();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		DCApp.inForeground = true;
	}
}
