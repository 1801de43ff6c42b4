/*
 * Shows a two-page pager, with BookmarkFragment at position 0 and CategoriesFragment at position
 * 1, opening on the page held in the static fragmentToShow. showBookmarks or showCategories may be
 * called at any time; the choice waits in static fields until the next onResume, where
 * updateFragments moves the pager and calls onResume on each fragment whose view exists. Back on
 * page 0 scrolls to page 1 instead of closing.
 */
package com.normezo.tripto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.normezo.tripto.R;

import java.util.List;
import java.util.Vector;

public class ViewPagerFragmentActivity extends FragmentActivity {
	
	static boolean shown = true;
	/**
	 * Static, so a request made while no instance is visible is applied by whichever instance
	 * resumes next; 0 is bookmarks and 1 is categories.
	 */
	static int fragmentToShow = 1;
	
	ViewPager pager;
	protected List<Fragment> fragments;
    protected PagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.viewpager_layout);
		
		initialisePaging();
	}
	
	private void initialisePaging() {
		
		fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this,BookmarkFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,CategoriesFragment.class.getName()));

		this.mPagerAdapter  = new CustomFragmentPagerAdapter(super.getSupportFragmentManager(), fragments);
		this.pager = (ViewPager)super.findViewById(R.id.viewpager);
		this.pager.setAdapter(this.mPagerAdapter);
		
		this.pager.setCurrentItem(fragmentToShow, false);
		
	}
	
	public static void showCategories(){
		fragmentToShow = 1;
		shown = false;
	}
	public static void showBookmarks(){
		fragmentToShow = 0;
		shown = false;
	}
	public void updateFragments() {
		
		// shown is false only after a showBookmarks or showCategories call, so a plain resume
		// keeps the page the user last chose.
		if (!shown)
			this.pager.setCurrentItem(fragmentToShow, false);
		shown = true;
		
        for (int i = 0; i < this.pager.getChildCount(); ++i) {
            Fragment nextFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (nextFragment != null && nextFragment.getView() != null) {
                nextFragment.onResume();
            }
        }
	}
	
	@Override
	public void onResume() {
		Log.d(getClass().getName(),"onResume Activity"); 
		super.onResume();
		updateFragments();
	}

	@Override
	public void onBackPressed() {
		Log.d(getClass().getName(),"onBackPressed Pressed"); 
    	if (!goBack()) {
            finish();
    	}
	}

	/**
	 * Goback handling method
	 * 
	 * */

	public boolean goBack() {
		
		boolean ret = true;
		// Back is consumed on page 0, and fragmentToShow is set to 1 so a later recreate also
		// opens categories; on page 1 it returns false and the activity finishes.
		if (this.pager.getCurrentItem() == 0){
			ViewPagerFragmentActivity.fragmentToShow = 1;
			this.pager.setCurrentItem(fragmentToShow, true);
		}
		else
			ret=false;
		return ret;
	}
}
