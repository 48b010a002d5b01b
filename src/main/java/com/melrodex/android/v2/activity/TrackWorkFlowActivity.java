/*
 * Lists workflow tracking steps passed in the "Track" parcelable list extra in a vertical
 * RecyclerView, under a title taken from the "tittle" extra. The cancel button closes the screen.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TrackWorkflowAdapter;
import com.melrodex.models.TrackWorkFlowModel;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class TrackWorkFlowActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    ArrayList<TrackWorkFlowModel> trackList;
    String title = "";
    TextView titleView;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_work_flow);
        // If the extra is missing, title becomes null and setText shows nothing.
        title = getIntent().getStringExtra("tittle");
        trackList = getIntent().getParcelableArrayListExtra("Track");

        // finish only schedules the close; the rest of onCreate still runs, with trackList null.
        if (trackList == null) {
            finish();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_track);
        titleView = (TextView) findViewById(R.id.tittle);
        cancelButton = (Button) findViewById(R.id.cancel_action);

        titleView.setText(title);
        // Item changes do not resize the RecyclerView, so a full re-layout can be skipped.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TrackWorkflowAdapter(TrackWorkFlowActivity.this, trackList);
        recyclerView.setAdapter(adapter);

        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is registered with this listener; the id check keeps any other
        // view from closing the screen.
        if (v.getId() == R.id.cancel_action)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(TrackWorkFlowActivity.class.getSimpleName());
    }
}
