/*
 * Connects IntroActivity's annotated fields and click handlers to the inflated layout. The
 * constructor looks up each required view under source and assigns the typed fields on target. It
 * also attaches debounced click listeners that call refresh, onGenderClick and onClickButton.
 * unbind undoes this once, nulling the target's view fields and detaching the three listeners; a
 * second call throws IllegalStateException.
 */
package net.valrivio.sail.onechat.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.valrivio.sail.R;

public class IntroActivity_ViewBinding implements Unbinder {
    private IntroActivity target;

    /**
     * These three views are kept only so unbind can remove their click listeners.
     */
    private View view2131296624;
    private View view2131296723;
    private View view2131296333;

    @UiThread
    public IntroActivity_ViewBinding(final IntroActivity target, View source) {
        this.target = target;

        View view;
        target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ProgressBar.class);
        // The refresh view both fills a field and takes a click handler, so lookup and the cast to
        // Button are separate steps. The description string names both in the error raised when
        // the view is absent.
        view = Utils.findRequiredView(source, R.id.refresh, "field 'refreshButton' and method 'refresh'");
        target.refreshButton = Utils.castView(view, R.id.refresh, "field 'refreshButton'", Button.class);
        view2131296624 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.refresh();
            }
        });
        target.waitView = Utils.findRequiredView(source, R.id.v_waiting_status, "field 'waitView'");
        target.introView = Utils.findRequiredView(source, R.id.v_none_status, "field 'introView'");
        view = Utils.findRequiredView(source, R.id.tv_gender, "field 'genderView' and method 'onGenderClick'");
        target.genderView = Utils.castView(view, R.id.tv_gender, "field 'genderView'", TextView.class);
        view2131296723 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGenderClick(p0);
            }
        });
        // The main button has no field on target, only a click handler, so it is stored here
        // solely for unbind.
        view = Utils.findRequiredView(source, R.id.button, "method 'onClickButton'");
        view2131296333 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickButton(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        IntroActivity target = this.target;
        // target is cleared right after this check, so any repeat call fails here instead of
        // touching views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.loading = null;
        target.refreshButton = null;
        target.waitView = null;
        target.introView = null;
        target.genderView = null;

        view2131296624.setOnClickListener(null);
        view2131296624 = null;
        view2131296723.setOnClickListener(null);
        view2131296723 = null;
        view2131296333.setOnClickListener(null);
        view2131296333 = null;
    }
}
