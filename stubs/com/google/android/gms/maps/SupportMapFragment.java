package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' SupportMapFragment (play-services-maps): a fragment whose view holds a GoogleMap stand-in. */
public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) GoogleMap.deliver(map, callback);
        waiting.clear();
        return view;
    }

    /** The callback gets the map once the fragment's view is made. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) GoogleMap.deliver(map, callback);
        else waiting.add(callback);
    }
}
