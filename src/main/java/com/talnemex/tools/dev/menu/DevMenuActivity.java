package com.talnemex.tools.dev.menu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.talnemex.tools.dev.R;

/**
 * Lists every dev menu category with its options. Needs an AppCompat theme, because the rows
 * and dialogs use support widgets.
 */
public class DevMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_menu_activity);
        final RecyclerView list = (RecyclerView) findViewById(R.id.dev_menu_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the categories once, so options are as of the time the menu opens.
        list.setAdapter(new DevMenuAdapter());
    }
}
