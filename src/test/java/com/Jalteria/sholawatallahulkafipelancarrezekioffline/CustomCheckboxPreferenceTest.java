/*
 * Checks that CustomCheckboxPreference lets a long title wrap. The preference is placed in a
 * screen and bound through the support library's PreferenceGroupAdapter, as a settings list would
 * do. The row is then measured and laid out at a fixed width, so the title's line count reflects a
 * real layout.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCheckboxPreferenceTest {
    @Test
    public void longTitleWrapsOverSeveralLines() {
        // The preference theme overlay supplies the attributes the adapter needs to inflate the
        // row.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A checkbox preference whose title is far too long to fit on one line of the list");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        FrameLayout parent = new FrameLayout(context);
        PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        View item = holder.itemView;
        // Exactly 320 pixels wide with unbounded height, so the row can grow to fit a wrapped
        // title; layout then gives the TextView its lines.
        item.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        item.layout(0, 0, 320, item.getMeasuredHeight());
        TextView title = (TextView) item.findViewById(android.R.id.title);
        assertTrue(title.getLineCount() > 1);
    }
}
