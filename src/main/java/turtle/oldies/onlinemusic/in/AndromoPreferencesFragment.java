/*
 * A preference screen whose creation hook is final and empty, so it never adds any preferences.
 */
package turtle.oldies.onlinemusic.in;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
