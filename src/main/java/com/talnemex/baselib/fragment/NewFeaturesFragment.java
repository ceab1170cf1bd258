/*
 * Runs a paged tour of new features. The page count comes from FeaturesUtil, and the title and
 * description text are looked up per page, numbered from 1. onCreate reads the count and any saved
 * page. onCreateView wires the buttons and then builds the pager, adapter and page listener, which
 * keep the text, indicator and buttons in step. Next advances the pager. On the last page it is
 * swapped for a finishing button, which marks the features as seen and tells the host activity if
 * it implements NewFeaturesCallback. The fullscreen window flag is set in onActivityCreated and
 * cleared in onDestroy.
 */
package com.talnemex.baselib.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.utils.FeaturesUtil;
import com.talnemex.utils.Util;
import com.talnemex.widgets.PageIndicator;

@SuppressLint("NewApi")
public class NewFeaturesFragment extends Fragment {
	
	private static final String KEY_PAGE = "page";

	public interface NewFeaturesCallback {
		public void onFeaturesShown();
	}

	private int mTotalNewFeatures;
	private int mCurrentPage;
	private ViewPager mPager;
	private Button mNextButton;
	private Button mNextLastButton;
	private TextView mFeatureTitle;
	private TextView mFeatureDescription;
	private PageIndicator mPageIndicator;

	private Button mSkipButton;

