/*
 * Offers two entries that open the business card editor or the social card editor, each started
 * with the if_goto_main_activity extra set to true.
 */
package com.bellebex.main.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;

public class CreateOneIdentityActivity extends BaseActivity implements View.OnClickListener {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_one_identity);
		initClickListeners();
	}

	private void initClickListeners() {
		findViewById(R.id.rl_1).setOnClickListener(this);
		findViewById(R.id.rl_2).setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_1:
			Intent Intent1 = new Intent(CreateOneIdentityActivity.this, EditBusinessCardActivity.class);
			// Both choices pass the same true flag and leave this activity on the back stack,
			// since it never finishes itself.
			Intent1.putExtra("if_goto_main_activity", true);
			startActivity(Intent1);
			break;
			
		case R.id.rl_2:
			Intent Intent2 = new Intent(CreateOneIdentityActivity.this, EditSocialCardActivity.class);
			Intent2.putExtra("if_goto_main_activity", true);
			startActivity(Intent2);
			break;
			
		default:
			break;
		}
	}
}
