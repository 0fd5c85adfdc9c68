/*
 * Builds the start screen in code as a single ListView of station names, which are read from the
 * string resources in TITLES. A tap on row i starts the activity at SCREENS[i]. The two arrays are
 * therefore read together by position, and the list shows exactly as many rows as TITLES has
 * entries.
 */
package com.mivorio.dev335074.app379109;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the list of stations, each opening its screen when tapped. It is the parent
 * the station screens go up to.
 */
public class StationsActivity extends AppCompatActivity {
    /**
     * Parallel to TITLES: entry i here is the screen opened for title i, so the two arrays must
     * keep the same order and length.
     */
    static final Class<?>[] SCREENS = {Radio162167.class,
            Radio162168.class,
            Radio162169.class,
            Radio165180.class,
            Radio203082.class,
            Radio257056.class,
            Radio258190.class,
            Radio69196.class,
            Radio69197.class,
            Radio69198.class,
            Radio69199.class,
            Radio69200.class,
            Radio69557.class,
            Radio81989.class,
            Radio144506.class,
            Shoutcastradio_1586285433_92519f2b46.class,
            Shoutcastradio_1586285994_69565d9d78.class,
            Shoutcastradio_1586286286_25997e457c.class,
            Shoutcastradio_1588497780_58219ddb2b.class};
    /**
     * Sets the row count; a title with no matching entry in SCREENS would throw
     * ArrayIndexOutOfBoundsException when tapped.
     */
    static final int[] TITLES = {R.string.Radio162167_activity_title,
            R.string.Radio162168_activity_title,
            R.string.Radio162169_activity_title,
            R.string.Radio165180_activity_title,
            R.string.Radio203082_activity_title,
            R.string.Radio257056_activity_title,
            R.string.Radio258190_activity_title,
            R.string.Radio69196_activity_title,
            R.string.Radio69197_activity_title,
            R.string.Radio69198_activity_title,
            R.string.Radio69199_activity_title,
            R.string.Radio69200_activity_title,
            R.string.Radio69557_activity_title,
            R.string.Radio81989_activity_title,
            R.string.Radio144506_activity_title,
            R.string.Shoutcastradio_1586285433_92519f2b46_activity_title,
            R.string.Shoutcastradio_1586285994_69565d9d78_activity_title,
            R.string.Shoutcastradio_1586286286_25997e457c_activity_title,
            R.string.Shoutcastradio_1588497780_58219ddb2b_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String resources are resolved here because ArrayAdapter shows the strings it is given,
        // not resource ids.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 shows each title as one line of text.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position indexes SCREENS directly, which works because the rows
                // follow TITLES' order.
                startActivity(new Intent(StationsActivity.this, SCREENS[position]));
            }
        });
        // The ListView is the whole screen; no layout file is inflated.
        setContentView(list);
    }
}
