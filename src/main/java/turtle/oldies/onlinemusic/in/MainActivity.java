/*
 * Shows the screen titles from resources in a list and starts the activity at the same position
 * when an entry is tapped. SCREENS and TITLES are parallel arrays and must keep the same length
 * and order.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final Class<?>[] SCREENS = {Audio533691.class, Audio533692.class, Audio533693.class,
            Audio533695.class, Audio533696.class, Audio533697.class, AndromoAboutActivity.class};
    private static final int[] TITLES = {R.string.Audio533691_activity_title, R.string.Audio533692_activity_title,
            R.string.Audio533693_activity_title, R.string.Audio533695_activity_title,
            R.string.Audio533696_activity_title, R.string.Audio533697_activity_title, R.string.about_dialog_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            // Each title is formatted with the app name as its argument, so a title may hold a
            // placeholder for it. Titles without one come back unchanged.
            titles[i] = getString(TITLES[i], getString(R.string.app_name));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes SCREENS directly, because the adapter holds the titles in
        // the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