	public NewFeaturesFragment() {
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Stores the pager position so onCreate can restore it into mCurrentPage after recreation.
		outState.putInt(KEY_PAGE, mPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Read before any view exists, because the button setup, the adapter's getCount and the
		// last-page checks all depend on it.
		mTotalNewFeatures = FeaturesUtil.get(getContext()).getNewFeaturesCount();
    	
    	if (savedInstanceState != null) {
    		// Without a saved state, mCurrentPage keeps its default of 0, so the tour opens on the
    		// first page.
    		mCurrentPage = savedInstanceState.getInt(KEY_PAGE, 0);
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_new_features, container, false);

		mNextButton = (Button)view.findViewById(R.id.next_button);
		mNextLastButton = (Button)view.findViewById(R.id.next_button_last);

		// Handles only key-down events. Left and right move the pager from either button. Center
		// and Enter are consumed only on the next button. On the finishing button they return
		// false, so the view's default key handling can turn them into a click.
		View.OnKeyListener keyListener = new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
				    switch (keyCode) {
				    case KeyEvent.KEYCODE_DPAD_LEFT:
				    	movePrevious();
				        return true;
				    case KeyEvent.KEYCODE_DPAD_RIGHT:
				        moveNext();
				        return true;
				    case KeyEvent.KEYCODE_DPAD_CENTER:
				    case KeyEvent.KEYCODE_ENTER:
				        if (v.getId() == R.id.next_button) {
				        	moveNext();
				        	return true;
				        }
				    }
				}
				return false;
			}
		};

		mNextButton.setOnKeyListener(keyListener);
		mNextLastButton.setOnKeyListener(keyListener);
		
		final View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = mPager.getCurrentItem();
				// With 3 features, positions 0 and 1 advance the pager. At position 2 the next
				// button is hidden and the finishing button is shown instead.
				if (position != mTotalNewFeatures - 1) {
					mPager.setCurrentItem(position + 1, true);
				} else {
					mNextButton.setVisibility(View.INVISIBLE);
					mNextLastButton.setVisibility(View.VISIBLE);
				}
			}
		};

		mNextButton.setOnClickListener(clickListener);

		mNextLastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The seen state is stored before the activity is notified. If the activity does
				// not implement the callback, nothing else happens.
				FeaturesUtil.get(getContext()).setNewFeaturesSeen();
				Activity activity = getActivity();
				if (activity != null && activity instanceof NewFeaturesCallback) {
					((NewFeaturesCallback)activity).onFeaturesShown();
				}
			}
		});
		
		
		mSkipButton = (Button)view.findViewById(R.id.skip_button);
		// Skip ends the tour as the last-page button does.
		mSkipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNextLastButton.performClick();
			}
		});
		
		ViewGroup pagerLayout = (ViewGroup)view.findViewById(R.id.pager_layout);
		Drawable pagerLayoutBg = pagerLayout.getBackground();
		// A gradient is built only when the layout gives no background. It runs from the accent
		// color down to that color darkened twice.
		if (pagerLayoutBg == null) {
			int topColor = getResources().getColor(R.color.default_accent_color);
			GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, Util.darker(Util.darker(topColor))});
			pagerLayout.setBackgroundDrawable(shapeDrawable);
		}
		

		// With a single feature there is no page to advance to, so the finishing button is shown
		// at once.
		if (mTotalNewFeatures == 1) {
			mNextButton.setVisibility(View.INVISIBLE);
			mNextLastButton.setVisibility(View.VISIBLE);
		}
		
		mPager = (ViewPager)view.findViewById(R.id.pager);
		
		mFeatureTitle = (TextView)view.findViewById(R.id.feature_title);
		mFeatureDescription = (TextView)view.findViewById(R.id.feature_description);
		
		
		// With zero features, or no pager in the layout, the view is returned with no adapter,
		// indicator or page text.
		if (mPager != null && mTotalNewFeatures != 0) {
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPager.getLayoutParams();
			// Passing 0 as the anchor clears the BELOW rule, so in landscape the pager is not
			// placed under the branding layout.
			if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				params.addRule(RelativeLayout.BELOW, 0);		
			}else{
				params.addRule(RelativeLayout.BELOW, R.id.branding_layout);
			}
			
			mPager.setLayoutParams(params);
			
			mPageIndicator = (PageIndicator)view.findViewById(R.id.page_indicator);
			mPageIndicator.setPages(mTotalNewFeatures);
			
			// Pager positions start at 0 and feature numbers at 1, so a restored page 2 shows the
			// text of feature 3.
			updateTextForFeature(mCurrentPage + 1);
			
			FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(NewFeaturesFragment.this.getChildFragmentManager()) {
				
				@Override
				public int getCount() {
					return mTotalNewFeatures;
				}
				
				@Override
				public Fragment getItem(int pos) {
					// Each page is built from the layout id of feature pos + 1, matching the
					// numbering used for the text.
					return NewFeaturesPageFragment.newInstance(
							FeaturesUtil.get(getContext()).getNewFeaturesOrderedFragmentLayoutId(getContext(), pos + 1));
				}
			};
			
			mPager.setAdapter(pagerAdapter);
	
			ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// The focus moves to whichever button is visible, so D-pad input never stays
					// on a hidden control.
					updateTextForFeature(position + 1);
					mPageIndicator.setActivePage(position, false);
					if (position == mTotalNewFeatures - 1) {
						mNextButton.setVisibility(View.INVISIBLE);
						mNextLastButton.setVisibility(View.VISIBLE);
						mNextLastButton.requestFocus();
					} else {
						mNextButton.setVisibility(View.VISIBLE);
						mNextLastButton.setVisibility(View.INVISIBLE);
						mNextButton.requestFocus();
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				
				@Override
				public void onPageScrollStateChanged(int state) {}
			};
	
			mPager.setOnPageChangeListener(pageChangeListener);
	
	        // The listener is attached first, so jumping to a restored non-zero page without
	        // animation still updates the text and buttons.
	        mPager.setCurrentItem(mCurrentPage, false);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with clearFlags in onDestroy, so the window leaves fullscreen when the tour is
		// destroyed.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
     
    /**
     * A lookup result of 0 means there is no string for that page, so the view is cleared rather
     * than handed 0 as a resource id.
     */
    private void updateTextForFeature(int pageNum) {
		int id = FeaturesUtil.get(getContext()).getNewFeaturesOrderedTitleId(getContext(), pageNum);
		if (id != 0) {
			mFeatureTitle.setText(id);
		} else {
			mFeatureTitle.setText("");
		}

		id = FeaturesUtil.get(getContext()).getNewFeaturesOrderedDescriptionId(getContext(), pageNum);
		if (id != 0) {
			mFeatureDescription.setText(id);
		} else {
			mFeatureDescription.setText("");
		}
	}
    
	private void moveNext() {
		// ViewPager clamps the index to its page range, so at either end this leaves the page
		// unchanged.
		mPager.setCurrentItem(mPager.getCurrentItem() + 1);
	}
	
    private void movePrevious() {
		mPager.setCurrentItem(mPager.getCurrentItem() - 1);
	}
}
