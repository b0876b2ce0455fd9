/*
 * Shows the RSVP organization picker layout, titled from a string resource, with the action bar's
 * up button enabled. The activity itself only sets up that screen.
 */
package com.telbelio.corq.mobile.event;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.telbelio.collegiatelink.R;

public class EventRsvpOrgPickerActivity extends AppCompatActivity{
    private final String logTag = getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_rsvp_org_picker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.rsvp_org_picker_title));
    }
}
