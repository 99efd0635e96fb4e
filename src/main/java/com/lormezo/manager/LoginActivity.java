/*
 * Adds no behaviour of its own; onCreate only defers to ConnectionListActivity.
 */
package com.lormezo.manager;

import android.os.Bundle;

import com.lormezo.sdk.core.ConnectionListActivity;

public class LoginActivity extends ConnectionListActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
