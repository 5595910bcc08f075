package turtle.oldies.onlinemusic.in;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // A missing toolbar is only logged, not fatal; the action bar may then be null, which the
        // block below guards against.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            // Enables the up arrow whose press onOptionsItemSelected turns into finish().
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title resource is a format string that receives the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tvVersion = (TextView) findViewById(R.id.app_version);
        // The version name comes from AppVersionUtil, and the filled-in resource is parsed as HTML
        // so any markup in it renders.
        if (tvVersion != null) {
            //noinspection deprecation
            tvVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionUtil.getVersionName(this))));
        }

        TextView tvDeveloper = (TextView) findViewById(R.id.app_developer);
        // Parsed as HTML so the bold tag in the argument renders, and made visible explicitly
        // whatever its visibility in the layout.
        if (tvDeveloper != null) {
            //noinspection deprecation
            tvDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>2015-2018 Alex Sample</b>")));
            tvDeveloper.setVisibility(View.VISIBLE);
        }

        TextView tvVersionBuild = (TextView) findViewById(R.id.build_version);
        if (tvVersionBuild != null) {
            tvVersionBuild.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView tvCopyright = (TextView) findViewById(R.id.copyright);
        if (tvCopyright != null) {
            tvCopyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View vAnalytics = findViewById(R.id.analytics_notice);
        if (vAnalytics != null) {
            // The notice shows only while AnalyticsUtil reports analytics as enabled; GONE removes
            // it from the layout rather than leaving blank space.
            vAnalytics.setVisibility(AnalyticsUtil.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View vSeparator = findViewById(R.id.about_separator);
        if (vSeparator != null) {
            vSeparator.setVisibility(View.VISIBLE);
        }

        // This block and the next two remove their views entirely with GONE, while the separator
        // above is forced visible.
        View vAbout = findViewById(R.id.about_andromo);
        if (vAbout != null) {
            vAbout.setVisibility(View.GONE);
        }

        View vAndromoLogo = findViewById(R.id.andromo_logo);
        if (vAndromoLogo != null) {
            vAndromoLogo.setVisibility(View.GONE);
        }

        View vAndromoBanner = findViewById(R.id.andromo_banner);
        if (vAndromoBanner != null) {
            vAndromoBanner.setVisibility(View.GONE);
        }

        TextView tvCustomText = (TextView) findViewById(R.id.custom_text);
        if (tvCustomText != null) {
            //noinspection deprecation
            tvCustomText.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
            // The failed_to_open_url string goes into the movement method so link taps inside the
            // HTML custom text are handled by LinkMovementHelper.
            String errorMessage = getString(R.string.failed_to_open_url);
            LinkMovementHelper.getInstance();
            tvCustomText.setMovementMethod(LinkMovementHelper.newMovementMethod(errorMessage));
            tvCustomText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow finishes the activity; every item, including that one, still goes
        // through the superclass handler, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String viewName = "About " + getString(R.string.app_name);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
