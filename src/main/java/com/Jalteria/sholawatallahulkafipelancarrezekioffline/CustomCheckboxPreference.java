/*
 * A checkbox preference whose title can wrap over several lines instead of being held to one. The
 * four constructors only pass their arguments on to the matching superclass constructors.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle1, int defStyle2)
  {
    super(context, attrs, defStyle1, defStyle2);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    // The title is looked up by the platform title id after the superclass has bound the row. If
    // the layout has no such view, the row is left as bound.
    TextView titleTv = (TextView) holder.findViewById(android.R.id.title);
    if (titleTv != null) titleTv.setSingleLine(false);
  }
}
