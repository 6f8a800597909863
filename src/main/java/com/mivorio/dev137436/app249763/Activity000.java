/*
 * Shows a list of page titles and opens the tapped page. onCreate builds the list from PAGES,
 * looking each title up at runtime by name. Because the adapter is filled in the same order as
 * PAGES, a list position is also an index into PAGES. The click listener uses that index to get
 * the class back. Market123360 is handled by its own runIntent instead of being started as an
 * activity.
 */
package com.mivorio.dev137436.app249763;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, the app's start: lists the pages by their *_activity_title string and the
 * store link. A page comes onto it with one line in PAGES.
 */
public class Activity000 extends MivorioActivity {

    /**
     * The order here is the order on screen, and list positions index this array directly. Every
     * class needs a string resource named after its simple name.
     */
    static final Class<?>[] PAGES = {
            Html56884.class,
            Custompage454981.class,
            Custompage463011.class,
            Custompage463045.class,
            Radio24794.class,
            Radio24795.class,
            Radio24796.class,
            Radio24799.class,
            Radio24800.class,
            Radio24803.class,
            Radio24804.class,
            Radio24806.class,
            Radio24807.class,
            Radio24808.class,
            Radio24809.class,
            Radio24810.class,
            Radio24811.class,
            Radio24812.class,
            Radio24813.class,
            Radio24814.class,
            Radio24815.class,
            Radio24816.class,
            Radio24817.class,
            Radio24818.class,
            Radio24819.class,
            Radio24820.class,
            Radio24821.class,
            Radio24822.class,
            Radio24823.class,
            Radio24824.class,
            Radio24825.class,
            Radio24826.class,
            Radio69408.class,
            Radio92958.class,
            Radio92959.class,
            Radio92960.class,
            Market123360.class,
    };

    /**
     * The activity_000 layout must hold the ListView with id pages that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the views can be found after it.
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (Class<?> page : PAGES) {
            // For example, Radio24794 looks up the string Radio24794_activity_title. getIdentifier
            // returns 0 when no such string exists, and getString(0) then throws
            // Resources.NotFoundException.
            adapter.add(getString(getResources().getIdentifier(page.getSimpleName() + "_activity_title", "string", getPackageName())));
        }
        ListView list = (ListView) findViewById(R.id.pages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Market123360 is not started as an activity: a new instance is made and runIntent
                // is given this activity.
                if (PAGES[position] == Market123360.class) {
                    new Market123360().runIntent(Activity000.this);
                } else {
                    // Every other entry is started by its class. An activity missing from the
                    // manifest makes startActivity throw ActivityNotFoundException.
                    startActivity(new Intent(Activity000.this, PAGES[position]));
                }
            }
        });
    }
}
