package com.obnevo.simplus.activity;

import android.os.Bundle;

import com.obnevo.simplus.R;

public class TexttonesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texttones);
    }

}
