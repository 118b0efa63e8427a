/*
 * Shows the business and social cards as two pages of a ViewPager, with a radio-button tab bar
 * that is kept in sync with the pager in both directions. onCreate prepares the identity database,
 * binds the views, sets the adapter and listeners, and then selects the starting page from the
 * identitytype extra. saveCards takes the data built by each fragment and saves whichever cards
 * exist through the identity service. When both exist, the business card is saved first and the
 * social card is saved only after that succeeds.
 */
package com.bellebex.main.personal;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.main.adapter.CardPagerAdapter;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.squareup.otto.Bus;

import info.calraro.modules.OttoBus;

/**
 * 个人信息维护界面
 */
public class PersonalActivity extends FragmentActivity implements View.OnClickListener{

	/**
	 * These are pager page indexes, used by both the tab listener and the page listener.
	 */
	public final static int TAB_BUSINESS = 0;
	public final static int TAB_SOCIAL = 1;
	
	private ImageView backButton;
	private TextView titleView;
	
	private RadioGroup tabGroup;
	private RadioButton businessTab;
	private RadioButton socialTab;
	private ViewPager pager;
	
	private CardPagerAdapter cardPagerAdapter;
	
	private IdentityDoc cardService;
	
	private Bus ottoBus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		cardService = ServiceFactory.create(IdentityDoc.class);
		cardService.initDatabases(this);
		
		setContentView(R.layout.activity_personal);
		
		bindViews();
		setupViews();
		setupListeners();
		// Runs after setupListeners, so moving to the social page also checks its radio button
		// through onPageSelected.
		selectInitialTab();
		
		ottoBus = OttoBus.getInstance().getOttoBus();
	}

	private void selectInitialTab() {
		CICommonIdentityData.IDENTITY_TYPE identityType = 
				(CICommonIdentityData.IDENTITY_TYPE)getIntent().getSerializableExtra("identitytype");
		// A missing extra or a BUSINESS value leaves the pager on page 0.
		if(identityType != null){
			if(identityType.equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL))
				pager.setCurrentItem(TAB_SOCIAL);
		}
	}

	private void bindViews(){
		backButton = (ImageView) findViewById(R.id.table_layout_back);
		titleView = (TextView) findViewById(R.id.table_layout_title);
		
		tabGroup = (RadioGroup) findViewById(R.id.personal_radioGroup);
		businessTab = (RadioButton) findViewById(R.id.personal_radio1);
		socialTab = (RadioButton) findViewById(R.id.personal_radio2);
		pager = (ViewPager) findViewById(R.id.personal_viewpager);
	}
	
	private void setupViews(){
		backButton.setVisibility(View.VISIBLE);
		titleView.setText("个人中心");
		backButton.setOnClickListener(this);
		
		cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(cardPagerAdapter);
	}
	
	public void saveCards(){
		final BusinessCardFragment businessFragment = cardPagerAdapter.getBusinessFragment();
		SocialCardFragment socialFragment = cardPagerAdapter.getSocialFragment();
		
		// A null result is treated as "no card on this page" and picks one of the four branches
		// below.
		final CIBusinessIdentityData businessData = businessFragment.buildIdentityData();
		final CISocialIdentityData socialData = socialFragment.buildIdentityData();
		
		if(businessData == null && socialData == null){
			Toast.makeText(this, "你还一张名片都没有添加呢", Toast.LENGTH_SHORT).show();
		}else if(businessData != null && socialData != null){
			// The social card is saved only inside the business card's success callback. If the
			// business save fails, the social save is never tried; if the social save fails, the
			// business card stays saved.
			cardService.saveIdentity(businessData, new CallbackAdapter() {
				
				@Override
				public void onSuccess() {
					
					cardService.saveIdentity(socialData, new CallbackAdapter() {
						
						@Override
						public void onSuccess() {
							onSaveComplete();
						}
						
						@Override
						public void onFailure(String msg) {
							Toast.makeText(PersonalActivity.this, "名片创建失败", Toast.LENGTH_SHORT).show();
						}
						
					});
					
				}
				
				@Override
				public void onFailure(String msg) {
					Toast.makeText(PersonalActivity.this, "名片创建失败", Toast.LENGTH_SHORT).show();
				}
				
			});
		}else if(businessData != null){
			cardService.saveIdentity(businessData, new CallbackAdapter() {
				
				@Override
				public void onSuccess() {
					onSaveComplete();
				}
				
				@Override
				public void onFailure(String msg) {
					Toast.makeText(PersonalActivity.this, "名片创建失败", Toast.LENGTH_SHORT).show();
				}
				
			});
		}else{
			cardService.saveIdentity(socialData, new CallbackAdapter() {
				
				@Override
				public void onSuccess() {
					onSaveComplete();
				}
				
				@Override
				public void onFailure(String msg) {
					Toast.makeText(PersonalActivity.this, "名片创建失败", Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}
	
	private void onSaveComplete() {
		
	}
	
	private void setupListeners(){
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	
                switch (checkedId) {
                // Tapping a tab moves the pager; the resulting onPageSelected checks the same
                // button again, which is already checked, so the two listeners do not keep
                // triggering each other.
                case R.id.personal_radio1:
                    pager.setCurrentItem(TAB_BUSINESS);
                    break;
                case R.id.personal_radio2:
                	pager.setCurrentItem(TAB_SOCIAL);
                    break;
                }
            }
        });
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// A swipe updates the tab bar to match the new page.
				switch (position) {
				case TAB_BUSINESS:
					businessTab.setChecked(true);
					break;
				case TAB_SOCIAL:
					socialTab.setChecked(true);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.table_layout_back:
			finish();
			break;
		}
	}

	public void setIdentityType(CICommonIdentityData.IDENTITY_TYPE identityType) {
		// Passes the type on to the adapter, which decides how the pages show it.
		cardPagerAdapter.showIdentity(identityType);
	}
}
