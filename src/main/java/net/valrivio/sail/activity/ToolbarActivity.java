/*
 * Wraps each subclass's layout in a shared toolbar frame. Both setContentView overloads first
 * install R.layout.toolbar, then place the caller's content inside its main_content container. The
 * toolbar becomes the support action bar, and its up arrow finishes the activity.
 */
package net.valrivio.sail.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import net.valrivio.sail.R;

public abstract class ToolbarActivity extends BaseActivity {
    private Toolbar toolbar;

    @Override
    public void setContentView(int layoutResID) {
        setupToolbar();

        final ViewGroup parent = (ViewGroup) findViewById(R.id.main_content);
        getLayoutInflater().inflate(layoutResID, parent);
    }

    @Override
    public void setContentView(View view) {
        setupToolbar();

        ViewGroup parent = (ViewGroup) findViewById(R.id.main_content);
        parent.addView(view);
    }

    private void setupToolbar() {
        // Calls the superclass version so this does not recurse into the overrides above. Each
        // setContentView call rebuilds the frame, so getToolbar returns null until the first call.
        super.setContentView(R.layout.toolbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
